/*
 * Runs ServerListActivity against ZebraService, which answers from the very list read from
 * stubs/servers.txt, so a test can change what the service offers after the screen has loaded.
 * Rows are built straight from the adapter. Each test then checks either a row's name and status
 * icon, or what tapping a row's select button writes to the "config" preferences.
 */
package com.vm.shadowsocks.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.SharedPreferences;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.vm.shadowsocks.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.nio.file.Paths;
import java.util.List;

import zebra.Phone;
import zebra.ZebraService;

@RunWith(RobolectricTestRunner.class)
public class ServerListTest {
	/**
	 * This is the same list object the service answers from; removing a row here also removes it
	 * from the service.
	 */
	private List<String[]> servers;
	private ZebraService service;
	private ServerListActivity screen;
	private ListView list;
	private SharedPreferences config;

	@Before
	public void start() throws Exception {
		servers = ZebraService.servers(Paths.get("stubs/servers.txt"));
		service = new ZebraService(servers, "2.0.0.3", 2003, null).point();
		screen = Robolectric.setupActivity(ServerListActivity.class);
		list = screen.findViewById(R.id.serverListView);
		// The rows arrive after setup returns, so setup waits until the adapter holds all three.
		Phone.settle(() -> list.getAdapter().getCount() == 3);
		config = screen.getSharedPreferences("config", Context.MODE_PRIVATE);
	}

	@After
	public void stop() {
		service.stop();
	}

	private View row(int position) {
		// A null convertView makes the adapter build a new row on each call, independent of what
		// the ListView has laid out.
		return list.getAdapter().getView(position, null, list);
	}

	private String select(int position) throws InterruptedException {
		// The sentinel lets the wait tell when selection has written its own value, even an empty
		// one; if nothing changes within 20 s, "old" is returned.
		config.edit().putString("shadowsocksProxyUrl", "old").commit();
		row(position).findViewById(R.id.button_select).performClick();
		Phone.settle(() -> !config.getString("shadowsocksProxyUrl", "").equals("old"));
		return config.getString("shadowsocksProxyUrl", "old");
	}

	@Test
	public void listShowsTheServersWithTheirStatusAndBackAnswersTheCaller() {
		// The first three rows of the file are expected to give one of each status icon, in this
		// order.
		int[] icons = {R.drawable.signal_green, R.drawable.signal_yellow, R.drawable.signal_red};
		for (int i = 0; i < 3; i++) {
			assertEquals(servers.get(i)[1], ((TextView) row(i).findViewById(R.id.txt_servername)).getText().toString());
			assertEquals(icons[i], shadowOf(((ImageView) row(i).findViewById(R.id.img_status)).getBackground()).getCreatedFromResId());
		}
		screen.findViewById(R.id.button_backward).performClick();
		assertEquals(3, shadowOf(screen).getResultCode());
		assertTrue(screen.isFinishing());
	}

	@Test
	public void selectStoresTheChoiceAndItsConnection() throws Exception {
		// Position 1 is the second row, whose id is 2.
		String url = select(1);
		assertEquals("2", config.getString("serverID", ""));
		assertEquals("Tokyo-02", config.getString("serverName", ""));
		assertEquals("1", config.getString("serverType", ""));
		assertEquals(screen.getString(R.string.choose_server) + "Tokyo-02" + screen.getString(R.string.already), ShadowToast.getTextOfLatestToast());
		// get_server_by_App echoes the port the app sent, so the pattern pins only the file's IP
		// and password and accepts any of the listed ports.
		assertTrue(url, url.matches("ss://aes-256-cfb:tk3Fz9pL@198\\.51\\.100\\.12:(25|110|123|179|3389)"));
	}

	@Test
	public void unknownServerStoresNoConnection() throws Exception {
		// The screen still shows the third row, but get_server_by_App no longer knows id 3 and
		// answers ret=1.
		servers.remove(2);
		// The id is still stored, but the proxy URL is written as empty.
		assertEquals("", select(2));
		assertEquals("3", config.getString("serverID", ""));
	}
}
