/*
 * Launch screen that, on a first run, clears the text cache when a database folder already exists
 * on external storage, then picks the next screen from saved login data. With saved credentials
 * and an open account it waits one second and opens MainActivity; otherwise it opens LoginActivity
 * at once.
 */
package com.valvatra.newfoxlife;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Environment;
import android.view.Window;

import com.valvatra.newfoxlife.baseActivity.FoxBaseActivity;
import com.valvatra.newfoxlife.baseActivity.NewFoxAppManager;
import com.valvatra.newfoxlife.msgdb.FoxTextCacheHelper;

import java.io.File;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

public class StartUpActivity extends FoxBaseActivity
{
	/**
	 * Written to preferences as false once the cache has been cleared; otherwise it stays true.
	 */
	Boolean isFirst =true;
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		// This must come before setContentView, which adds the content that makes later window
		// feature requests fail.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		super.onCreate(savedInstanceState);
		NewFoxAppManager.getInstance().addActivity(this);
		setContentView(R.layout.start_up);
		SharedPreferences shareclean=getSharedPreferences("isClean", MODE_PRIVATE);
		Boolean first = shareclean.getBoolean("isFirst", true);
		/**
		 * 判断用户是否是第一次使用
		 */
		  if(first){
	        	//SD根目录下面的文件
	    	    String path=Environment.getExternalStorageDirectory().getPath()+"/nfsh-data/dbs/";
	    	    File dbsFile=new File(path);
	    	    boolean isExists=dbsFile.exists();
	    	    // If the folder is missing, nothing is stored, so the first-run flag stays true
	    	    // and this check runs again on the next launch.
	    	    if(isExists){
	    	    	 new FoxTextCacheHelper(this,StartUpActivity.class).clearCache();
	    	    	isFirst=false;
	    	    	//////////////////////将用户是否使第一次使用记录下来////////////////////////////////////	
	    	    	SharedPreferences.Editor editors=shareclean.edit();
	    	    	editors.putBoolean("isFirst", isFirst);    
	    	    	editors.commit(); 
	    	    }
	        }
		  SharedPreferences share = getSharedPreferences("AP", MODE_PRIVATE);
		    String account = share.getString("account", "");
		    String password = share.getString("password", "");
			final String openId = share.getString("openId", "");
			Map<String,Object> infoMap=NewFoxAppManager.getInstance().getBaseUser();
			String openAccountString = null;
			if (infoMap!=null) {
				openAccountString = infoMap.get("BUA_OpenAccount") != null ? infoMap.get("BUA_OpenAccount") + "" : null;
			}
			// This needs a saved openId, or both account and password, plus a non-empty
			// BUA_OpenAccount. A missing key leaves openAccountString null,
			// so it fails.
			if((openId.trim().length()>0||(account.trim().length()>0 && password.trim().length()>0))&& (openAccountString!=null && openAccountString.trim().length()!=0)){
			// 延时进入主页
				final Timer timer = new Timer();
				// The task runs once after 1000 ms on the Timer's own thread, and cancel then
				// stops that thread. It sets the base user to null before starting MainActivity,
				// and finishing this screen keeps Back from returning to it.
				timer.schedule(new TimerTask()
				{@Override public void run()
				{
					timer.cancel();

					NewFoxAppManager.getInstance().setBaseUser(null);
					Intent intent =new Intent(StartUpActivity.this, MainActivity.class);
					startActivity(intent);
					StartUpActivity.this.finish(); }},1000);
			}else{
				Intent intent =new Intent(this, LoginActivity.class);
				startActivity(intent);
				this.finish();
			}
	}

	/**
	 * Deletes a file or a whole directory tree depth-first, removing children before their
	 * directory because File.delete fails on a directory that still has entries. A directory whose
	 * listFiles gives null or an empty array is deleted directly.
	 */
	public static void RecursionDeleteFile(File file){
        if(file.isFile()){
            file.delete();
            return;
        }
        if(file.isDirectory()){
            File[] childFile = file.listFiles();
            if(childFile == null || childFile.length == 0){
                file.delete();
                return;
            }
            for(File f : childFile){
                RecursionDeleteFile(f);
            }
            file.delete();
        }
	}
}
