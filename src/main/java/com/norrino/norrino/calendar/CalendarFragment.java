/*
 * Shows a six-row month calendar in which tapping a day opens an inline list of that day's item
 * counts, and tapping an entry in the list opens a detail screen. On setup, getData posts a
 * calendar request whose response goes to handler. The handler passes the response to a
 * CalendarParser, which reports back to the same handler; the grids are then refreshed and the
 * loader stopped. The list view event_list is inserted into the rows layout under the tapped row
 * and removed again on collapse. is_open, column and click_enable_list track whether it is shown,
 * which cell is selected and whether an animation is still running. Photo and trophy entries start
 * a second request, and its parsed result opens the photo viewer.
 */
package com.norrino.norrino.calendar;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.text.format.DateFormat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.norrino.norrino.R;
import com.norrino.norrino.album.PhotoViewerFragment;
import com.norrino.norrino.constants.NorrinoConstants;
import com.norrino.norrino.data.MovtonPreferences;
import com.norrino.norrino.data.ParsedData;
import com.norrino.norrino.maps.DroppedAnchorFragment;
import com.norrino.norrino.maps.SavedGPRSLocationFragment;
import com.norrino.norrino.parser.CalendarParser;
import com.norrino.norrino.parser.PhotosDataParser;
import com.norrino.norrino.project.BaseFragment;
import com.norrino.norrino.project.MenuItemsFragment;
import com.norrino.norrino.utility.ExtendedHeightListView;
import com.norrino.norrino.utility.PostNetworkRequest;
import com.norrino.norrino.utility.UtilityFunctions;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;

import org.apache.http.entity.mime.HttpMultipartMode;
import org.apache.http.entity.mime.MultipartEntity;
import org.apache.http.entity.mime.content.StringBody;

/**
 * Acts as its own click listener for the month arrows and the list footer, and as a
 * BackStackInterface so it learns when it has been popped back to.
 */
public class CalendarFragment extends BaseFragment implements NorrinoConstants, View.OnClickListener, MenuItemsFragment.BackStackInterface {

	CalendarParser calendarParser;
	private Calendar month;
	/**
	 * Holder of the currently selected day cell; null when no day is selected, and read by the
	 * create-event footer to learn the chosen day.
	 */
	private CalendarGridAdapter.ViewHolder column;
	private ParsedData data;
	private ImageView previous;
	private ImageView next;
	private LinearLayout calendar;
	private View footer;
	private View event_list;
	private TextView create_event;
	private ExtendedHeightListView list;
	Fragment frag;
	/**
	 * Set by fragmentPoppped; while true, onActivityCreated skips view lookup, listener wiring and
	 * the data request.
	 */
	private boolean isPopped=false;
	public static final String PHOTO = "Photos";
	public static final String ANCHOR = "Anchors";
	PhotosDataParser photoparser;
	/**
	 * True only between a month arrow tap and the next setCalendarView, so refreshCalendar knows
	 * to collapse an open list before redrawing.
	 */
	private boolean isChangingMonth=false;
	PostNetworkRequest postNetworkRequest;
	TextView title;
	/**
	 * uid is read from the arguments; when non-null it is added to every request and passed on to
	 * the screens opened from the list, and the create-event footer is never managed.
	 */
	String uid,where;
	/**
	 * event type names
	 */
	public static final String EVENT = "Events";
	public static final String TROPHY = "Trophies";
	public static final String LOCATION = "Saved Locations";
	/**
	 * Receives results of both the calendar request and the CalendarParser: 9000 carries raw text
	 * to parse, 9002 means parsing finished, 9003 carries an error message, and 9001 shows an
	 * alert using the code as its text.
	 */
	Handler handler = new Handler() {

		// parse the network response, then refresh the calendar once parsing is done
		@Override
		public void handleMessage(Message msg) {
			int result = msg.arg1;
			switch (result) {
			case 9000:
				String response = msg.getData().getString("response");
				calendarParser = new CalendarParser(getActivity(), handler);
				calendarParser.execute(response);
				break;
			case 9002:
				refreshCalendar();
				stopLoader();
				break;
			case 9003:
				String error = msg.getData().getString("error");
				showNetworkAlert(error);
				stopLoader();
				break;
			case 9001:
				showNetworkAlert("9001");
				stopLoader();
			default:
				break;
			}
		}
	};
	/*
	 * to populate grid calendar with days
	 */
	private GridView rows[] = new GridView[6];
	private CalendarGridAdapter adapter[] = new CalendarGridAdapter[6];

