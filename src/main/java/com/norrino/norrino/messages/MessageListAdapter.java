/*
 * Binds conversation summaries from a ParceableSparseArray to message_list_item rows, ordered
 * through sortList on the "timestamp" key in setData. Each entry is a map. Its row shows the time
 * given by UtilityFunctions.getTime from the timestamp and currentTime, a bold sender prefix with
 * the text or a type icon, and an unread highlight. It also shows either one picture or the
 * creator's picture plus two participant pictures, depending on "count". setType turns on a
 * selection mode in which rows show a check background, with a tick for each msgid recorded
 * through setSelected.
 */
package com.norrino.norrino.messages;

import android.content.Context;
import android.graphics.Typeface;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.SpannableStringBuilder;
import android.text.style.StyleSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.norrino.norrino.R;
import com.norrino.norrino.constants.NorrinoConstants;
import com.norrino.norrino.data.ParsedData;
import com.norrino.norrino.likecomment.CustomSmileys;
import com.norrino.norrino.utility.ParceableSparseArray;
import com.norrino.norrino.utility.UtilityFunctions;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.ArrayList;
import java.util.HashMap;

public class MessageListAdapter extends BaseAdapter implements NorrinoConstants
{

	private LayoutInflater inflater;
	private ParceableSparseArray msgDetail = new ParceableSparseArray();
	private Context mContext;
	/**
	 * Reference time passed to getTime with every timestamp. It stays "0" until setCurrentTime is
	 * called.
	 */
	private String currentTime = "0";
	/**
	 * Zero hides the selection UI, and any other value shows it.
	 */
	private int deleteDetail = 0;
	/**
	 * The msgid values of ticked rows, held as Objects because they come straight from the row
	 * maps.
	 */
	private ArrayList<Object> sELArrayList = new ArrayList<Object>();

	// Data
	private ParsedData data;

	// Image Loader
	private ImageLoader imageLoader;
	private DisplayImageOptions options;

	@SuppressWarnings("deprecation")
	public MessageListAdapter(Context context)
	{
		mContext = context;
		imageLoader = ImageLoader.getInstance();
		options = new DisplayImageOptions.Builder()
				.showStubImage(R.drawable.ic_stub)
				.showImageForEmptyUri(R.drawable.ic_empty).cacheInMemory()
				.cacheOnDisc().build();
		inflater = LayoutInflater.from(context);
		data = ParsedData.getInstance();
	}

	public void setCurrentTime(String currentTime)
	{
		this.currentTime = currentTime;
	}

