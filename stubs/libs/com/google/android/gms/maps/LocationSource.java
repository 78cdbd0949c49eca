// Stand-in for com.google.android.gms.maps.LocationSource of the Google Maps Android API v2 (not served by any registry).
package com.google.android.gms.maps;

/** The app only passes null to GoogleMap.setLocationSource, so no member is needed. */
public interface LocationSource {
}
