/*
 * Shows a map with one marker at a position passed in the intent. start packs the two coordinates
 * as extras. onCreate sets up the toolbar with an up arrow and asks for the map, and once
 * onMapReady fires the marker is placed, the zoom set and the camera moved there.
 */
package com.valvaro.wink.ui;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MarkerOptions;
import com.valvaro.wink.R;

/**
 * A map with one marker at the "latitude" and "longitude" extras.
 */
public class ShowLocationActivity extends BaseMapActivity {

    public static void start(Context context, double latitude, double longitude) {
        Intent intent = new Intent(context, ShowLocationActivity.class);
        intent.putExtra("latitude", latitude);
        intent.putExtra("longitude", longitude);
        context.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_show_location);
        setSupportActionBar((Toolbar) findViewById(R.id.toolbar));
        getSupportActionBar().setHomeAsUpIndicator(getResources().getDrawable(R.drawable.selector_home_as_upindicator));
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        loadMapAsync();
    }

    @Override
    public void onMapReady(GoogleMap googleMap) {
        super.onMapReady(googleMap);
        // A missing extra reads as 0, so an intent built without start puts the marker at 0,0.
        LatLng position = new LatLng(getIntent().getDoubleExtra("latitude", 0), getIntent().getDoubleExtra("longitude", 0));
        googleMap.addMarker(new MarkerOptions().position(position));
        // Zoom level 15 is set here, before moveToLocation is called with the marker's position.
        googleMap.moveCamera(CameraUpdateFactory.zoomTo(15));
        moveToLocation(position);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The toolbar's up arrow finishes this activity; the item is still passed on to the
        // superclass.
        if (item.getItemId() == android.R.id.home) {
            finish();
        }
        return super.onOptionsItemSelected(item);
    }
}
