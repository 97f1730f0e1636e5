// Stand-in for the phone (Robolectric is the phone here): starts the Zebra service and box stand-ins,
// points the phone's HTTP proxy and Wi-Fi gateway at them, starts MainActivity as the launcher icon would
// and prints what the screen shows. Each line read from standard input is a tap: a view's id name
// (btnMainBind, btnBind, button_backward, ...), "select N" for the N-th server row, "ok" or "cancel" in a dialog.
package zebra;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.DhcpInfo;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.vm.shadowsocks.tcpip.CommonMethods;
import com.vm.shadowsocks.ui.MainActivity;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.nio.file.Paths;
import java.util.ArrayDeque;
import java.util.Deque;
import java.util.function.BooleanSupplier;

@RunWith(RobolectricTestRunner.class)
public class Phone {
    public static void main(String[] args) {
        System.exit(JUnitCore.runClasses(Phone.class).wasSuccessful() ? 0 : 1);
    }

    /** Joins the box's Wi-Fi: its DHCP gateway is the box stand-in. */
    public static void joinWifi(Context context) {
        DhcpInfo dhcp = new DhcpInfo();
        dhcp.gateway = Integer.reverseBytes(CommonMethods.ipStringToInt(ZebraBox.ADDRESS)); // little-endian, as Android gives it
        // The netmask is a fixed value here, whereas a real phone reports whatever mask the Wi-Fi
        // network's DHCP server handed out.
        dhcp.netmask = 0x00FFFFFF;
        shadowOf((WifiManager) context.getSystemService(Context.WIFI_SERVICE)).setDhcpInfo(dhcp);
    }

    /** The phone's browser, for ACTION_VIEW on http. */
    public static void installBrowser(Context context) {
        ComponentName browser = new ComponentName("com.android.browser", "com.android.browser.BrowserActivity");
        IntentFilter http = new IntentFilter(Intent.ACTION_VIEW);
        http.addDataScheme("http");
        http.addCategory(Intent.CATEGORY_DEFAULT);
        shadowOf(context.getPackageManager()).addActivityIfNotPresent(browser);
        shadowOf(context.getPackageManager()).addIntentFilterForActivity(browser, http);
    }