	/**
	 * Cleared by toggleList while an expand or collapse animation runs and set again when it ends,
	 * so day taps made during an animation are ignored.
	 */
	private boolean click_enable_list = true;
	/**
	 * Zero when no list is shown; otherwise the child index at which event_list was inserted,
	 * (row_no * 2) + 2, which is at least 2 and so never zero while open.
	 */
	private int is_open = 0;
	private boolean footer_added = false;;

	/**
	 * Entries for the most recently tapped date, built by InitListViewData and handed to a new
	 * CalendarListAdapter each time.
	 */
	private ArrayList<ListItem> m_parts = new ArrayList<ListItem>();

	@Override
	public void onCreate(Bundle savedInstanceState) {
		
		// Arguments are read before super.onCreate, so uid is set before any later lifecycle step
		// sends a request.
		Bundle b = getArguments();
		if (b != null) {
			uid = b.getString("uid");
		}
		super.onCreate(savedInstanceState);
		data = ParsedData.getInstance();
		frag=this;

	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View root = inflater.inflate(R.layout.calendar_screen, container,false);

		return root;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// After a back-stack pop the whole setup below, including the network request, is skipped.
		if(!isPopped){
			findMyViews();
			setListeners();
			initializeMyViews();
		}
		
	}

	/**
	 * find view by id of all widgets on screen
	 */
	public void findMyViews() {

		// The six grids each show one week row; their index matches the adapter index and the
		// row_no used to place the event list.
		rows[0] = (GridView) getView().findViewById(R.id.row1);
		rows[1] = (GridView) getView().findViewById(R.id.row2);
		rows[2] = (GridView) getView().findViewById(R.id.row3);
		rows[3] = (GridView) getView().findViewById(R.id.row4);
		rows[4] = (GridView) getView().findViewById(R.id.row5);
		rows[5] = (GridView) getView().findViewById(R.id.row6);

		previous = (ImageView) getView().findViewById(R.id.previous);
		next = (ImageView) getView().findViewById(R.id.next);
		calendar = (LinearLayout) getView().findViewById(R.id.rows);
		title=(TextView)getView().findViewById(R.id.month);
	}

	/**
	 * set onclick listeners for calendar navigation.
	 */
	public void setListeners() {
		previous.setOnClickListener(this);
		next.setOnClickListener(this);
	}

