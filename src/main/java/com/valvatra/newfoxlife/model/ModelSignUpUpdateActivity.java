/*
 * Shows a model user's profile in an editable form, loads that user's per-part photos from the
 * server, lets the user replace photos by camera or gallery, and submits the edited profile.
 * onCreate fills the fields from the model user cached in NewFoxAppManager and posts a request
 * whose reply reaches uiHandler, which builds one image tile per part through createPartImg.
 * Tapping a tile runs ImageClickListener, which starts the camera or picker; onActivityResult
 * saves a compressed copy of the result and records it in partImgs, replacing any earlier pick for
 * that tile through distinctUpdateImg. Submitting sends the form plus the pending image names and
 * the ids they replace; on success the handler refreshes the cached user, queues the uploads from
 * partImgs and closes the screen.
 */
package com.valvatra.newfoxlife.model;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.text.format.DateFormat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.brasavel.CommonUtils.CacheHelper;
import com.brasavel.CommonUtils.FSHConstant;
import com.brasavel.CommonUtils.ImageHelper;
import com.brasavel.HttpUtils.HttpUtils;
import com.brasavel.jsonHelper.JsonHelper;
import com.valvatra.newfoxlife.R;
import com.valvatra.newfoxlife.baseActivity.ModelBaseActivity;
import com.valvatra.newfoxlife.baseActivity.NewFoxAppManager;
import com.valvatra.newfoxlife.commons.FshImageNameHelper;

import java.io.File;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

