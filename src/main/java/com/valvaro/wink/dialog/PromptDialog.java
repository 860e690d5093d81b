/*
 * Shows the rating prompt, records the choice made on each of its three buttons in
 * PreferenceStore, and closes.
 */
package com.valvaro.wink.dialog;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.view.Window;

import com.valvaro.wink.R;
import com.valvaro.wink.util.PreferenceStore;

/**
 * Asks the user to rate the app. Rating ends the prompts, "later" asks again after two more
 * launches and "never" turns them off.
 */
public class PromptDialog extends Dialog implements View.OnClickListener {

    public PromptDialog(Context context) {
        super(context);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // This must precede setContentView, since Android rejects window features requested after
        // content is set.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.dialog_prompt);
        findViewById(R.id.bt_rate).setOnClickListener(this);
        findViewById(R.id.bt_later).setOnClickListener(this);
        findViewById(R.id.bt_never).setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.bt_rate:
                PreferenceStore.setFirstLaunchDone(true);
                // The store page URL is the url_store_page string with this app's package name
                // filled in.
                getContext().startActivity(new Intent(Intent.ACTION_VIEW,
                        Uri.parse(getContext().getString(R.string.url_store_page, getContext().getPackageName()))));
                break;
            case R.id.bt_later:
                // Stores the current launch count as the point from which the next prompt is
                // counted.
                PreferenceStore.setLastPromptLaunch(PreferenceStore.getLaunchCount());
                break;
            case R.id.bt_never:
                PreferenceStore.setPromptEnabled(false);
                break;
        }
        // Runs after every click, so each button closes the dialog.
        dismiss();
    }
}
