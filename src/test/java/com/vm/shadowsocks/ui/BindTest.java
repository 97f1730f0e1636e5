/*
 * Drives activity_bind under Robolectric against the local ZebraService (HTTP, through the proxy
 * setting) and ZebraBox (SSH on the Wi-Fi gateway address). Each test taps a button and waits for
 * the toast the tap produces. It then checks the toast text, the labels on screen and what landed
 * in the activity's SharedPreferences. Both servers must be listening before the activity starts,
 * and joinWifi makes the box's address the DHCP gateway.
 */
package com.vm.shadowsocks.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.net.wifi.WifiManager;
import android.widget.TextView;

import com.vm.shadowsocks.R;
import com.vm.shadowsocks.core.ProxyConfig;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.nio.file.Paths;

import zebra.Phone;
import zebra.ZebraBox;
import zebra.ZebraService;

@RunWith(RobolectricTestRunner.class)
public class BindTest {
	/**
	 * The screen and preferences are expected to show the dash form, while the box gets the colon
	 * form, which its ifconfig reply prints verbatim.
	 */
	private static final String BOX_MAC = "00-0C-43-E1-76-2A";
	private ZebraService service;
	private ZebraBox box;
	private activity_bind screen;
	private SharedPreferences config;

	@Before
	public void start() throws Exception {
		// get_default_by_app_new answers with the first row of this file; that row is where the
		// expected serverID, serverIP and eTime come from.
		service = new ZebraService(ZebraService.servers(Paths.get("stubs/servers.txt")), "2.0.0.3", 2003, null).point();
		box = new ZebraBox(BOX_MAC.replace('-', ':')).start();
		screen = Robolectric.setupActivity(activity_bind.class);
		Phone.joinWifi(screen);
		config = screen.getSharedPreferences(activity_bind.PREF_NAME, Context.MODE_PRIVATE);
	}

	@After
	public void stop() throws Exception {
		box.stop();
		service.stop();
	}

	/**
	 * The toast is cleared first so settle waits for this tap's own toast, not one left from an
	 * earlier step; the method returns null if none appears within 20 s.
	 */
	private String tap(int id) throws InterruptedException {
		ShadowToast.reset();
		screen.findViewById(id).performClick();
		Phone.settle(() -> ShadowToast.getTextOfLatestToast() != null);
		return ShadowToast.getTextOfLatestToast();
	}

	private String shown(int id) {
		return ((TextView) screen.findViewById(id)).getText().toString();
	}

	/**
	 * Unbinding asks for confirmation, and only the dialog's positive button starts the request,
	 * so the toast is reset between the two clicks and awaited after the second.
	 */
	private String unbind() throws InterruptedException {
		screen.findViewById(R.id.btnUnBind).performClick();
		ShadowToast.reset();
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		Phone.settle(() -> ShadowToast.getTextOfLatestToast() != null);
		return ShadowToast.getTextOfLatestToast();
	}

	@Test
	public void bindStoresTheBoxAndItsDefaultServer() throws Exception {
		assertEquals(screen.getString(R.string.BindActivity7), tap(R.id.btnBind));
		String uuid = config.getString("fullUUID", "");
		// fullUUID is read back from preferences, so the expected label does not depend on the
		// generated id; only its last 12 characters are shown.
		assertEquals(BOX_MAC + "<=>" + uuid.substring(uuid.length() - 12), shown(R.id.textBindMAC));
		assertEquals("5", shown(R.id.textBindCount));
		assertEquals(BOX_MAC, config.getString("deviceMAC", ""));
		assertEquals("1", config.getString("serverID", ""));
		assertEquals("198.51.100.11", config.getString("serverIP", ""));
		assertEquals("20271231", config.getString("eTime", ""));
		assertEquals(0x7F000002, ProxyConfig.EXCEPTION_IP);
	}

	@Test
	public void bindRefusedWhenTheBoxHasTooManyPhones() throws Exception {
		// The box is filled directly through the service, so app_bind_bydev for this phone then
		// answers ret=totalBindCount.
		for (int i = 0; i < activity_bind.totalBindCount; i++)
			service.bind(BOX_MAC, "other-phone-" + i);
		assertEquals(screen.getString(R.string.BindActivity9), tap(R.id.btnBind));
		assertEquals("", config.getString("deviceMAC", ""));
	}

	@Test
	public void bindFailsWithoutWifi() throws Exception {
		((WifiManager) screen.getSystemService(Context.WIFI_SERVICE)).setWifiEnabled(false);
		assertEquals(screen.getString(R.string.BindActivity10), tap(R.id.btnBind));
		assertTrue(config.getAll().isEmpty());
	}

	@Test
	public void unbindWithNothingBound() throws Exception {
		// With nothing stored, the button toasts at once instead of opening the confirm dialog, so
		// tap is used here rather than unbind.
		assertEquals(screen.getString(R.string.BindActivity12), tap(R.id.btnUnBind));
	}

	@Test
	public void unbindAfterBindClearsTheBinding() throws Exception {
		tap(R.id.btnBind);
		assertEquals(screen.getString(R.string.BindActivity3), unbind());
		assertEquals("", config.getString("serverID", ""));
		assertEquals("", config.getString("deviceMAC", ""));
		assertEquals(screen.getString(R.string.BindActivity13), shown(R.id.textBindMAC));
		assertEquals("5", shown(R.id.textBindCount));
	}

	@Test
	public void unbindRefusedByTheServiceKeepsTheBinding() throws Exception {
		tap(R.id.btnBind);
		service.stop();
		// A fresh service has an empty phone map, so app_unbind_bydev finds no phone under this
		// box and answers ret=-1; the stored binding must survive that.
		service = new ZebraService(ZebraService.servers(Paths.get("stubs/servers.txt")), "2.0.0.3", 2003, null).point();
		assertEquals(screen.getString(R.string.BindActivity4), unbind());
		assertEquals(BOX_MAC, config.getString("deviceMAC", ""));
	}
}
