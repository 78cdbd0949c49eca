/*
 * Lets the user pick a point on a Google map and returns it to the calling activity. onCreate
 * reads optional "lat"/"lon" extras and adds a map fragment. onResume then obtains the map once
 * and drops a red flag marker on the passed-in point or, failing that, on the stored current
 * location. Each map tap alternately opens a popup for that point and closes it again. From the
 * popup the user can run a background reverse-geocoding lookup for an address, confirm, or cancel,
 * and confirm sends the tapped coordinates plus any address found back as the activity result.
 */
package com.norrino.norrino;

import android.content.Intent;
import android.location.Address;
import android.location.Geocoder;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.norrino.norrino.data.MovtonPreferences;

import java.io.IOException;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.List;
import java.util.Locale;

public class GetLocationFromMap extends FragmentActivity implements GoogleMap.OnMapClickListener, View.OnClickListener {
    GoogleMap gMap;
    FragmentManager fm;
    FragmentTransaction ft;
    Fragment mapFragment;
    LatLng mLatLng;
    String geoLoc;
    Marker addedMarker;
    TextView tvLatLon;
    ProgressBar progressbar;
    /**
     * Holds latitude then longitude. Both are -1 when the launching intent has no extras, and
     * getLocation may replace the whole array with the stored location.
     */
    double[] latLon = new double[2];
    TextView detailTxt;
    ImageView confirmBtn, cancelBtn;
    LinearLayout getLocationFromMapPopUp;
    ReverseGeocodingTask reverseGeoTask;



    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.get_location_from_map_layout);
        Intent intent = getIntent();
        latLon[0] = intent.getDoubleExtra("lat", -1);
        latLon[1] = intent.getDoubleExtra("lon", -1);
        // The map fragment is added in code rather than in the layout, so setUpMapIfNeeded later
        // finds it by its container id.
        mapFragment = new SupportMapFragment();
        fm = getSupportFragmentManager();
        ft = fm.beginTransaction();
        ft.add(R.id.getLocationFromMapContainer, mapFragment);
        ft.commit();
        bindViews();
        setListeners();
        initialize();

    }

    private void bindViews() {
        tvLatLon = (TextView) findViewById(R.id.lat_lon);
        detailTxt = (TextView) findViewById(R.id.details);
        progressbar = (ProgressBar) findViewById(R.id.progress);
        confirmBtn = (ImageView) findViewById(R.id.confirm);
        cancelBtn = (ImageView) findViewById(R.id.cancel);
        getLocationFromMapPopUp = (LinearLayout) findViewById(R.id.get_location_alert);
    }

    private void setListeners() {
        detailTxt.setOnClickListener(this);
        cancelBtn.setOnClickListener(this);
        confirmBtn.setOnClickListener(this);
    }

    private void initialize() {

    }

    /**
     * Returns true when latLon holds a usable point, either supplied by the intent or taken from a
     * non-null stored current location. Only the latitude is compared with -1, so a passed-in
     * latitude of exactly -1 is treated as no location.
     */
    private boolean getLocation() {
        MovtonPreferences pref  = MovtonPreferences.getPreferenceInstance(GetLocationFromMap.this);
        // -1 means no location was passed in, so fall back to the stored current location
        if(latLon!=null && latLon[0]==-1){
            latLon = pref.getuserCurrentLocation();
            if(latLon==null)
                return false;
        }
        return true;
    }

    @Override
    protected void onResume() {
        super.onResume();
        setUpMapIfNeeded();
    }

    public void setUpMapIfNeeded() {
        // Do a null check to confirm that we have not already instantiated the
        // map.
        Fragment mapFragment = fm.findFragmentById(R.id.getLocationFromMapContainer);
        // gMap stays null until the fragment supplies a map. A failed attempt here is retried on
        // the next onResume, while a successful one runs initializeMap only once.
        if (gMap == null) {

            gMap = ((SupportMapFragment) mapFragment).getMap();
            // Check if we were successful in obtaining the map.
            if (gMap != null) {
                initializeMap();
            } else {
                Toast.makeText(this, "Map not ready", Toast.LENGTH_LONG).show();
            }
        }
    }

    private void initializeMap() {
        gMap.setMapType(GoogleMap.MAP_TYPE_NORMAL);
        gMap.getUiSettings().setCompassEnabled(true);
        gMap.getUiSettings().setZoomControlsEnabled(true);
        gMap.setOnMapClickListener(this);
        gMap.getUiSettings().setMyLocationButtonEnabled(false);
        // Without a starting point no marker is added, so addedMarker stays null and the first map
        // tap creates it.
        if (getLocation()) {
            addedMarker = gMap.addMarker(new MarkerOptions().position(new LatLng(latLon[0], latLon[1]))
                    .icon(BitmapDescriptorFactory.fromResource(R.drawable.ic_location_flag_red)));
            // Zoom level 2 keeps the camera far out, centred on the starting point.
            gMap.animateCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(latLon[0], latLon[1]), 2));
        }

    }

    @Override
    public void onMapClick(LatLng latLng) {
        // The popup's visibility acts as a toggle. A tap while it is hidden selects the point and
        // shows the popup. A tap while it is shown only hides it and cancels any lookup, leaving
        // mLatLng and the marker where they were.
        if (getLocationFromMapPopUp.getVisibility() == View.GONE) {
            // Clearing geoLoc here keeps an address looked up for an earlier point from being
            // returned with this one.
            geoLoc = null;
            mLatLng = latLng;
            // Locale.US forces a dot separator so Double.valueOf can parse the text. The pattern
            // keeps at most four decimals, e.g. 51.5073509 becomes "51.5074" and then 51.5074.
            // Only the displayed text is rounded; mLatLng keeps full precision.
            DecimalFormat twoDForm = new DecimalFormat("#.####", new DecimalFormatSymbols(Locale.US));
            double latD = Double.valueOf(twoDForm.format(mLatLng.latitude));
            double lonD = Double.valueOf(twoDForm.format(mLatLng.longitude));
            getLocationFromMapPopUp.setVisibility(View.VISIBLE);
            tvLatLon.setText("Lat/Lon: " + latD + "/" + lonD);

            if (addedMarker == null) {
                addedMarker = gMap.addMarker(new MarkerOptions().position(latLng).icon(
                        BitmapDescriptorFactory.fromResource(R.drawable.ic_location_flag_red)));
            } else {
                // Only one marker is kept, and later taps move it instead of adding more.
                addedMarker.setPosition(latLng);
            }
            detailTxt.setVisibility(View.VISIBLE);
            detailTxt.setText("Click to get details");
        } else {
            getLocationFromMapPopUp.setVisibility(View.GONE);
            if(reverseGeoTask!=null){
                reverseGeoTask.cancel(true);
            }
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.details:
                detailTxt.setVisibility(View.GONE);
                progressbar.setVisibility(View.VISIBLE);
                progressbar.setIndeterminate(true);
                // A new task is created for each request because an AsyncTask can execute only
                // once. The reference is kept so that cancel and confirm can stop it.
                reverseGeoTask = new ReverseGeocodingTask();
                reverseGeoTask.execute(new LatLng[] { mLatLng });
                break;
            case R.id.confirm:
                Intent intent = new Intent();
                // Returns the unrounded tapped coordinates. geo_loc is null unless a details
                // lookup for this point finished with an address.
                intent.putExtra("lat", mLatLng.latitude);
                intent.putExtra("lon", mLatLng.longitude);
                intent.putExtra("geo_loc", geoLoc);
                setResult(RESULT_OK, intent);
                // Cancelling keeps a pending lookup from delivering its result to the views of a
                // finishing activity, since a cancelled AsyncTask skips onPostExecute.
                if(reverseGeoTask!=null){
                    reverseGeoTask.cancel(true);
                }
                finish();
                break;
            case R.id.cancel:
                getLocationFromMapPopUp.setVisibility(View.GONE);
                if(reverseGeoTask!=null){
                    reverseGeoTask.cancel(true);
                }
                break;
        }
    }

    /**
     * Runs Geocoder off the main thread, because the lookup may block, and formats the first
     * address found into one line.
     */
    private class ReverseGeocodingTask extends AsyncTask<LatLng, Void, String> {
        @Override
        protected String doInBackground(LatLng... params) {
            Geocoder geocoder = new Geocoder(GetLocationFromMap.this);
            double latitude = params[0].latitude;
            double longitude = params[0].longitude;
            List<Address> addresses = null;
            String addressText = null;
            try {
                // Up to five candidates are requested but only the first is used. An IOException
                // or an empty result leaves addressText null.
                addresses = geocoder.getFromLocation(latitude, longitude, 5);
                if (addresses != null && addresses.size() > 0) {
                    Address address = addresses.get(0);
                    // getMaxAddressLineIndex is -1 when the address has no lines, so an empty
                    // string is used instead. A null locality or country prints as "null" through
                    // String.format.
                    addressText = String.format("%s, %s, %s", address.getMaxAddressLineIndex() >= 0 ? address.getAddressLine(0)
                            : "", address.getLocality(), address.getCountryName());
                }
            } catch (IOException e) {

                e.printStackTrace();
            }
            return addressText;
        }

        @Override
        protected void onPostExecute(String addressText) {
            // Runs on the main thread. Non-null text is saved in geoLoc for confirm, while null
            // shows an error message and leaves nothing to return.
            if (addressText != null) {
                geoLoc = addressText;
                progressbar.setIndeterminate(false);
                progressbar.setVisibility(View.GONE);
                detailTxt.setVisibility(View.VISIBLE);
                detailTxt.setText(addressText);

            }else{
                geoLoc = null;
                progressbar.setIndeterminate(false);
                progressbar.setVisibility(View.GONE);
                detailTxt.setVisibility(View.VISIBLE);
                detailTxt.setText("Error getting location detail");

            }
        }

    }
}