	@Override
	public View getView(int position, View convertView, android.view.ViewGroup parent)
	{
		View v = convertView;

		MessageListItemHolder Item;
		// The views are looked up once per inflated row and reused through the tag when the row is
		// recycled.
		if (v == null)
		{
			v = inflater.inflate(R.layout.message_list_item, null);
			Item = new MessageListItemHolder();
			Item.description = (TextView) v.findViewById(R.id.msg_text);
			Item.title = (TextView) v.findViewById(R.id.username);
			Item.frndPic1 = (ImageView) v.findViewById(R.id.frnd_pic1);
			Item.frndPic2 = (ImageView) v.findViewById(R.id.frnd_pic2);
			Item.selfPic = (ImageView) v.findViewById(R.id.owner_pic);
			Item.time = (TextView) v.findViewById(R.id.msg_time);
			Item.content = (LinearLayout) v.findViewById(R.id.content);
			Item.pic_layout = (LinearLayout) v.findViewById(R.id.pic_layout);
			Item.imgBg = (ImageView) v.findViewById(R.id.img_bg);
			Item.select = (ImageView) v.findViewById(R.id.check);
			v.setTag(Item);
		} else
		{
			Item = (MessageListItemHolder) v.getTag();
		}

		// Rows are read by index with valueAt, so the display order is the array's order after
		// sortList.
		HashMap<String, Object> i = msgDetail.valueAt(position);
		if (i != null)
		{
			Item.time.setText(UtilityFunctions.getTime((String) i.get("timestamp"),
					currentTime));
			String type = (String) i.get("type");
			String content = (String) i.get("msgcontent");
			// A conversation whose type is "New Joined" and whose content is "New Message" shows
			// that text plainly, with no sender prefix.
			if (content.contentEquals("New Message") && type.contentEquals("New Joined"))
			{
				Item.description.setText(content);
			} else
			{
				String sendername;
				// arrowflag "1" labels the last message as the user's own ("You: "), and any other
				// value uses lastsendername.
				if (((String) i.get("arrowflag")).contentEquals("1"))
					sendername = "You: ";
				else
					sendername = (String) i.get("lastsendername") + ": ";

				SpannableStringBuilder str = new SpannableStringBuilder();
				SpannableString bold = new SpannableString(sendername);
				// Bold covers only the prefix. For "Ann: " the span runs from 0 to 5.
				bold.setSpan(new StyleSpan(Typeface.BOLD), 0, sendername.length(),
						Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
				str.append(bold);
				// Only TEXT appends the content, with smileys from CustomSmileys. LOCATION, IMAGE
				// and AUDIO show just the prefix plus an icon on the right.
				if (type.contentEquals("TEXT"))
				{
					str.append(CustomSmileys.getInstance(mContext).getSmiledText(content));
					Item.description.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
				} else if (type.contentEquals("LOCATION"))
					Item.description.setCompoundDrawablesWithIntrinsicBounds(0, 0,
							R.drawable.ic_saved_locations_user_profile, 0);
				else if (type.contentEquals("IMAGE"))
					Item.description.setCompoundDrawablesWithIntrinsicBounds(0, 0,
							R.drawable.ic_photos_user_profile, 0);
				else if (type.contentEquals("AUDIO"))
					Item.description.setCompoundDrawablesWithIntrinsicBounds(0, 0,
							R.drawable.ic_sound_user_profile, 0);
				Item.description.setText(str);

			}

			String status = (String) i.get("readstatus");
			// readstatus "0" gives the row the highlighted background.
			if (status.contentEquals("0"))
				Item.content
						.setBackgroundResource(R.drawable.ic_user_profile_list_highlighted);
			else
				Item.content.setBackgroundResource(R.drawable.bg_list_view_item_gradient);

			// A count of "1" shows the sender and one picture. Otherwise the title adds count
			// minus one: "3" gives "Sam & 2 more", and userpic must then hold at least two URLs.
			if (((String) i.get("count")).contentEquals("1"))
			{
				Item.title.setText((String) i.get("sender"));
				imageLoader.displayImage(
						(String) ((ArrayList<String>) i.get("userpic")).get(0),
						Item.selfPic, options);
				Item.pic_layout.setVisibility(View.GONE);
			} else
			{
				Item.pic_layout.setVisibility(View.VISIBLE);
				Item.title.setText((String) i.get("sender") + " & "
						+ (Integer.parseInt((String) i.get("count")) - 1) + " more");
				imageLoader.displayImage((String) i.get("creatorimage"), Item.selfPic,
						options);
				imageLoader.displayImage(
						(String) ((ArrayList<String>) i.get("userpic")).get(0),
						Item.frndPic1, options);
				imageLoader.displayImage(
						(String) ((ArrayList<String>) i.get("userpic")).get(1),
						Item.frndPic2, options);
			}
			Item.msgid = (String) i.get("msgid");

			// Every field is reset on each bind so recycled rows do not keep a previous row's
			// selection state.
			if (deleteDetail == 0)
			{
				Item.imgBg.setVisibility(View.GONE);
				Item.select.setVisibility(View.INVISIBLE);
			} else
			{
				Item.imgBg.setVisibility(View.VISIBLE);
				if (sELArrayList.contains(Item.msgid))
				{
					Item.select.setVisibility(View.VISIBLE);
				} else
				{
					Item.select.setVisibility(View.INVISIBLE);
				}
			}
		}
		return v;
	}

	@Override
	public int getCount()
	{
		// setData may store null, so the count falls back to 0.
		return msgDetail == null ? 0 : msgDetail.size();
	}

	@Override
	public Object getItem(int position)
	{
		// The item is the position itself, and item ids are always 0.
		return position;
	}

	@Override
	public long getItemId(int position)
	{
		return 0;
	}

	public void setData(ParceableSparseArray data)
	{
		// The given array is kept as is, and sortList is called on it.
		msgDetail = data;
		if (msgDetail != null)
		{
			msgDetail.sortList(true, "timestamp");
		}
	}

	public void setType(int deleteDetail)
	{
		this.deleteDetail = deleteDetail;
	}

	/**
	 * Records or forgets the msgid of the entry at that position. Adding the same one twice stores
	 * it twice, and remove drops one copy. No redraw is triggered, unlike clearSelected.
	 */
	public void setSelected(int position, boolean b)
	{
		if (b)
		{
			sELArrayList.add(msgDetail.valueAt(position).get("msgid"));
		} else
		{
			sELArrayList.remove(msgDetail.valueAt(position).get("msgid"));
		}
	}

	public void clearSelected()
	{
		sELArrayList.clear();
		notifyDataSetChanged();
	}

	static class MessageListItemHolder
	{
		TextView description, title, time;
		ImageView frndPic1, frndPic2, selfPic;
		LinearLayout content, pic_layout;
		String msgid;
		ImageView imgBg, select;
	}

}
