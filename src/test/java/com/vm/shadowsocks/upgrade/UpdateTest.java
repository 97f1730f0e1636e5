/*
 * Exercises the update check and download started from MainActivity, with ZebraService answering
 * version queries and serving a dummy APK. check taps the update button and waits for the progress
 * dialog to give way to the result dialog. download fakes the package manager's view of the app's
 * and the archive's signatures, the unknown-sources install permission and an installer activity.
 * It then calls showDownloadDialog directly and waits for that dialog's progress to close.
 */
package com.vm.shadowsocks.upgrade;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.content.pm.Signature;
import android.os.Environment;
import android.os.Looper;
import android.provider.Settings;
import android.widget.TextView;

import com.vm.shadowsocks.R;
import com.vm.shadowsocks.ui.MainActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowPackageManager;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

import zebra.Phone;
import zebra.ZebraService;

@RunWith(RobolectricTestRunner.class)
public class UpdateTest {
	private static final String APK = "http://203.0.113.10/zebravpn/update_package_new/zebra.apk";
	private ZebraService service;
	private MainActivity main;

	@Before
	public void start() throws Exception {
		main = Robolectric.setupActivity(MainActivity.class);
		Phone.installBrowser(main);
		// a phone's external storage stays put; here each test has its own, and DownloadInterface keeps the first one's
		Field folder = DownloadInterface.class.getDeclaredField("FILE_PATH");
		folder.setAccessible(true);
		ShadowEnvironment.setExternalStorageDirectory(Files.createDirectories(Paths.get((String) folder.get(null)).getParent()));
	}

	@After
	public void stop() {
		service.stop();
	}

	private void offer(String verName, long verCode) throws Exception {
		// The 100000 zero bytes are never parsed, since the archive's signatures are faked through
		// ShadowPackageManager; only the size is checked after the download.
		Path apk = Files.write(Files.createTempFile("zebra", ".apk"), new byte[100000]);
		service = new ZebraService(ZebraService.servers(Paths.get("stubs/servers.txt")), verName, verCode, apk).point();
	}

	private AlertDialog check() throws Exception {
		main.findViewById(R.id.btnMainUpdate).performClick();
		// Waits for any dialog other than the ProgressDialog; if none follows within 20 s, the
		// cast below fails.
		Phone.settle(() -> !(ShadowDialog.getLatestDialog() instanceof ProgressDialog));
		return (AlertDialog) ShadowDialog.getLatestDialog();
	}

	private static String message(Dialog dialog) {
		return ((TextView) dialog.findViewById(android.R.id.message)).getText().toString();
	}

	@Test
	public void newerVersionOpensTheBrowserOnTheApk() throws Exception {
		offer("2.0.0.4", 2004);
		AlertDialog dialog = check();
		assertEquals(main.getString(R.string.DownloadInterface6), shadowOf(dialog).getTitle());
		assertTrue(message(dialog), message(dialog).contains("2.0.0.3") && message(dialog).contains("2.0.0.4 Code:2004"));
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		// Idles the main looper so work the click posted there runs before the started intent is
		// read.
		shadowOf(Looper.getMainLooper()).idle();
		Intent chooser = shadowOf(main).getNextStartedActivity();
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		// The view intent comes wrapped in a chooser; installBrowser in setup gives the phone an
		// activity for http views.
		assertEquals(APK, ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getDataString());
	}

	@Test
	public void sameVersionOrNoServiceIsUpToDate() throws Exception {
		// Equal codes count as up to date.
		offer("2.0.0.3", 2003);
		assertTrue(message(check()).endsWith(main.getString(R.string.DownloadInterface9)));
		service.stop();
		// Once the service is stopped the POST fails, and the check must still end with the same
		// up-to-date text.
		assertTrue(message(check()).endsWith(main.getString(R.string.DownloadInterface9)));
	}

	private File download(String appSignature, String apkSignature, boolean canInstall) throws Exception {
		offer("2.0.0.4", 2004);
		ShadowPackageManager pm = shadowOf(main.getPackageManager());
		// This changes the installed app's own signatures in place.
		pm.getInternalMutablePackageInfo(main.getPackageName()).signatures = new Signature[] {new Signature(appSignature)};
		File apk = new File(Environment.getExternalStorageDirectory(), "AutoUpdate_new/zebra.apk");
		PackageInfo archive = new PackageInfo();
		archive.signatures = new Signature[] {new Signature(apkSignature)};
		// Archive info is keyed by absolute path, so it applies only if the app inspects exactly
		// this file.
		pm.setPackageArchiveInfo(apk.getAbsolutePath(), archive);
		pm.setCanRequestPackageInstalls(canInstall);
		ComponentName installer = new ComponentName("com.android.packageinstaller", "com.android.packageinstaller.InstallStart");
		IntentFilter apks = new IntentFilter(Intent.ACTION_VIEW);
		apks.addDataType("application/vnd.android.package-archive");
		apks.addCategory(Intent.CATEGORY_DEFAULT);
		// Registers an installer for the APK MIME type, so an install ACTION_VIEW resolves.
		pm.addActivityIfNotPresent(installer);
		pm.addIntentFilterForActivity(installer, apks);

		// Skips the version check and its dialog.
		new DownloadInterface(main).showDownloadDialog();
		// The dialog shown right after the call is taken as the download's progress dialog.
		Dialog progress = ShadowDialog.getLatestDialog();
		Phone.settle(() -> !progress.isShowing());
		return apk;
	}

	@Test
	public void apkSignedLikeTheAppGoesToTheInstaller() throws Exception {
		File apk = download("30820001", "30820001", true);
		Intent install = shadowOf(main).getNextStartedActivity();
		// The install intent must carry a content: URI, not a file path.
		assertEquals("content", install.getData().getScheme());
		assertEquals("application/vnd.android.package-archive", install.getType());
		// All 100000 bytes arrive, even though the service streams the file with no length header.
		assertEquals(100000, apk.length());
	}

	@Test
	public void apkSignedOtherwiseIsDeleted() throws Exception {
		File apk = download("30820001", "30820002", true);
		// With differing signatures, the archive is removed and nothing is launched.
		assertFalse(apk.exists());
		assertNull(shadowOf(main).getNextStartedActivity());
	}

	@Test
	public void installPermissionIsAskedForFirst() throws Exception {
		File apk = download("30820001", "30820001", false);
		// Without the permission, the unknown-sources settings screen opens instead of the
		// installer, and the APK stays on disk.
		assertEquals(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, shadowOf(main).getNextStartedActivity().getAction());
		assertTrue(apk.exists());
	}
}
