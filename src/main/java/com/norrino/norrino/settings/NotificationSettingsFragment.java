/*
 * Shows the notification settings list, loads the current settings from the server, lets the user
 * toggle rows and posts the full set back. On start it sends the stored token to a fetch endpoint,
 * and the reply's raw response goes to a parser whose 9002 message carries the key-to-"1"/"0" map.
 * That map is handed to the adapter and then edited in place by row clicks. The update footer
 * posts every key only after a click has set changed, and a success reply removes the fragment.
 * Both handlers branch on msg.arg1, with 9000 for a response and 9001 for a network failure.
 */
package com.norrino.norrino.settings;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.norrino.norrino.R;
import com.norrino.norrino.constants.NorrinoConstants;
import com.norrino.norrino.data.MovtonPreferences;
import com.norrino.norrino.data.ParsedData;
import com.norrino.norrino.parser.NotificationSettingsParser;
import com.norrino.norrino.project.BaseFragment;
import com.norrino.norrino.project.MenuItemsFragment;
import com.norrino.norrino.utility.CustomAlertDialog;
import com.norrino.norrino.utility.PostNetworkRequest;

import java.io.UnsupportedEncodingException;
import java.util.HashMap;

import org.apache.http.entity.mime.HttpMultipartMode;
import org.apache.http.entity.mime.MultipartEntity;
import org.apache.http.entity.mime.content.StringBody;
import org.json.JSONException;
import org.json.JSONObject;

