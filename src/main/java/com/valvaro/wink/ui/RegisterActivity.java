/*
 * Registers a new user once a scaled portrait arrives. onCreate subscribes to LocationManager and
 * starts locating, so each fix that comes in before the portrait is ready overwrites the stored
 * location. onPortraitScaled then sends gender, push token, position, intention and portrait
 * through DateService, and on success hands the user back to the caller and finishes. The
 * subscription made in onCreate and the service are both released in onDestroy.
 */
package com.valvaro.wink.ui;

import android.content.Intent;
import android.location.Location;
import android.os.Bundle;
import android.widget.Toast;

import com.valvaro.wink.CurrentUser;
import com.valvaro.wink.R;
import com.valvaro.wink.gcm.GcmTokenStore;
import com.valvaro.wink.location.LocationManager;
import com.valvaro.wink.location.LocationErrorReason;
import com.valvaro.wink.request.DateError;
import com.valvaro.wink.request.DateService;
import com.valvaro.wink.response.DateResponseListener;
import com.valvaro.wink.response.RegisteResponse;
import com.valvaro.wink.util.ToastUtil;

import java.io.File;

import org.json.JSONException;

/**
 * Hosts RegisterFragment. Once the portrait is scaled it registers the user at the last known
 * position and returns the new user as the "currentUser" extra with RESULT_OK.
 */
public class RegisterActivity extends BaseActivity implements LocationManager.LocationStateListener {

    private DateService dateService;
    /**
     * Latest fix from LocationManager; it stays null until the first onLocationAvailable call.
     */
    private Location location;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_register);
        dateService = new DateService(this);
        LocationManager.getInstance().addListener(this);
        LocationManager.getInstance().startLocating();
    }

    public void onPortraitScaled(int gender, File file, int intention) {
        showProgressDialog();
        // Without a fix the user is registered at 0 for both longitude and latitude.
        double lon = location == null ? 0 : location.getLongitude();
        double lat = location == null ? 0 : location.getLatitude();
        try {
            dateService.registe(gender, GcmTokenStore.getToken(this), lon, lat, intention, file,
                    new DateResponseListener<RegisteResponse>(this, false) {
                        @Override
                        public void onComplete(RegisteResponse response) {
                            hideProgressDialog();
                            CurrentUser user = response.getResponseObject();
                            // The same coordinates that were sent are written onto the returned
                            // user, so it carries the position it registered at.
                            user.setLat(lat);
                            user.setLon(lon);
                            setResult(RESULT_OK, new Intent().putExtra("currentUser", user));
                            finish();
                        }

                        @Override
                        public void onError(DateError error) {
                            hideProgressDialog();
                            // On failure the activity stays open with the progress dialog hidden
                            // and no result set.
                            ToastUtil.show(RegisterActivity.this, R.string.network_error, Toast.LENGTH_SHORT);
                        }
                    });
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onLocationAvailable(Location location) {
        this.location = location;
    }

    @Override
    public void onLocationError(LocationErrorReason reason) {
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Unsubscribing here keeps the singleton LocationManager from calling back into this
        // finished activity.
        LocationManager.getInstance().removeListener(this);
        dateService.release();
    }
}
