/*
 * Shows the server list fetched from the remote command endpoint, with pull-to-refresh. Each
 * refresh starts a worker thread running runnable, which fetches the text through
 * SSHUtility.postURL and posts it to handler. handler runs on the main thread, parses the text
 * into serverList and notifies the adapter. serverList is the same list object SwipeListAdapter
 * reads, so it is cleared and refilled in place rather than replaced.
 */
package com.vm.shadowsocks.ui;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.ListView;

import com.vm.shadowsocks.R;
import com.vm.shadowsocks.ssh.SSHUtility;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class ServerListActivity extends Activity implements SwipeRefreshLayout.OnRefreshListener {
	private SwipeRefreshLayout swipeRefreshLayout;
	private List<Map<String, Object>> serverList = new ArrayList<Map<String, Object>>();
	private String getServerListCmd = "get_bigwhiteSpeed_new";
	private String getServerListReq;
	private String serverListRet;
	private String serItemPattern = "([0-9A-Fa-f]{2}-[0-9A-Fa-f]{2}-[0-9A-Fa-f]{2}-[0-9A-Fa-f]{2}-[0-9A-Fa-f]{2}-[0-9A-Fa-f]{2})&([\\s\\S]+)&([0-9]{1})";
	/**
	 * Matches one entry: a 1-4 digit server ID, a name, a one-digit status and a one-digit type,
	 * joined by '&'. For example, "12&Tokyo&2&1" gives ID 12, name Tokyo, status 2 and type 1.
	 */
	private String serItemPatternNew = "([0-9]{1,4})&([\\s\\S]+)&([0-9]{1})&([0-9]{1})";
	SwipeListAdapter adapter; 
	private Button btn_back;
	private ListView listItemView;
	private static final String PREF_NAME = "config";
	@SuppressLint("HandlerLeak")
	Handler handler = new Handler(){
		public void handleMessage(Message msg) { 
			super.handleMessage(msg);
			Bundle data = msg.getData();
			serverListRet = data.getString("value");
			// Entries are separated by whitespace, so a name can never contain spaces. An empty
			// response leaves one empty token that matches nothing, which gives an empty list.
			String[] servList = serverListRet.split("\\s+");
			Pattern p = Pattern.compile(serItemPattern);
			Pattern pNew = Pattern.compile(serItemPatternNew);
			Map<String, Object> map = new HashMap<String,Object>();

			if(serverList.size()>0){
				serverList.removeAll(serverList);
			}
			for(String ss : servList){
				Matcher m = pNew.matcher(ss);
				if(m.find()){
					String servername = m.group(2);
					String serverID = m.group(1);
					String serverStatus = m.group(3);
					String serverType = m.group(4);
					map = new HashMap<String, Object>();
					map.put("servername",servername);
					// Status 1 shows green, 2 shows yellow, and any other digit shows red.
					if(serverStatus.equals("1")){
						map.put("imgstatus", R.drawable.signal_green);
					}else if(serverStatus.equals("2")){
						map.put("imgstatus", R.drawable.signal_yellow);
					}else{
						map.put("imgstatus", R.drawable.signal_red);
					}
					map.put("serverID",serverID);
					map.put("serverType",serverType);
					serverList.add(map);
				}
			}

			// Must follow the in-place refill so the ListView redraws. It also stops the spinner
			// started by onRefresh or by the initial post.
			adapter.notifyDataSetChanged();
			swipeRefreshLayout.setRefreshing(false);
		}
	};
	/**
	 * Runs off the main thread because postURL blocks on network I/O. The local serverListRet
	 * shadows the field and is only passed on in the Bundle under "value".
	 */
	Runnable runnable = new Runnable(){ 
		public void run() { 
			SSHUtility ssh = new SSHUtility(getApplicationContext());
			getServerListReq = "http://"+getString(R.string.server_address_new)+"/Cmds/"+getServerListCmd;
			String serverListRet = ssh.postURL(getServerListReq);
			Message msg = new Message();
			Bundle data = new Bundle();
			data.putString("value", serverListRet);
			msg.setData(data);
			handler.sendMessage(msg);
		}
	};

	@Override
	public void onCreate(Bundle savedInstanceState) {  
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_serverlist);

		// Must be looked up before initServerListView, which attaches its click listener.
		btn_back = (Button)findViewById(R.id.button_backward);

		initServerListView();

	} 
	private void initServerListView() { 
		swipeRefreshLayout = (SwipeRefreshLayout) this
				.findViewById(R.id.serverRefresh);	
		listItemView = (ListView) findViewById(R.id.serverListView);
		swipeRefreshLayout.setSize(SwipeRefreshLayout.LARGE);
		btn_back.setOnClickListener(new doBack());
		adapter = new SwipeListAdapter(this,serverList);
		listItemView.setAdapter(adapter);
		swipeRefreshLayout.setOnRefreshListener(this);
		// Posted so the spinner shows once the layout is attached; the first load then starts
		// without a user pull.
		swipeRefreshLayout.post(new Runnable() {
			@Override
			public void run() {
				swipeRefreshLayout.setRefreshing(true);
				Thread thread = new Thread(runnable);
				thread.start(); 
			}
		});
	}
	@Override
	public void onRefresh() {
		swipeRefreshLayout.setRefreshing(true);
		Thread thread = new Thread(runnable);
		thread.start(); 
	}

	private class doBack implements View.OnClickListener{
		@Override
		public void onClick(View arg0) {

			// Reports result code 3 to the launching activity before closing.
			setResult(3);
			finish();
		}
	}

}
