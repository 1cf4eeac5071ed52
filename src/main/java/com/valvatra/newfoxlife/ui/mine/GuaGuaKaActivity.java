/*
 * Runs one scratch card. onCreate reads the card map and the award picture from the launching
 * intent and hands both to the GuaGuaKa view, then waits for that view's finish callback. The
 * callback is posted to uiHandler, which shows the win or no-win text and then posts the prize
 * record to the server. The server's reply returns to the same handler under a second message
 * code. uid and guaGuaKaInfo, set in onCreate, are read again when the record is saved.
 */
package com.valvatra.newfoxlife.ui.mine;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.Window;
import android.widget.ImageView;
import android.widget.TextView;

import com.brasavel.HttpUtils.HttpUtils;
import com.brasavel.jsonHelper.JsonHelper;
import com.valvatra.newfoxlife.R;
import com.valvatra.newfoxlife.baseActivity.FoxBaseActivity;
import com.valvatra.newfoxlife.baseActivity.NewFoxAppManager;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

@SuppressLint("HandlerLeak")
public class GuaGuaKaActivity extends FoxBaseActivity implements GuaGuaKa.OnGuaGuaKaListener {

    /**
     * Message codes for uiHandler; the scratch result and the save reply share one handler, so the
     * two values must differ.
     */
    private final int HANDLE_WHAT_FOR_GUA_GUA_KA_FEED_BACK = 1;
    private final int HANDLE_WHAT_FOR_SAVE_GUAGUAKA_PRIZE = 3;
    private TextView textViewGGK;
    private ImageView imageViewGGK;
    private GuaGuaKa guaGuaKa;
    private String uid;
    private Bitmap adwardBitmap;
    private Map<String, Object> guaGuaKaInfo;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        requestWindowFeature(Window.FEATURE_NO_TITLE); //去掉标题栏
        super.onCreate(savedInstanceState);
        setContentView(R.layout.gua_gua_ka_activity);

        // Reads the signed-in user's id; saveGuaGuaCardPrize later parses it with
        // Integer.parseInt, so it must hold digits.
        uid = NewFoxAppManager.getInstance().getBaseUser().get("BUA_Id").toString();

        Intent intent = getIntent();
        if (intent != null) {
            // A winning card shows the prize picture cached in memory under the url extra; any
            // other card, or a missing flag, shows the bundled no-prize picture.
            boolean isLuck = intent.getBooleanExtra("isLuck", false);
            if (isLuck) {
                String url = intent.getStringExtra("url");
                adwardBitmap = NewFoxAppManager.getInstance().getImageMemoryCache().getBitmapFromMemoryCache(url);
            }
            else {
                adwardBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.mine_ver_ggk_nop_test);
            }
            // The card map must arrive as a Serializable extra; it is dereferenced just below, and
            // its "id" is sent when the prize is saved.
            guaGuaKaInfo = (Map<String, Object>) intent.getSerializableExtra("currentGuaGuaKa");
        }
        Log.i("msg", guaGuaKaInfo.get("name").toString());
        guaGuaKa = (GuaGuaKa) findViewById(R.id.scratch_area_gua_gua_ka);
        guaGuaKa.setOnGuaGuaKaListener(this);
        // The listener is set before the award data, so the view can report its finish to this
        // activity.
        guaGuaKa.initAwardInfo(guaGuaKaInfo, adwardBitmap);

        imageViewGGK = (ImageView) findViewById(R.id.imageView_gua_gua_ka_title);
        textViewGGK = (TextView) findViewById(R.id.textView_gua_gua_ka_content);
    }

    private Handler uiHandler = new Handler() {
        public void handleMessage(Message msg) {
            if (msg.what == HANDLE_WHAT_FOR_GUA_GUA_KA_FEED_BACK) {
                Map<String, Object> guaMap = (Map<String, Object>) msg.obj;
                // An "img" that is empty or the text "null" counts as no prize; for example
                // {"img":"null"} shows the regret title, while any other value shows the card's
                // name after the congratulation text.
                if (guaMap.get("img").toString() == null || guaMap.get("img").toString().length() == 0 || guaMap.get("img").toString().equals("null")) {
                    imageViewGGK.setBackgroundResource(R.drawable.title_regret);
                    textViewGGK.setText("未中奖");
                    Log.i("msg", "很遗憾");
                } else {
                    textViewGGK.setText("恭喜中奖:" + guaMap.get("name").toString());
                }
                // The record is saved after either outcome, so a no-prize card is stored too.
                saveGuaGuaCardPrize();
            }

            if (msg.what == HANDLE_WHAT_FOR_SAVE_GUAGUAKA_PRIZE) {
                try {
                    // The HTTP helper comes back as msg.obj; its bytes are decoded with the
                    // platform charset before JSON parsing, and only a "hasValue" of "true" is
                    // logged as success.
                    byte[] data = ((HttpUtils) msg.obj).getData();
                    String datasString = new String(data);
                    JSONObject jo = new JSONObject(datasString);
                    Map<String, Object> map = new HashMap<String, Object>();
                    map = JsonHelper.jsonObjectToMap(jo, map);
                    if (map.get("hasValue").toString().equals("true")) {
                        Log.i("msg", "保存获得的奖品成功");
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }
    };

    @Override
    public void onGuaGuaKaFinish(Map<String, Object> map) {
        // Posting to uiHandler, instead of touching views here, makes the view updates run on the
        // thread that created the activity.
        Message msg = new Message();
        msg.what = HANDLE_WHAT_FOR_GUA_GUA_KA_FEED_BACK;
        msg.obj = map;
        uiHandler.sendMessage(msg);
    }

    private void saveGuaGuaCardPrize() {
        String urlString = new StringBuilder().append(getString(R.string.url_webroot)).append(getString(R.string.action_saveGuaGuaCardPrize)).toString();
        Map<String, Object> params = new HashMap<String, Object>();
        // Both ids are sent as integers; a non-numeric uid or card id throws NumberFormatException
        // before any request is made.
        params.put("uid", Integer.parseInt(uid));
        params.put("lrid", Integer.parseInt(guaGuaKaInfo.get("id").toString()));
        HttpUtils h = new HttpUtils();
        h.httpPostContent(this, urlString, params, uiHandler, HANDLE_WHAT_FOR_SAVE_GUAGUAKA_PRIZE, true);
    }
}