	/**
	 * initialize all variables and widgets on screen
	 */
	public void initializeMyViews() {
		// The request runs asynchronously, so month is set below before its response reaches
		// handler and triggers refreshCalendar.
		getData();
		/*
		 * current month Calendar object
		 */
		month = Calendar.getInstance();
		isChangingMonth=false;
		/*
		 * header textview for calendar
		 */
		TextView title = (TextView) getView().findViewById(R.id.month);
		title.setText(DateFormat.format("MMMM yyyy", month));


		// inflate footer for event list
		footer = ((LayoutInflater) getActivity().getSystemService(
				Context.LAYOUT_INFLATER_SERVICE)).inflate(
						R.layout.list_footer, null);

		// inflate event list
		event_list = ((LayoutInflater) getActivity().getSystemService(
				Context.LAYOUT_INFLATER_SERVICE)).inflate(
						R.layout.calendar_list, null);

		// find view of footer widget
		create_event = (TextView) footer.findViewById(R.id.create_event);

		// set onclick listener of footer widget
		create_event.setOnClickListener(this);



		// find event list view
		list = (ExtendedHeightListView) event_list.findViewById(R.id.list);
		list.setExpanded(true);




		// Each adapter gets the same month object and its row index; the click listener captures
		// row_no so the list can be placed under this row.
		for (int i = 0; i < 6; i++) {
			adapter[i] = new CalendarGridAdapter(getActivity(), month, i);
			rows[i].setAdapter(adapter[i]);
			final int row_no = i;
			// set onitem click listener
			rows[i].setOnItemClickListener(new AdapterView.OnItemClickListener() {
				@Override
				public void onItemClick(AdapterView<?> parent, View v,
						int position, long id) {
					Calendar currentDate = Calendar.getInstance();

					// retrieve holder item
					final CalendarGridAdapter.ViewHolder holder = (CalendarGridAdapter.ViewHolder) v.getTag();
					String click;
					// Day counts are read from the shared ParsedData instance at tap time, so data
					// parsed after setup is picked up.
					data = ParsedData.getInstance();
					/*
					 * retrieve item counts for the clicked date
					 */
					if (holder.day != null) {
						HashMap<String, Integer> listItems = data
								.getCalendarData(holder.day);
						m_parts = InitListViewData(listItems);
					}
					click = (String) holder.date.getText();
					/*
					 * if date is already over (or another user's calendar is
					 * shown) and no item exists then disable clicks
					 */
					if (!click.contentEquals("")
							&& ((holder.day.compareTo(currentDate)==-1 && !(holder.day.get(Calendar.DAY_OF_MONTH)==currentDate.get(Calendar.DAY_OF_MONTH)
							&&(holder.day.get(Calendar.MONTH)==currentDate.get(Calendar.MONTH))&&(holder.day.get(Calendar.YEAR)==currentDate.get(Calendar.YEAR)))) || uid!=null)
									&& m_parts.size() == 0) {
						click = "";
					}
					/*
					 * if there is date clicks are enabled for list then
					 * continue
					 */
					if (!click.contentEquals("") && click_enable_list) {
						/*
						 * if date is not already selected then continue else
						 * collapse selected date
						 */
						if (!holder.isSelected) {
							/*
							 * if date is current date or upcoming date then add
							 * footer to list or else remove footer
							 */
							if(uid==null){
								// For past days the footer is removed if present; for today and
								// later it is removed and added again, so it is never attached
								// twice.
								if (holder.day.compareTo(currentDate)<0&&!(holder.day.get(Calendar.DAY_OF_MONTH)==currentDate.get(Calendar.DAY_OF_MONTH)
										&&(holder.day.get(Calendar.MONTH)==currentDate.get(Calendar.MONTH))&&(holder.day.get(Calendar.YEAR)==currentDate.get(Calendar.YEAR))))
								{


									if ((holder.day.compareTo(currentDate)==-1)  && !(holder.day.get(Calendar.DAY_OF_MONTH)==currentDate.get(Calendar.DAY_OF_MONTH)
											&&(holder.day.get(Calendar.MONTH)==currentDate.get(Calendar.MONTH))&&(holder.day.get(Calendar.YEAR)==currentDate.get(Calendar.YEAR))) && footer_added) 
									{
										list.removeFooterView(footer);
										footer_added = false;
									}
								}
								else
								{
									if (footer_added) {
										list.removeFooterView(footer);
										footer_added = false;
									}
									list.addFooterView(footer);
									footer_added = true;
								}
							}
							/*
							 * if is_open then fade out the old items before
							 * showing the new ones, otherwise just fade in
							 */

							if (is_open != 0) {
								Animation anim = AnimationUtils.loadAnimation(
										getActivity(), R.anim.fade_out);
								anim.setDuration(150);
								anim.setAnimationListener(new Animation.AnimationListener() {

									@Override
									public void onAnimationStart(
											Animation animation) {

									}

									@Override
									public void onAnimationRepeat(
											Animation animation) {

									}

									@Override
									public void onAnimationEnd(
											Animation animation) {
										list.setAdapter(new CalendarListAdapter(
												getActivity(), m_parts));
										Animation anim = AnimationUtils
												.loadAnimation(getActivity(),
														R.anim.fade_in);
										anim.setDuration(150);

										list.startAnimation(anim);
									}
								});
								list.startAnimation(anim);
							} else {
								list.setAdapter(new CalendarListAdapter(
										getActivity(), m_parts));

								Animation anim = AnimationUtils.loadAnimation(
										getActivity(), R.anim.fade_in);
								anim.setDuration(150);

								list.startAnimation(anim);
							}

							// The previously selected cell is deselected first, because isSelected
							// with false sets column to the new holder and marks only this row's
							// position in the adapters.
							if (column != null) {
								isSelected(column, true, currentDate, row_no,
										position);
							}
							isSelected(holder, false, currentDate, row_no,
									position);

							// If nothing is open, the list is inserted below this row and
							// expanded. For row_no 3 it goes in at child index 8. If a list is
							// open, toggleList collapses it and, through its flag, reinserts and
							// expands it under the new row.
							if (is_open == 0) {
								calendar.addView(event_list, (row_no * 2) + 2);
								toggleList(event_list, true, false, row_no, null);
								is_open = (row_no * 2) + 2;
							} else {
								toggleList(event_list, false, true, row_no, null);
								is_open = (row_no * 2) + 2;
							}
							list.setOnItemClickListener(new AdapterView.OnItemClickListener() {

								@Override
								public void onItemClick(AdapterView<?> parent,
										View v, int position, long id) {
									String start;
									String end;
									CalendarListAdapter.ListItemHolder itemholder = (CalendarListAdapter.ListItemHolder) v
											.getTag();
									if (itemholder != null) {
										// The bounds are the tapped day at 00:00 and 23:59, in
										// whole seconds since the epoch; the time fields are set
										// on the cell's own Calendar.
										Calendar date=holder.day;
										date.set(Calendar.HOUR_OF_DAY, 0);
										date.set(Calendar.MINUTE, 0);
										start= (date.getTimeInMillis()/1000)+"";
										
										date.set(Calendar.HOUR_OF_DAY, 23);
										date.set(Calendar.MINUTE, 59);
										end= (date.getTimeInMillis()/1000)+"";
										// The entry's label text decides the target: events open
										// the event list, photos and trophies start a download,
										// and anchors and saved locations open their map lists
										// with the same start and end.
										if (itemholder.event.getText().toString().contentEquals(EVENT)) {
											Fragment listfrag =new CalendarListEventFragment();
											Bundle b=new Bundle();
											if (uid!=null) {
												b.putString("uid", uid);
											}
											b.putSerializable("date", holder.day);
											listfrag.setArguments(b);
											// Request code 336 registers this fragment as target;
											// onActivityResult only handles 337.
											listfrag.setTargetFragment(frag, 336);
											switchFragment(listfrag, true,CalendarListEventFragment.class.getName());
										} else if (itemholder.event.getText().toString().contentEquals(PHOTO)) {
											downloadPhotos(start, end, itemholder.event.getText().toString());
										} else if (itemholder.event.getText().toString().contentEquals(ANCHOR)) {
											Fragment listfrag =new DroppedAnchorFragment();
											Bundle b=new Bundle();
											if (uid!=null) {
												b.putString("uid", uid);
											}
											b.putString("start", start);
											b.putString("end", end);
											listfrag.setArguments(b);
											switchFragment(listfrag, true,listfrag.getClass().getName());
										} else if (itemholder.event.getText().toString().contentEquals(TROPHY)) {
											downloadPhotos(start, end, itemholder.event.getText().toString());
										} else if (itemholder.event.getText().toString().contentEquals(LOCATION)) {
											Fragment listfrag =new SavedGPRSLocationFragment();
											Bundle b=new Bundle();
											if (uid!=null) {
												b.putString("uid", uid);
											}
											b.putString("start", start);
											b.putString("end", end);
											listfrag.setArguments(b);
											switchFragment(listfrag, true,listfrag.getClass().getName());
										}

									}
								}
							});
						} else {
							isSelected(holder, true, currentDate, row_no,
									position);
							toggleList(event_list, false, false, row_no, null);
						}
					}

				}
			});
		}
	}
	/**
	 * Posts a multipart request for the given second-based time range; type "Photos" selects the
	 * photo endpoint and any other value the trophy endpoint. The result goes to
	 * photosDataHandler.
	 */
	public void downloadPhotos(String start,String end,String type)
	{
		MovtonPreferences pref = MovtonPreferences.getPreferenceInstance(getActivity());
		String token = pref.getToken();
		MultipartEntity mPartEntity = new MultipartEntity(
				HttpMultipartMode.BROWSER_COMPATIBLE);
		try {
			mPartEntity.addPart("token", new StringBody(token));
			mPartEntity.addPart("start",new StringBody(start));
			mPartEntity.addPart("end",new StringBody(end));
			mPartEntity.addPart("mobiletype",new StringBody("3"));
			if(uid!=null)
			{
				mPartEntity.addPart("uid",new StringBody(uid));
			}
		} catch (UnsupportedEncodingException e1) {
			e1.printStackTrace();
		}
		startLoader();
		String url;
		if(type.contentEquals("Photos"))
		{
			url = "https://server.example/norrino"
					+ "/getownphotos_timestamp.php";
		}
		else
		{
			url = "https://server.example/norrino"
					+ "/listtrophies_timestamp.php";
		}

		postNetworkRequest = new PostNetworkRequest(url, mPartEntity,
				getActivity(), photosDataHandler);
		postNetworkRequest.execute();
	}
	/**
	 * Follows the same 9000 → parse → 9002 flow as handler. The viewer is opened only if
	 * ParsedData holds a photo at position 0; every outcome except 9000 stops the loader.
	 */
	private Handler photosDataHandler = new Handler() {

		// parse the photo response, then open the photo viewer on the first photo
		@Override
		public void handleMessage(Message msg) {
			int result = msg.arg1;
			if (result == 9000) {
				String response = msg.getData().getString("response");
				photoparser = new PhotosDataParser(photosDataHandler);
				photoparser.execute(response);
			} else if (result == 9001) {
				stopLoader();
			} else if (result == 9002) {
				if (data.getPhotoDataByPosition(0) != null) {
					Fragment frag = new PhotoViewerFragment();
					Bundle bundle = new Bundle();
					bundle.putInt("photo_position", 0);
					frag.setArguments(bundle);
					switchFragment(frag, true,
							PhotoViewerFragment.class.getName());
				}
				stopLoader();

			} else if (result == 9003) {
				stopLoader();
			} else if (result == 9004) {
				stopLoader();
			}

		}
	};
	@Override
	public void onPause() {
		// Only the photo parser is cancelled here; the other tasks are cancelled in onDestroyView.
		if(photoparser!=null)
		{
			photoparser.cancel(true);
		}
		super.onPause();
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.previous:
			isChangingMonth=true;
			// Stepping back from the first month (index 0) sets the previous year, the last month
			// and day 1. Other months just decrement MONTH.
			if (month.get(Calendar.MONTH) == month
			.getActualMinimum(Calendar.MONTH)) {
				month.set((month.get(Calendar.YEAR) - 1),
						month.getActualMaximum(Calendar.MONTH), 1);
			} else {
				month.set(Calendar.MONTH, month.get(Calendar.MONTH) - 1);
			}

			refreshCalendar();

			break;
		case R.id.next:
			isChangingMonth=true;
			// Stepping forward from the last month rolls over to the next year's first month, day
			// 1; otherwise MONTH is incremented.
			if (month.get(Calendar.MONTH) == month
			.getActualMaximum(Calendar.MONTH)) {
				month.set((month.get(Calendar.YEAR) + 1),
						month.getActualMinimum(Calendar.MONTH), 1);
			} else {
				month.set(Calendar.MONTH, month.get(Calendar.MONTH) + 1);
			}

			refreshCalendar();

			break;
		// The footer is only reachable while a day's list is open, so column holds the selected
		// day here.
		case R.id.create_event:
			Fragment frag =new CreateEditEventFragment();
			Bundle b=new Bundle();
			b.putString("createEdit", "create");
			b.putSerializable("date", column.day);
			frag.setArguments(b);
			frag.setTargetFragment(this, 337);
			switchFragment(frag, true,
					CreateEditEventFragment.class.getName());
			break;
		default:
			break;
		}

	}

	/**
	 * initialise list data based on hashmap data
	 * 
	 * @param listItems
	 *            - item counts per type for a date
	 * @return list items for all types with a non-zero count
	 */
	private ArrayList<ListItem> InitListViewData(HashMap<String, Integer> listItems) {
		// Entries are added in a fixed order: anchors, events, photos, saved locations, trophies.
		// Zero counts are skipped. For counts anchor 0, event 2 and photo 1, the result is
		// Events(2) then Photos(1). A null map yields an empty list.
		int item;
		ArrayList<ListItem> events = new ArrayList<ListItem>();
		if (listItems!= null) {
			item = listItems.get("anchor");
			if (item != 0)
				events.add(new ListItem(R.drawable.ic_menu_anchors,ANCHOR, item));
			item = listItems.get("event");
			if (item != 0)
				events.add(new ListItem(
						R.drawable.ic_events_white, EVENT,
						item));
			item = listItems.get("photo");
			if (item != 0)
				events.add(new ListItem(R.drawable.ic_menu_photos, PHOTO,
						item));
			item = listItems.get("location");
			if (item != 0)
				events.add(new ListItem(R.drawable.ic_menu_saved_locations,LOCATION,
						item));
			item = listItems.get("trophy");
			if (item != 0)
				events.add(new ListItem(R.drawable.ic_menu_trophy,
						TROPHY, item));
		}
		return events;
	}

	/**
	 * close opened list
	 */
	public void close() {
		// Does nothing when no cell is selected. Otherwise it deselects the cell and collapses the
		// list, and the grids are redrawn only after the collapse finishes.
		if (column != null) {
			isSelected(column, true, Calendar.getInstance(), -1, -1);
			toggleList(event_list, false, false, 0, new OnCloseListener() {

				@Override
				public void onClose() {
					setCalendarView();
				}
			});
		}
	}

	/**
	 * refresh calendar view
	 */
	public void refreshCalendar() {
		title.setText(DateFormat.format("MMMM yyyy", month));
		// A month change with an open list collapses it first and redraws through close's
		// listener. A data refresh after parsing leaves isChangingMonth false and redraws at once,
		// even if a list is open.
		if (is_open != 0&&isChangingMonth) {
			close();
		} else {
			setCalendarView();
		}

	}

	/**
	 * reload the days of all rows and fade the calendar in
	 */
	private void setCalendarView() {
		// Every row reloads its days before the whole calendar fades in; isChangingMonth is then
		// cleared for the next arrow tap.
		for (int i = 0; i < 6; i++) {
			adapter[i].refreshDays();
			adapter[i].notifyDataSetChanged();
		}
		Animation anim = AnimationUtils.loadAnimation(getActivity(),
				R.anim.half_fade_in);
		anim.setDuration(150);

		calendar.startAnimation(anim);
		isChangingMonth=false;
	}

	/**
	 * set calendar view to selected/unselected view
	 * 
	 * @param holder
	 *            - date holder
	 * @param isNotSelected
	 *            - boolean to get state
	 * @param currentDate
	 *            - current date
	 * @param row_no
	 *            - row position
	 * @param position
	 *            - position of date in grid
	 */
	public void isSelected(CalendarGridAdapter.ViewHolder holder, Boolean isNotSelected,
			Calendar currentDate, int row_no, int position) {
		// The parameter is inverted: false selects the cell and true deselects it. Selecting marks
		// position in the row's adapter and -1 in all others, then stores the holder in column.
		if (!isNotSelected) {
			// selected color
			holder.gridItem.setBackgroundColor(getActivity().getResources()
					.getColor(R.color.clicked_date));
			holder.arrow.setVisibility(View.VISIBLE);
			holder.arrow.setBackgroundResource(R.drawable.ic_white_arrow_down);
			holder.isSelected = true;
			holder.date.setTextColor(Color.BLACK);
			for (short i = 0; i < adapter.length; i++) {
				if (i == row_no) {
					adapter[i].setSelected(position);
				} else {
					adapter[i].setSelected(-1);
				}
			}
			this.column = holder;
		} else {
			// deselected color
			if (!holder.isActive) {
				holder.gridItem.setBackgroundColor(getActivity()
						.getResources().getColor(R.color.normal_date));
				holder.arrow.setVisibility(View.INVISIBLE);
			} else {
				holder.gridItem.setBackgroundColor(getActivity()
						.getResources().getColor(R.color.active_date));
				holder.arrow.setBackgroundResource(R.drawable.ic_red_arrow);
			}
			if (holder.day.get(Calendar.DAY_OF_MONTH)==currentDate.get(Calendar.DAY_OF_MONTH)
					&&(holder.day.get(Calendar.MONTH)==currentDate.get(Calendar.MONTH))&&(holder.day.get(Calendar.YEAR)==currentDate.get(Calendar.YEAR))) {
				holder.arrow.setVisibility(View.VISIBLE);
				holder.arrow.setBackgroundResource(R.drawable.ic_white_arrow_down);
				holder.gridItem.setBackgroundColor(Color.BLACK);
				holder.date.setTextColor(Color.WHITE);
			}
			for (short i = 0; i < adapter.length; i++) {
				adapter[i].setSelected(-1);
			}
			holder.isSelected = false;
			column = null;
		}

	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		switch (requestCode) {
		// 337 is the request code given to CreateEditEventFragment; the "map" extra from the
		// returned intent is passed to EventDetailFragment.
		case 337:
			Fragment detailFrag = new EventDetailFragment();
			Bundle detail = new Bundle();
			detail.putString("pastInvitedUpcoming", "1");
			detail.putSerializable("map", (HashMap) data.getSerializableExtra("map"));
			detailFrag.setArguments(detail);
			switchFragment(detailFrag, true,
					EventDetailFragment.class.getName());
			break;
		default:
			break;
		}
	}

	@Override
	public void onDestroyView() {
		// The open list is collapsed before the view goes away, then any running request or parser
		// is cancelled.
		close();
		if(postNetworkRequest!=null)
		{
			postNetworkRequest.cancel(true);
		}
		if(calendarParser!=null){
			calendarParser.cancel(true);
		}
		if(photoparser!=null)
		{
			photoparser.cancel(true);
		}
		super.onDestroyView();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
	}

	private interface OnCloseListener {
		public void onClose();
	}

	/**
	 * toggle list view to open and close
	 * 
	 * @param menu
	 *            - view to expand or collapse
	 * @param doExpand
	 *            - true to expand, false to collapse
	 * @param flag
	 *            - after collapsing, reopen the list below row_no
	 * @param row_no
	 *            - row below which the list is shown
	 * @param closeListener
	 *            - called after the list has been removed, may be null
	 */
	private void toggleList(View menu, boolean doExpand, final boolean flag,
			final int row_no, final OnCloseListener closeListener) {
		// Clicks stay disabled until the animation's end callback sets the flag again.
		click_enable_list = false;
		if (doExpand) {
			UtilityFunctions.expand(menu, 150, new Animation.AnimationListener() {

				@Override
				public void onAnimationStart(Animation animation) {

				}

				@Override
				public void onAnimationRepeat(Animation animation) {
				}

				@Override
				public void onAnimationEnd(Animation animation) {

					click_enable_list = true;
				}
			});
		} else {
			UtilityFunctions.collapse(menu, 150, new Animation.AnimationListener() {

				@Override
				public void onAnimationStart(Animation animation) {

				}

				@Override
				public void onAnimationRepeat(Animation animation) {
				}

				@Override
				public void onAnimationEnd(Animation animation) {

					// After the collapse ends, a 50 ms delay passes before event_list is removed
					// and is_open reset. closeListener runs next, and when flag is set the list is
					// reinserted under row_no and expanded again.
					final Handler handler = new Handler();
					handler.postDelayed(new Runnable() {

						@Override
						public void run() {
							click_enable_list = true;
							calendar.removeView(event_list);
							is_open = 0;
							if (closeListener != null) {
								closeListener.onClose();

							}
							if (flag) {
								calendar.addView(event_list,
										(row_no * 2) + 2);
								toggleList(event_list, true, false, row_no,
										null);
								is_open = (row_no * 2) + 2;
							}
						}
					}, 50);

				}
			});
		}
	}

	/**
	 * Requests the calendar details with start and end both "0", adding uid when set. A loader is
	 * started only if none is running, and the reply goes to handler.
	 */
	public void getData() {
		MovtonPreferences pref = MovtonPreferences.getPreferenceInstance(getActivity());
		String token = pref.getToken();
		MultipartEntity mPartEntity = new MultipartEntity(
				HttpMultipartMode.BROWSER_COMPATIBLE);
		try {
			mPartEntity.addPart("token", new StringBody(token));
			mPartEntity.addPart("start",new StringBody("0"));
			mPartEntity.addPart("end",new StringBody("0"));
			if (uid!=null) {
				mPartEntity.addPart("uid", new StringBody(uid));
			}
			if(!isLoaderRunning())
			{
				startLoader();
			}

			postNetworkRequest = new PostNetworkRequest("https://server.example/norrino"
					+ "/calendarDetails.php", mPartEntity,
					getActivity(), handler);
			postNetworkRequest.execute();
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
	}


	@Override
	public void fragmentPoppped() {
		isPopped=true;
	}
	
	

}
