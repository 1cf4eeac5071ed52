/*
 * Runs the registration step where the user picks interest tags: it fetches the tag list from the
 * server, shows each tag's icon and name in a grid, lets taps toggle a checkmark, and posts the
 * chosen tag ids. Each request goes through HttpUtils with the activity's handler and a what code,
 * and the handler parses the JSON reply on the main thread, either binding the grid or offering
 * the profile screen. The adapter and the submit button share selectItemPositions, isClick blocks
 * repeat submits, and pool loads icons until onDestroy shuts it down. The user id, sex, passID,
 * phone number and nickname arrive as extras and are forwarded when the user goes on to the
 * profile screen.
 */
package com.valvatra.newfoxlife;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SimpleAdapter;
import android.widget.TextView;
import android.widget.Toast;

import com.brasavel.HttpUtils.HttpUtils;
import com.brasavel.jsonHelper.JsonHelper;
import com.valvatra.newfoxlife.baseActivity.FoxBaseActivity;
import com.valvatra.newfoxlife.baseActivity.NewFoxAppManager;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 类说明：注册 用户选择标签
 */

public class RegisterChooseTagsActivity extends FoxBaseActivity implements View.OnClickListener {
    private int moveX = 0;
    private int uid;
    private String passID;
    private String mPhoneNum;
    private String nickName;
    private boolean sex;
    private TagAdapter adapter = null;
    private LinearLayout btnSubmit;
    private GridView tagGridView = null;
    private List<Map<String, Object>> list;
    /**
     * What codes handed to httpPostContent and matched in handleMessage to tell the tag-list
     * reply, the submit reply and the error path apart, so the values must stay distinct.
     */
    private final int HANLDER_WHAT_FOR_GET_TAG = 34;
    private final int HANLDER_WHAT_FOR_SET_TAG = 51;
    private final int HANDLER_WHAT_FOR_BIND_CHECK_IMG = 52;
    private final int HANDLER_WHAT_FOR_ERROR = 0;
    /**
     * Holds tag ids read from each tag's "id" field, not grid positions; the adapter reads it to
     * redraw checkmarks and onClick joins it into the submit request.
     */
    private List<Integer> selectItemPositions = new ArrayList<>();
    @SuppressLint("HandlerLeak")
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            if (msg.what == HANLDER_WHAT_FOR_GET_TAG) {//获取标签列表的回调
                HttpUtils httpUtils = (HttpUtils) msg.obj;
                byte[] byteData = httpUtils.getData();
                String jsonString = new String(byteData);
                try {
                    JSONObject jsonObject = new JSONObject(jsonString);
                    // A reply counts as success only when its "hasValue" string parses as true; a
                    // missing key makes getString throw JSONException, which lands in the catch
                    // below.
                    if (Boolean.parseBoolean(jsonObject.getString("hasValue"))) {
                        // The progress dialog is closed here on success, while failures reach the
                        // error branch through a separate message.
                        if (progressDialog != null) {
                            progressDialog.dismiss();
                        }
                        Map<String, Object> map = new HashMap<>();
                        map = JsonHelper.jsonObjectToMap(jsonObject, map);
                        // Expects the reply shaped as data.tags, a list of maps each holding
                        // "name", "BT_Icon" and "id", which getView reads by key.
                        list = (List<Map<String, Object>>) ((Map<String, Object>) map.get("data")).get("tags");
                        bindTags();
                    } else {
                        // Posting the error code instead of dismissing inline sends every failure
                        // through the single error branch below.
                        handler.sendEmptyMessage(HANDLER_WHAT_FOR_ERROR);
                    }
                } catch (JSONException e) {
                    handler.sendEmptyMessage(HANDLER_WHAT_FOR_ERROR);
                }
            } else if (msg.what == HANLDER_WHAT_FOR_SET_TAG) {//设置标签的回调
                HttpUtils httpUtils = (HttpUtils) msg.obj;
                byte[] byteData = httpUtils.getData();
                String jsonString = new String(byteData);
                try {
                    JSONObject jsonObject = new JSONObject(jsonString);
                    if (Boolean.parseBoolean(jsonObject.getString("hasValue"))) {
                        // On success the user chooses between completing the profile now or later,
                        // and both buttons finish this activity so it leaves the back stack.
                        AlertDialog.Builder builder = new AlertDialog.Builder(RegisterChooseTagsActivity.this);
                        builder.setMessage("富生活提醒你，完善个人资料有助于你结交到更多的朋友！");
                        builder.setTitle("完善个人资料");
                        builder.setPositiveButton("现在就去完善", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                Toast.makeText(RegisterChooseTagsActivity.this,  "现在就去完善", Toast.LENGTH_SHORT).show();
                                Intent intent = new Intent();
                                intent.setClass(RegisterChooseTagsActivity.this, RegisterPerfectInformationActivity.class);
                                // Forwards the same five extras this activity received, under the
                                // same keys.
                                intent.putExtra("id", uid);
                                intent.putExtra("sex", sex);
                                intent.putExtra("passID", passID);
                                intent.putExtra("num", mPhoneNum);
                                intent.putExtra("nickName", nickName);
                                startActivity(intent);
                                finish();
                            }
                        });
                        builder.setNegativeButton("以后完善", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                // The later option opens LoginActivity without any extras.
                                Intent intent = new Intent(RegisterChooseTagsActivity.this, LoginActivity.class);
                                startActivity(intent);
                                finish();
                            }
                        });
                        AlertDialog alertDialog = builder.create();
                        // With cancel turned off, back or an outside tap cannot close the dialog,
                        // so the user must press one of the two buttons; the key listener also
                        // consumes the search key.
                        alertDialog.setCancelable(false);
                        alertDialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
                            public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                                if (keyCode == KeyEvent.KEYCODE_SEARCH)
                                    return true;
                                else
                                    return false; // 默认返回 false
                            }
                        });
                        alertDialog.show();
                    } else {
                        // Clearing the flag lets the user submit again after the server reports
                        // failure. An unreadable reply clears it as well.
                        isClick=false;
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    isClick=false;
                }
            }else if(msg.what==HANDLER_WHAT_FOR_ERROR){
                // Only closes the progress dialog; no message is shown, and after a failed tag
                // fetch the grid keeps no adapter.
                if (progressDialog != null) {
                    progressDialog.dismiss();
                }
            }
        }
    };
    /**
     * Created lazily by the first getView and shared by every icon load; onDestroy stops it with
     * shutdownNow, which interrupts loads still running.
     */
    private ExecutorService pool = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Extras are read before super.onCreate, and requestWindowFeature comes before
        // setContentView because window features must be requested before content is added;
        // missing extras default to id 0 and sex true.
        Intent intent=getIntent();
        uid=intent.getIntExtra("id",0);//获取用户id
        sex=intent.getBooleanExtra("sex",true);//获取用户性别
        passID=intent.getStringExtra("passID");
        mPhoneNum=intent.getStringExtra("num");
        nickName=intent.getStringExtra("nickName");
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        super.onCreate(savedInstanceState);
        NewFoxAppManager.getInstance().addActivity(this);
        setContentView(R.layout.fox_register_choose_tags_activity);
        btnSubmit = (LinearLayout) findViewById(R.id.button_register_choose_tags_submit);
        btnSubmit.setOnClickListener(this);
        tagGridView = (GridView) findViewById(R.id.gridView_registerChooseTag_tags);
        isClick=false;
        // The grid has no adapter until the tag-list reply arrives and bindTags runs.
        getTags();
    }

    @Override
    protected void onDestroy() {
        if (pool!=null&& !pool.isShutdown()){
            pool.shutdownNow();
        }
        super.onDestroy();
    }

    /**
     * 方法说明：获取标签集合
     */
    private void getTags() {
        HttpUtils httpUtils;
        // Posts an empty parameter map, and the reply comes back to the handler as
        // HANLDER_WHAT_FOR_GET_TAG.
        String urlString = getString(R.string.url_webroot) + getString(R.string.action_GetTags);
        Map<String, Object> map = new HashMap<>();
        showLoadProgressDialog(RegisterChooseTagsActivity.this);
        httpUtils = new HttpUtils();
        httpUtils.httpPostContent(RegisterChooseTagsActivity.this, urlString, map, handler, HANLDER_WHAT_FOR_GET_TAG, true, true);
    }

    /**
     * 方法说明：加载标签
     */
    private void bindTags() {
        // SimpleAdapter binds only BT_Icon to the image view, while getView fills in the name and
        // the checkmark itself.
        adapter = new TagAdapter(this, list, R.layout.tmp_register_choose_tags_checkbox, new String[]{"BT_Icon"},
                new int[]{R.id.imageview_register_choose_tag});
        tagGridView.setAdapter(adapter);
    }

    /**
     * 标签普通Adapter
     **/
    class TagAdapter extends SimpleAdapter {
        /**
         * Keeps its own reference to the backing list so getView can read each tag's fields by
         * position.
         */
        private List<? extends Map<String, ?>> data = null;

        public TagAdapter(Context context, List<? extends Map<String, ?>> data, int resource, String[] from, int[] to) {
            super(context, data, resource, from, to);
            this.data = data;
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            // The parent reuses convertView, so every call must set the name, checkmark and click
            // listener again rather than trust what the reused view holds.
            View view = super.getView(position, convertView, parent);
            if (view == null) {
                view = LayoutInflater.from(RegisterChooseTagsActivity.this).inflate(R.layout.tmp_register_choose_tags_checkbox, null);
            }
            System.out.println(list.toString());
            final ImageView imageTag = (ImageView) view.findViewById(R.id.imageview_register_choose_tag);
            final TextView tagName = (TextView) view.findViewById(R.id.textview_register_choose_tagname);
            final ImageView checkTag = (ImageView) view.findViewById(R.id.imageview_register_chooseok);
            FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT,
                    FrameLayout.LayoutParams.WRAP_CONTENT);
            final Map<String, ?> map = data.get(position);
            String name = map.get("name").toString();
            String url = map.get("BT_Icon").toString();
            String id=map.get("id").toString();
            tagName.setText(name);
            checkTag.setTag(id);
            // Redraws the checkmark from the selection list rather than from the reused view, so a
            // view moved to another tag shows no stale mark; with selection [3, 7], the tag with
            // id 7 shows its mark and the one with id 5 hides it.
            checkTag.setVisibility(selectItemPositions.contains(Integer.valueOf(id)) ? View.VISIBLE : View.GONE);

            if (pool == null) {
                pool = Executors.newFixedThreadPool(5);//重用线程池
            }
            HttpUtils httpUtils = new HttpUtils();
            httpUtils.repeatBindImageAsynLoadCache(pool, url, imageTag,true,230);
            // Replaced on every bind, and it reads the id from checkTag's tag set just above, so
            // it acts on the tag the view currently shows rather than on an older position.
            imageTag.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    int id = Integer.parseInt(checkTag.getTag().toString());
                    Integer object=id;
                    if (checkTag.getVisibility()==View.VISIBLE) {
                        checkTag.setVisibility(View.GONE);
                        // Passing an Integer calls List.remove(Object) and drops the id by value;
                        // an int would call remove(int) and drop by index, so removing 7 from [3,
                        // 7] that way would throw IndexOutOfBoundsException.
                        selectItemPositions.remove(object);
                    } else {
                        checkTag.setVisibility(View.VISIBLE);
                        selectItemPositions.add(id);
                        System.out.println("id" + id);

                    }
                    Log.i(""+RegisterChooseTagsActivity.this, "selectItemPositions.size" + selectItemPositions.size());
                }
            });
            return view;
        }
    }
    private boolean isClick;
    @Override
    public void onClick(View view) {
        // Submits only with at least one tag chosen, and an empty selection just shows a toast.
        if (view.getId() == btnSubmit.getId()){
            if (selectItemPositions.size()<=0){
                Toast.makeText(RegisterChooseTagsActivity.this,"请选择标签",Toast.LENGTH_SHORT).show();
            }else {
                // Blocks repeat submits while a request is in flight; the handler resets it only
                // on a server-side failure or an unreadable reply.
                if (!isClick){
                    isClick=true;
                    HttpUtils httpUtils = new HttpUtils();
                    String urlString = getString(R.string.url_webroot) + getString(R.string.action_setTags);
                    Map<String, Object> map = new HashMap<>();
                    map.put("id",uid);
                    // List.toString gives "[3, 7]"; dropping the first and last characters leaves
                    // "3, 7", spaces kept, which is sent as tagIds.
                    String tagIds=selectItemPositions.toString();
                    tagIds=tagIds.substring(1);
                    tagIds=tagIds.substring(0,tagIds.length()-1);
                    map.put("tagIds",tagIds);//标签
                    Log.i("msg",  "标签id" + map.toString());
                    // The reply comes back as HANLDER_WHAT_FOR_SET_TAG, and no progress dialog is
                    // shown for this request.
                    httpUtils.httpPostContent(RegisterChooseTagsActivity.this, urlString, map, handler, HANLDER_WHAT_FOR_SET_TAG, true, false);
                }

            }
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

    /**
     * Returns true, consuming the event, only for the back key, and false for every other key so
     * default handling goes on.
     */
    public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
        switch (keyCode) {
            case KeyEvent.KEYCODE_BACK:
                return true;
            default:
                break;
        }
        return false;
    }
}
