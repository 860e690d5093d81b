/*
 * Lets the user choose a point on a map and returns it as "latitude" and "longitude" doubles with
 * RESULT_OK. Once the map is ready, the first my-location fix centres the camera and drops a
 * draggable marker there, and dragging the marker updates the stored coordinates. Back, up, or
 * sending before any marker exists all return RESULT_CANCELED.
 */
package com.valvaro.wink.ui;

import android.content.Intent;
import android.location.Location;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.valvaro.wink.R;
import com.valvaro.wink.util.AppUtils;
import com.valvaro.wink.util.Logger;

public class LocationPickActivity extends BaseMapActivity implements GoogleMap.OnMarkerDragListener, GoogleMap.OnMyLocationChangeListener {

    private Marker marker;

    /**
     * These hold the marker position as last recorded, set when the marker is created and again
     * when a drag ends.
     */
    private double latitude;
    private double longitude;

    /**
     * Only the first fix moves the camera, so later fixes do not pull the view away from where the
     * user is looking.
     */
    private boolean cameraCentered = false;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_pick_location);

        initToolbar();
        initMap();

        // finish() only schedules closing; onCreate still completes with the map loading already
        // started.
        if(!AppUtils.isGooglePlayAvailable(this)) {
           finish();
        }
    }

    private void initToolbar()
    {
        Toolbar toolbar = (Toolbar)findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        ActionBar actionBar = getSupportActionBar();
        actionBar.setHomeAsUpIndicator(getResources().getDrawable(R.drawable.selector_home_as_upindicator));
        actionBar.setDisplayShowTitleEnabled(false);
        actionBar.setDisplayHomeAsUpEnabled(true);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_send_location, menu);

        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.action_send:
                this.sendLocation();
                break;
            case android.R.id.home:
                // Up goes through onBackPressed, so it also returns RESULT_CANCELED.
                this.onBackPressed();
                break;
        }
        return super.onOptionsItemSelected(item);
    }

    private void initMap() {
        // The map arrives later in onMapReady, where the listeners that create the marker are
        // attached.
        loadMapAsync();
    }

    @Override
    public void onMapReady(GoogleMap map) {
        super.onMapReady(map);

        map.moveCamera(CameraUpdateFactory.zoomTo(computeZoom(map)));
        map.setMyLocationEnabled(true);

        map.setOnMyLocationChangeListener(this);
        map.setOnMarkerDragListener(this);
    }

    private float computeZoom(GoogleMap map) {
        // The zoom is two-thirds of the way from minimum to maximum; with min 2 and max 21 it is 2
        // + 19 * 2/3 ≈ 14.67.
        return  map.getMinZoomLevel() + (map.getMaxZoomLevel() - map.getMinZoomLevel()) * (2f/3f);
    }

    private void sendLocation() {
        // No marker means no location fix has arrived yet, so there is nothing to send and the
        // screen cancels.
        if (marker != null) {
            Logger.logTagged("LocationPick", "location send is " + this.latitude + "...." + this.longitude);
            Intent intent = new Intent();
            intent.putExtra("latitude", latitude);
            intent.putExtra("longitude", longitude);
            setResult(RESULT_OK, intent);
            finish();
        } else {
            this.onBackPressed();
        }
    }

    @Override
    public void onBackPressed() {
        // Always cancels, which is why sendLocation sets its own result and calls finish() rather
        // than going through here.
        setResult(RESULT_CANCELED);
        finish();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onMyLocationChange(Location location) {
        LatLng currentLocation = new LatLng(location.getLatitude(), location.getLongitude());
        if(!cameraCentered) {
            this.moveToLocation(currentLocation);
            cameraCentered = true;
        }

        // The marker is created only once; later fixes do not move it, so a position the user
        // dragged to is not overwritten.
        if(marker == null) {
            Logger.logTagged("LocationPick", "location start is " + currentLocation.latitude + "...." + currentLocation.longitude);
            this.longitude = currentLocation.longitude;
            this.latitude = currentLocation.latitude;
            marker = this.getMap().addMarker(new MarkerOptions().position(currentLocation).draggable(true).title(getString(R.string.i_am_here)).icon(BitmapDescriptorFactory.fromResource(R.mipmap.ic_location_mark)));

            marker.setDraggable(true);
        }
    }

    @Override
    public void onMarkerDragStart(Marker marker) {

    }

    @Override
    public void onMarkerDrag(Marker marker) {

    }

    @Override
    public void onMarkerDragEnd(Marker marker) {
        // Only the drag end is recorded, so sending during a drag returns the previous resting
        // position.
        LatLng currentLocation = marker.getPosition();
        this.latitude = currentLocation.latitude;
        this.longitude = currentLocation.longitude;

        Logger.logTagged("LocationPick", " mark drag end location is " + this.latitude + "...." + this.longitude);
    }
}
