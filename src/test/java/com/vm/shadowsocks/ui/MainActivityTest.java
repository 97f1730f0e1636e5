/*
 * Checks MainActivity's three buttons under Robolectric. The shadow only records started intents
 * and does not launch them, so each click is read back with getNextStartedActivity or its
 * for-result variant. The update button is checked only by the ProgressDialog it shows as the
 * check begins.
 */
package com.vm.shadowsocks.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ProgressDialog;

import com.vm.shadowsocks.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
	@Test
	public void buttonsOpenBindServerListAndUpdateCheck() {
		MainActivity main = Robolectric.setupActivity(MainActivity.class);
		ShadowActivity screen = shadowOf(main);

		main.findViewById(R.id.btnMainBind).performClick();
		assertEquals(activity_bind.class.getName(), screen.getNextStartedActivity().getComponent().getClassName());

		main.findViewById(R.id.btnMainServers).performClick();
		ShadowActivity.IntentForResult servers = screen.getNextStartedActivityForResult();
		assertEquals(ServerListActivity.class.getName(), servers.intent.getComponent().getClassName());

		main.findViewById(R.id.btnMainUpdate).performClick();
		// Only the dialog shown as the check starts is asserted here, not the check's outcome.
		assertTrue(ShadowDialog.getLatestDialog() instanceof ProgressDialog);
		assertEquals(main.getString(R.string.DownloadInterface1), shadowOf(ShadowDialog.getLatestDialog()).getTitle());
	}
}
