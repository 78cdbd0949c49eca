/*
 * Builds a form to create a calendar event or edit an existing one, then uploads it as a multipart
 * HTTP request. The "createEdit" argument read in onCreate decides whether initializeMyViews fills
 * the form from a "date" Calendar or from an "eventMap" of server fields. The picture, map, sound
 * and friend controls each open another activity or fragment. Their results come back through
 * onActivityResult under request codes 200 and 309, 334, 111 and 333, and are kept in fields so
 * they survive a rebuilt view. On save, creatEvent posts the entity, and the handler passes the
 * response to CreateEditEventParser before handing the parsed map back to the target fragment.
 */
package com.norrino.norrino.calendar;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.norrino.norrino.R;
import com.norrino.norrino.album.CropActivity;
import com.norrino.norrino.album.RecordSoundFragment;
import com.norrino.norrino.constants.NorrinoConstants;
import com.norrino.norrino.data.MovtonPreferences;
import com.norrino.norrino.data.ParsedData;
import com.norrino.norrino.parser.CreateEditEventParser;
import com.norrino.norrino.project.BaseFragment;
import com.norrino.norrino.project.MenuItemsFragment;
import com.norrino.norrino.utility.CustomAlertDialog;
import com.norrino.norrino.utility.CustomListener;
import com.norrino.norrino.utility.PopupMessage;
import com.norrino.norrino.utility.PostNetworkRequest;
import com.norrino.norrino.utility.UtilityFunctions;
import com.nostra13.universalimageloader.cache.disc.DiscCacheAware;
import com.nostra13.universalimageloader.cache.memory.MemoryCacheAware;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.DiscCacheUtil;
import com.nostra13.universalimageloader.core.assist.MemoryCacheUtil;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.UnsupportedEncodingException;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;

import org.apache.http.entity.mime.HttpMultipartMode;
import org.apache.http.entity.mime.MultipartEntity;
import org.apache.http.entity.mime.content.ByteArrayBody;
import org.apache.http.entity.mime.content.FileBody;
import org.apache.http.entity.mime.content.StringBody;

/**
 * Implements BackStackInterface only through fragmentPoppped, which sets the flag that makes
 * onActivityCreated skip binding and initializing the views.
 */
