/*
 * Shows a swipeable set of photos with a page counter, a like toggle and buttons that open photo
 * details or comments. The "where" argument picks the image source: "feeds" and "friendfeed" read
 * URLs and photo ids from a FeedDataModel given through setDataModel, while any other value reads
 * from the ParsedData singleton. onActivityCreated binds views, picks the source and calls
 * initialize, which builds the pager; page changes then drive updatedUi. A like tap sends a
 * request and turns off the button until likehandler gets the reply, which writes the new count
 * and status back to the store the photos came from.
 */
package com.norrino.norrino.album;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.norrino.norrino.R;
import com.norrino.norrino.adapters.MyPagerAdapter;
import com.norrino.norrino.constants.NorrinoConstants;
import com.norrino.norrino.data.FeedDataModel;
import com.norrino.norrino.data.FeedsGlobalData;
import com.norrino.norrino.data.FeedsGlobalDataNew;
import com.norrino.norrino.data.FriendFeedData;
import com.norrino.norrino.data.ParsedData;
import com.norrino.norrino.project.BaseFragment;
import com.norrino.norrino.project.MenuItemsFragment;
import com.norrino.norrino.project.NorrinoMainActivity;
import com.norrino.norrino.utility.PostNetworkRequest;
import com.norrino.norrino.utility.UtilityFunctions;

import java.util.ArrayList;
import java.util.HashMap;

import org.apache.http.entity.mime.MultipartEntity;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implements the back-stack callback so that a popped instance skips rebuilding its pager when its
 * activity is created again.
 */
