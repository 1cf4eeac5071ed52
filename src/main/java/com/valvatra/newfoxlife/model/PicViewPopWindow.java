/*
 * Shows one person's images one at a time, lets the signed-in user page through them, like an
 * image, and send a vote or a flower depending on isPlayer. onCreate posts a request for the image
 * list, and its reply arrives in uiHandler, which stores imgs and calls loadingImgs. loadingImgs
 * looks for the current image in the memory cache, then the disk cache, and otherwise asks the
 * handler to download it with a message code of HANDLER_WHAT_FOR_BIND_IMG plus the image index.
 * Every message is handled on the handler's thread, which updates imgs, currIndex and the counts,
 * and setBtnEnable redraws the arrows, labels and buttons from that state.
 */
package com.valvatra.newfoxlife.model;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.brasavel.CommonUtils.CacheHelper;
import com.brasavel.CommonUtils.ImageHelper;
import com.brasavel.HttpUtils.HttpUtils;
import com.brasavel.jsonHelper.JsonHelper;
import com.valvatra.newfoxlife.R;
import com.valvatra.newfoxlife.baseActivity.ModelBaseActivity;
import com.valvatra.newfoxlife.baseActivity.NewFoxAppManager;
import com.valvatra.newfoxlife.ui.logRecord.DirbOtherDetailActivity;
import com.valvatra.newfoxlife.ui.logRecord.DribsMyActivity;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class PicViewPopWindow extends ModelBaseActivity
        implements View.OnClickListener {
    /**
     * Id of the person whose images are shown, from the "uid" extra. It is sent as u_id, id and
     * to_id, and is compared with the signed-in user's id to choose which drip screen to open.
     */
    private int uid = 0;
    /**
     * Chooses the vote endpoint, the "票" unit and the default button text when true, and the
     * flower endpoint, the "朵" unit and the flower label when false.
     */
    private boolean isPlayer = false;
    private ImageButton btnNext = null;
    private ImageButton btnPrev = null;
    private Button btnVote = null;
    private Button btnProud = null;
    private ImageView imageView = null;
    private TextView voteNumtxt = null;
    private TextView gotoDrip = null;
    private TextView picnametxt = null;
    /**
     * Replaced as a whole by the server's "imgs" list. Each map supplies img_url, img_id,
     * canProud, partName and imgProudCounts, and a successful like changes the current entry in
     * place.
     */
    private List<Map<String, Object>> imgs = new ArrayList<Map<String, Object>>();
    private final int HANDLER_WHAT_FOR_GET_USER_IMGS = 1;
    private final int HANDLER_WHAT_FOR_SEND_FLOWER = 3;
    private final int HANDLER_WHAT_FOR_PROUD = 4;
    private final int HANDLER_WHAT_FOR_BIND_CACHE_IMG = 5;
    private final int HANDLER_WHAT_FOR_GET_IMG_FROM_INTENET = 6;
    // 下载图片的消息号为此值加上图片索引
    private final int HANDLER_WHAT_FOR_BIND_IMG = 2147473647;
    /**
     * Index into imgs of the image on screen. The next and prev clicks keep it within 0 to
     * imgs.size() - 1.
     */
    private int currIndex = 0;
    /**
     * Taken from the "BUA_Id" entry of the signed-in user map. It is sent as-is and parsed as an
     * int when opening the drip screen.
     */
    private String currLoginUserId = "";
    /**
     * Starts from the server's "canSendFlowerOrVote" and is set false after a successful vote or
     * flower, which disables the vote button.
     */
    private boolean isCanVoteOrFlower = false;
    private int voteOrFlowerCount = 0;
    /**
     * This field default is always overwritten in onCreate by the "isVoteFinshed" extra, which
     * defaults to false.
     */
    private boolean isVoteFinshed = true;
    private int listViewId = 0;
    private boolean isChange = false;
    /**
     * The like button's original left icon, saved so setBtnEnable can restore it after it has
     * swapped in the clicked icon for an image that cannot be liked.
     */
    private Drawable proudDrawable = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        NewFoxAppManager.getInstance().addActivity(this);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.model_pic_view);

        isPlayer = getIntent().getBooleanExtra("isPlayer", false);
        uid = getIntent().getIntExtra("uid", 0);
        isVoteFinshed = getIntent().getBooleanExtra("isVoteFinshed", false);
        listViewId = getIntent().getIntExtra("listId", 0);
        btnNext = (ImageButton) this.findViewById(R.id.imageButton_model_picView_next);
        btnPrev = (ImageButton) this.findViewById(R.id.imageButton_model_picView_prev);
        imageView = (ImageView) this.findViewById(R.id.imageView_model_picViewer_switch);
        btnVote = (Button) this.findViewById(R.id.btn_modelPicViewer_Vote);
        btnProud = (Button) this.findViewById(R.id.btn_modelPicViewer_like);
        // Index 0 of getCompoundDrawables is the left drawable. It is read here before
        // setBtnEnable can replace it.
        proudDrawable = btnProud.getCompoundDrawables()[0];
        voteNumtxt = (TextView) this.findViewById(R.id.txt_model_pic_votenumber);
        gotoDrip = (TextView) this.findViewById(R.id.txt_model_pic_gotodrip);
        gotoDrip.setOnClickListener(this);
        picnametxt = (TextView) this.findViewById(R.id.picview_name);

        if (!isPlayer) {
            btnVote.setText("送Ta鲜花");
        }

        // The dialog stays up until the handler closes it: at once for an empty list, or after the
        // first image is bound.
        showLoadProgressDialog(this);
        String urlString = getString(R.string.url_webroot) + getString(R.string.action_model_GetPersonnalImgInfo);
        Map<String, Object> parms = new HashMap<String, Object>();
        parms.put("isPlayer", isPlayer);
        parms.put("u_id", uid);
        // Needs a signed-in user map that has BUA_Id, because calling toString on a missing value
        // throws NullPointerException.
        currLoginUserId = NewFoxAppManager.getInstance().getFoxUser().get("BUA_Id").toString();
        parms.put("currentUser", currLoginUserId);// 登录用户的ID
        // The reply comes back to uiHandler with what HANDLER_WHAT_FOR_GET_USER_IMGS and the
        // HttpUtils object in msg.obj.
        new HttpUtils().httpPostContent(this, urlString, parms, uiHandler, HANDLER_WHAT_FOR_GET_USER_IMGS, true);
    }

    /**
     * Listeners are attached only after a non-empty list has loaded, so imgs.get(currIndex) has an
     * entry in every branch.
     */
    @Override
    public void onClick(View v) {
        if (v.getId() == btnNext.getId()) {
            if (currIndex < imgs.size() - 1) {
                currIndex += 1;
                // Redraws the arrows and labels for the new index right away, while the image
                // itself may still be loading.
                setBtnEnable();
                loadingImgs();
            }

        }
        if (v.getId() == btnPrev.getId()) {
            if (currIndex > 0) {
                currIndex -= 1;
                setBtnEnable();
                loadingImgs();
            }

        }
        // Voting and sending a flower share one reply code and one set of parameters, and only the
        // endpoint URL differs.
        if (v.getId() == btnVote.getId()) {
            Map<String, Object> parms = new HashMap<String, Object>();
            parms.put("id", uid);// 投票或送花的用户id
            parms.put("from_id", currLoginUserId);// 登录用户的ID
            showLoadProgressDialog(this);
            if (!isPlayer) {
                String urlString = getString(R.string.url_webroot) + getString(R.string.action_model_SaveFlower);
                new HttpUtils().httpPostContent(this, urlString, parms, uiHandler, HANDLER_WHAT_FOR_SEND_FLOWER, true);
            } else {
                String urlString = getString(R.string.url_webroot) + getString(R.string.action_model_VoteTicket);
                new HttpUtils().httpPostContent(this, urlString, parms, uiHandler, HANDLER_WHAT_FOR_SEND_FLOWER, true);
            }
        }
        // No dialog is shown for a like, but the reply still passes the final dismiss check in the
        // handler.
        if (v.getId() == btnProud.getId()) {
            Object strId = imgs.get(currIndex).get("img_id");
            String urlString = getString(R.string.url_webroot) + getString(R.string.action_model_SaveProud);
            Map<String, Object> parms = new HashMap<String, Object>();
            parms.put("from_id", currLoginUserId);
            parms.put("to_id", uid);
            parms.put("img_id", strId);
            parms.put("isPlayer", isPlayer);
            new HttpUtils().httpPostContent(this, urlString, parms, uiHandler, HANDLER_WHAT_FOR_PROUD, true);
        }
        if (v.getId() == gotoDrip.getId()) {
            // Integer.parseInt throws NumberFormatException if the signed-in id is not numeric.
            // Your own images open DribsMyActivity; anyone else's open DirbOtherDetailActivity
            // with their uid.
            if (uid == Integer.parseInt(currLoginUserId)) {
                Intent intent = new Intent(this, DribsMyActivity.class);
                startActivity(intent);
            } else {
                Intent intent = new Intent(this, DirbOtherDetailActivity.class);
                intent.putExtra("uid", uid);
                startActivity(intent);
            }
        }
    }

    /**
     * Every network reply and cache result passes through this handler, so all changes to imgs,
     * currIndex and the counts happen on one thread.
     */
    @SuppressLint("HandlerLeak")
    private Handler uiHandler = new Handler() {
        @SuppressLint("DefaultLocale")
        @Override
        public void handleMessage(Message msg) {
            // 如果取消加载，就终止循环取图片，并结束掉
            if (isCancel) {
                // While cancelled, every message is dropped and only the dialog is closed.
                if (progressDialog != null) {
                    progressDialog.dismiss();
                    progressDialog = null;
                }
            } else {
                if (msg.what == HANDLER_WHAT_FOR_BIND_CACHE_IMG) {
                    Bitmap bmp = (Bitmap) msg.obj;
                    // Scales the bitmap proportionally to fit within 900 by 1440 before showing
                    // it.
                    bmp = ImageHelper.resize(bmp, 900, 1440, ImageHelper.ZoomType.Proportion);
                    imageView.setImageBitmap(bmp);
                }
                if (msg.what == HANDLER_WHAT_FOR_GET_IMG_FROM_INTENET) {
                    // Carries the image index in the reply code, so the download handler can find
                    // the image's entry without currIndex.
                    new HttpUtils().httpGetContent(PicViewPopWindow.this, msg.obj.toString(), uiHandler, HANDLER_WHAT_FOR_BIND_IMG + msg.arg1, true);
                }
                if (msg.what == HANDLER_WHAT_FOR_GET_USER_IMGS) {
                    try {
                        byte[] data = ((HttpUtils) msg.obj).getData();
                        // byte[] 转字符串
                        String jsonString = new String(data);
                        // jsonString 转jsonobject
                        // 可以捕获异常
                        JSONObject jo = new JSONObject(jsonString);
                        Map<String, Object> map = new HashMap<String, Object>();
                        map = JsonHelper.jsonObjectToMap(jo, map);
                        // Comparing the lower-cased text with "true" accepts both a Boolean and
                        // the string "True".
                        if (map.get("hasValue").toString().toLowerCase().equals("true")) {
                            @SuppressWarnings("unchecked")
                            Map<String, Object> dataMap = (Map<String, Object>) map.get("data");
                            imgs = (List<Map<String, Object>>) dataMap.get("imgs");
                            isCanVoteOrFlower = dataMap.get("canSendFlowerOrVote").toString().toLowerCase().equals("true");
                            voteOrFlowerCount = Integer.parseInt(dataMap.get("flowerCounts").toString());
                            // With an empty list no listeners are attached, so every button stays
                            // inert.
                            if (imgs.size() > 0) {
                                loadingImgs();
                                btnNext.setOnClickListener(PicViewPopWindow.this);
                                btnPrev.setOnClickListener(PicViewPopWindow.this);
                                btnVote.setOnClickListener(PicViewPopWindow.this);
                                btnProud.setOnClickListener(PicViewPopWindow.this);
                                setBtnEnable();

                            }
                        }

                    } catch (JSONException e) {
                    }
                    // For a non-empty list the dialog is left open, and the final check closes it
                    // once an image message arrives.
                    if (imgs.size() == 0 && progressDialog != null) {
                        progressDialog.dismiss();
                        progressDialog = null;
                    }

                }

                // The download's index is recovered from the code: for example, what 2147473649
                // minus 2147473647 gives position 2.
                if (msg.what >= HANDLER_WHAT_FOR_BIND_IMG) {
                    byte[] data = ((HttpUtils) msg.obj).getData();
                    final Bitmap bitmap = BitmapFactory.decodeByteArray(data, 0, data.length);
                    int position = msg.what - HANDLER_WHAT_FOR_BIND_IMG;
                    final String urlString = imgs.get(position).get("img_url").toString();
                    // In the background, saves the full bitmap to the disk cache and puts a
                    // resized copy in the memory cache under its URL, so a later visit to this
                    // index is a cache hit in loadingImgs.
                    new Thread(new Runnable() {
                        @Override
                        public void run() {
                            CacheHelper.saveBitmap(bitmap, urlString);
                            Bitmap newbitmap = ImageHelper.resize(bitmap, 900, 1440, ImageHelper.ZoomType.Proportion);
                            NewFoxAppManager.getInstance().getImageMemoryCache().addBitmapToMemoryCache(urlString, newbitmap);
                        }
                    }).start();
                    // The freshly decoded bitmap, if it is still the current image, is displayed
                    // through the same message the cache hits use, so resizing and binding happen
                    // in one place.
                    if (position == currIndex) {
                        Message nmsg = new Message();
                        nmsg.what = HANDLER_WHAT_FOR_BIND_CACHE_IMG;
                        nmsg.obj = bitmap;
                        uiHandler.sendMessage(nmsg);
                    }
                }

                // A success raises the local count by one instead of fetching it again. setResult
                // code 40, with the person's id, tells the calling screen which entry changed.
                if (msg.what == HANDLER_WHAT_FOR_SEND_FLOWER) {
                    try {
                        byte[] data = ((HttpUtils) msg.obj).getData();
                        // byte[] 转字符串
                        String jsonString = new String(data);
                        // jsonString 转jsonobject
                        // 可以捕获异常
                        JSONObject jo = new JSONObject(jsonString);
                        Map<String, Object> map = new HashMap<String, Object>();
                        map = JsonHelper.jsonObjectToMap(jo, map);
                        if (map.get("hasValue").toString().toLowerCase().equals("true")) {
                            voteOrFlowerCount = voteOrFlowerCount + 1;
                            isCanVoteOrFlower = false;
                            setBtnEnable();
                            Intent intent = new Intent();
                            intent.putExtra("id", uid);
                            setResult(40, intent);
                        } else {
                            // On failure, the server's "data" text is shown as the message.
                            String toastMsg = map.get("data").toString();
                            Toast.makeText(PicViewPopWindow.this, toastMsg, Toast.LENGTH_SHORT).show();
                        }
                    } catch (JSONException e) {
                    }
                }

                // Updates the current image's count and canProud in place, so setBtnEnable shows
                // the new count and the clicked icon.
                if (msg.what == HANDLER_WHAT_FOR_PROUD) {
                    try {
                        byte[] data = ((HttpUtils) msg.obj).getData();
                        // byte[] 转字符串
                        String jsonString = new String(data);
                        // jsonString 转jsonobject
                        // 可以捕获异常
                        JSONObject jo = new JSONObject(jsonString);
                        Map<String, Object> map = new HashMap<String, Object>();
                        map = JsonHelper.jsonObjectToMap(jo, map);
                        if (map.get("hasValue").toString().toLowerCase().equals("true")) {
                            int proudCount = Integer.parseInt(imgs.get(currIndex).get("imgProudCounts").toString());
                            proudCount += 1;
                            imgs.get(currIndex).put("imgProudCounts", proudCount);
                            imgs.get(currIndex).put("canProud", false);
                            setBtnEnable();
                        } else {
                            String toastMsg = map.get("data").toString();
                            Toast.makeText(PicViewPopWindow.this, toastMsg, Toast.LENGTH_SHORT).show();
                        }
                    } catch (JSONException e) {
                    }
                }
                // 不是取消状态，且不是取图片列表或下载图片的消息时；结束进度条
                if (!isCancel && progressDialog != null && msg.what != HANDLER_WHAT_FOR_GET_IMG_FROM_INTENET && msg.what != HANDLER_WHAT_FOR_GET_USER_IMGS) {
                    progressDialog.dismiss();
                    progressDialog = null;
                }

            }

        }
    };

    /**
     * Captures currIndex once, so the thread always resolves the image that was current when it
     * started, even if the user pages on. The lookup order is memory cache, then disk cache, then
     * network.
     */
    private void loadingImgs() {
        showLoadProgressDialog(this);
        final int index = currIndex;
        new Thread(new Runnable() {
            @Override
            public void run() {
                boolean isCacheHas = true;
                String urlString = imgs.get(index).get("img_url").toString();
                Bitmap bitmap = NewFoxAppManager.getInstance().getImageMemoryCache().getBitmapFromMemoryCache(urlString);
                if (bitmap != null) {
                    Message msg = new Message();
                    msg.obj = bitmap;
                    msg.what = HANDLER_WHAT_FOR_BIND_CACHE_IMG;
                    uiHandler.sendMessage(msg);
                } else {
                    // A disk hit is shown and also put into the memory cache, here without the
                    // resize that the download path applies.
                    bitmap = CacheHelper.getImage(urlString);
                    if (bitmap != null) {
                        Message msg = new Message();
                        msg.obj = bitmap;
                        msg.what = HANDLER_WHAT_FOR_BIND_CACHE_IMG;
                        uiHandler.sendMessage(msg);
                        NewFoxAppManager.getInstance().getImageMemoryCache().addBitmapToMemoryCache(urlString, bitmap);
                    } else {
                        isCacheHas = false;

                    }

                }
                // Only a miss in both caches reaches here. The download itself is started by the
                // handler, with the index sent in arg1.
                if (!isCacheHas) {
                    Message msg = new Message();
                    msg.obj = urlString;
                    msg.what = HANDLER_WHAT_FOR_GET_IMG_FROM_INTENET;
                    msg.arg1 = index;
                    uiHandler.sendMessage(msg);
                }

            }
        }).start();
    }

    /**
     * With three images, index 0 hides prev and shows next, and index 2 shows prev and hides next.
     * A single image hides both arrows.
     */
    private void setBtnEnable() {
        if (currIndex == 0) {
            btnPrev.setVisibility(View.INVISIBLE);
        }
        if (currIndex == imgs.size() - 1) {
            btnNext.setVisibility(View.INVISIBLE);
        }
        if (currIndex > 0) {
            btnPrev.setVisibility(View.VISIBLE);
        }
        if (currIndex < imgs.size() - 1) {
            btnNext.setVisibility(View.VISIBLE);
        }
        // Once voting has finished, both action buttons are disabled, and the image name and
        // counts are not refreshed in this branch.
        if (isVoteFinshed) {
            btnProud.setEnabled(false);
            btnProud.setAlpha((float) 0.2);
            btnVote.setEnabled(false);
        } else {
            // 获取当前索引的图片的信息
            Map<String, Object> currImg = imgs.get(currIndex);
            // canProud is compared as text, so a Boolean from the server and one set by the like
            // handler are read the same way.
            boolean isCanProud = currImg.get("canProud").toString().toLowerCase().equals("true");
            picnametxt.setText(currImg.get("partName").toString());
            if (isCanProud) {
                btnProud.setEnabled(true);
                btnProud.setAlpha((float) 1);
                btnProud.setCompoundDrawablesWithIntrinsicBounds(proudDrawable, null, null, null);
            } else {
                btnProud.setEnabled(false);
                Drawable drawable = getResources().getDrawable(R.drawable.model_btn_like_click);
                btnProud.setCompoundDrawablesWithIntrinsicBounds(drawable, null, null, null);
            }
            // 赞数量
            String proudCount = currImg.get("imgProudCounts").toString();
            btnProud.setText("赞  " + proudCount);
            // 票数或者鲜花数
            if (isPlayer) {
                voteNumtxt.setText(voteOrFlowerCount + "票");
            } else {
                voteNumtxt.setText(voteOrFlowerCount + "朵");
            }

            // Vote and flower share one permission, and only this flag decides whether the button
            // is enabled.
            if (isCanVoteOrFlower) {
                btnVote.setEnabled(true);
            } else {
                btnVote.setEnabled(false);
            }
        }

    }
}