    /** Runs the main thread's queue until done says so, 20 s at the most. */
    public static void settle(BooleanSupplier done) throws InterruptedException {
        long end = System.currentTimeMillis() + 20000;
        do {
            // The main thread's queue runs only when it is idled here, unlike on a real phone
            // where it runs on its own, so work that background threads post to it waits until the
            // next pass of this loop.
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
        } while (!done.getAsBoolean() && System.currentTimeMillis() < end);
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void run() throws Exception {
        String[] newest = System.getProperty("zebra.newest", "2.0.0.4:2004").split(":");
        ZebraService service = new ZebraService(ZebraService.servers(Paths.get("stubs/servers.txt")),
                newest[0], Long.parseLong(newest[1]), null).point();
        ZebraBox box = new ZebraBox("00:0C:43:E1:76:2A").start();
        Context context = RuntimeEnvironment.getApplication();
        joinWifi(context);
        installBrowser(context);

        Deque<Activity> screens = new ArrayDeque<>();
        screens.push(Robolectric.buildActivity(MainActivity.class).setup().get());
        System.out.print(screen(screens.peek()));
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in, "UTF-8"));
        for (String tap; (tap = in.readLine()) != null; ) {
            Activity screen = screens.peek();
            Dialog dialog = ShadowDialog.getLatestDialog();
            String[] word = tap.trim().split("\\s+");
            try {
                if (dialog instanceof AlertDialog && dialog.isShowing() && (word[0].equals("ok") || word[0].equals("cancel"))) {
                    ((AlertDialog) dialog).getButton(word[0].equals("ok") ? AlertDialog.BUTTON_POSITIVE : AlertDialog.BUTTON_NEGATIVE).performClick();
                } else if (word[0].equals("select")) {
                    ListView list = screen.findViewById(id(screen, "serverListView"));
                    list.getAdapter().getView(Integer.parseInt(word[1]) - 1, null, list).findViewById(id(screen, "button_select")).performClick();
                } else {
                    screen.findViewById(id(screen, word[0])).performClick();
                }
            } catch (RuntimeException e) {
                System.out.println("can't tap " + tap + " on this screen: " + e);
                continue;
            }
            quiet(screens);
            Intent started = shadowOf(screen).getNextStartedActivity();
            // Only activities of the app's own package are built and shown as new screens; any
            // other started intent, such as a browser for an http link, is just printed, whereas a
            // real phone would open that app on top.
            if (started != null && started.getComponent() != null && started.getComponent().getPackageName().equals(screen.getPackageName())) {
                screens.push(Robolectric.buildActivity(Class.forName(started.getComponent().getClassName()).asSubclass(Activity.class), started).setup().get());
            } else if (started != null) {
                Intent chosen = started.getParcelableExtra(Intent.EXTRA_INTENT);
                System.out.println("started: " + (chosen != null ? chosen : started).getAction() + " " + (chosen != null ? chosen : started).getData());
            }
            while (screens.size() > 1 && screens.peek().isFinishing()) {
                screens.pop();
            }
            quiet(screens);
            System.out.print(screen(screens.peek()));
            ShadowToast.reset();
        }
        box.stop();
        service.stop();
    }

    /** Waits until no progress dialog shows and the screen has stayed the same for a second. */
    private static void quiet(Deque<Activity> screens) throws InterruptedException {
        String[] last = {""};
        long[] since = {0};
        settle(() -> {
            String now = screen(screens.peek());
            if (!now.equals(last[0]) || ShadowDialog.getLatestDialog() instanceof ProgressDialog && ShadowDialog.getLatestDialog().isShowing()) {
                last[0] = now;
                since[0] = System.currentTimeMillis();
            }
            return System.currentTimeMillis() - since[0] > 1000;
        });
    }

    private static String screen(Activity screen) {
        StringBuilder shown = new StringBuilder("== " + screen.getClass().getSimpleName() + "\n");
        print(screen.getWindow().getDecorView(), "  ", shown);
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog != null && dialog.isShowing()) {
            shown.append("  dialog: ").append(shadowOf(dialog).getTitle()).append('\n');
            print(dialog.getWindow().getDecorView(), "    ", shown);
        }
        if (ShadowToast.getTextOfLatestToast() != null)
            shown.append("  toast: ").append(ShadowToast.getTextOfLatestToast()).append('\n');
        return shown.append("  stored: ").append(screen.getSharedPreferences("config", Context.MODE_PRIVATE).getAll()).append('\n').toString();
    }

    private static void print(View view, String indent, StringBuilder shown) {
        if (view.getVisibility() != View.VISIBLE)
            return;
        if (view instanceof ListView) {
            ListView list = (ListView) view;
            for (int i = 0; i < list.getAdapter().getCount(); i++)
                print(list.getAdapter().getView(i, null, list), indent + (i + 1) + ". ", shown);
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
                print(((ViewGroup) view).getChildAt(i), indent, shown);
        } else if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            shown.append(indent).append('[').append(name(view, view.getId())).append("] ").append(((TextView) view).getText()).append('\n');
        } else if (view.getBackground() != null && shadowOf(view.getBackground()).getCreatedFromResId() > 0) {
            shown.append(indent).append('[').append(name(view, view.getId())).append("] ")
                    .append(name(view, shadowOf(view.getBackground()).getCreatedFromResId())).append('\n');
        }
    }

    private static int id(Activity screen, String name) {
        return screen.getResources().getIdentifier(name, "id", screen.getPackageName());
    }

    private static String name(View view, int id) {
        return id > 0xffffff ? view.getResources().getResourceEntryName(id) : "";
    }
}