public class PhotoViewerFragment extends BaseFragment implements ViewPager.OnPageChangeListener, View.OnClickListener,
        NorrinoConstants, MenuItemsFragment.BackStackInterface {

    private ViewPager mPager;
    private ImageView imageDetails, comments;
    private TextView photoCount, photoTitle, niceCatch;
    private MyPagerAdapter mPagerAdapter;
    /**
     * count holds the photo total as a string; initialize parses it to size the adapter, and the
     * header shows it as "n of count".
     */
    private String count, name;
    /**
     * Zero-based index of the shown page, read from the "photo_position" argument (default 0) and
     * updated on page changes outside feeds mode.
     */
    private int position;
    /**
     * Content id sent with the like request and parsed to a long as the key when updating feed
     * stores.
     */
    private String cid;
    private ParsedData data;
    /**
     * isPopped is set by fragmentPoppped or by a deletion in photoUpdated; while true,
     * onActivityCreated does no setup.
     */
    private boolean isRestoreFromBackStack, isPopped;
    /**
     * Recorded by photoUpdated; only DELETED triggers any action.
     */
    private PhotoEditState photoEditState;
    Bundle arguments;
    /**
     * 1 means liked (orange icon); any other value shows the white, unliked icon.
     */
    private int likestatus;
    private String likecountstr;
    private TextView likecount;
    private PostNetworkRequest postNetworkRequest;
    /**
     * Default "photos" selects the ParsedData path unless the "where" argument overrides it.
     */
    String where = "photos";

    /**
     * Must be set through setDataModel before onActivityCreated in feed modes, because
     * getImageUrls and updatedUi read it.
     */
    FeedDataModel mModel;
    ArrayList<String> imageUrls;
    /**
     * Like status the pending request asks for; it becomes likestatus only when the reply carries
     * no error.
     */
    int type;
    String uid;
    /**
     * Parallel to imageUrls by index, so the details button can look up the id of the current
     * pager item.
     */
    ArrayList<String> photoids;
    LinearLayout like;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Reset on each onCreate so a newly created instance runs its full setup.
        isRestoreFromBackStack = false;
        isPopped = false;
        photoEditState = PhotoEditState.NOT_UPDATED;
        arguments = getArguments();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.photo_viewer_layout, container, false);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        if (!isPopped) {
            bindViews();
            setListeners();

            if (getArguments() != null)
                position = getArguments().getInt("photo_position", 0);

            if (getArguments() != null && getArguments().getString("where") != null)
                where = getArguments().getString("where");
            // Feed modes derive count from the collected URLs; photo mode takes it from the
            // ParsedData size.
            if (where.equals("feeds"))
                getImageUrls();
            else if (where.equals("friendfeed")) {
                // uid selects which friend's feed store likehandler updates.
                uid = getArguments().getString("uid");
                getImageUrls();
            } else {
                data = ParsedData.getInstance();
                count = String.valueOf(data.getPhotoDataSize());
            }
            initialize();
        }
    }

    public void setDataModel(FeedDataModel model) {
        mModel = model;
    }

    private void getImageUrls() {
        FeedsType type = mModel.getFeedType();
        ArrayList<HashMap<String, String>> content = mModel.getContent();
        imageUrls = new ArrayList<String>();
        photoids = new ArrayList<String>();
        HashMap<String, String> hashMap;
        // Wall posts and trophies collect every entry whose walltype is "image"; for example,
        // three entries with two images give count "2".
        if (type == FeedsType.WALL_POST || type == FeedsType.ADDED_TROPHY) {
            for (int i = 0; i < content.size(); i++) {
                hashMap = content.get(i);
                String wallType = hashMap.get("walltype");
                if ("image".equals(wallType)) {
                    imageUrls.add(hashMap.get("data"));
                    photoids.add(hashMap.get("userPhotosId"));
                }
            }
            // Fall back to the thumbnail when the post has no image entries
            if (imageUrls.size() <= 0 && !TextUtils.isEmpty(content.get(0).get("imagethumb")))
                imageUrls.add(content.get(0).get("imagethumb"));
            count = String.valueOf(imageUrls.size());
        } else if (type == FeedsType.CATCH || type == FeedsType.PROFILE_PIC_UPDATE) {
            hashMap = content.get(0);
            imageUrls.add(content.get(0).get("imagefull"));
            photoids.add(content.get(0).get("userPhotosId"));
            count = String.valueOf(imageUrls.size());
        }
    }

    private void bindViews() {
        mPager = (ViewPager) getView().findViewById(R.id.photoViewer);
        imageDetails = (ImageView) getView().findViewById(R.id.imageDetails);
        comments = (ImageView) getView().findViewById(R.id.imageComments);
        photoCount = (TextView) getView().findViewById(R.id.image_count);
        photoTitle = (TextView) getView().findViewById(R.id.photo_title);
        niceCatch = (TextView) getView().findViewById(R.id.nice_catch);
        likecount = (TextView) getView().findViewById(R.id.likecount);
    }

    private void setListeners() {
        imageDetails.setOnClickListener(this);
        comments.setOnClickListener(this);
        niceCatch.setOnClickListener(this);
    }

    private void initialize() {
        // Adapter page count comes from count, so count must be set before this runs.
        mPagerAdapter = new MyPagerAdapter(getActivity(), Integer.parseInt(count));
        mPager.setPageMargin(UtilityFunctions.d2p(getActivity(), 8));
        mPager.setAdapter(mPagerAdapter);
        // Shows the requested starting photo; updatedUi below then fills the header for that
        // position directly.
        mPager.setCurrentItem(position);
        mPager.setOnPageChangeListener(this);
        updatedUi();
    }

    private void updatedUi() {
        // Feed modes take like data from the model's common data, shared by all pages, and pass
        // the URL list to the adapter; photo mode reads the title, like status, cid and count of
        // the entry at position.
        if (where.equals("feeds")) {
            HashMap<String, String> commonData = mModel.getCommonData();
            cid = commonData.get("cid");
            likestatus = Integer.parseInt(commonData.get("likestatus"));
            mPagerAdapter.setFeedData(imageUrls);
            likecountstr = commonData.get("likecount");
        } else if (where.equals("friendfeed")) {
            HashMap<String, String> commonData = mModel.getCommonData();
            cid = commonData.get("cid");
            likestatus = Integer.parseInt(commonData.get("likestatus"));
            mPagerAdapter.setFeedData(imageUrls);
            likecountstr = commonData.get("likecount");
        } else {
            name = (String) data.getPhotoDataByPosition(position).get("name");
            photoTitle.setText(name);
            likestatus = Integer.parseInt((String) data.getPhotoDataByPosition(position).get("likestatus"));
            cid = (String) data.getPhotoDataByPosition(position).get("cid");
            likecountstr = (String) data.getPhotoDataByPosition(position).get("likecount");
        }
        // For example, position 2 with count "5" shows "3 of 5".
        photoCount.setText(new StringBuilder().append(position + 1).append(" of ").append(count));
        likecount.setText(likecountstr);
        if (likestatus == 1) {

            niceCatch.setTextColor(getResources().getColor(R.color.clicked_date));
            niceCatch.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_like_orange, 0, 0, 0);
        } else {
            niceCatch.setTextColor(getResources().getColor(R.color.white));
            niceCatch.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_like_white, 0, 0, 0);
        }

    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
        case R.id.nice_catch:
            // Toggle the like state in the UI right away; the request result is handled by likehandler
            type = likestatus;
            if (likestatus == 1) {
                type = 0;

                niceCatch.setTextColor(getResources().getColor(R.color.white));
                niceCatch.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_like_white, 0, 0, 0);
            } else {
                type = 1;
                niceCatch.setTextColor(getResources().getColor(R.color.clicked_date));
                niceCatch.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_like_orange, 0, 0, 0);
            }
            startLoader();
            MultipartEntity mPartEntity = UtilityFunctions.getCommentLike(getActivity(), "0", cid, "0", type + "", "",
                    1);
            postNetworkRequest = new PostNetworkRequest("https://server.example/norrino/like.php", mPartEntity,
                    getActivity(), likehandler);
            postNetworkRequest.execute();
            // Taps are blocked while the request is in flight so they cannot send overlapping
            // toggles; likehandler restores the listener.
            niceCatch.setOnClickListener(null);
            break;

        case R.id.imageComments:
            // In feeds mode the comments list is shown by the target fragment: list_type 0 goes to
            // it through onActivityResult, and this fragment is then removed; other modes open
            // PhotoDetailFragment with list_visible 0.
            if (where.equals("feeds")) {
                if (mModel != null)
                    mModel.setOpendList(0);
                Intent intent = new Intent();
                intent.putExtra("list_type", 0);
                if (getTargetFragment() != null) {
                    getTargetFragment().onActivityResult(0, Activity.RESULT_OK, intent);
                }
                removeFragment();
            } else {
                Fragment frag = new PhotoDetailFragment();
                Bundle bundle = new Bundle();
                // The photo id comes from the ParsedData entry at the pager's current item.
                bundle.putString("photoId", (String) data.getPhotoDataByPosition(mPager.getCurrentItem()).get("id"));
                bundle.putString("current_profile", "user_profile");
                bundle.putInt("list_visible", 0);
                frag.setArguments(bundle);
                frag.setTargetFragment(PhotoViewerFragment.this, 101);
                switchFragment(frag, PhotoDetailFragment.class.getName());
            }
            break;

        case R.id.imageDetails:
            Fragment frag = new PhotoDetailFragment();
            Bundle bundle = new Bundle();
            // Photos mode takes the id from ParsedData; feed modes take it from photoids at the
            // same index.
            if (where.contentEquals("photos"))
                bundle.putString("photoId", (String) data.getPhotoDataByPosition(mPager.getCurrentItem()).get("id"));
            else
                bundle.putString("photoId", photoids.get(mPager.getCurrentItem()));
            bundle.putString("current_profile", "user_profile");
            // list_visible -1 here, against 0 for the comments button, is what separates the two
            // detail screens.
            bundle.putInt("list_visible", -1);
            bundle.putString("where", where);
            frag.setArguments(bundle);
            // This fragment becomes the target with request code 101, the same as for the comments
            // path.
            frag.setTargetFragment(PhotoViewerFragment.this, 101);
            switchFragment(frag, PhotoDetailFragment.class.getName());
            break;

        }
    }

    /**
     * Does nothing when detached or when the host is not NorrinoMainActivity.
     */
    private void switchFragment(Fragment fragment, String tag) {
        if (getActivity() == null)
            return;

        if (getActivity() instanceof NorrinoMainActivity) {
            NorrinoMainActivity fca = (NorrinoMainActivity) getActivity();
            fca.switchContent(fragment, true, false, tag);
        }
    }

    @Override
    public void onPageScrollStateChanged(int arg0) {
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
    }

    @Override
    public void onPageSelected(int position) {
        // In feeds mode like data is shared, so only the counter changes; other modes store the
        // new position and rerun updatedUi to refresh title and like state for that photo.
        if (where.contentEquals("feeds"))
            photoCount.setText(new StringBuilder().append(position + 1).append(" of ").append(count));
        else {
            this.position = position;
            updatedUi();
        }
    }

    /**
     * On DELETED, marks this fragment popped and reports SUCCESS to a PhotosGridFragment or
     * AlbumsGridFragment target; other targets and states get no call.
     */
    public void photoUpdated(PhotoEditState state) {
        photoEditState = state;
        if (photoEditState == PhotoEditState.DELETED) {
            isPopped = true;
            Fragment frag = getTargetFragment();
            if (frag instanceof PhotosGridFragment) {
                ((PhotosGridFragment) frag).photoUploadingState(PhotoUploadingState.SUCCESS);
            } else if (frag instanceof AlbumsGridFragment) {
                ((AlbumsGridFragment) frag).photoUploadingState(PhotoUploadingState.SUCCESS);
            }
        }
    }

    @Override
    public void fragmentPoppped() {
        isPopped = true;
    }

    /**
     * Created as a field with the no-argument Handler constructor, so it is bound to the looper of
     * the thread that constructs the fragment; the reply is delivered there with the status code
     * in arg1.
     */
    Handler likehandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            String response;

            Bundle bun = msg.getData();
            int serverResponseCode = msg.arg1;
            // The listener is restored before the code is checked, so the button works again after
            // this reply whatever its code.
            niceCatch.setOnClickListener(PhotoViewerFragment.this);
            switch (serverResponseCode) {
            // 9001 shows a network alert with that code as its text and stops the loader.
            case 9001:
                showNetworkAlert("9001");
                stopLoader();
                break;
            case 9000:
                response = bun.getString("response");

                try {
                    JSONObject jsObject = new JSONObject(response);

                    // A non-empty "error" field is shown to the user; likestatus then keeps its
                    // old value.
                    if (!jsObject.optString("error").contentEquals("")) {
                        showNetworkAlert(jsObject.optString("error"));
                    } else {

                        // Only after a reply with no error does the requested status become
                        // current.
                        likestatus = type;
                        likecountstr = jsObject.optString("likecount");

                        likecount.setText(likecountstr);

                        // The new count and status go back to the source store: the global feed
                        // keyed by cid, the per-uid friend feed, or the ParsedData entry at
                        // position.
                        if (where.contentEquals("feeds")) {
                            FeedsGlobalDataNew feeddata = FeedsGlobalDataNew.getInstance();
                            feeddata.updateKeyValueOfCid(Long.parseLong(cid), "likecount", likecountstr);
                            feeddata.updateKeyValueOfCid(Long.parseLong(cid), "likestatus", likestatus + "");
                        } else if (where.contentEquals("friendfeed")) {
                            FeedsGlobalData feeddata = FriendFeedData.getInstance().getFeedData(uid);
                            feeddata.updateKeyValueOfCid(Long.parseLong(cid), "likecount", likecountstr);
                            feeddata.updateKeyValueOfCid(Long.parseLong(cid), "likestatus", likestatus + "");
                        } else {
                            data.replacePhotoDataByPosition(position, "likestatus", likestatus + "");
                            data.replacePhotoDataByPosition(position, "likecount", likecountstr);

                        }

                    }
                } catch (JSONException e1) {
                    // A reply that is not valid JSON is only printed; the loader is still stopped
                    // below.
                    e1.printStackTrace();
                }
                stopLoader();

                break;

            }

        }
    };

}
