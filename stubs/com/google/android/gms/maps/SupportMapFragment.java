// Stand-in for Google Maps' SupportMapFragment (the renderer needs Play services): a plain view, with no map tiles,
// that shows its markers as dots with their titles where the camera puts them; it hands out one GoogleMap on the
// main thread and stops its location updates when destroyed.
package com.google.android.gms.maps;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.Marker;

public class SupportMapFragment extends Fragment {

    private GoogleMap map;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return new MarkerView(inflater.getContext());
    }

    public void getMapAsync(final OnMapReadyCallback callback) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (getContext() == null) {
                    return;
                }
                if (map == null) {
                    map = new GoogleMap(getContext());
                    map.setOnChangeListener(() -> {
                        if (getView() != null) {
                            getView().invalidate();
                        }
                    });
                }
                callback.onMapReady(map);
            }
        });
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (map != null) {
            map.setMyLocationEnabled(false);
        }
    }

    /** The markers as red dots with their titles, placed by Web Mercator around the camera's target. */
    private class MarkerView extends View {

        private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

        MarkerView(Context context) {
            super(context);
            setBackgroundColor(Color.rgb(222, 236, 214));
        }

        @Override
        protected void onDraw(Canvas canvas) {
            if (map == null) {
                return;
            }
            float density = getResources().getDisplayMetrics().density;
            CameraPosition camera = map.getCameraPosition();
            double world = 256 * Math.pow(2, camera.zoom) * density;
            for (Marker marker : map.getMarkers()) {
                float x = getWidth() / 2f + (float) ((marker.getPosition().longitude - camera.target.longitude) / 360 * world);
                float y = getHeight() / 2f - (float) ((mercator(marker.getPosition().latitude) - mercator(camera.target.latitude)) / (2 * Math.PI) * world);
                paint.setColor(Color.rgb(211, 47, 47));
                canvas.drawCircle(x, y, 10 * density, paint);
                if (marker.getTitle() != null) {
                    paint.setColor(Color.rgb(33, 33, 33));
                    paint.setTextSize(14 * density);
                    paint.setTextAlign(Paint.Align.CENTER);
                    canvas.drawText(marker.getTitle(), x, y - 16 * density, paint);
                }
            }
        }

        private double mercator(double latitude) {
            double radians = Math.toRadians(latitude);
            return Math.log(Math.tan(radians) + 1 / Math.cos(radians));
        }
    }
}
