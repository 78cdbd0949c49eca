/*
 * Shows a swipeable pager of images whose URLs arrive in the launching intent, opening at a given
 * index and keeping an "n of total" counter in sync. onCreate reads the extras, sets the layout
 * and a black status bar, binds views, then initialize builds the adapter sized by the URL list
 * and selects the start page. updatedUi hands the URL list to the adapter and writes the first
 * counter text; onPageSelected rewrites the counter on each swipe.
 */
package com.norrino.norrino;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.norrino.norrino.adapters.MyPagerAdapter;
import com.norrino.norrino.utility.SystemBarTintManager;
import com.norrino.norrino.utility.UtilityFunctions;

import java.util.ArrayList;

public class PhotoViewerActivity extends FragmentActivity implements ViewPager.OnPageChangeListener {

    private String count;
    LinearLayout like;
    private ImageView imageDetails;
    private TextView photoCount;
    private ViewPager mPager;
    private MyPagerAdapter mPagerAdapter;
    private int position;
    ArrayList<String> imageUrls;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent intent = getIntent();
        // Falls back to the first image when no start position was supplied.
        position = intent.getIntExtra("photo_position", 0);
        imageUrls = intent.getStringArrayListExtra("data");
        setContentView(R.layout.photo_viewer_layout);
        // create our manager instance after the content view is set
        SystemBarTintManager tintManager = new SystemBarTintManager(this);
        // enable status bar tint
        tintManager.setStatusBarTintEnabled(true);
        tintManager.setStatusBarTintColor(this.getResources().getColor(android.R.color.black));
        findViewById(R.id.footer).setVisibility(View.GONE);

        // Views must be bound before initialize, which uses mPager, photoCount and imageDetails.
        bindViews();
        // Kept as a string so it joins directly into the counter text; initialize parses it back
        // for the adapter size, e.g. 5 URLs gives "5".
        count = imageUrls.size() + "";
        initialize();
    }

    private void bindViews() {
        mPager = (ViewPager) findViewById(R.id.photoViewer);
        imageDetails = (ImageView) findViewById(R.id.imageDetails);
        photoCount = (TextView) findViewById(R.id.image_count);
    }

    private void initialize() {
        mPagerAdapter = new MyPagerAdapter(this, Integer.parseInt(count));
        mPager.setPageMargin(UtilityFunctions.d2p(this, 8));
        mPager.setAdapter(mPagerAdapter);
        // The start page is selected before the listener is registered, so onPageSelected does not
        // fire for it and updatedUi sets the initial counter instead.
        mPager.setCurrentItem(position);
        mPager.setOnPageChangeListener(this);
        updatedUi();
    }

    private void updatedUi() {
        imageDetails.setVisibility(View.INVISIBLE);
        mPagerAdapter.setFeedData(imageUrls);
        // The counter is 1-based: a start position of 2 with count "5" reads "3 of 5".
        photoCount.setText((position + 1) + " of " + count);
    }

    @Override
    public void onPageScrollStateChanged(int state) {

    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

    }

    @Override
    public void onPageSelected(int position) {
        // The parameter shadows the field, so the field keeps the starting index and only the text
        // changes here.
        photoCount.setText((position + 1) + " of " + count);

    }

}