public class CreateEditEventFragment extends BaseFragment implements View.OnClickListener,
        NorrinoConstants, MenuItemsFragment.BackStackInterface {
    /**
     * These two fields are static, so every instance shares whichever views bindMyViews bound
     * last. The picker dialogs are also given these same views through their constructors.
     */
    public static TextView date;
    public static TextView time;
    private ImageView map;
    private ImageView sound;
    private EditText description;
    private EditText title;
    private ImageView pic;
    private TextView friends;
    private TextView privat;
    private TextView selectedPrivacy;
    private ImageView date_picker;
    private ImageView time_picker;
    private TextView save;
    private RelativeLayout inviteFrnds;
    Bundle b;
    private TextView invitedFrndNo;
    /**
     * Friend ids returned by the friend list under request code 333. The list is sent back to that
     * screen on each open so the earlier choice is kept.
     */
    private ArrayList<String> invited = new ArrayList<String>();
    /**
     * Together with timeStr, this holds the date text saved in onDestroyView. It is shown again
     * instead of a recomputed value once isActivityResultCalled is true.
     */
    private String dateStr;
    private String timeStr;
    /**
     * 1 means Private and 2 means Friends, matching the labels set in initializeMyViews and
     * onClick. The number is posted as the "privacy" part.
     */
    private int privacyId = 1;
    /**
     * Recording path set in onCreate, handed to RecordSoundFragment, uploaded when audioRecorded
     * is true and deleted in onDestroy.
     */
    private String filepath;
    private LinearLayout privacy;
    private LinearLayout privacy_items;
    /**
     * An empty or null lat means no location has been chosen, and the map control keeps its
     * default look.
     */
    private String lat = "", lon = "";
    private String createEdit;
    private boolean audioRecorded = false;
    private String eventThumbUrl;
    private String eventImageUrl;
    /**
     * Set by any result, cancelled ones included. After that, initializeMyViews keeps the user's
     * date, time and picture instead of reloading them from the arguments.
     */
    private boolean isActivityResultCalled = false;
    /**
     * Lets privacy and lat/lon be read from eventMap only on the first pass, so a rebuilt view
     * does not overwrite choices made since.
     */
    private boolean eventDataLoaded = false;
    CustomAlertDialog dialog;
    View root;
    private HashMap<String, Object> eventData;
    /**
     * JPEG bytes of the cropped picture. Null means no new picture was chosen, and creatEvent then
     * sends an empty value or the old image URL instead.
     */
    private byte[] byte_arr;
    /**
     * Comma-joined invited ids sent as the "friend" part. It is null when no friend is invited.
     */
    private String friendsId;
    private Uri selectedImage;
    private Bitmap bmp;
    /**
     * Becomes true in fragmentPoppped and is reset to false on each onCreate.
     */
    private boolean isPopped;
    ParsedData data;
    ImageLoader imageLoader;
    DisplayImageOptions options;
    
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        isPopped = false;
        b = getArguments();
        // Must be "create" or "edit"; initializeMyViews, creatEvent and the handler all branch on
        // this value.
        createEdit = b.getString("createEdit");
        data = ParsedData.getInstance();
        // The recording goes in the same directory as getOutputMediaFile(2), under the fixed name
        // final.MP4.
        filepath = new File(UtilityFunctions.getOutputMediaFile(2).getParent(),
                "final.MP4").getPath();
        imageLoader = ImageLoader.getInstance();
        // While an event picture loads, the view shows a placeholder; ic_empty is used when the
        // URL is empty, and the view is cleared first so an old picture never lingers.
        options = new DisplayImageOptions.Builder()
                .showImageForEmptyUri(R.drawable.ic_empty)
                .showStubImage(R.drawable.ic_event_placeholder_big)
                .resetViewBeforeLoading()
                .build();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        root = inflater.inflate(R.layout.create_event, container, false);
        return root;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // While isPopped is true, the freshly inflated view is left without bindings or listeners.
        if (!isPopped) {
            bindMyViews();
            initializeMyViews();
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putBoolean("check", true);
    }

    private void bindMyViews() {
        date_picker = (ImageView) getView().findViewById(R.id.date_picker);
        time_picker = (ImageView) getView().findViewById(R.id.time_picker);
        date = (TextView) getView().findViewById(R.id.date);
        time = (TextView) getView().findViewById(R.id.time);

        selectedPrivacy = (TextView) getView().findViewById(R.id.selected_privacy);
        friends = (TextView) getView().findViewById(R.id.frnd);
        privat = (TextView) getView().findViewById(R.id.privat);
        privacy = (LinearLayout) getView().findViewById(R.id.privacy);
        map = (ImageView) getView().findViewById(R.id.map);
        sound = (ImageView) getView().findViewById(R.id.sound);
        pic = (ImageView) getView().findViewById(R.id.event_pic);
        description = (EditText) getView().findViewById(R.id.description);
        title = (EditText) getView().findViewById(R.id.title);
        save = (TextView) getView().findViewById(R.id.save);
        inviteFrnds = (RelativeLayout) getView().findViewById(R.id.invite_frnds);
        privacy_items = (LinearLayout) getView().findViewById(R.id.privacy_items);
        invitedFrndNo = (TextView) getView().findViewById(R.id.invited_frnd_no);

        privat.setOnClickListener(this);
        friends.setOnClickListener(this);
        privacy.setOnClickListener(this);
        inviteFrnds.setOnClickListener(this);
        time_picker.setOnClickListener(this);
        date_picker.setOnClickListener(this);
        map.setOnClickListener(this);
        pic.setOnClickListener(this);
        sound.setOnClickListener(this);
        save.setOnClickListener(this);
        // Default frame shown for the picture until an image or bitmap replaces it.
        pic.setBackgroundResource(R.drawable.ic_event_box);
    }

    private void initializeMyViews() {
        // Defaults to now. The create branch replaces it with the Calendar passed as "date", and
        // the edit branch resets it to the event's time.
        Calendar c = Calendar.getInstance();
        if (createEdit.contentEquals("create")) {
            c = (Calendar) b.getSerializable("date");
            inviteFrnds.setVisibility(View.VISIBLE);
            save.setText("Create");
        } else if (createEdit.contentEquals("edit")) {
            eventData = (HashMap<String, Object>) b.getSerializable("eventMap");
            // A non-empty existing audio URL switches the sound control to its play look even
            // before anything new is recorded.
            if (!((String) eventData.get("audiourl")).contentEquals("")) {
                sound.setBackgroundResource(R.drawable.ic_sound_box_event_details);
                sound.setImageResource(R.drawable.ic_play_white);
            }
            // eventdate is in seconds and Calendar needs milliseconds, so "90" becomes 90000.
            c.setTimeInMillis(Long.parseLong((String) eventData.get("eventdate")) * 1000);
            inviteFrnds.setVisibility(View.GONE);
            save.setText("Save");
            title.setText((String) eventData.get("eventname"));
            description.setText((String) eventData.get("eventdesc"));
            if (!eventDataLoaded) {
                if (((String) eventData.get("privacy")).contentEquals("1"))
                    privacyId = 1;
                else if (((String) eventData.get("privacy")).contentEquals("2"))
                    privacyId = 2;
            }
            eventImageUrl = (String) eventData.get("detailimage");
            eventThumbUrl = (String) eventData.get("eventthumb");
            // Skipped after an activity result so a freshly cropped bitmap is not replaced by the
            // server image.
            if (!isActivityResultCalled) {
                imageLoader.displayImage(eventImageUrl, pic, options);
            }
            if (!eventDataLoaded) {
                lat = (String) eventData.get("lat");
                lon = (String) eventData.get("lon");
                eventDataLoaded = true;
            }

        }

        if (lat != null && !lat.contentEquals("")) {
            map.setImageDrawable(null);
            map.setBackgroundResource(R.drawable.ic_map_event_details);
        }

        // bmp outlives the view, so a picture cropped earlier is set again on the rebuilt view.
        if (bmp != null) {
            pic.setImageBitmap(bmp);
        }
        if (invited != null && invited.size() > 0)
            invitedFrndNo.setText(invited.size() + " Friends");
        if (audioRecorded) {
            sound.setBackgroundResource(R.drawable.ic_sound_box_event_details);
            sound.setImageResource(R.drawable.ic_play_white);
        }
        // Zero-pads each field, so month index 2 on day 5 at 9:07 gives "03-05-" plus the year and
        // "09:07". That is the MM-dd-yyyy and HH:mm text creatEvent passes to getTimestamp.
        if (!isActivityResultCalled) {
            String month_str = "" + (c.get(Calendar.MONTH) + 1);
            if (month_str.length() == 1) {
                month_str = "0" + month_str;
            }

            String day_str = "" + c.get(Calendar.DAY_OF_MONTH);
            if (day_str.length() == 1) {
                day_str = "0" + day_str;
            }

            String year_str = "" + c.get(Calendar.YEAR);

            String hour_str = "" + c.get(Calendar.HOUR_OF_DAY);
            if (hour_str.length() == 1) {
                hour_str = "0" + hour_str;
            }

            String min_str = "" + c.get(Calendar.MINUTE);
            if (min_str.length() == 1) {
                min_str = "0" + min_str;
            }
            date.setText(month_str + "-" + day_str + "-" + year_str);
            time.setText(hour_str + ":" + min_str);
        } else {
            // Restores the strings captured in onDestroyView, keeping any value set through the
            // picker dialogs.
            date.setText(dateStr);
            time.setText(timeStr);
        }

        // Puts the check mark on the row that matches privacyId, whether it came from eventMap or
        // from a click.
        if (privacyId == 2) {
            selectedPrivacy.setText("Friends");
            friends.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.ic_check, 0);
        } else if (privacyId == 1) {
            selectedPrivacy.setText("Private");
            privat.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.ic_check, 0);
        }

    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
        case R.id.save:
            // The title is checked before the description, so each tap shows at most one alert,
            // and creatEvent runs only when both hold text.
            if (title.getText().toString() == null || title.getText().toString().length() == 0) {
                dialog = new CustomAlertDialog(getActivity(), 1);
                dialog.setTitle("Oops!!");
                dialog.setText("Title cannot be empty.");
                dialog.setIcon(R.drawable.ic_events_alert);
                dialog.showDialog();
            } else if (description.getText().toString() == null || description.getText().toString().length() == 0) {
                dialog = new CustomAlertDialog(getActivity(), 1);
                dialog.setTitle("Oops!!");
                dialog.setText("Description cannot be empty.");
                dialog.setIcon(R.drawable.ic_events_alert);
                dialog.showDialog();
            } else {
                creatEvent();
            }
            break;
        case R.id.privacy:
            // Uses the list's visibility as the toggle state; the arrow shows up while the list is
            // open and down while it is closed.
            if (privacy_items.getVisibility() == View.GONE) {
                UtilityFunctions.expand(privacy_items, null);
                selectedPrivacy.setCompoundDrawablesWithIntrinsicBounds(0, 0,
                        R.drawable.ic_privacy_up, 0);
            } else {
                UtilityFunctions.collapse(privacy_items, null);
                selectedPrivacy.setCompoundDrawablesWithIntrinsicBounds(0, 0,
                        R.drawable.ic_privacy_down, 0);
            }
            break;
        // Choosing a row collapses the list, moves the check mark off the other row and sets
        // privacyId, which save reads later.
        case R.id.privat:
            selectedPrivacy.setText("Private");
            UtilityFunctions.collapse(privacy_items, null);
            privat.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.ic_check, 0);
            friends.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
            selectedPrivacy.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.ic_privacy_down, 0);
            privacyId = 1;
            break;
        case R.id.frnd:
            selectedPrivacy.setText("Friends");
            UtilityFunctions.collapse(privacy_items, null);
            privat.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
            friends.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.ic_check, 0);
            selectedPrivacy.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.ic_privacy_down, 0);
            privacyId = 2;
            break;
        case R.id.date_picker:
            // Each picker gets both the date and time views, not just the one it edits.
            DialogFragment newFragment = new DatePickerFragment(date, time);
            newFragment.show(getActivity().getSupportFragmentManager(), "datePicker");
            break;
        case R.id.time_picker:
            DialogFragment newFragment1 = new TimePickerFragment(time, date);
            newFragment1.show(getActivity().getSupportFragmentManager(), "timePicker");
            break;
        case R.id.invite_frnds:
            Fragment frag = new EventFriendListFragment();
            Bundle b = new Bundle();
            // The current ids let the list preselect friends; "remindInvite" set to "create" and
            // "owner" set to "1" go along, and the reply comes back under code 333.
            b.putStringArrayList("invited", invited);
            b.putString("remindInvite", "create");
            b.putString("owner", "1");
            frag.setArguments(b);
            frag.setTargetFragment(this, 333);
            switchFragment(frag, true, EventFriendListFragment.class.getName());
            break;
        case R.id.event_pic:
            // A chooser offering a gallery pick plus a camera capture that writes to
            // getOutputMediaFile(1). Whichever the user picks answers with code 200.
            Intent pickIntent = new Intent(Intent.ACTION_PICK,
                    MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
            Intent takePhotoIntent = new Intent(android.provider.MediaStore.ACTION_IMAGE_CAPTURE);
            Uri uri = Uri.fromFile(UtilityFunctions.getOutputMediaFile(1));
            takePhotoIntent.putExtra(MediaStore.EXTRA_OUTPUT, uri);
            String pickTitle = "Select or take a new Picture";
            Intent chooserIntent = Intent.createChooser(pickIntent, pickTitle);
            chooserIntent.putExtra(Intent.EXTRA_INITIAL_INTENTS, new Intent[] {
                takePhotoIntent
            });
            startActivityForResult(chooserIntent, 200);
            break;
        case R.id.map:
            Fragment frag3 = new EventMapFragment();
            Bundle b2 = new Bundle();
            // The current lat and lon are passed so the map can open on them; the reply comes back
            // under code 334.
            b2.putString("lon", lon);
            b2.putString("lat", lat);
            b2.putString("where", "createEdit");
            frag3.setArguments(b2);
            frag3.setTargetFragment(this, 334);
            switchFragment(frag3, true, EventMapFragment.class.getName());
            break;
        case R.id.sound:
            Fragment frag2 = new RecordSoundFragment();
            Bundle b1 = new Bundle();
            // The recorder writes to filepath, and on success code 111 sets audioRecorded.
            b1.putString("audio_path", filepath);
            frag2.setArguments(b1);
            frag2.setTargetFragment(this, 111);
            switchFragment(frag2, true, RecordSoundFragment.class.getName());
            break;
        default:
            break;
        }

    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Set before the result code is checked, so a cancelled pick also switches
        // initializeMyViews to the restore path.
        isActivityResultCalled = true;
        if (resultCode == Activity.RESULT_OK) {
            switch (requestCode) {
            case 200:
                // A gallery pick returns a content Uri. The camera, given EXTRA_OUTPUT, may return
                // no data, so the file it was told to write is used instead.
                if (data != null && data.getData() != null) {
                    selectedImage = data.getData();
                } else {
                    selectedImage = Uri.fromFile(UtilityFunctions.getOutputMediaFile(1));
                }

                if (selectedImage == null) {
                    showNorrinoAlert("No storage available");
                    break;
                }

                // Crops to a 1:1 aspect ratio, and the result comes back under code 309.
                Intent crop = new Intent(getActivity(), CropActivity.class);
                crop.putExtra("aspectX", 1);
                crop.putExtra("aspectY", 1);

                crop.setData(selectedImage);
                startActivityForResult(crop, 309);
                break;
            case 309:

                // The returned Uri is read as a file path, decoded into bmp and compressed to JPEG
                // at quality 100 into byte_arr, which creatEvent uploads.
                Uri uri = data.getData();
                String path = uri.getPath();

                bmp = BitmapFactory.decodeFile(path);
                ByteArrayOutputStream bas = new ByteArrayOutputStream();
                bmp.compress(Bitmap.CompressFormat.JPEG, 100, bas);

                pic.setImageBitmap(bmp);
                byte_arr = bas.toByteArray();

                break;
            case 334:
                // The location chosen on the map screen replaces any earlier one; the icon changes
                // only when lat is non-empty.
                lat = data.getStringExtra("lat");
                lon = data.getStringExtra("lon");

                if (lat != null && !lat.contentEquals("")) {
                    map.setImageResource(R.drawable.ic_map_event_details);
                }

                break;
            case 333:
                // A null list leaves everything as it was. An empty list resets the label and
                // clears friendsId.
                invited = data.getStringArrayListExtra("invited");
                if (invited != null) {
                    if (invited.size() == 0) {
                        invitedFrndNo.setText("Invite Friends");
                        friendsId = null;
                    } else {
                        invitedFrndNo.setText(invited.size() + " Friends");
                        // Comma-separated list of the invited friend ids
                        for (int i = 0; i < invited.size(); i++) {
                            // Joins the ids with commas, so ["4","9","12"] becomes "4,9,12".
                            if (i == 0) {
                                friendsId = invited.get(i);
                            } else {
                                friendsId += "," + invited.get(i);
                            }
                        }
                    }
                }

                break;
            case 111:
                // Only this flag makes creatEvent attach the file at filepath instead of an empty
                // or existing audio value.
                audioRecorded = true;
                break;

            default:
                break;
            }
        } else if (resultCode == Activity.RESULT_CANCELED) {
            if (requestCode == 111 && !audioRecorded) {
                audioRecorded = false;
            }
        }
    }

    PostNetworkRequest postNetworkRequest;
    CreateEditEventParser createEventParser;

    public void creatEvent() {
        // BROWSER_COMPATIBLE mode builds the multipart body the way an HTML form upload would.
        MultipartEntity mPartEntity = new MultipartEntity(HttpMultipartMode.BROWSER_COMPATIBLE);
        MovtonPreferences pref = MovtonPreferences.getPreferenceInstance(getActivity());
        String token = pref.getToken();

        try {
            // The user token comes from stored preferences and is sent with every request.
            mPartEntity.addPart("user_token_id", new StringBody(token));
            // Title and description are encoded as UTF-8, while the other text parts use
            // StringBody's default charset.
            mPartEntity.addPart("eventname", new StringBody(title.getText().toString(),
                    Charset.forName("UTF-8")));
            mPartEntity.addPart("eventdes",
                    new StringBody(new StringBuilder(description.getText().toString()).toString(),
                            Charset.forName("UTF-8")));

            // The date and time labels in MM-dd-yyyy and HH:mm form are merged into one timestamp
            // by getTimestamp.
            String timetext = time.getText().toString().trim();
            String datetext = date.getText().toString().trim();

            mPartEntity.addPart("date",
                    new StringBody(UtilityFunctions.getTimestamp(datetext, timetext)));
            mPartEntity.addPart("privacy", new StringBody(new StringBuilder(String
                    .valueOf(privacyId)).toString()));
            mPartEntity.addPart("lat", new StringBody(new StringBuilder(String.valueOf(lat))
                    .toString()));
            mPartEntity.addPart("lon", new StringBody(new StringBuilder(String.valueOf(lon))
                    .toString()));
            if (createEdit.contentEquals("create")) {
                // If audioRecorded is true but the file is gone, no "eventaudio" part is added at
                // all.
                if (audioRecorded) {
                    File file = new File(filepath);
                    if (file.exists())
                        mPartEntity.addPart("eventaudio", new FileBody(file));
                } else {
                    mPartEntity.addPart("eventaudio", new StringBody(""));
                }

                // mobiletype is sent as the fixed value "3".
                mPartEntity.addPart("mobiletype", new StringBody("3"));

                mPartEntity
                        .addPart("friend", new StringBody(new StringBuilder(String
                                .valueOf(friendsId)).toString()));
                if (byte_arr != null)
                    mPartEntity.addPart("eventimage", new ByteArrayBody(byte_arr, "image.png"));
                else
                    mPartEntity.addPart("eventimage", new StringBody(""));

            } else if (createEdit.contains("edit")) {
                mPartEntity.addPart("eventid", new StringBody((String) eventData.get("eventid")));
                mPartEntity.addPart("contentid", new StringBody((String) eventData.get("cid")));
                // With a new picture, both cached URLs are removed from the loader's memory and
                // disk caches so later displays fetch the replaced image.
                if (byte_arr != null) {
                    mPartEntity.addPart("eventimage", new ByteArrayBody(byte_arr, "image.png"));
                    // Drop the cached old images so the new one is loaded
                    MemoryCacheAware<String, Bitmap> mca = imageLoader.getMemoryCache();
                    MemoryCacheUtil.removeFromCache(eventThumbUrl, mca);
                    MemoryCacheUtil.removeFromCache(eventImageUrl, mca);
                    DiscCacheAware dc = imageLoader.getDiscCache();
                    DiscCacheUtil.removeFromCache(eventThumbUrl, dc);
                    DiscCacheUtil.removeFromCache(eventImageUrl, dc);
                }
                else
                    mPartEntity.addPart("eventimage", new StringBody(eventImageUrl));

                if (audioRecorded) {
                    File file = new File(filepath);
                    if (file.exists())
                        mPartEntity.addPart("eventaudio", new FileBody(file));
                } else {
                    // Without a new recording, the event's existing audio URL is sent back
                    // unchanged.
                    mPartEntity.addPart("eventaudio", new StringBody((String) eventData
                            .get("audiourl")));
                }
            }

            // Started only after every part has been built; the handler stops it on codes 9001,
            // 9002 and 9003.
            startLoader();
            String url;
            if (createEdit.contentEquals("create")) {
                url = "https://app-server.example/service/createEvent.php";
            } else {
                url = "https://app-server.example/service/editEvent.php";
            }
            // The request reports back through handler, and it is kept in a field so onDestroyView
            // can cancel it.
            postNetworkRequest = new PostNetworkRequest(url, mPartEntity, getActivity(), handler);
            postNetworkRequest.execute();

        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }

    }

    // 9000: response received, 9001: network failure, 9002: event parsed, 9003: server error
    Handler handler = new Handler() {
        public void handleMessage(Message msg) {
            // The result code arrives in arg1, and the payload arrives in the message Bundle.
            int result = msg.arg1;
            Bundle b = msg.getData();
            switch (result) {
            case 9000:
                String response = msg.getData().getString("response");
                // The parser gets this same handler, so its outcome also arrives here.
                createEventParser = new CreateEditEventParser(getActivity(), handler);
                createEventParser.execute(response);
                break;
            case 9001:
                showNetworkAlert("9001");
                stopLoader();
                break;
            case 9002:
                stopLoader();
                // The parsed event map is stored in eventData, replacing the map from the
                // arguments.
                eventData = (HashMap<String, Object>) b.getSerializable("data");
                // Create removes this fragment and returns the map to the target at once. Edit
                // waits for OK on the Success popup, then returns the map and removes the
                // fragment.
                if (createEdit.contentEquals("create")) {
                    removeFragment();
                    Intent intent = new Intent();
                    intent.putExtra("map", eventData);
                    // The result goes straight to the target fragment, so the caller must set one
                    // with a request code.
                    getTargetFragment().onActivityResult(getTargetRequestCode(), Activity.RESULT_OK, intent);
                } else {
                    PopupMessage pop = new PopupMessage(getActivity(), 2000, "Success",
                            R.drawable.ic_check_white);
                    pop.setListener(new CustomListener() {

                        @Override
                        public void onOk(View v) {
                            Intent intent = new Intent();
                            intent.putExtra("map", eventData);
                            getTargetFragment().onActivityResult(getTargetRequestCode(), Activity.RESULT_OK, intent);
                            removeFragment();
                        }

                        @Override
                        public void onCancel(View v) {
                        }
                    });
                    pop.show();

                }

                break;
            case 9003:
                // The error code from the server's answer is shown in the network alert.
                String code = b.getString("error");
                showNetworkAlert(code);
                stopLoader();
                break;
            }
        };
    };

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onDestroyView() {
        // Saves the date and time text so initializeMyViews can restore it when the view is
        // rebuilt after another screen.
        timeStr = time.getText().toString();
        dateStr = date.getText().toString();
        // Cancels any running upload or parse task whose answer would otherwise reach this handler
        // after the view is gone.
        if (postNetworkRequest != null)
            postNetworkRequest.cancel(true);
        if (createEventParser != null)
            createEventParser.cancel(true);
        super.onDestroyView();
    }

    @Override
    public void onDestroy() {
        // Recycles the picture bitmap when the fragment ends.
        if (bmp != null) {
            bmp.recycle();
            bmp = null;
            System.gc();
        }
        // Deletes the recording at filepath whether or not it was uploaded.
        File file = new File(filepath);
        file.delete();
        super.onDestroy();
    }

    @Override
    public void fragmentPoppped() {
        isPopped = true;
    }
}
