/*
 * Base for the app's screens: it reports each resume and pause to MobclickAgent analytics and
 * lends subclasses a single, lazily built, non-cancellable loading dialog that is hidden again on
 * destroy. It also implements MessageManager.MessageListener with empty callbacks, so subclasses
 * override only the ones they use.
 */
package com.valvaro.wink.ui;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.app.AppCompatActivity;

import com.valvaro.wink.R;
import com.valvaro.wink.im.BaseMessage;
import com.valvaro.wink.model.MessageManager;
import com.umeng.analytics.MobclickAgent;

public class BaseActivity extends AppCompatActivity implements MessageManager.MessageListener {

	/**
	 * Created on the first showProgressDialog call and reused afterwards; later calls only show it
	 * again if it is hidden.
	 */
	private Dialog progressDialog;

	@Override
	protected void onCreate(@Nullable Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	public void showProgressDialog() {
		if(progressDialog==null) {
			ProgressDialog d=new ProgressDialog(BaseActivity.this, R.style.Theme_Dialog_Transparent);
			d.setProgressStyle(ProgressDialog.STYLE_SPINNER);
			progressDialog = d;
			// setContentView follows show() because the ProgressDialog builds its default content
			// when first shown, which would otherwise replace the loading layout.
			progressDialog.show();
			progressDialog.setContentView(R.layout.dialog_loading);
			progressDialog.setCancelable(false);
		}else if(!progressDialog.isShowing()){
			progressDialog.show();
		}
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		MobclickAgent.onResume(this);
	}

	@Override
	protected void onPause() {
		super.onPause();
		MobclickAgent.onPause(this);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		hideProgressDialog();
	}

	public void hideProgressDialog() {
		if (progressDialog != null && progressDialog.isShowing()) {
			progressDialog.dismiss();
		}
	}

	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
		super.onWindowFocusChanged(hasFocus);
	}

	@Override
	public void onMatchReceived(BaseMessage message) {

	}

	@Override
	public void onLikeReceived(BaseMessage message) {

	}
}
