/*
 * Dialog without a title bar that shows the dialog_terms layout. The dialog itself listens to the
 * agree button and the terms text and passes each click to the listener given at construction.
 * Only the agree click writes to PreferenceStore.
 */
package com.valvaro.wink.widget;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.view.Window;

import com.valvaro.wink.R;
import com.valvaro.wink.util.PreferenceStore;

/**
 * The terms dialog of the first start: agreeing is stored, and the terms link opens the terms.
 */
public class ChoiceDialog extends Dialog implements View.OnClickListener {

    public interface DialogActionListener {
        void onAgreeClick(ChoiceDialog dialog);

        void onTermsClick(ChoiceDialog dialog);
    }

    private final DialogActionListener listener;

    public ChoiceDialog(Context context, DialogActionListener listener) {
        super(context);
        this.listener = listener;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Window features must be requested before setContentView adds the content.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.dialog_terms);
        findViewById(R.id.bt_agree).setOnClickListener(this);
        findViewById(R.id.tv_terms).setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.bt_agree:
                // Stored before the listener runs, so any code the listener triggers already reads
                // the terms as agreed.
                PreferenceStore.setTermsAgreed(true);
                listener.onAgreeClick(this);
                break;
            case R.id.tv_terms:
                listener.onTermsClick(this);
                break;
        }
    }
}
