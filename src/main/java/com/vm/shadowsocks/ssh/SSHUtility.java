/*
 * Wraps a JSch SSH session for running remote commands, plus helpers that read the Wi-Fi gateway
 * and netmask and fetch a URL body over HTTP. ConnectSSHServer must succeed before ExecCommand,
 * since both use m_session. ExecCommand leaves its channel in m_channel so that
 * CloseSessionChannel can tear down both. Methods report status as int codes rather than throwing:
 * 0 for success and negative values for failure.
 */
package com.vm.shadowsocks.ssh;

import android.content.Context;
import android.net.DhcpInfo;
import android.net.wifi.WifiManager;

import com.jcraft.jsch.Channel;
import com.jcraft.jsch.ChannelExec;
import com.jcraft.jsch.JSch;
import com.jcraft.jsch.Session;
import com.vm.shadowsocks.R;
import com.vm.shadowsocks.core.ProxyConfig;
import com.vm.shadowsocks.tcpip.CommonMethods;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class SSHUtility {
	private Session m_session = null;
	private Channel m_channel = null;
	private String user = "admin";
	private byte[] passphrase = "<KEY_PASSPHRASE>".getBytes();

	private int port = 22;	
	private byte[] pubkey = null;
	Context context;

	public SSHUtility(Context context){
		this.context = context;
	}
	/**
	 * Loads the private key from a raw resource and registers it with JSch, then opens a session
	 * to host on port 22 as user admin, waiting at most 3000 ms. Returns 0 on success or -1 on any
	 * exception. Only on success is ProxyConfig.EXCEPTION_IP set, from host passed through
	 * CommonMethods.ipStringToInt.
	 */
	public int ConnectSSHServer(String host) {
		int ret = 0;
		JSch jsch = new JSch();
		try {
			InputStream privateKeyByteStream = context.getResources().openRawResource(R.raw.zebravpnbox); 
			byte[] prvkey = new byte[privateKeyByteStream.available()];		
			privateKeyByteStream.read(prvkey);
			privateKeyByteStream.close();
			jsch.addIdentity("test",prvkey,pubkey,passphrase);
			m_session = jsch.getSession(user, host, port);
			
			// With host key checking off, an unknown host key does not make connect fail.
			m_session.setConfig("StrictHostKeyChecking", "no");
			m_session.connect(3000);
			System.out.println("session connected successed");
			ProxyConfig.EXCEPTION_IP = CommonMethods.ipStringToInt(host);
		}catch(Exception e){
			e.printStackTrace();
			System.out.println("session connected failed");
			ret = -1;
		}
		return ret;
	}
	/**
	 * Runs cmd on a fresh exec channel and appends everything it writes to stdout onto output.
	 * Returns 0 on success, -1 if opening or reading fails, and -2 if ConnectSSHServer never set a
	 * session.
	 */
	public int ExecCommand(String cmd, StringBuffer output) {
		int ret = 0; 
		if(m_session != null){
			try{
				m_channel = m_session.openChannel("exec");
				((ChannelExec)m_channel).setCommand(cmd);
				
				m_channel.setInputStream(null);
				((ChannelExec)m_channel).setErrStream(System.err);
				
				InputStream in = m_channel.getInputStream();
				m_channel.connect();
				byte[] temp = new byte[1024];
				int i;
				// Polls rather than blocking. It drains what is available, then leaves only when
				// the channel is closed and nothing remains unread; otherwise it sleeps a second,
				// so data that arrives just before close is still collected.
				while (true) {
					while (in.available() > 0) {
						i = in.read(temp, 0, 1024);
						if (i < 0)
							break;
						output.append(new String(temp,0,i));
						
					}
					if (m_channel.isClosed()) {
						if (in.available() > 0)
							continue;
						break;
					}
					try {
						Thread.sleep(1000);
					} catch (Exception e) {
					}
				}
				m_channel.disconnect();
			}catch(Exception e){e.printStackTrace();
			ret = -1; 
			}
		}else{
			ret = -2;
		}
	
		return ret;
	}
	public int CloseSessionChannel(){
		int ret = 0;
		if(m_channel != null)
			m_channel.disconnect();
		if(m_session != null)
			m_session.disconnect();

		return ret; 
	}
	String long2ip(long ip) {
		StringBuffer sb = new StringBuffer();
		sb.append(String.valueOf((int) (ip & 0xff)));                   
		sb.append('.');
		sb.append(String.valueOf((int) ((ip >> 8) & 0xff))); 
		sb.append('.');
		sb.append(String.valueOf((int) ((ip >> 16) & 0xff)));
		sb.append('.');
		sb.append(String.valueOf((int) ((ip >> 24) & 0xff)));
		return sb.toString();
	}
	/**
	 * Returns an empty string when Wi-Fi is disabled; getNetMask behaves the same way.
	 */
	public String getDefaultGW(){
		String defaultGw = "";
		WifiManager wifiManager = (WifiManager)context.getSystemService(Context.WIFI_SERVICE);
		if(wifiManager.isWifiEnabled()){
			DhcpInfo di = wifiManager.getDhcpInfo();

			defaultGw = long2ip(di.gateway);

		}
		return defaultGw;
	}
	public String getNetMask(){
		String mask = "";
		WifiManager wifiManager = (WifiManager)context.getSystemService(Context.WIFI_SERVICE);
		if(wifiManager.isWifiEnabled()){
			DhcpInfo di = wifiManager.getDhcpInfo();

			mask = long2ip(di.netmask	);

		}
		return mask;
	}
	/**
	 * Despite the name, sends a GET with 10 s connect and read timeouts and returns the body only
	 * for HTTP 200. Any other status or exception yields an empty string, which the callers'
	 * regexes then fail to match.
	 */
	public String postURL(String requestURL) {
		 
	     HttpURLConnection conn= null;
		 String responseResult = "";
	     try {
	         URL url = new URL(requestURL);
	         conn = (HttpURLConnection) url.openConnection();
	         
	         conn.setDoInput(true);
	         conn.setDoOutput(true);
	         
	         conn.setConnectTimeout(10 * 1000);
	         conn.setReadTimeout(10 * 1000);
	     
	         conn.setRequestMethod("GET");  
	         
	         InputStream iStr=null;
	         if (conn.getResponseCode() == HttpURLConnection.HTTP_OK) {
	             iStr=conn.getInputStream();
	        
	             ByteArrayOutputStream bais=new ByteArrayOutputStream();
	             byte[] bytes=new byte[512];
	             int ret;
	             while((ret=iStr.read(bytes))>=1){
	                 bais.write(bytes,0,ret);
	             }
	             iStr.close();iStr=null;
	             bais.close();
	             responseResult = new String(bais.toByteArray());
	         }
	     } catch (Exception e) {
	    	 e.printStackTrace();	     
	     } finally { 
	         try {
	             // If the URL could not be opened, conn is still null here, and the resulting
	             // exception is swallowed.
	             conn.disconnect();
	         } catch (Exception e2) {
	        	 
	         }
	     }
	     return responseResult;
	 }
}