@SuppressLint("DefaultLocale")
public class ModelSignUpUpdateActivity extends ModelBaseActivity implements
        View.OnClickListener, View.OnFocusChangeListener {
    /**
     * Container for the inflated part tiles; set in onCreate before the init request so
     * createPartImg can add to it.
     */
    private LinearLayout layout = null;
    private LayoutInflater inflater = null;
    /**
     * Message code for the initial profile reply; uiHandler branches on it and on
     * HANDLER_WHAT_FOR_SUBMIT.
     */
    private final int HANDLER_WHAT_FOR_GET_INIT_DATA = 1;
    private String partString = "";
    private final int HANDLER_WHAT_FOR_SUBMIT = 4;
    /**
     * Request codes passed to startActivityForResult and matched in onActivityResult to tell a
     * gallery pick from a camera capture.
     */
    private final int REQUEST_CHOICE_PHONES = 5;
    private final int REQUEST_CHOICE_CAMERA = 6;
    private EditText txtProudPart = null;
    private EditText txtChoiceBirthday = null;
    private EditText txtName = null;
    private EditText txtNickName = null;
    private EditText txtHeight = null;
    private EditText txtWeight = null;
    private EditText txtQQ = null;
    private EditText txtTel = null;
    private EditText txtDesc = null;
    private Button btnSubmit = null;
    private ImageButton btnReturnBack = null;
    /**
     * Sent as isPlayer on every upload URL; set from the sign of the imgStatus extra, and zero
     * leaves it false.
     */
    private boolean isPlayer = false;
    private RadioGroup group = null;
    /**
     * When true, the submit request also carries mcid taken from the init reply.
     */
    private boolean isEditConInfo = false;
    private int mid;// 模特id

    private Map<String, String> proudParts = new HashMap<String, String>();
    /**
     * Filled by createPartImg from the init reply's mcid, parsed as int and widened.
     */
    private long mcid = 0;
    /**
     * The tile tapped last; onActivityResult reads its tags and sets its bitmap, so only one pick
     * at a time is tracked.
     */
    private ImageView tImageView;
    /**
     * Pending replacement images, one map per pick with partId, index, imgId, imgName and
     * filePath; onClick builds imgNames and deleteImgs from it and uploadImg queues its files.
     */
    private List<Map<String, Object>> partImgs = new ArrayList<Map<String, Object>>();
    /**
     * Keeps the camera target's part, path, name and image id between launching the camera and its
     * result, since the result intent is not read for camera captures.
     */
    private Map<String, Object> tmpCameraInfo = new HashMap<String, Object>();
    private int tImgId;
    /**
     * Part id of the tile tapped for a gallery pick, copied into the pending entry when the pick
     * returns.
     */
    private int tPartId;

    @SuppressLint("HandlerLeak")
    private Handler uiHandler = new Handler() {
        @SuppressWarnings("unchecked")
        @Override
        public void handleMessage(Message msg) {
            // Dismissed first on every message so the spinner never outlives a reply.
            if (progressDialog != null)
                progressDialog.dismiss();
            if (msg.what == HANDLER_WHAT_FOR_GET_INIT_DATA) {
                try {
                    HttpUtils httpUtils = (HttpUtils) msg.obj;
                    byte[] datas = httpUtils.getData();
                    String jsonString = new String(datas);
                    Map<String, Object> map = new HashMap<String, Object>();
                    JSONObject jsonObject = new JSONObject(jsonString);
                    map = JsonHelper.jsonObjectToMap(jsonObject, map);
                    // hasValue is compared as a lower-cased string, so a JSON true or a "True"
                    // string both count as success.
                    String strValue = map.get("hasValue").toString();
                    if (strValue.toLowerCase().equals("true")) {
                        // Success hands the data object to createPartImg; any other value closes
                        // the screen.
                        createPartImg((Map<String, Object>) map.get("data"));
                    } else {
                        finish();
                    }
                } catch (JSONException e) {

                }
            }

            if (msg.what == HANDLER_WHAT_FOR_SUBMIT) {
                try {
                    HttpUtils httpUtils = (HttpUtils) msg.obj;
                    byte[] datas = httpUtils.getData();
                    String jsonString = new String(datas);
                    Map<String, Object> map = new HashMap<String, Object>();
                    JSONObject jsonObject = new JSONObject(jsonString);
                    map = JsonHelper.jsonObjectToMap(jsonObject, map);
                    String strValue = map.get("hasValue").toString();
                    if (strValue.toLowerCase().equals("true")) {//更新登陆信息
                        // The user object is read twice: as JSON to pull userLoginInfo for the
                        // user cache, and as the converted map to replace the cached model user.
                        JSONObject obj = jsonObject.getJSONObject("data");
                        JSONObject json = new JSONObject(
                                obj.getString("user"));
                        String userLoginInfo = json.getString("userLoginInfo");
                        NewFoxAppManager.getInstance().saveUserCache(
                                ModelSignUpUpdateActivity.this, userLoginInfo);
                        Map<String, Object> mMap = (Map<String, Object>) ((Map<String, Object>) map
                                .get("data")).get("user");
                        NewFoxAppManager.getInstance().setModelUser(mMap);
                        // Uploads are queued only after the server accepts the profile; finish can
                        // follow at once because the upload queue is held by NewFoxAppManager, not
                        // this activity.
                        uploadImg();
                        finish();
                    } else {
                        // A rejected submit, like a parse failure below, re-enables the button so
                        // the user can retry.
                        btnSubmit.setEnabled(true);
                    }
                } catch (JSONException e) {
                    btnSubmit.setEnabled(true);
                }
            } else {
                // Any message other than a submit reply, including the init reply, also re-enables
                // the button if it was disabled.
                if (btnSubmit.isEnabled() == false)
                    btnSubmit.setEnabled(true);
            }
        }

    };

    /**
     * Builds one tile per pImgs entry with at least one image, using only that entry's first
     * image. Each tile's ImageView carries three tags, part id, image id and a 1-based index, that
     * ImageClickListener and onActivityResult read later. Example: parts A with two images, B with
     * none and C with one give tiles A at index 1 and C at index 2, and partsNames ends as "C,"
     * because the first tile's name is skipped and each later name gets a trailing comma.
     */
    @SuppressWarnings("unchecked")
    private void createPartImg(Map<String, Object> data) {
        Map<String, Object> modelUser = (Map<String, Object>) data
                .get("result");
        List<Map<String, Object>> pimgs = (List<Map<String, Object>>) modelUser
                .get("pImgs");
        // mcid is parsed with Integer.parseInt, so it must fit in an int even though the field is
        // long.
        mcid = Integer.parseInt(data.get("mcid").toString());

        // onCreate normally sets inflater already; this covers a null.
        if (inflater == null)
            inflater = LayoutInflater.from(this);
        int imgIndex = 0;
        String partsNames = "";
        for (Map<String, Object> map : pimgs) {
            List<Map<String, Object>> imgsList = (List<Map<String, Object>>) map
                    .get("partImgs");
            if (imgsList.size() > 0) {
                imgIndex++;
                View child = inflater.inflate(
                        R.layout.tmp_model_sign_up_pic_item, null);
                TextView txtTip = (TextView) child.findViewWithTag("tip");
                ImageView img = (ImageView) child.findViewWithTag("img");

                Map<String, Object> imgInfo = imgsList.get(0);
                String partId = imgInfo.get("pId").toString();
                String partName = imgInfo.get("partName").toString();
                String url = imgInfo.get("path").toString();
                String imgId = imgInfo.get("partImgId").toString();
                if (imgIndex != 1)
                    partsNames += partName + ",";

                txtTip.setText(partName);

                img.setTag(R.string.model_signup_img_part_id_tag, partId);
                img.setTag(R.string.model_signup_img_id_tag, imgId);
                // The index tag is stored as a boxed Integer, which onActivityResult casts
                // straight back.
                img.setTag(R.string.model_signup_img_index_tag, imgIndex);

                img.setOnClickListener(new ImageClickListener(Integer
                        .parseInt(partId)));
                layout.addView(child);
                HttpUtils httpUtils = new HttpUtils();
                // Loads the remote image into the tile asynchronously, so the tile appears before
                // its picture.
                httpUtils.repeatBindImageAsynLoadCache(url, img, true);
            }
        }
        txtProudPart.setText(partsNames);
    }

    /**
     * 根据部位图片信息上传图片
     */
    private void uploadImg() {
        // Each pending pick becomes one task with form key file; the query carries the base user
        // id, part id, isPlayer and the id of the image it replaces. start is called once after
        // all tasks are added, even when partImgs is empty.
        String uid = NewFoxAppManager.getInstance().getBaseUser().get("BUA_Id")
                .toString();
        for (Map<String, Object> map : partImgs) {
            String urlString = getString(R.string.url_webroot)
                    + getString(R.string.action_model_UploadPartImgs)
                    + "?uId=" + uid + "&pId="
                    + map.get("partId").toString() + "&isPlayer="
                    + isPlayer + "&partImgId=" + map.get("imgId");
            String key = "file";
            NewFoxAppManager.getInstance().getMulFileUpload().addTask(urlString, key,
                    map.get("filePath").toString());
        }
        NewFoxAppManager.getInstance().getMulFileUpload().start(5);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Registers this screen with the app-wide manager.
        NewFoxAppManager.getInstance().addActivity(this);
        // Must come before setContentView, which Android requires for window features.
        this.requestWindowFeature(Window.FEATURE_NO_TITLE);
        this.setContentView(R.layout.model_sign_update_up);

        // sjid becomes the id as text only when positive, e.g. 12 gives "12"; zero or negative
        // leaves it empty, keeping the default title and sending an empty sjid.
        int sid = getIntent().getIntExtra("sjid", 0);
        isEditConInfo = getIntent().getBooleanExtra("isEditConInfo", false);

        String sjid = "";
        // Positive imgStatus marks a player and negative clears it; zero keeps the default false.
        int uploadImgStatus = getIntent().getIntExtra("imgStatus", 0);
        if (uploadImgStatus > 0) {
            isPlayer = true;
        }
        if (uploadImgStatus < 0) {
            isPlayer = false;
        }
        if (sid > 0) {
            sjid += sid;
        }

        if (sjid.length() > 0) {
            ((TextView) findViewById(R.id.txt_model_signUpdate_title))
                    .setText("魅丽秀大赛用户信息更新");
        }

        this.txtProudPart = (EditText) findViewById(R.id.editText_model_signUpdate_proud);
        this.txtProudPart.setOnClickListener(this);
        this.txtProudPart.setOnFocusChangeListener(this);

        this.txtChoiceBirthday = (EditText) findViewById(R.id.editText_model_signUpdate_birthday);
        this.txtChoiceBirthday.setOnClickListener(this);
        this.txtChoiceBirthday.setOnFocusChangeListener(this);

        this.txtName = (EditText) findViewById(R.id.editText_model_signUpdate_name);
        this.txtNickName = (EditText) findViewById(R.id.editText_model_signUpdate_nickname);
        this.txtHeight = (EditText) findViewById(R.id.editText_model_signUpdate_height);
        this.txtWeight = (EditText) findViewById(R.id.editText_model_signUpdate_weight);
        this.txtQQ = (EditText) findViewById(R.id.editText_model_signUpdate_qq);
        this.txtTel = (EditText) findViewById(R.id.editText_model_signUpdate_tel);
        this.txtDesc = (EditText) findViewById(R.id.editText_model_signUpdate_desc);

        this.btnSubmit = (Button) findViewById(R.id.btn_model_signUpdate_submit);
        this.btnSubmit.setOnClickListener(this);

        this.btnReturnBack = (ImageButton) findViewById(R.id.imageButton_modelSignUpdate_returnBack);
        this.btnReturnBack.setOnClickListener(this);

        this.group = (RadioGroup) findViewById(R.id.radioGroup_model_signUpdate_sex);
        RadioButton manbtn = (RadioButton) findViewById(R.id.radioButton_model_signUpdate_man);
        RadioButton womanbtn = (RadioButton) findViewById(R.id.radioButton_model_signUpdate_woman);

        // Prefills the form from the cached model user; every key read below must be present and
        // non-null, or toString throws.
        Map<String, Object> modelUser = NewFoxAppManager.getInstance()
                .getModelUser();

        Map<String, Object> userInfo = modelUser;
        this.txtName.setText(userInfo.get("MU_Name").toString());
        this.txtChoiceBirthday.setText(userInfo.get("MU_BirthDay").toString());
        this.txtNickName.setText(userInfo.get("MU_NickName").toString());
        this.txtHeight.setText(userInfo.get("MU_Height").toString());
        this.txtWeight.setText(userInfo.get("MU_Weight").toString());
        this.txtQQ.setText(userInfo.get("MU_QQ").toString());
        this.txtDesc.setText(userInfo.get("MU_Intro").toString());
        this.txtTel.setText(userInfo.get("MU_Tel").toString());
        // mid, the model user's BUA_Id, is sent as uid in the init request, while submit and
        // uploads use the base user's BUA_Id.
        mid = Integer.parseInt(userInfo.get("BUA_Id").toString());
        // Sex is kept as a boolean string: "false" checks the woman button, any other value checks
        // the man button, so one is always checked.
        if (userInfo.get("MU_Sex").toString().equals("false")) {// 女性
            womanbtn.setChecked(true);
            manbtn.setChecked(false);
        } else {
            womanbtn.setChecked(false);
            manbtn.setChecked(true);
        }
        this.layout = (LinearLayout) findViewById(R.id.linearLayout_model_signUpdate_replaceHolder);
        this.inflater = LayoutInflater.from(this);
        // The spinner is dismissed in uiHandler when the reply arrives.
        this.showLoadProgressDialog(this);
        String urlString = getString(R.string.url_webroot)
                + getString(R.string.action_model_GetModelUserInfo);

        Map<String, Object> parms = new HashMap<String, Object>();
        parms.put("uid", mid);
        parms.put("sjid", sjid);
        HttpUtils httpUtils = new HttpUtils();
        // The reply arrives in uiHandler tagged HANDLER_WHAT_FOR_GET_INIT_DATA.
        httpUtils.httpPostContent(this, urlString, parms, this.uiHandler,
                HANDLER_WHAT_FOR_GET_INIT_DATA, true);
    }

    @Override
    public void onClick(View v) {
        // One listener serves back, the proud-part field, the birthday field and submit; each
        // check is a separate if on the view id.
        if (v.getId() == this.btnReturnBack.getId()) {
            this.finish();
        }

        if (v.getId() == this.txtProudPart.getId()) {
        }

        // Click covers taps on an already focused birthday field, where onFocusChange does not
        // fire again.
        if (v.getId() == this.txtChoiceBirthday.getId()) {
            showChoiceBirthday();
        }

        // 提交按钮
        if (this.btnSubmit.getId() == v.getId()) {
            String name = this.txtName.getText().toString();
            String nickname = txtNickName.getText().toString();
            String birthday = txtChoiceBirthday.getText().toString();
            String height = txtHeight.getText().toString();
            String weight = txtWeight.getText().toString();
            String tel = txtTel.getText().toString();
            String des = txtDesc.getText().toString();
            String qq = txtQQ.getText().toString();
            // Every required field is checked before stopping so all errors show together; QQ and
            // description may be empty.
            boolean isPass = true;
            if (name.length() == 0) {
                txtName.setError("姓名不能为空");
                isPass = false;
            }
            if (nickname.length() == 0) {
                txtNickName.setError("昵称不能为空");
                isPass = false;
            }
            if (birthday.length() == 0) {
                txtChoiceBirthday.setError("生日不能为空");
                isPass = false;
            }
            if (height.length() == 0) {
                txtHeight.setError("身高不能为空");
                isPass = false;
            }
            if (weight.length() == 0) {
                txtWeight.setError("体重不能为空");
                isPass = false;
            }

            if (tel.length() == 0) {
                txtTel.setError("手机号码不能为空");
                isPass = false;
            }

            if (isPass) {
                // onCreate always checks one sex button, so findViewById here finds a RadioButton.
                int checkedId = group.getCheckedRadioButtonId();
                RadioButton radioButton = (RadioButton) findViewById(checkedId);
                String strSex = radioButton.getText().toString();
                // sex is true only when the checked button's text equals the male label, matching
                // onCreate, where a non-"false" MU_Sex checks the man button.
                boolean sex = strSex.equals("男");

                Map<String, Object> parms = new HashMap<String, Object>();
                parms.put("MU_Name", name);
                parms.put("MU_NickName", nickname);
                parms.put("MU_Sex", sex);
                parms.put("MU_BirthDay", birthday);
                parms.put("MU_Height", height);
                parms.put("MU_Weight", weight);
                parms.put("MU_QQ", qq);
                parms.put("MU_Tel", tel);
                parms.put("MU_Intro", des);
                String uid = NewFoxAppManager.getInstance().getBaseUser()
                        .get("BUA_Id").toString();
                parms.put("BUA_Id", uid);

                // Example: picks (a.jpg, part 3, imgId 10) and (b.jpg, part 5, imgId 11) give
                // imgNames "a.jpg|3,b.jpg|5" and deleteImgs "10,11" after the trailing comma is
                // cut; no picks send two empty strings.
                String imgNames = "";
                String deleteImgs = "";
                for (Map<String, Object> item : partImgs) {
                    imgNames += item.get("imgName") + "|"
                            + item.get("partId") + ",";
                    deleteImgs += item.get("imgId") + ",";
                }
                if (imgNames.length() > 0) {
                    imgNames = imgNames.substring(0, imgNames.length() - 1);
                } else
                    imgNames = "";
                if (deleteImgs.length() > 0) {
                    deleteImgs = deleteImgs
                            .substring(0, deleteImgs.length() - 1);
                } else
                    deleteImgs = "";
                
                parms.put("imgNames", imgNames);
                parms.put("deleteImgs", deleteImgs);

                if (this.isEditConInfo) {
                    parms.put("mcid", mcid);
                }

                this.showLoadProgressDialog(this);
                String urlString = getString(R.string.url_webroot)
                        + getString(R.string.action_model_EditModelUserInfo);
                this.showLoadProgressDialog(this);
                HttpUtils httpUtils = new HttpUtils();
                httpUtils.httpPostContent(this, urlString, parms, uiHandler,
                        HANDLER_WHAT_FOR_SUBMIT, true);
                // Disabled until uiHandler re-enables it or the screen closes, so one submit
                // cannot be sent twice.
                btnSubmit.setEnabled(false);
            }// if
        }
    }

    @Override
    public void onFocusChange(View v, boolean hasFocus) {
        if (v.getId() == this.txtProudPart.getId()) {
        }

        if (v.getId() == this.txtChoiceBirthday.getId()) {
            // Opens the picker only on gaining focus, not on losing it.
            if (hasFocus) {
                showChoiceBirthday();
            }
        }
    }

    /**
     * 出生年月选择
     */
    private void showChoiceBirthday() {
        // Date text is year-month-day without zero padding; DatePicker months are 0-based, hence
        // the +1, so 1995, month index 2, day 7 gives "1995-3-7".
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle("请选择生日");
        View view = LayoutInflater.from(this).inflate(
                R.layout.tmp_model_date_picker, null);
        // The picker is found by tag in the inflated layout, not by id.
        final DatePicker datePicker = (DatePicker) view
                .findViewWithTag("pickerBirthday");
        builder.setView(view);
        // Cancel only closes the dialog and leaves the field unchanged.
        builder.setNegativeButton("取消", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });

        builder.setPositiveButton("确定", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                int year = datePicker.getYear();
                int month = datePicker.getMonth() + 1;
                int day = datePicker.getDayOfMonth();
                String date = year + "-" + month + "-" + day;
                txtChoiceBirthday.setText(date);
                dialog.dismiss();
            }
        });
        builder.create().show();

    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only RESULT_OK is handled; a cancelled camera leaves tmpCameraInfo filled until the next
        // camera launch overwrites it.
        if (resultCode == RESULT_OK) {
            if (requestCode == REQUEST_CHOICE_CAMERA) {
                // The camera writes to the path chosen at launch, so the result relies on
                // tmpCameraInfo and ignores data.
                if (tmpCameraInfo.size() > 0) {
                    String partId = tmpCameraInfo.get("partId").toString();
                    String filePath = tmpCameraInfo.get("filePath").toString();
                    String fileName = tmpCameraInfo.get("fileName").toString();
                    String imgId = tmpCameraInfo.get("imgId").toString();

                    // Cleared before use so one capture is handled once.
                    tmpCameraInfo.clear();

                    Integer imgIndex = (Integer) this.tImageView
                            .getTag(R.string.model_signup_img_index_tag);
                    Map<String, Object> map = new HashMap<String, Object>();
                    map.put("partId", partId);
                    map.put("index", imgIndex);
                    map.put("imgId", imgId);

                    // User id is parsed as int, then widened for the new image name.
                    long uid = Integer.parseInt(NewFoxAppManager
                            .getInstance().getBaseUser().get("BUA_Id")
                            .toString());
                    String newImgName = FshImageNameHelper
                            .createNewImgName(uid);
                    // A compressed copy goes to the cache and to CAMERA_PATH under the new name;
                    // that copy is what gets uploaded, and the raw capture is deleted below.
                    Bitmap bitmap = ImageHelper.compressImage(filePath, 80);
                    CacheHelper.saveBitmap(bitmap, newImgName);
                    ImageHelper.saveBitmap(bitmap,
                            FSHConstant.CAMERA_PATH, newImgName);

                    map.put("filePath", FSHConstant.CAMERA_PATH
                            + newImgName);
                    map.put("imgName", newImgName);

                    File file = new File(filePath);
                    file.delete();

                    this.tImageView.setImageBitmap(bitmap);
                    // Drops an earlier pick for the same tile before adding this one, so each tile
                    // index keeps at most one pending entry.
                    distinctUpdateImg(imgIndex);

                    partImgs.add(map);
                }
            }
            // The gallery pick is resolved to a file path and resized, and the picked file is left
            // in place; any exception, including a null data intent, discards the pick with no
            // message.
            if (requestCode == REQUEST_CHOICE_PHONES) {
                try {
                    Uri uri = data.getData();
                    long uid = Integer.parseInt(NewFoxAppManager
                            .getInstance().getBaseUser().get("BUA_Id")
                            .toString());
                    String newImgName = FshImageNameHelper
                            .createNewImgName(uid);
                    String filePath = ImageHelper.getPath(this, uri);
                    Bitmap bitmap = ImageHelper.revitionImageSize(filePath);
                    CacheHelper.saveBitmap(bitmap,
                            newImgName);
                    ImageHelper.saveBitmap(bitmap,FSHConstant.CAMERA_PATH, newImgName);
                    this.tImageView.setImageBitmap(bitmap);

                    Integer imgIndex = (Integer) this.tImageView
                            .getTag(R.string.model_signup_img_index_tag);
                    Map<String, Object> map = new HashMap<String, Object>();
                    // partId is an Integer here and a String on the camera path; both are only
                    // used through toString.
                    map.put("partId", tPartId);
                    map.put("filePath", FSHConstant.CAMERA_PATH
                            + newImgName);
                    map.put("index", imgIndex);
                    String imgId = this.tImageView.getTag(
                            R.string.model_signup_img_id_tag).toString();
                    map.put("imgId", imgId);
                    map.put("imgName", newImgName);

                    distinctUpdateImg(imgIndex);
                    partImgs.add(map);
                } catch (Exception e) {
                }
            }
        }
    }

    /**
     * 移除同一图片位置上已选的待上传图片
     */
    private void distinctUpdateImg(Integer index) {
        // Removes the first pending entry whose index matches; the empty starting map marks that
        // nothing matched.
        Map<String, Object> reupload = new HashMap<String, Object>();
        for (Map<String, Object> map : partImgs) {
            Integer idx = (Integer) map.get("index");
            if (index == idx) {
                reupload = map;
                break;
            }
        }
        if (reupload.size() > 0) {
            partImgs.remove(reupload);
        }
    }

    /**
     * Per-tile listener holding the tile's part id; it stores the tapped view in tImageView before
     * the dialog so the later result can find it.
     */
    class ImageClickListener implements View.OnClickListener {
        private int partId;

        public ImageClickListener(int paramInt) {
            this.partId = paramInt;
        }

        public void onClick(View v) {
            tImageView = (ImageView) v;
            // Item 0 starts the camera, item 1 the gallery.
            String[] mItems = { "相机", "相册" };
            AlertDialog.Builder builder = new AlertDialog.Builder(ModelSignUpUpdateActivity.this);
            builder.setTitle("选择图片来源");
            builder.setItems(mItems, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    if (which == 0) {
                        String rootPath =
                                FSHConstant.CAMERA_PATH;
                        File dir = new File(rootPath);
                        // The directory is created first because the camera writes its output file
                        // there.
                        if (!dir.exists()) {
                            dir.mkdirs();
                        }

                        // Names the capture from the current local time with a .jpg suffix.
                        String photoName = DateFormat
                                .format("yyyyMMdd_hhmmss",
                                        Calendar.getInstance(Locale.CHINA))
                                + ".jpg";
                        File file = new File(rootPath, photoName);
                        Intent cameraintent = new Intent(
                                MediaStore.ACTION_IMAGE_CAPTURE);
                        cameraintent.putExtra(MediaStore.EXTRA_OUTPUT,
                                Uri.fromFile(file));
                        // Saved now because the capture result arrives later in onActivityResult.
                        tmpCameraInfo.put("partId", partId);
                        tmpCameraInfo.put("filePath", rootPath + photoName);
                        tmpCameraInfo.put("fileName", photoName);
                        String imgId = tImageView.getTag(
                                R.string.model_signup_img_id_tag).toString();
                        tmpCameraInfo.put("imgId", imgId);
                        startActivityForResult(cameraintent,
                                REQUEST_CHOICE_CAMERA);
                    } else if (which == 1) {
                        Intent intent = new Intent();
                        intent.setType("image/*");
                        intent.setAction(Intent.ACTION_GET_CONTENT);
                        // The gallery path keeps the part id and image id in fields instead of
                        // tmpCameraInfo.
                        tPartId = partId;
                        String imgId = tImageView.getTag(
                                R.string.model_signup_img_id_tag).toString();
                        tImgId = Integer.parseInt(imgId);
                        startActivityForResult(intent, REQUEST_CHOICE_PHONES);
                    }
                }
            });
            builder.create().show();
        }
    }
}
