/*
 * Base activity that shows a single cancelable loading dialog and connects NewFoxAppManager to the
 * activity lifecycle. When MainActivity is created with a non-empty stored user, it logs into
 * OpenFire. On each resume it calls serUserAndLoginOpenFire, passing false only for the start-up
 * and login screens. On destroy it reports its class to removeCurrentActivity.
 */
package com.valvatra.newfoxlife.baseActivity;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.Window;

import com.valvatra.newfoxlife.LoginActivity;
import com.valvatra.newfoxlife.MainActivity;
import com.valvatra.newfoxlife.R;
import com.valvatra.newfoxlife.StartUpActivity;

import java.util.Map;

public class BaseActivity extends Activity{
	protected AlertDialog progressDialog= null;
	protected boolean isCancel=false;
	/**
	 * Builds the dialog only while progressDialog is null, so repeated calls don't stack dialogs;
	 * nothing here resets the field. isCancel is reset to false each time a dialog is built and
	 * becomes true once the user cancels it.
	 */
	protected void showLoadProgressDialog(Context context){
		if(progressDialog==null){
			isCancel=false;
			AlertDialog.Builder builder=new AlertDialog.Builder(context);
			builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
				
				@Override
				public void onCancel(DialogInterface arg0) {
					isCancel=true;
					
				}
			});
			progressDialog=builder.show();
			progressDialog.setCanceledOnTouchOutside(false);
			Window window=progressDialog.getWindow();
			// Runs after show(), once the dialog window exists, so the loading layout replaces the
			// builder's empty content.
			window.setContentView(R.layout.tmp_love_dialog_loading);
		}
	}
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// The OpenFire login is checked before super.onCreate runs.
		if(this instanceof MainActivity){
			Map<String, Object> baseUser = NewFoxAppManager.getInstance().getBaseUser();
			if(baseUser != null && baseUser.size() > 0)
			{
				NewFoxAppManager.getInstance().loginOpenFire();
			}
		}
		
		super.onCreate(savedInstanceState);
	}
	@Override
	protected void onDestroy() {
		Class<?> clazz = getClass();
		NewFoxAppManager.getInstance().removeCurrentActivity(clazz, MainActivity.class);
		super.onDestroy();
	}
	@Override
	protected void onResume() {
		boolean isStartPage =false;
		if(this instanceof StartUpActivity ||
		   this instanceof LoginActivity)
		{			
			isStartPage =true;					
		}
		NewFoxAppManager.getInstance().serUserAndLoginOpenFire(!isStartPage);
		super.onResume();
	}

}
