/*
 * Lets the user turn five message notification options on and off, keeping each choice as a
 * boolean in the private shared preferences file named AP. onCreate reads every stored value
 * through the public static getters to set each switch's starting state. It registers the activity
 * as a switch's change listener only after that switch is set, so OnChanged cannot run for the
 * initial values. When a switch changes, OnChanged picks the matching setter by the switch's view
 * id and writes the new value at once. The static getters take any Context, so other code can read
 * the same settings without opening this screen.
 */
package com.valvatra.newfoxlife.ui.mine;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.ImageButton;

import com.valvatra.newfoxlife.R;
import com.valvatra.newfoxlife.baseActivity.FoxBaseActivity;
import com.valvatra.newfoxlife.baseActivity.NewFoxAppManager;
import com.valvatra.newfoxlife.userControls.WiperButtonSwitch;
import com.valvatra.newfoxlife.userControls.WiperButtonSwitch.OnChangedListener;

public class MineMySettingMessageNotification extends  FoxBaseActivity implements android.view.View.OnClickListener,OnChangedListener{
    private ImageButton btnBack;
    private WiperButtonSwitch switchButtonFoxLifeMsg;
    private WiperButtonSwitch switchButtonChatMsg;
    private WiperButtonSwitch switchButtonNoDistrubMsg;
    private WiperButtonSwitch switchButtonSoundMsg; 
    private WiperButtonSwitch switchButtonVibrateMsg; 
	/**
	 * Shared by all instances and overwritten on every get or set call; each method fetches the
	 * preferences again, so no method relies on a value another one left here.
	 */
	private static SharedPreferences  messageSet;
    private static Editor  editor;


	@Override
	protected void onCreate(Bundle savedInstanceState) {
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		super.onCreate(savedInstanceState);
		NewFoxAppManager.getInstance().addActivity(this);
		setContentView(R.layout.mine_my_setting_message_notification);
		
		btnBack = (ImageButton)findViewById(R.id.imageButton_mine_setting_message_notification_back);
		btnBack.setOnClickListener(this);  
		  
		 switchButtonFoxLifeMsg = (WiperButtonSwitch)findViewById(R.id.set_message_foxlife_message_slideswitch_button);
		 switchButtonFoxLifeMsg.setChecked(isShowFoxLifeMsg(this));
		 switchButtonFoxLifeMsg.setOnChangedListener(this);
		 
		 switchButtonChatMsg = (WiperButtonSwitch)findViewById(R.id.set_message_chat_message_slideswitch_button);
		 switchButtonChatMsg.setChecked(isShowChartMsg(this));
		 switchButtonChatMsg.setOnChangedListener(this);
		 
		 switchButtonNoDistrubMsg = (WiperButtonSwitch)findViewById(R.id.set_message_nodisturb_message_slideswitch_button);
		 switchButtonNoDistrubMsg.setChecked(isOnDistroubleMsg(this));
		 switchButtonNoDistrubMsg.setOnChangedListener(this);
		 
		 switchButtonSoundMsg = (WiperButtonSwitch)findViewById(R.id.set_message_sound_message_slideswitch_button);
		 switchButtonSoundMsg.setChecked(isOnSoundeMsg(this));
		 switchButtonSoundMsg.setOnChangedListener(this);
		 
		 switchButtonVibrateMsg = (WiperButtonSwitch)findViewById(R.id.set_message_vibrate_message_slideswitch_button);
		 switchButtonVibrateMsg.setChecked(isOnVibrateMsg(this));
		 switchButtonVibrateMsg.setOnChangedListener(this); 		

		 
		 
	} 
	
   
  
	@Override
	public void onClick(View v) { 
		if(v.getId() == btnBack.getId()) {
			this.finish();
		}
	}

