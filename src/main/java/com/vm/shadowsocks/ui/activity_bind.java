/*
 * Lets the user bind this phone to a router's LAN MAC on a remote server, or unbind it, and shows
 * the stored binding. The Bind button starts BindAsyncTask: it opens SSH to the default gateway,
 * reads the router MAC, posts bind and connection-info requests, and on success stores the results
 * in the "config" SharedPreferences. The Unbind button, after a confirm dialog, starts
 * UnbindAsyncTask, which posts an unbind request and blanks those preferences. Both tasks share
 * the one ProgressDialog field, report outcomes through publishProgress codes, and call onResume
 * to redraw the stored values.
 */
package com.vm.shadowsocks.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.vm.shadowsocks.R;
import com.vm.shadowsocks.core.LocalVpnService;
import com.vm.shadowsocks.ssh.SSHUtility;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class activity_bind extends Activity implements View.OnClickListener {

	private static final String CmdGetWhiteLanMAC = "ifconfig br-lan";
	private static final String CmdGetGlobalLanMAC = "ifconfig eth0.1 | grep 'HWaddr' | awk '{print $5}' | tr -d '\n'";
	private static final String CmdGetBlackLanMAC = "uci get minivpnclient.settings.serverlanmac";
	private TextView textBindInfo;
	private TextView textBindCount;
	private TextView textErrorInfo;
	private Button btn_bind, btn_unbind;
    private Button btn_back;  
	private String requestBindURL = "";
	private String requestUnBindURL = "";
	private String serverOld = "203.0.113.10";
	private String serverNew = "203.0.113.20";
	public final static String PREF_NAME = "config";
	private SharedPreferences sp;
	/**
	 * Static, so both tasks write it; it is recomputed from the server's count on each successful
	 * bind or unbind and stored as the "Residue" preference that onResume shows.
	 */
	public static int residue; // 剩下绑定机会
	public static int totalBindCount = 6; // 最大绑定数量

	/**
	 * Shared by both tasks: each onPreExecute replaces it, and onProgressUpdate and onPostExecute
	 * both dismiss it.
	 */
	private ProgressDialog dialog = null;
	private Handler mainHandler;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);//去掉标题栏
		setContentView(R.layout.activity_bind);
		sp = getSharedPreferences(PREF_NAME,
				Activity.MODE_PRIVATE);
		textBindInfo = (TextView) findViewById(R.id.textBindMAC);
		textBindCount = (TextView) findViewById(R.id.textBindCount);
		textErrorInfo = (TextView) findViewById(R.id.textErrorInfo);
		btn_bind = (Button) findViewById(R.id.btnBind);
		btn_unbind = (Button) findViewById(R.id.btnUnBind);
		 btn_back =(Button) findViewById(R.id.button_backward);  
		btn_bind.setOnClickListener(this);
		btn_unbind.setOnClickListener(this);
		btn_back.setOnClickListener(this);

	}

	/**
	 * All three buttons are routed here through onClick; the bind and unbind buttons are disabled
	 * until their task's onPostExecute re-enables them, so a second task cannot start while one is
	 * running.
	 */
	public void onNoDoubleClick(View v) {
		switch (v.getId()) {
		case R.id.btnBind:
			String proxyUrl = getSharedPreferences(PREF_NAME,
					Activity.MODE_PRIVATE).getString(
					"shadowsocksProxyUrl", "");
			if (proxyUrl
					.matches("^(ss://)aes-256-cfb:.*@[0-9]{1,3}\\.[0-9]{1,3}\\.[0-9]{1,3}\\.[0-9]{1,3}:[0-9]{1,5}")) {
			}
			new BindAsyncTask().execute();
			btn_bind.setEnabled(false);

			break;
		case R.id.btnUnBind:
			String serverid = getSharedPreferences(PREF_NAME,
					Activity.MODE_PRIVATE).getString(
					"serverID", "");
			// An empty serverID means no bind has completed, or an unbind has cleared it, so there
			// is nothing to unbind.
			if (TextUtils.isEmpty(serverid))// Nobinding
			{
				 android.widget.Toast.makeText(this,getString(R.string.BindActivity12),
						 android.widget.Toast.LENGTH_SHORT).show();
			}
			else
			{
				new AlertDialog.Builder(this)
				.setTitle(getString(R.string.BindActivity1))
				.setMessage(getString(R.string.BindActivity11))
				.setPositiveButton(R.string.btn_ok,
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,
									int which) {
								// The static VPN flag is cleared when the user confirms, before
								// the unbind request is even sent.
								LocalVpnService.IsRunning = false;
								new UnbindAsyncTask().execute();
								btn_unbind.setEnabled(false);
							}
						}).setNegativeButton(R.string.btn_cancel, null).show();
				
			}
			break;
			
		case R.id.button_backward:		//返回按钮
          this.finish();
          break;
		}
	}

	/**
	 * Also called directly from both tasks' onProgressUpdate after success, to redraw the labels
	 * from the new preference values. Shows a placeholder string when no deviceMAC is stored,
	 * otherwise "MAC<=>last 12 UUID chars".
	 */
	protected void onResume() {
		super.onResume();
		String bindMAC = getSharedPreferences(PREF_NAME,
				Activity.MODE_PRIVATE).getString(
				"deviceMAC", "");
		String binduuid = getSharedPreferences(PREF_NAME,
				Activity.MODE_PRIVATE).getString(
				"bindUUID", "");
		String bindcounts = getSharedPreferences(PREF_NAME,
				Activity.MODE_PRIVATE).getString(
				"Residue", "");

		if (bindMAC.equals("")) {
			bindMAC = getString(R.string.BindActivity13);
		} else {
			bindMAC=bindMAC+"<=>"+binduuid;
		}
		textBindInfo.setText(bindMAC);
		textBindCount.setText(bindcounts);
	}

	@Override
	public void onClick(View v) {
		// Forwards straight to onNoDoubleClick with no delay check.
		onNoDoubleClick(v);
	}

	class BindAsyncTask extends AsyncTask<Void, Integer, Void> {
		private String socketurl = null;
		private String deviceMAC = null;
		private String etime = null;
		private String nowtime = null;
		
		/**
		 * Created when the task object is constructed, on the UI thread, so getApplicationContext
		 * is called there rather than in the background.
		 */
		SSHUtility ssh=new SSHUtility(getApplicationContext());
		
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			
			dialog = ProgressDialog.show(activity_bind.this,
					getString(R.string.BindActivity5),
					getString(R.string.BindActivity6), false);
		}

		@Override
		protected Void doInBackground(Void... arg0) {
			String selfMac = "";
			try {
				
				// The 12-character minimum protects the substring(length-12) taken when bindUUID
				// is saved; a shorter value is replaced by a fixed UUID string.
				selfMac=getUniquePsuedoID();				
				if(selfMac.length()<12)
				{
					selfMac="ffffffff-caa9-b316-ffff-ffff90b21035";
				}
				String defGW=ssh.getDefaultGW();
				
				// A return of 0 is treated as a successful connection; anything else publishes
				// code 1.
				if (ssh.ConnectSSHServer(defGW) == 0) {
					
					// 获取系统Mac
					String reqLanMAC = "ifconfig ra0 | grep 'HWaddr' | awk '{print $5}' | tr -d '\n'";
					StringBuffer lanmacbuffer = new StringBuffer(""); 
					ssh.ExecCommand(reqLanMAC, lanmacbuffer);
					String LMAC=lanmacbuffer.toString();
					// Colons become hyphens so the MAC can sit in a URL path segment, e.g.
					// "00:11:22:33:44:55" becomes "00-11-22-33-44-55".
					LMAC=LMAC.replace(":", "-");
							
					requestBindURL = "http://" + getString(R.string.server_address_new)+ "/Cmds/app_bind_bydev/";
					// The request path is /app_bind_bydev/<LAN MAC>/<device UUID>, and the reply
					// is expected to contain "ret=<count>".
					String bindcountreq = requestBindURL+LMAC+"/"+selfMac;
				
					//发送绑定命令
					String bindcount = ssh.postURL(bindcountreq);

					String bindPattern = "ret=([0-9]+)";
					Pattern patCountB = Pattern.compile(bindPattern);
					Matcher matCountB = patCountB.matcher(bindcount);

					if (matCountB.find()) {

						// The server's count must be below 6; with ret=6 or more, code 6 is
						// published and no connection info is requested.
						if (Integer.parseInt(matCountB.group(1), 10) < totalBindCount) {
							
							//获取连接信息
							String servernow = getString(R.string.server_address_new);
							String connectInforeq = "http://" + servernow
									+ "/Cmds/get_default_by_app_new/"+LMAC;
							String connectInfo = "";
							connectInfo = ssh.postURL(connectInforeq);
							// The reply must contain ret, serverid (1 to 4 digits), des, a dotted
							// IP, type (1 to 2 digits) and end (6 to 10 digits) in that order; des
							// is greedy but backtracks to the "&ip=" that follows it.
							String regEX = "ret=([0-9]+)&serverid=([0-9]{1,4})&des=([\\s\\S]+)&ip=([0-9]{1,3}\\.[0-9]{1,3}\\.[0-9]{1,3}\\.[0-9]{1,3})&type=([0-9]{1,2})&end=([0-9]{6,10})";
							// 编译正则表达式  
							Pattern pat = Pattern.compile(regEX);  
							Matcher mat = pat.matcher(connectInfo);  
							// 查找符合规则的子串
							Boolean rs = mat.find();  
							if(rs&&mat.group(1).equals("0"))
							{
								String serverip = mat.group(4);
								String serverid=mat.group(2);
								String servername=mat.group(3);
								etime=mat.group(6);
								String servertype=mat.group(5);
								// Worked example: with ret=2 from the bind reply, residue = 6 - 2
								// - 1 = 3.
								residue = totalBindCount - Integer.parseInt(matCountB.group(1), 10) -1;
								//bind ok 保存相应数据到本地 
								sp.edit().putString("deviceMAC", LMAC)
								.commit();
								// Only the last 12 characters are kept for display; for a
								// 36-character UUID that is its final hyphen-free group, while the
								// full value goes to fullUUID for unbinding.
								sp.edit().putString("bindUUID", selfMac.substring(selfMac.length()-12, selfMac.length()))
								.commit();
								sp.edit().putString("fullUUID", selfMac)
								.commit();
								sp.edit().putString("Residue", Integer.toString(residue))
										.commit();
								sp.edit().putString("eTime", etime)
								.commit();
								sp.edit().putString("serverIP", serverip)
								.commit();
								sp.edit().putString("serverID", serverid)
								.commit();
								sp.edit().putString("serverName", servername)
								.commit();
								sp.edit().putString("serverType", servertype)
								.commit();
								sp.edit().putString("bound", "1")
								.commit();
							
								publishProgress(0);
							}else publishProgress(5);
								
						}
						else 
							publishProgress(6);
					} else
						publishProgress(7);
					// Reached after every outcome code on the connected path, so the session is
					// closed whether or not the bind succeeded.
					ssh.CloseSessionChannel();

				}				
				else
					{
						publishProgress(1);
						ssh.CloseSessionChannel();
					}
				
			} catch (Exception e) {
				ssh.CloseSessionChannel();
				// Any exception, including a parse failure or a network error, reports the generic
				// failure code and puts the stack trace in textErrorInfo.
				publishProgress(7);
				Log.i("debug", Log.getStackTraceString(e));
				final String trace = Log.getStackTraceString(e);
				// 只能在主线程更新界面
				runOnUiThread(new Runnable() {
					public void run() {
						// TextView updates must happen on the main thread, hence the runOnUiThread
						// from the background task.
						textErrorInfo.setText(trace);
					}
				});
			}
			return null;
		}

		protected void onPostExecute(Void result) {
			dialog.dismiss();
			btn_bind.setEnabled(true);
		}

		protected void onProgressUpdate(Integer... values) {
			super.onProgressUpdate(values);
			dialog.dismiss();
			// BindAsyncTask publishes 0, 1, 5, 6 or 7; 0 shows success and redraws, 6 shows the
			// limit message, and every other code falls to the generic failure toast.
			if (values[0] == 0) // 绑定成功
			{
				Toast.makeText(getApplicationContext(), getString(R.string.BindActivity7),Toast.LENGTH_SHORT).show();
				onResume();
			}else	      
			if (values[0] == 3) // 绑定失败，关闭当前窗口
			{
				Toast.makeText(getApplicationContext(), getString(R.string.BindActivity8),Toast.LENGTH_SHORT).show();
				finish();
			}
			else if (values[0] == 6) // 超过最大次数，绑定失败
			{
				Toast.makeText(getApplicationContext(), getString(R.string.BindActivity9),Toast.LENGTH_SHORT).show();
			}else // 其他情况，绑定失败 
			{
				Toast.makeText(getApplicationContext(), getString(R.string.BindActivity10),Toast.LENGTH_SHORT).show();
			}
		}

	}
	/**
	 * Returns the Wi-Fi MAC in hyphen form, or an empty string when no connection info is
	 * available.
	 */
	public String getMacAddress()
	{
		WifiManager wifi = (WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE);
				        WifiInfo info = (wifi == null ? null : wifi.getConnectionInfo());
				        String macAddress = "";
		if (!wifi.isWifiEnabled()) {
			wifi.setWifiEnabled(true);
			wifi.setWifiEnabled(false);
			}
			if (info != null) macAddress = info.getMacAddress();
			macAddress = macAddress.replaceAll(":","-");  
			return macAddress;
		}		
	/**
	 * Writes the text to a file named zb-<yyyy-MM-dd_HH-mm-ss>-<millis>.log at the external
	 * storage root, only when storage is mounted; any error is logged and swallowed, and the
	 * return value is always null.
	 */
	private String saveCrashInfo2File(String logstring)
	{
		String CAHCE_CRASH_LOG=Environment.getExternalStorageDirectory()
				.getAbsolutePath()+ File.separator;
	    String DEFAULT_LOG_FILE_NAME = "zb-";
	    //导出发生异常的时间
	    SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd_HH-mm-ss");
	    
	    try {
	        long timestamp = System.currentTimeMillis();
	        String time = formatter.format(new Date());
	        String fileName = DEFAULT_LOG_FILE_NAME + time + "-" + timestamp + ".log";
			  
	        if( Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED) )
	        {
	            File dir = new File(CAHCE_CRASH_LOG);
	            if (!dir.exists())
	            {
	            	dir.mkdirs();
	            }

	            File newFile = new File(dir.getAbsolutePath() + File.separator + fileName);
	            if(!newFile.exists())
	            	newFile.createNewFile();
	            FileWriter writer = new FileWriter(newFile);
	            BufferedWriter bw= new BufferedWriter(writer);
	            bw.write(logstring);
	            bw.flush();
	            bw.close();
	        }
	    } catch (Exception e) {
	        Log.e("", "an error occured while writing file...", e);
	    }
	    return null;
	}
	class UnbindAsyncTask extends AsyncTask<Void, Integer, Void> {
		private String devicetype = null;
		
		@Override
		protected void onPreExecute() {
			dialog = ProgressDialog.show(activity_bind.this,
					getString(R.string.BindActivity1),
					getString(R.string.BindActivity2), false);
		}

		@Override
		protected Void doInBackground(Void... params) {
			try {
				
				SSHUtility ssh = new SSHUtility(getApplicationContext());
				
				
				String uuid = getSharedPreferences(PREF_NAME,
						Activity.MODE_PRIVATE).getString(
						"fullUUID", "");
				String bindMAC = getSharedPreferences(PREF_NAME,
						Activity.MODE_PRIVATE).getString(
						"deviceMAC", "");
			
				
				
				//发送解绑命令
				requestUnBindURL = "http://" + getString(R.string.server_address_new)+ "/Cmds/app_unbind_bydev/";
				// Uses the deviceMAC and fullUUID saved by the last successful bind, so the path
				// mirrors the bind request.
				String unbindcountreq = requestUnBindURL+bindMAC+"/"+uuid;
				String unbindret = ssh.postURL(unbindcountreq);
				String unbindPattern = "ret=(-?[0-9]+)";
				Pattern patCountB = Pattern.compile(unbindPattern);
				Matcher matCountUB = patCountB.matcher(unbindret);

					if (matCountUB.find()) {
						// A ret of -1 is the server's failure signal; any other number counts as
						// success.
						if(Integer.parseInt(matCountUB.group(1), 10)==-1)
							publishProgress(1);
						else {
							    // Worked example: ret=3 gives residue = 6 - 3 - 1 = 2, which stays
							    // stored while the other binding keys are blanked.
							    residue = totalBindCount -Integer.parseInt(matCountUB.group(1), 10) -1;	
							
								sp.edit().putString("shadowsocksProxyUrl","")
								.commit();
								sp.edit().putString("deviceMAC", "")
								.commit();
								sp.edit().putString("bindUUID", "")
								.commit();
								sp.edit().putString("Residue", Integer.toString(residue))
										.commit();
								sp.edit().putString("eTime", "")
								.commit();
								sp.edit().putString("serverIP", "")
								.commit();
								sp.edit().putString("serverID", "")
								.commit();
								sp.edit().putString("serverName", "")
								.commit();
								sp.edit().putString("serverType", "")
								.commit();
								sp.edit().putString("bound", "")
								.commit();
							publishProgress(0);
								}
						}
						else
							publishProgress(1);

			} catch (Exception e) {
				publishProgress(1);
				Log.i("debug", Log.getStackTraceString(e));
				// Unlike the bind task, failures here are written to a file instead of shown on
				// screen.
				saveCrashInfo2File(Log.getStackTraceString(e));
			}
			return null;
		}

		protected void onProgressUpdate(Integer... values) {
			super.onProgressUpdate(values);
			dialog.dismiss();
			// Only code 0 redraws the labels; code 1, from a -1 reply, an unmatched reply or an
			// exception, shows the failure toast.
			if (values[0] == 0) {
				Toast.makeText(getApplicationContext(), getString(R.string.BindActivity3),Toast.LENGTH_SHORT).show();
				onResume();
			} else {
				Toast.makeText(getApplicationContext(), getString(R.string.BindActivity4),Toast.LENGTH_SHORT).show();
			}
		}

		
		protected void onPostExecute(Void result) {
			dialog.dismiss();
			btn_unbind.setEnabled(true);
		}
	}