public class NotificationSettingsFragment extends BaseFragment implements
		View.OnClickListener, NorrinoConstants, MenuItemsFragment.BackStackInterface {

	private ParsedData data;
	private ListView list;
	TextView update;
	NotificationSettingsAdapter adapter;
	/**
	 * Set by any row click, even one that toggles a row back to its loaded value.
	 */
	public boolean changed = false;
	HashMap<String, String> notificationData;
	NotificationSettingsParser notiParser;
	CustomAlertDialog dialog;
	PostNetworkRequest postNetworkRequest;
	/**
	 * Set by fragmentPoppped; once true, onActivityCreated skips binding, adding the footer and
	 * fetching again.
	 */
	private boolean isPopped = false;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		data = ParsedData.getInstance();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View root = inflater.inflate(R.layout.notification_settings, container,
				false);
		return root;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		if (!isPopped) {
			bindMyViews();
			initializeMyViews();
		}
	}

	private void initializeMyViews() {
		View v = LayoutInflater.from(getActivity()).inflate(
				R.layout.notification_settings_footer, null);
		update = (TextView) v.findViewById(R.id.update);
		// The footer is added before setAdapter, because older ListView versions throw if a footer
		// is added after an adapter is set.
		list.addFooterView(v);
		adapter = new NotificationSettingsAdapter(getActivity());
		list.setAdapter(adapter);
		update.setOnClickListener(this);
		MultipartEntity mPartEntity = new MultipartEntity(
				HttpMultipartMode.BROWSER_COMPATIBLE);
		try {
			mPartEntity.addPart("token", new StringBody(MovtonPreferences
					.getPreferenceInstance(getActivity()).getToken()));
			// The loader is shown before the request, and each handler branch below stops it.
			startLoader();
			postNetworkRequest = new PostNetworkRequest(
					"https://api.example/norrino/getnotificationsettings.php", mPartEntity,
					getActivity(), getNotificationSettingsHandler);
			postNetworkRequest.execute();
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Handles both the network result and the parser result, since the parser is given this same
	 * handler; 9003 carries an error code in the bundle under "error".
	 */
	Handler getNotificationSettingsHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			Bundle b = msg.getData();
			int result = msg.arg1;
			switch (result) {
			case 9000:
				String response = msg.getData().getString("response");
				notiParser = new NotificationSettingsParser(getActivity(),
						getNotificationSettingsHandler);
				notiParser.execute(new String[] { response });
				break;
			case 9001:
				showNetworkAlert("9001");
				stopLoader();
				break;
			case 9002:
				notificationData = (HashMap<String, String>) b
						.getSerializable("data");
				adapter.setStatus(notificationData);
				adapter.notifyDataSetChanged();
				stopLoader();
				// The click listener is attached only after the settings map arrives, so rows
				// cannot be toggled before there is data to change.
				list.setOnItemClickListener(new AdapterView.OnItemClickListener() {

					@Override
					public void onItemClick(AdapterView<?> parent, View v,
							int position, long id) {
						NotificationSettingsAdapter.NotificationHolder holder = (NotificationSettingsAdapter.NotificationHolder) v
								.getTag();
						// The footer row carries no holder tag, so clicks on it are ignored here.
						if (holder != null) {
							changed = true;
							// Flips the holder and the shared map together; because the adapter
							// holds the same map, a redrawn row keeps the new value. For example a
							// photo row at "0" becomes "1", and the map's "photo" entry becomes
							// "1".
							if (holder.status.contentEquals("0")) {
								holder.statusImg.setImageResource(R.drawable.ic_yes);
								holder.status = "1";
								if(notificationData != null){
									notificationData.put(holder.key, "1");
								}
							} else {
								holder.statusImg.setImageResource(R.drawable.ic_no);
								holder.status = "0";
								if(notificationData != null){
									notificationData.put(holder.key, "0");
								}
							}
						}
					}
				});
				break;

			case 9003:
				String code = b.getString("error");
				showNetworkAlert(code);
				stopLoader();
				break;
			}
		}
	};

	private void bindMyViews() {
		list = (ListView) getView().findViewById(R.id.list);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.update:
			// When changed is set but no map has loaded, the click does nothing.
			if (changed) {
				if (notificationData != null) {
					update();
				}
			} else {
				dialog = new CustomAlertDialog(getActivity(), 1);
				dialog.setTitle("Oops!!");
				dialog.setText("Nothing to save");
				dialog.setCancelText("OK");
				dialog.setIcon(R.drawable.ic_settings_alert);
				dialog.showDialog();
			}
			break;
		}
	}

	/**
	 * Each form field takes its value from the map under the same name, except that the map key
	 * "hotspots" is sent as "hotspot".
	 */
	public void update() {
		MultipartEntity mPartEntity = new MultipartEntity(
				HttpMultipartMode.BROWSER_COMPATIBLE);
		try {
			mPartEntity.addPart("token", new StringBody(MovtonPreferences
					.getPreferenceInstance(getActivity()).getToken()));
			mPartEntity.addPart("photo",
					new StringBody(notificationData.get("photo")));
			mPartEntity.addPart("status",
					new StringBody(notificationData.get("status")));
			mPartEntity.addPart("anchor",
					new StringBody(notificationData.get("anchor")));
			mPartEntity.addPart("hotspot",
					new StringBody(notificationData.get("hotspots")));
			mPartEntity.addPart("events",
					new StringBody(notificationData.get("events")));
			mPartEntity.addPart("friend_request",
					new StringBody(notificationData.get("friend_request")));
			mPartEntity.addPart("like",
					new StringBody(notificationData.get("like")));
			mPartEntity.addPart("comment",
					new StringBody(notificationData.get("comment")));

			startLoader();
			postNetworkRequest = new PostNetworkRequest(
					"https://api.example/norrino/notification_settings.php", mPartEntity, getActivity(),
					updateHandler);
			postNetworkRequest.execute();
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Success means the JSON "message" equals "notification_settings", which closes the fragment;
	 * any other message shows the "error" field, and a reply that is not JSON only stops the
	 * loader.
	 */
	Handler updateHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			Bundle b = msg.getData();
			int result = msg.arg1;
			switch (result) {
			case 9000:
				String response = msg.getData().getString("response");
				JSONObject jsobject = null;
				try {
					jsobject = new JSONObject(response);
				} catch (JSONException e) {
					e.printStackTrace();
				}
				if (jsobject != null) {
					String message = jsobject.optString("message");
					if (message.contentEquals("notification_settings")) {
						stopLoader();
						removeFragment();
					} else {
						message = jsobject.optString("error");
						showNetworkAlert(message);
					}
				}
				stopLoader();
				break;
			case 9001:
				showNetworkAlert("9001");
				stopLoader();
				break;
			}
		}
	};

	@Override
	public void onDestroyView() {
		// Cancels the running request and parser so that neither posts results after the view is
		// gone.
		if (postNetworkRequest != null && !postNetworkRequest.isCancelled()) {
			postNetworkRequest.cancel(true);
		}
		if (notiParser != null && !notiParser.isCancelled()) {
			notiParser.cancel(true);
		}
		super.onDestroyView();
	}

	@Override
	public void fragmentPoppped() {
		isPopped = true;
	}
}
