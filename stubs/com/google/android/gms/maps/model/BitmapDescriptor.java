// Stand-in for Google Maps' BitmapDescriptor (the renderer needs Play services): names a marker image.
package com.google.android.gms.maps.model;

public final class BitmapDescriptor {

    final int resourceId;

    BitmapDescriptor(int resourceId) {
        this.resourceId = resourceId;
    }
}