	@Override
	public void OnChanged(WiperButtonSwitch wiperButtonSwitch,
			boolean CheckState) {
		  // Dispatch is by view id, so the case labels must match the ids the switches were looked
		  // up with in onCreate; an id with no case falls to default and nothing is stored.
		  switch(wiperButtonSwitch.getId()) { 
		        case R.id.set_message_foxlife_message_slideswitch_button:   
		      	setFoxLifeMsg(MineMySettingMessageNotification.this, CheckState);
		            break;
		        case R.id.set_message_chat_message_slideswitch_button:   
		        setChartMsg(MineMySettingMessageNotification.this, CheckState);
		            break; 
		         case R.id.set_message_nodisturb_message_slideswitch_button:   
		        	 setDistroubleMsg(MineMySettingMessageNotification.this, CheckState);
		            break; 
		         case R.id.set_message_sound_message_slideswitch_button:   
		        	 setSoundeMsg(MineMySettingMessageNotification.this, CheckState);
		            break; 
		         case R.id.set_message_vibrate_message_slideswitch_button:   
		        	 setVibrateMsg(MineMySettingMessageNotification.this, CheckState);
		            break;
		        default:
		        	break;
		    }			
	}
	/**
	 * Every getter opens the same AP file with MODE_PRIVATE and returns the stored flag, or a
	 * default when the key has never been written. The default is true for the app, chat, sound
	 * and vibrate options and false for do-not-disturb, so before any switch is moved all
	 * notifications read as on and do-not-disturb as off.
	 */
	public static boolean isShowFoxLifeMsg(Context ctx){
		messageSet = ctx.getSharedPreferences("AP", ctx.MODE_PRIVATE); 
		 return  messageSet.getBoolean("isShowFoxLifeMsg", true); 
	}
	public static boolean isShowChartMsg(Context ctx){
		messageSet = ctx.getSharedPreferences("AP", ctx.MODE_PRIVATE); 
		 return  messageSet.getBoolean("isShowChartMsg", true); 
	}
	public static boolean isOnDistroubleMsg(Context ctx){
		messageSet = ctx.getSharedPreferences("AP", ctx.MODE_PRIVATE); 
		 return  messageSet.getBoolean("isOnDistroubleMsg", false); 
	}	
	
	public static boolean isOnSoundeMsg(Context ctx){
		messageSet = ctx.getSharedPreferences("AP", ctx.MODE_PRIVATE); 
		 return  messageSet.getBoolean("isOnSoundeMsg", true); 
	}	
	
	public static boolean isOnVibrateMsg(Context ctx){
		messageSet = ctx.getSharedPreferences("AP", ctx.MODE_PRIVATE); 
		 return  messageSet.getBoolean("isOnVibrateMsg", true); 
	}	

	/**
	 * Each setter writes one key with commit, which saves synchronously, so a getter called right
	 * after sees the new value; the boolean that commit returns is not read.
	 */
	private void setFoxLifeMsg (Context ctx,boolean isChecked) {
		 messageSet = ctx.getSharedPreferences("AP", ctx.MODE_PRIVATE); 
		 editor = messageSet.edit(); 
		 // The key written here is the same literal the matching getter reads; renaming one
		 // without the other would make the switch fall back to its default on the next opening.
		 editor.putBoolean("isShowFoxLifeMsg", isChecked);
		 editor.commit();
	}
	
	private void setChartMsg (Context ctx,boolean isChecked) {
		 messageSet = ctx.getSharedPreferences("AP", ctx.MODE_PRIVATE); 
		 editor = messageSet.edit(); 
		 editor.putBoolean("isShowChartMsg", isChecked);
		 editor.commit();
	}	
	
	private void setDistroubleMsg (Context ctx,boolean isChecked) {
		 messageSet = ctx.getSharedPreferences("AP", ctx.MODE_PRIVATE); 
		 editor = messageSet.edit(); 
		 editor.putBoolean("isOnDistroubleMsg", isChecked);
		 editor.commit();
	}	
	
	private void setSoundeMsg (Context ctx,boolean isChecked) {
		 messageSet = ctx.getSharedPreferences("AP", ctx.MODE_PRIVATE); 
		 editor = messageSet.edit(); 
		 editor.putBoolean("isOnSoundeMsg", isChecked);
		 editor.commit();
	}	

	private void setVibrateMsg (Context ctx,boolean isChecked) {
		 messageSet = ctx.getSharedPreferences("AP", ctx.MODE_PRIVATE); 
		 editor = messageSet.edit(); 
		 editor.putBoolean("isOnVibrateMsg", isChecked);
		 editor.commit();
	}	

  
}