/**
 * Builds a deterministic UUID: the high 64 bits come from the hash of "35" followed by one digit
 * per Build field (its length mod 10, so a 7-character BOARD adds "7"), and the low 64 bits come
 * from the hash of Build.SERIAL read by reflection. The same device and build therefore always
 * yield the same string, which the server uses as this phone's identity.
 */
public static String getUniquePsuedoID()
{
    // Device ID built from the lengths of Build fields, combined with the serial into a UUID
    String m_szDevIDShort = "35" + (Build.BOARD.length() % 10)+ (Build.BRAND.length() % 10) + (Build.CPU_ABI.length() % 10) + (Build.DEVICE.length() % 10) + (Build.DISPLAY.length() % 10) + (Build.HOST.length() % 10) + (Build.ID.length() % 10) + (Build.MANUFACTURER.length() % 10) + (Build.MODEL.length() % 10) + (Build.PRODUCT.length() % 10) + (Build.TAGS.length() % 10) + (Build.TYPE.length() % 10) + (Build.USER.length() % 10) ;
    String serial;
    String uuid;
    try {
        serial = android.os.Build.class.getField("SERIAL").get(null).toString();
        uuid= new UUID(m_szDevIDShort.hashCode(), serial.hashCode()).toString();
    	
    } catch (Exception e) {
        // fixed serial when Build.SERIAL is unavailable
        serial = "123456789";
        uuid=new UUID(m_szDevIDShort.hashCode(), serial.hashCode()).toString();
    }
    return uuid;
}
	/**
	 * Drops a click when no more than 1000 ms have passed since the last accepted one; e.g.
	 * accepted at 5000, a click at 5800 is ignored and one at 6001 is accepted. Exactly 1000 ms is
	 * still ignored because the test is strict.
	 */
	public abstract class NoDoubleClickListener implements View.OnClickListener{
		public static final int MIN_CLICK_DELAY_TIME  = 1000;
		protected abstract void onNoDoubleClick(View v);
		private long lastClickTime = 0;
		public void onClick(View v){
			long currentTime = Calendar.getInstance().getTimeInMillis();
			
			if(currentTime - lastClickTime > MIN_CLICK_DELAY_TIME){
				// Updated only when a click is accepted, so ignored clicks do not extend the
				// window.
				lastClickTime = currentTime;
				onNoDoubleClick(v);
			}
		}
		}
}
