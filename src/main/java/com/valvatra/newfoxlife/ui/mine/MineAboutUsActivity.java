/*
 * Shows the About screen: the installed version name plus a list of name and value rows taken from
 * a server JSON reply. onCreate binds any cached reply at once and then requests a fresh one. The
 * handler stores the reply and binds it again only when it differs from the cached text. getMyKey
 * keys cached text by the signed-in user, so each user and the signed-out state keep separate
 * copies. The share button passes the user id, or an empty string when signed out, to ShareHelper.
 */
package com.valvatra.newfoxlife.ui.mine;

import android.annotation.SuppressLint;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.brasavel.HttpUtils.HttpUtils;
import com.brasavel.jsonHelper.JsonHelper;
import com.valvatra.newfoxlife.R;
import com.valvatra.newfoxlife.baseActivity.FoxBaseActivity;
import com.valvatra.newfoxlife.baseActivity.NewFoxAppManager;
import com.valvatra.newfoxlife.commons.ShareHelper;
import com.valvatra.newfoxlife.msgdb.FoxTextCache;
import com.valvatra.newfoxlife.msgdb.FoxTextCacheHelper;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class MineAboutUsActivity extends FoxBaseActivity implements View.OnClickListener {

    /**
     * Message code passed to HttpUtils and checked in uiHandler.
     */
    private final int HANDLE_WHAT_FOR_REQUEST_ABOUT_US = 1;
    private ImageButton btnBack;
    private ImageView sharebtn;// 分享按钮
    /**
     * Base of the cache key; getMyKey appends the user id when someone is signed in.
     */
    private final String CACHE_MY_VERSION = "my version cache";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        requestWindowFeature(Window.FEATURE_NO_TITLE); //去掉标题栏
        super.onCreate(savedInstanceState);
        NewFoxAppManager.getInstance().addActivity(this);
        setContentView(R.layout.mine_about_us_activity);

        btnBack = (ImageButton) findViewById(R.id.imageButton_mine_about_us_back);
        sharebtn = (ImageView) findViewById(R.id.fsh_share_imgbtn);
        sharebtn.setOnClickListener(this);
        btnBack.setOnClickListener(this);

        // Binding the cached copy first fills the screen before the network reply arrives.
        if (getMyCache() != null) {
            String jsonString = getMyCache().getValue();
            bindAboutUsInfo(jsonString);
        }

        requestAboutUsInfo();
    }

    @SuppressLint("HandlerLeak")
    private Handler uiHandler = new Handler() {
        public void handleMessage(Message msg) {
            if (msg.what == HANDLE_WHAT_FOR_REQUEST_ABOUT_US) {
                byte[] data = ((HttpUtils) msg.obj).getData();
                // Replies that are not a JSON object are ignored, so the screen keeps whatever the
                // cache showed.
                String jsonString = new String(data);
                // Saves before binding, so the next visit starts from this reply. Each bind
                // clears the container before adding rows, so only the newest set is shown.
                if (!JsonHelper.isJsonObject(jsonString)) {
                    return;
                }
                // An identical reply is neither saved nor bound again, so the same rows are not
                // redrawn.
                if (getMyCache() == null || !getMyCache().getValue().equals(jsonString)) {
                    saveMyCache(jsonString);
                    bindAboutUsInfo(jsonString);
                }
            }
        }
    };

    /**
     * 请求“关于新狐”界面的内容
     */
    private void requestAboutUsInfo() {
        String urlString = new StringBuilder().append(getString(R.string.url_webroot))
                        .append(getString(R.string.action_aboutUs)).toString();
        HttpUtils httpUtils = new HttpUtils();
        httpUtils.httpGetContent(MineAboutUsActivity.this, urlString, uiHandler, HANDLE_WHAT_FOR_REQUEST_ABOUT_US, true);
    }

    /**
     * 从Json数据中解析“关于新狐”界面的内容，并把内容绑定到TMP项目中
     *
     * @param jsonString
     *            从webservice返回的Json数据
     */
    private void bindAboutUsInfo(String jsonString) {
        // The version label drops the first nine characters of versionName; a name of
        // "abcdefghi2.1" would show as "v2.1". versionName must be at least nine characters long,
        // since a shorter one throws StringIndexOutOfBoundsException, which the JSONException
        // catch does not cover.
        try {
            //设置版本号
            String version = getVersionInfo().get("versionName").toString().substring(9);
            TextView textViewVersion = (TextView) findViewById(R.id.textview_mine_about_us_current_version);
            textViewVersion.setText("v" + version);

            JSONObject jo = new JSONObject(jsonString);
            Map<String, Object> map = new HashMap<String, Object>();
            map = JsonHelper.jsonObjectToMap(jo, map);
            // hasValue is compared case-insensitively, so "True" also counts; "data" is then read
            // as a list of maps, each with "name" and "value".
            if (map.get("hasValue").toString().toLowerCase().equals("true")) {
                List<Map<String, Object>> items = (List<Map<String, Object>>) map.get("data");
                LinearLayout container = (LinearLayout) findViewById(R.id.linearLayout_aboutUs_container);
                container.removeAllViews();
                LayoutInflater inflater = LayoutInflater.from(this);
                for (Map<String, Object> item : items) {
                    String key = item.get("name").toString();
                    String value = item.get("value").toString();
                    // Each row layout must hold TextViews tagged "text" and "value"; the item's
                    // name goes in the first and its value in the second.
                    View v = inflater.inflate(R.layout.tmp_about_us_item, null);
                    ((TextView) (v.findViewWithTag("text"))).setText(key);
                    ((TextView) (v.findViewWithTag("value"))).setText(value);
                    container.addView(v);
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == btnBack.getId()) {
            this.finish();
        } else if (v.getId() == R.id.fsh_share_imgbtn) {
            // A signed-out visitor shares with an empty uid instead of a user id.
            String uid = "";
            if(NewFoxAppManager.getInstance().isLogin()){
                uid = NewFoxAppManager.getInstance().getBaseUser().get("BUA_Id").toString();
            }
            ShareHelper.showShare(this, uid);
        }
    }

    private String getMyKey() {
        // For example a signed-in user whose BUA_Id is 42 gets "my version cache42", while a
        // signed-out visitor gets "my version cache".
        return NewFoxAppManager.getInstance().isLogin() ? CACHE_MY_VERSION + NewFoxAppManager.getInstance().getBaseUser().get("BUA_Id") :
                CACHE_MY_VERSION;
    }

    /**
     * 从缓存中获取“关于新狐”数据
     */
    private FoxTextCache getMyCache() {
        // A new helper is built on every call, passing this activity class along with the key, so
        // each call reads the cache again.
        FoxTextCache cache = new FoxTextCacheHelper(this, MineAboutUsActivity.class).getCache(getMyKey());
        return cache;
    }

    /**
     * 保存“关于新狐”的字符串数据到缓存
     *
     * @param dataString
     *            原始字符串数据
     */
    private void saveMyCache(String dataString) {
        new FoxTextCacheHelper(this, MineAboutUsActivity.class).saveCache( getMyKey(), dataString);
    }


    /**
     * 获取当前应用版本
     */
    @SuppressLint("NewApi")
    private Map<String, Object> getVersionInfo() {
        // If the package lookup fails, the map comes back empty.
        Map<String, Object> result = new HashMap<String, Object>();

        try {
            PackageManager packageManager = this.getPackageManager();
            PackageInfo packInfo = packageManager.getPackageInfo(
                    this.getPackageName(), 0);
            String versionName = packInfo.versionName;
            int versionCode = packInfo.versionCode;
            result.put("versionName", versionName);
            result.put("versionCode", versionCode);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        return result;
    }
}
