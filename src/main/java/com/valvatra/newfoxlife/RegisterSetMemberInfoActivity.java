/*
 * Runs the registration step that records the user's sex: the radio group sets a "true" or "false"
 * string, and the next button posts it with the user id. The handler parses the reply and, when
 * hasValue is true, stores the returned data map as the app-wide user in NewFoxAppManager, opens
 * RegisterChooseTagsActivity with the user's id, sex, passID, phone number and nickname, and
 * finishes. The id and phone number arrive under different keys from those they are forwarded
 * under.
 */
package com.valvatra.newfoxlife;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RadioGroup;
import android.widget.Toast;

import com.brasavel.HttpUtils.HttpUtils;
import com.brasavel.jsonHelper.JsonHelper;
import com.valvatra.newfoxlife.baseActivity.FoxBaseActivity;
import com.valvatra.newfoxlife.baseActivity.NewFoxAppManager;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

/**
 * 类说明：注册 成功后设置用户性别
 */

public class RegisterSetMemberInfoActivity extends FoxBaseActivity implements
        RadioGroup.OnCheckedChangeListener, View.OnClickListener {
    /**
     * Parsed from sex on each submit and forwarded as the "sex" extra.
     */
    boolean isMan;
    private int id;
    private String passID;
    private String nickName;
    private String mPhoneNum;
    private ImageButton btnBack;
    private RadioGroup radioGroup;
    private LinearLayout btnNext;
    /**
     * Stays null until a radio button is checked.
     */
    private String sex;
    private final int HANDLER_WHAT_FOR_SET_SEX = 34;
    @SuppressLint("HandlerLeak")
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            // Dismissed before the what code is checked, so every reply, success or not, closes
            // the dialog.
            if (progressDialog != null) {
                progressDialog.dismiss();
            }
            if (msg.what == HANDLER_WHAT_FOR_SET_SEX) {
                HttpUtils httpUtils = (HttpUtils) msg.obj;
                byte[] byteData = httpUtils.getData();
                String jsonString = new String(byteData);
                try {
                    JSONObject jsonObject = new JSONObject(jsonString);
                    // When hasValue is false nothing else happens: the user stays on this screen
                    // and can tap next again.
                    if (Boolean.parseBoolean(jsonObject.getString("hasValue"))) {
                        Log.i(RegisterSetMemberInfoActivity.class.getName(),  "设置性别成功");
                        Map<String, Object> mapdata = new HashMap<>();
                        // The "data" object of the reply becomes the app-wide user map.
                        Map<String, Object> user = (Map<String, Object>) JsonHelper.jsonObjectToMap(jsonObject, mapdata).get("data");
                        NewFoxAppManager.getInstance().setFoxUser(user);
                        Intent intent = new Intent();
                        intent.putExtra("id", id);
                        intent.putExtra("sex", isMan);
                        intent.putExtra("passID", passID);
                        intent.putExtra("num", mPhoneNum);
                        intent.putExtra("nickName",nickName);
                        intent.setClass(RegisterSetMemberInfoActivity.this, RegisterChooseTagsActivity.class);
                        startActivity(intent);
                        finish();
                    }
                } catch (Exception e) {
                    // The catch covers Exception, so both a JSON parse error and a "data" value
                    // that is not an object end here with a toast.
                    Log.e(RegisterSetMemberInfoActivity.class.getName(), "设置性别失败", e);
                    Toast.makeText(RegisterSetMemberInfoActivity.this, "设置性别失败", Toast.LENGTH_SHORT).show();

                }
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        Intent intent = getIntent();
        // Reads the id under "BUA_Id" and the phone number under "account", then forwards them as
        // "id" and "num", the keys RegisterChooseTagsActivity reads.
        id = intent.getIntExtra("BUA_Id", 0);
        passID = intent.getStringExtra("passID");
        nickName=intent.getStringExtra("nickName");
        mPhoneNum=intent.getStringExtra("account");
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.fox_register_set_member_info_activity);
        btnNext = (LinearLayout) findViewById(R.id.linearLayout_register_set_member_info_next);
        btnNext.setOnClickListener(this);
        radioGroup = (RadioGroup) findViewById(R.id.radioGroup_register_set_member_info);
        radioGroup.setOnCheckedChangeListener(this);
    }

    @Override
    public void onCheckedChanged(RadioGroup mradioGroup, int checkedId) {
        if (radioGroup.getId() == radioGroup.getId()) {
            // The group holds 女 then 男, without ids of their own.
            if (radioGroup.indexOfChild(radioGroup.findViewById(checkedId)) == 0) {
                Log.i(""+this, "女");
                sex = "false";
            } else if (radioGroup.indexOfChild(radioGroup.findViewById(checkedId)) == 1) {
                Log.i(""+this,  "男");
                sex = "true";
            }
        }
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == btnNext.getId()) {
            HttpUtils httpUtils;
            String urlString = this.getString(R.string.url_webroot) + this.getString(R.string.action_setSex);
            Map<String, Object> map = new HashMap<>();
            // If no button was checked, sex is null and Boolean.parseBoolean returns false, so the
            // request sends isMan as false.
            isMan = Boolean.parseBoolean(sex);
            map.put("isMan", isMan);
            map.put("id", id);
            // The dialog stays up until the handler receives the reply and dismisses it.
            showLoadProgressDialog(RegisterSetMemberInfoActivity.this);
            httpUtils = new HttpUtils();
            httpUtils.httpPostContent(RegisterSetMemberInfoActivity.this, urlString, map, handler, HANDLER_WHAT_FOR_SET_SEX, true, true);
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Returning true consumes these keys, so back and the volume keys do nothing on this
        // screen, and every other key falls through to the default handling.
        switch (keyCode) {
            case KeyEvent.KEYCODE_HOME:
            case KeyEvent.KEYCODE_BACK:
            case KeyEvent.KEYCODE_STAR:
            case KeyEvent.KEYCODE_SYM:
            case KeyEvent.KEYCODE_CALL:
            case KeyEvent.KEYCODE_VOLUME_DOWN:
            case KeyEvent.KEYCODE_VOLUME_UP:
                return true;
            default:
                return super.onKeyDown(keyCode, event);
        }
    }

}
