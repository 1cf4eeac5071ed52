/*
 * Asks the server whether a newer build exists by posting the installed versionCode. It then shows
 * either an update panel, with the description and a download button, or a no-update panel. A
 * "CheckNewVersion" intent extra selects silent mode: no progress dialog or toasts, and the screen
 * finishes itself when there is no update or the reply fails. Cancelling in silent mode records
 * the time in SharedPreferences. The download button hands the server's path and description to
 * UpdateManager.
 */
package com.valvatra.newfoxlife.ui.mine;

import android.annotation.SuppressLint;
import android.app.DownloadManager;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.NotificationCompat;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.brasavel.CommonUtils.FSHConstant;
import com.brasavel.HttpUtils.HttpUtils;
import com.brasavel.jsonHelper.JsonHelper;
import com.valvatra.newfoxlife.R;
import com.valvatra.newfoxlife.baseActivity.FoxBaseActivity;
import com.valvatra.newfoxlife.baseActivity.NewFoxAppManager;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 *  检查新版本页面
 *
 */
public class MineCheckVersionActivity extends FoxBaseActivity implements View.OnClickListener {
	
	/**
	 * Message code passed to HttpUtils and checked in uiHandler.
	 */
	private final int HANDLE_WHAT_FOR_REQUEST_MINE_CHECK_VERSION = 1;
	private Button btnCancle;
	private Button btnConfirm;
	private Button btnDownload;
	private TextView  textViewContent;
	private LinearLayout layoutHaveUpdate;
	private LinearLayout layoutNoUpdate;
	private LinearLayout layoutTitle;
	private RelativeLayout loadingLayout;
	/**
	 * Holds the "info" map of the latest update reply; the download button reads "path" and "des"
	 * from it, and it stays empty until the server reports an update.
	 */
	Map<String, Object> infoMap = new HashMap<String, Object>();

	/**
	 * False in silent mode, as set in onCreate; the handler then shows no toast and finishes
	 * instead of showing the no-update panel.
	 */
	private boolean isShowDialog  = true;	/**是否显示进度框**/
	private DownloadManager downloadManager;
	
	@SuppressLint("HandlerLeak")
	private Handler uiHandler = new Handler()
	{ 
        public void handleMessage(Message msg) 
        {   
    		// Every reply, success or failure, closes the loading dialog first.
    		if(progressDialog != null)
    		{
    			progressDialog.dismiss();
    		}
            if(msg.what == HANDLE_WHAT_FOR_REQUEST_MINE_CHECK_VERSION)
            {         	
            	((LinearLayout)layoutHaveUpdate.getParent()).setBackgroundResource(R.drawable.mine_goods_display_style);
            	
            	try {						
					byte[] data = ((HttpUtils)msg.obj).getData();
                    String datasString = new String(data);
                    JSONObject jo = new JSONObject(datasString);
                    Map<String, Object> map = new HashMap<String, Object>();
                    map = JsonHelper.jsonObjectToMap(jo,map);
                    if(map.get("hasValue").toString().equals("true"))
                    {
                    	Map<String, Object> tmap = new HashMap<String, Object>();
                    	tmap = (Map<String, Object>) map.get("data");
                    	
                    	// A reply with data.isUpdate "true" must also carry data.info, with "path"
                    	// and "des"; any other value takes the no-update branch.
                    	if(tmap.get("isUpdate").toString().equals("true")){
                    		layoutHaveUpdate.setVisibility(View.VISIBLE);
                    		layoutNoUpdate.setVisibility(View.GONE);
                    		layoutTitle.setVisibility(View.VISIBLE);
                    		infoMap = (Map<String, Object>) tmap.get("info");
                    		bindMineCheckVewrsionData(infoMap);
                    		if(isShowDialog && progressDialog != null){
                    			progressDialog.dismiss();
                    		}
                    	}else{
                    		// With no update, silent mode just finishes, so nothing is shown; a
                    		// check the user started shows the no-update panel instead.
                    		if(isShowDialog){
                    			layoutHaveUpdate.setVisibility(View.GONE);
                            	layoutNoUpdate.setVisibility(View.VISIBLE);
                            	layoutTitle.setVisibility(View.VISIBLE);
                    		}else{
                    			finish();
                    		}
                    	}
                    }
                    else{
                    	// A reply whose hasValue is not "true" is handled like a reply with no
                    	// update.
                    	if(isShowDialog){
                			layoutHaveUpdate.setVisibility(View.GONE);
                        	layoutNoUpdate.setVisibility(View.VISIBLE);
                        	layoutTitle.setVisibility(View.VISIBLE);
                		}else{
                			finish();
                		}
                    }
				} catch (JSONException e) {				
					// A malformed reply closes the screen in both modes; only a check the user
					// started also shows the network-error toast.
					e.printStackTrace();
					if(isShowDialog){
						Toast.makeText(MineCheckVersionActivity.this, "网络异常", Toast.LENGTH_SHORT).show();
					}
					finish();
				}            	
            }	
            // A message whose what is 520 gets the same handling as a malformed reply.
            if(msg.what == 520)
            {
            	if(isShowDialog){
					Toast.makeText(MineCheckVersionActivity.this, "网络异常", Toast.LENGTH_SHORT).show();
				}
            	 finish();
            }
        }};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		requestWindowFeature(Window.FEATURE_NO_TITLE); // 去掉标题栏
		super.onCreate(savedInstanceState);
		NewFoxAppManager.getInstance().addActivity(this);
		setContentView(R.layout.mine_check_version_activity);
		
