/*
 * Gives subclasses a Google Map: loadMapAsync asks the fragment with id map for its map,
 * onMapReady stores it, and getMap and moveToLocation use it afterwards. The map stays null until
 * that callback arrives, so moveToLocation must only be called after onMapReady.
 */
package com.valvaro.wink.ui;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.LatLng;
import com.valvaro.wink.R;

public class BaseMapActivity extends BaseActivity implements OnMapReadyCallback {

    private GoogleMap map;

    @Override
    public void onMapReady(GoogleMap googleMap) {
        this.map = googleMap;
    }

    protected GoogleMap getMap() {
        return map;
    }

    protected void loadMapAsync() {
        SupportMapFragment mapFragment = (SupportMapFragment) getSupportFragmentManager()
                .findFragmentById(R.id.map);
        mapFragment.getMapAsync(this);

    }

    protected void moveToLocation(LatLng pos) {
        getMap().moveCamera(CameraUpdateFactory.newLatLng(pos));
    }
}
