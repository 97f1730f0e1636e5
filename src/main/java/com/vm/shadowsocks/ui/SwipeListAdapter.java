/*
 * Binds serverList entries to rows that show a name, a status icon and a select button, and
 * handles selection. Selecting a row saves the server's ID, name and type to the "config"
 * preferences, then starts SwitchServer. SwitchServer requests connection details for that ID and
 * stores a Shadowsocks URL under shadowsocksProxyUrl, or an empty one on failure. The list is
 * filled by ServerListActivity and only read here.
 */
package com.vm.shadowsocks.ui;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.vm.shadowsocks.R;
import com.vm.shadowsocks.ssh.SSHUtility;

import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * 自定义适配器
 */ 
public class SwipeListAdapter extends BaseAdapter {  
	private static final String PREF_NAME = "config";
	/**
	 * This is the same list object the activity refills, so notifyDataSetChanged is enough to show
	 * new data.
	 */
	private List<Map<String, Object>> serverData; 
	private Activity activity; 
	private LayoutInflater inflater ; 
	/**
	 * Set in SelectListener.onClick before SwitchServer starts, and SwitchServer writes through
	 * it, so that order must stay.
	 */
	private SharedPreferences sp;
	public SwipeListAdapter(Activity activity,List<Map<String, Object>> list) {   
		this.serverData = list;  
		this.activity = activity;
	}  

	@Override  
	public int getCount() {  
		return serverData.size();  
	}  

	@Override  
	public Object getItem(int position) {  
		return serverData.get( position );  
	}  

	@Override  
	public long getItemId(int position) 
	{  
		return position;  
	} 

	@Override  
	@SuppressLint("InflateParams")
	public View getView(int position, View convertView, ViewGroup parent) {  
		ViewHolder holder;  
		if(inflater==null)  
			inflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);  
		if(convertView == null){  
			holder = new ViewHolder();  
			convertView = inflater.inflate(R.layout.serveritem, null );  
			holder.serverName = (TextView) convertView.findViewById(R.id.txt_servername);  
			holder.serverStatus = (ImageView) convertView.findViewById(R.id.img_status);  
			holder.serverSelect = (Button) convertView.findViewById(R.id.button_select);  	

			convertView.setTag(holder);  
		}else{  
			holder = (ViewHolder)convertView.getTag();  
		}  

		// imgstatus must hold an Integer drawable id, as the activity's handler stores it; a
		// missing key would fail on unboxing.
		holder.serverStatus.setBackgroundResource((Integer) serverData.get(position).get("imgstatus"));
		holder.serverName.setText((String) serverData.get(position).get("servername"));
		holder.serverID = (String)serverData.get(position).get("serverID");
		holder.serverSelect.setOnClickListener(new SelectListener(position));
		return convertView; 
	}  

	public final class ViewHolder{  
		public TextView serverName;  
		public ImageView serverStatus; 		
		public Button serverSelect;  
		public String serverID;
	}  

	//When using 'select' button, store the chosen server in the preferences
	private class SelectListener implements View.OnClickListener{  

		int mPosition;  
		public SelectListener(int inPosition){  
			mPosition= inPosition;  
		}  

		@Override  
		public void onClick(View v) {  
			Context context = v.getContext(); 
			sp = context.getSharedPreferences(PREF_NAME,Context.MODE_PRIVATE);
			String serverID = (String) serverData.get(mPosition).get("serverID");  
			String serverName = (String)serverData.get(mPosition).get("servername");
			String serverType = (String)serverData.get(mPosition).get("serverType");
			// commit writes synchronously, so serverID is saved before SwitchServer reads it back
			// on its own thread.
			sp.edit().putString("serverID",serverID).commit();
			sp.edit().putString("serverName",serverName).commit();
			sp.edit().putString("serverType",serverType).commit();
			new SwitchServer(context).start();

			Toast.makeText(v.getContext(), context.getString(R.string.choose_server)+serverName+context.getString(R.string.already), Toast.LENGTH_SHORT).show(); 	
		}  

	} 
	/**
	 * Runs as its own thread because postURL blocks on the network.
	 */
	public class SwitchServer extends Thread{
		private Context context;
		public SwitchServer(Context context){
			this.context = context;
		}
		@Override  
		public void run() {
			SSHUtility ssh = new SSHUtility(context);
			String getIPCmd = "get_server_by_App";
			String connectInforeq;
			String server_id = context.getSharedPreferences(PREF_NAME,Context.MODE_PRIVATE).getString("serverID","");
			// Math.random() lies in [0,1), so index is 0 to 4 and each of the five ports is
			// equally likely.
			String [] ports ={"25","110","123","179","3389"};
			int index = (int)(Math.random()*ports.length);
			String randomPort = ports[index];
			connectInforeq = "http://"+context.getString(R.string.server_address_new)+"/Cmds/"+getIPCmd+"/"+server_id+"/"+randomPort;
			String regEX = "ret=([0-9]+)&ip=([0-9]{1,3}\\.[0-9]{1,3}\\.[0-9]{1,3}\\.[0-9]{1,3})&password=([0-9a-zA-Z]{6,10})&port=([0-9]{2,5})";
			String connectInfo = ssh.postURL(connectInforeq);
			Pattern pat = Pattern.compile(regEX);
			Matcher mat = pat.matcher(connectInfo); 
			// A nonzero ret or an unmatched body, including the empty string postURL returns on
			// failure, goes to the else branch and clears the stored URL.
			if(mat.find()&&(mat.group(1).equals("0"))){
				try{
				String newProxyUrl = "ss://aes-256-cfb:"+mat.group(3)+"@"+mat.group(2)+":"+mat.group(4);
				System.out.println("reflash proxy url success");
				sp.edit().putString("shadowsocksProxyUrl",newProxyUrl).commit();
				}catch(Exception e){
					e.printStackTrace();
				}
				System.out.println("No need reflash proxy url");
			}else{
				sp.edit().putString("shadowsocksProxyUrl","").commit();
			}
		}
	}

}
