/*
 * Home screen with three buttons: one opens activity_bind, one opens ServerListActivity for a
 * result under request code 3, and one starts a DownloadInterface update check. The activity is
 * the click listener for all three and dispatches on the clicked view's id.
 */
package com.vm.shadowsocks.ui;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.Window;

import com.vm.shadowsocks.R;
import com.vm.shadowsocks.upgrade.DownloadInterface;

public class MainActivity extends Activity implements View.OnClickListener {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Window features must be requested before setContentView, or Android throws.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_main);
		findViewById(R.id.btnMainBind).setOnClickListener(this);
		findViewById(R.id.btnMainServers).setOnClickListener(this);
		findViewById(R.id.btnMainUpdate).setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btnMainBind:
			startActivity(new Intent(this, activity_bind.class));
			break;
		case R.id.btnMainServers:
			startActivityForResult(new Intent(this, ServerListActivity.class), 3);
			break;
		case R.id.btnMainUpdate:
			new DownloadInterface(this).execute();
			break;
		}
	}
}