		layoutHaveUpdate = (LinearLayout) findViewById(R.id.linearLayout_mine_check_version_have_update);
		layoutNoUpdate = (LinearLayout) findViewById(R.id.linearLayout_mine_check_version_no_update);
		layoutTitle = (LinearLayout) findViewById(R.id.linearLayout_mine_check_version_title);
		loadingLayout = (RelativeLayout) findViewById(R.id.relative_checkVersion_loading);
		btnConfirm = (Button) findViewById(R.id.button_mine_check_version_confirm);
		btnConfirm.setOnClickListener(this);
		btnCancle  =  (Button) findViewById(R.id.button_mine_check_version_cancle);
		btnCancle.setOnClickListener(this);
		btnDownload  =  (Button) findViewById(R.id.button_mine_check_version_download);
		btnDownload.setOnClickListener(this);
		textViewContent = (TextView) findViewById(R.id.textview_mine_check_version_content);
		//查询当前是否为静默安装  如果为静默安装 则不能显示进度条 
		Intent intent = getIntent();
		// Only the presence of a "CheckNewVersion" string extra matters; its value is never read.
		if(intent != null && intent.getStringExtra("CheckNewVersion") != null)
		{
			isShowDialog = false;
		}else{
			showLoadProgressDialog(this);
		}
		// The request is sent after the mode is chosen, so the handler always sees the final
		// isShowDialog.
		requestMineCheckVersionData();
	}

	@Override
	public void onClick(View v) {
		if(v.getId() == btnConfirm.getId()){
			Log.i("MineCheckVersionActivity", "btnConfirm");
			this.finish();
		}
		if(v.getId() == btnCancle.getId()){
			Log.i("MineCheckVersionActivity", "btnCancle");
			if(isShowDialog){ //直接finish() isShowDialog == true，静默安装需要存储时间
				this.finish();
			}
			else{
				saveTimerCheckVersion();
				this.finish();
			}
		}
		if(v.getId() == btnDownload.getId()){
			// UpdateManager receives the server's APK path, the file name "newFoxLife.apk" and the
			// description text.
			String apkPath = infoMap.get("path").toString();
			String desString = infoMap.get("des").toString();
			UpdateManager m = new UpdateManager(this);
			m.checkUpdateInfo(apkPath, "newFoxLife.apk", desString);
		}
	}
	
	/**
	 * 从Web服务器数据请求更新信息
	 */
	private void requestMineCheckVersionData() {
		String urlString = new StringBuilder().append(getString(R.string.url_webroot))
				.append(getString(R.string.action_checkVersion)).toString();
		Map<String, Object> params = new HashMap<String, Object>();
		// The installed versionCode is posted as "code", and the server decides whether a newer
		// build exists; if the package lookup failed, the map is empty and code is null.
		Object  code = getVersionInfo().get("versionCode");
		params.put("code", code);
		HttpUtils httpUtils = new HttpUtils();
		httpUtils.httpPostContent(MineCheckVersionActivity.this, urlString, params, uiHandler, HANDLE_WHAT_FOR_REQUEST_MINE_CHECK_VERSION, true);
	}
	
	/**
	 *对更新进行展示
	 * @param map
	 */
	private void bindMineCheckVewrsionData(Map<String,Object> map)
	{
		// The description may contain the two characters backslash and n; each such pair becomes a
		// real line break, so "Fixes\\nSpeed" shows on two lines.
		String upInfo = map.get("des").toString().replace("\\n", "\n"); 	
		textViewContent.setText(upInfo);	
	}
	
	  /**
	    * 获取当前应用版本
	    */
	   @SuppressLint("NewApi")
	private  Map<String, Object> getVersionInfo()
	    {
	    	Map<String, Object> result = new HashMap<String, Object>();
	    	
	    	try {
				 PackageManager packageManager = getPackageManager();
				 PackageInfo packInfo = packageManager.getPackageInfo(this.getPackageName(),0);
				 String versionName = packInfo.versionName;
				 int versionCode = packInfo.versionCode;
				 result.put("versionName", versionName);
				 result.put("versionCode", versionCode);
			} catch (PackageManager.NameNotFoundException e) {
				e.printStackTrace();
			}                                    
	    	return result;
	    }

	/**
	 * 保存定时检测时间
	 */
	private void saveTimerCheckVersion(){		//存储数据
		// Stores the current time in milliseconds under "CheckNewVersionTime" in a private
		// preferences file; commit writes it synchronously.
		SharedPreferences sharedPreferences= getSharedPreferences("UserIscancelUpdateNewFoxLife", Context.MODE_PRIVATE); 
    	SharedPreferences.Editor editor = sharedPreferences.edit();
    	editor.putLong("CheckNewVersionTime", System.currentTimeMillis());
    	editor.commit();
	}
   
   /**
    * Shows a toast with the broadcast action and the download id, or -1 when the id extra is
    * absent.
    */
   class DownloadCompleteReceiver extends BroadcastReceiver {
       @Override
       public void onReceive(Context context, Intent intent) {
           if(intent.getAction().equals(DownloadManager.ACTION_DOWNLOAD_COMPLETE)){
               long downId = intent.getLongExtra(
                       DownloadManager.EXTRA_DOWNLOAD_ID, -1);
               Toast.makeText(context, intent.getAction()+"id : "+downId, Toast.LENGTH_SHORT).show();
           }
       }
   }
   private DownloadCompleteReceiver receiver;
   /**
    * Creates the download directory if it is missing, builds the completion receiver and queues
    * the APK download into the public external directory "/nfsh-data/Download" as newFoxLife.apk.
    */
   private void down(String uriString){
       //下载目录不存在则创建
       File file = new File(FSHConstant.DOWNLOAD_PATH);
       if( !file.exists() || !file.isDirectory() ){
           file.mkdirs();
       }
       downloadManager = (DownloadManager)getSystemService(Context.DOWNLOAD_SERVICE);
       receiver = new DownloadCompleteReceiver();
       DownloadManager.Request request = new DownloadManager.Request(Uri.parse(uriString));
       // The download may run over either mobile data or Wi-Fi.
       request.setAllowedNetworkTypes(DownloadManager.Request.NETWORK_MOBILE | DownloadManager.Request.NETWORK_WIFI);
       // 设置下载的路径
       request.setDestinationInExternalPublicDir("/nfsh-data/Download", "newFoxLife.apk");
       downloadManager.enqueue(request);
   }
   @Override
   protected void onResume() {
       // The completion receiver is registered again on each resume.
       registerReceiver(receiver, new IntentFilter(
               DownloadManager.ACTION_DOWNLOAD_COMPLETE));
       super.onResume();
   }
   @Override
   protected void onDestroy() {
       // Unregisters only when down has already created a receiver.
       if(receiver != null){
           unregisterReceiver(receiver);
       }
       super.onDestroy();
   }

   private NotificationManager manager;
   private NotificationCompat.Builder builder;
}
