// Stand-in for Google Maps' OnMapReadyCallback (the renderer needs Play services): told when the map is ready.
package com.google.android.gms.maps;

public interface OnMapReadyCallback {

    void onMapReady(GoogleMap googleMap);
}
