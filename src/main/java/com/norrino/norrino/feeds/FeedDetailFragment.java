/*
 * Shows one feed item by building a FeedContentView for the model and placing it as the header of
 * a CommentLikeFragment inside the like_comment_container child slot. setDataModel must be called
 * before onActivityCreated, and the arguments bundle must exist by onCreate. Once fragmentPoppped
 * sets isPopped, later onActivityCreated calls skip rebuilding. Configuration changes refresh the
 * content view's holders.
 */
package com.norrino.norrino.feeds;

import android.annotation.SuppressLint;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.res.Configuration;
import android.os.Bundle;
import android.support.v4.app.FragmentTransaction;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.norrino.norrino.R;
import com.norrino.norrino.constants.NorrinoConstants;
import com.norrino.norrino.data.FeedDataModel;
import com.norrino.norrino.likecomment.CommentLikeFragment;
import com.norrino.norrino.project.BaseFragment;
import com.norrino.norrino.project.MenuItemsFragment;

public class FeedDetailFragment extends BaseFragment implements MenuItemsFragment.BackStackInterface, NorrinoConstants,
		View.OnClickListener {

	private FeedDataModel dataModel;
	private int list_visible;
	private boolean isPopped = false;
	/**
	 * The default 11 is overwritten in onCreate by the "where" argument, and a missing key yields
	 * 0.
	 */
	private int where = 11;
	FeedContentView contentView;

	public void setDataModel(FeedDataModel model) {
		dataModel = model;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		where = getArguments().getInt("where");
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View root = inflater.inflate(R.layout.feed_detail_layout, container, false);
		return root;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		// Skips the rebuild after a pop or while no model is set, so recreated views do not
		// replace the comment fragment again.
		if (!isPopped && dataModel != null) {
			initialize();
		}
	}

	public void initialize() {
		list_visible = dataModel.getOpendList();
		contentView = new FeedContentView(getActivity(), dataModel, where);

		FragmentTransaction ft = getChildFragmentManager().beginTransaction();
		CommentLikeFragment frag = new CommentLikeFragment();
		frag.setData(dataModel);
		frag.addHeader(contentView.getView());
		Bundle b = new Bundle();
		b.putString("where", "feeds");
		b.putInt("list_type", list_visible);
		// The flag is true only for where values 13 or 2, so the default 11 gives false.
		b.putBoolean("ispublic", where == 13 || where == 2);
		frag.setArguments(b);
		ft.replace(R.id.like_comment_container, frag, CommentLikeFragment.class.getName());
		ft.commit();
		// Runs the commit at once so the child fragment is attached before initialize returns.
		getChildFragmentManager().executePendingTransactions();
	}

	public FeedDataModel getDataModel() {
		return dataModel;
	}

	@Override
	public void onClick(View v) {
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		// contentView stays null until initialize has run.
		if(contentView != null) {
			contentView.updateHolders();
		}
	}

	@Override
	public void fragmentPoppped() {
		isPopped = true;
	}

	@SuppressLint("NewApi")
	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
		// Copies the view's text to the clipboard as soon as the menu is built, not when the item
		// is chosen, and v must be a TextView or the cast throws.
		menu.add(0, v.getId(), 0, "text that you want to show in the context menu - I use simply Copy");
		TextView yourTextView = (TextView) v;
		ClipboardManager clipboard = (ClipboardManager) getActivity().getSystemService(Context.CLIPBOARD_SERVICE);
		clipboard.setText(yourTextView.getText());
	}

}
