/*
 * Shows the help menu and sends each tapped row to its destination. Two rows open web pages
 * through ACTION_VIEW, one composes a feedback email, and one starts a separate activity. Two rows
 * push a HelpList fragment, and a "where" argument tells it which content to show. Views are
 * looked up and listeners attached only in onActivityCreated, once the layout inflated in
 * onCreateView exists.
 */
package com.norrino.norrino.help;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import com.norrino.norrino.R;
import com.norrino.norrino.WalkThroughActivity;
import com.norrino.norrino.data.ParsedData;
import com.norrino.norrino.project.BaseFragment;
import com.norrino.norrino.project.MenuItemsFragment;

public class Help extends BaseFragment implements View.OnClickListener,
		MenuItemsFragment.BackStackInterface {

	private RelativeLayout faq;
	private RelativeLayout privacy;
	private RelativeLayout useNorrino;
	private boolean isPopped;
	private RelativeLayout feedback;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		isPopped = false;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View root = inflater.inflate(R.layout.help, container, false);
		return root;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		bindViews();
		setListeners();
	}

	/**
	 * This runs after onCreateView, so getView() is non-null here; each cast fails at runtime if
	 * the id is not a RelativeLayout in R.layout.help.
	 */
	private void bindViews() {
		faq = (RelativeLayout) getView().findViewById(R.id.faq);
		privacy = (RelativeLayout) getView()
				.findViewById(R.id.privacy_help);
		useNorrino = (RelativeLayout) getView().findViewById(R.id.use_norrino);
		feedback = (RelativeLayout) getView().findViewById(R.id.feedback);
	}

	private void setListeners() {
		faq.setOnClickListener(this);
		privacy.setOnClickListener(this);
		useNorrino.setOnClickListener(this);
		feedback.setOnClickListener(this);
		// The guidelines and qa rows are not kept in fields; findView looks them up only to attach
		// this same listener.
		findView(R.id.guidelines).setOnClickListener(this);
		findView(R.id.qa).setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		Intent in;
		String name;
		Fragment frag;
		Bundle args;
		switch (v.getId()) {
		case R.id.guidelines:
			in = new Intent(Intent.ACTION_VIEW);
			in.setData(Uri
					.parse("http://www.angler-app.example/community-guidelines"));
			startActivity(in);
			break;
		case R.id.qa:
			in = new Intent(Intent.ACTION_VIEW);
			in.setData(Uri.parse("http://www.angler-app.example/support"));
			startActivity(in);
			break;
		case R.id.feedback:
			// Builds the sender name for the subject: first name plus last name when each is
			// present, with an empty string or the literal text "null" treated as absent, or else
			// the username. Example: fname "Ana" with lname "null" gives "Ana"; fname "" gives the
			// username.
			String fname = ParsedData.getInstance().getStringData(
					"fname");
			String lname = ParsedData.getInstance().getStringData(
					"lname");
			String username = ParsedData.getInstance().getStringData(
					"username");
			if (fname != null && !fname.contentEquals("")
					&& !fname.contentEquals("null")) {
				name = fname;
				if (lname != null && !lname.contentEquals("")
						&& !lname.contentEquals("null")) {
					name += " " + lname;
				}
			} else {
				name = username;
			}
			// ACTION_SENDTO with a mailto: URI targets email apps, and only the subject is
			// prefilled.
			Intent i = new Intent(Intent.ACTION_SENDTO);
			i.setData(Uri.parse("mailto:" + Uri.encode("feedback@angler-app.example")));
			i.putExtra(Intent.EXTRA_SUBJECT, "Norrino Feedback From " + name);
			startActivity(i);
			break;
		case R.id.faq:
			in=new Intent(getActivity(), WalkThroughActivity.class);
			startActivity(in);
			break;
		case R.id.privacy_help:
			// Both list rows share HelpList and differ only in the "where" value, which HelpList
			// reads in onCreate to pick its string arrays.
			frag = new HelpList();
			args = new Bundle();
			args.putString("where", "privacy");
			frag.setArguments(args);
			switchFragment(frag, true, HelpList.class.getName());
			break;
		case R.id.use_norrino:
			frag = new HelpList();
			args = new Bundle();
			args.putString("where", "useNorrino");
			frag.setArguments(args);
			switchFragment(frag, true, HelpList.class.getName());
			break;
		}
	}

	/**
	 * Reached through BackStackInterface and only records the pop in isPopped.
	 */
	@Override
	public void fragmentPoppped() {
		isPopped = true;
	}
}
