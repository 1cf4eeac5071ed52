/*
 * Edits a user's profile fields and head image and saves them on the server in two requests.
 * onCreate resolves the uid and fills the form. Confirm disables the button, shows a progress
 * dialog and posts the fields. The handler then receives each reply, stores it through saveUser,
 * and either uploads the pending image (whose reply goes through saveUser again) or finishes
 * through goNext. headImgPath and the confirm button's enabled state link the choose, save and
 * retry steps. Each failure the handler sees re-enables confirm so the user can try again.
 */
package com.valvatra.newfoxlife;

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
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.Toast;

import com.brasavel.CommonUtils.FSHConstant;
import com.brasavel.CommonUtils.ImageHelper;
import com.brasavel.HttpUtils.HttpUtils;
import com.brasavel.jsonHelper.JsonHelper;
import com.valvatra.newfoxlife.baseActivity.FoxBaseActivity;
import com.valvatra.newfoxlife.baseActivity.NewFoxAppManager;
import com.valvatra.newfoxlife.commons.FshImageNameHelper;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

/**
 * 类说明：完善个人资料（注册流程的最后一步，也从“我的”页面的头像进入）
 * The form is filled from the current fox user and the extras; confirm posts the fields under
 * their FUA_* names, then uploads a newly chosen head image. Both replies carry the whole user
 * record, as login does, and become the current fox user.
 */
public class RegisterPerfectInformationActivity extends FoxBaseActivity implements View.OnClickListener {
    /**
     * "2" when opened from the Mine tab; the registration flow passes LoginActivity's "1" (or
     * null) and goes on to LoginActivity when done.
     */
    private String passID;
    /**
     * The user id is sent with the fields post, put in the upload's query string, and used to name
     * the saved image.
     */
    private int uid;

    private ImageButton btnBack;
    private ImageView headImageView;
    private EditText editNickName;
    private EditText editSignature;
    private EditText editBirthday;
    private EditText editConstellation;
    private EditText editInterest;
    private EditText editPhoneNum;
    private EditText editEmail;
    private EditText editQQNum;
    private EditText editMicroblogNum;
    private RadioGroup radioGroup;
    private Button btnConfirm;

    /**
     * The chosen head image saved under CAMERA_PATH, waiting for upload; null when none was chosen.
     */
    private String headImgPath = null;

    /**
     * The camera writes its picture to this fixed file in CAMERA_PATH. The file is deleted once it
     * has been compressed.
     */
    private final String CAMERA_TEMP_NAME = "tempHead.jpg";
    private final int REQUEST_CODE_FOR_CAMERA = 1;
    private final int REQUEST_CODE_FOR_ALBUM = 2;
    /**
     * These are the what codes the HTTP calls reply with. The handler treats any other code as a
     * failure.
     */
    private final int HANDLER_WHAT_FOR_UPDATE_ACCOUNT = 34;
    private final int HANDLER_WHAT_FOR_UPDATE_LOGO = 51;

    /**
     * The handler is created with the activity on the main thread, so handleMessage runs there and
     * may touch views and dialogs.
     */
    @SuppressLint("HandlerLeak")
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            if (msg.what == HANDLER_WHAT_FOR_UPDATE_ACCOUNT) {
                if (saveUser((HttpUtils) msg.obj)) {
                    // A non-null path means an image was chosen but not yet uploaded. It is
                    // uploaded only after the fields were saved.
                    if (headImgPath != null) {
                        uploadHeadImage();
                    } else {
                        saveComplete();
                    }
                } else {
                    saveFailed();
                }
            } else if (msg.what == HANDLER_WHAT_FOR_UPDATE_LOGO) {
                if (saveUser((HttpUtils) msg.obj)) {
                    // The path is cleared only after the upload succeeds. While the upload keeps
                    // failing it stays set, so pressing confirm again re-sends the fields and then
                    // retries the upload.
                    headImgPath = null;
                    saveComplete();
                } else {
                    saveFailed();
                }
            } else {
                // Network or server failure (HttpUtils already showed its toast).
                saveFailed();
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // passID is read before anything else so goNext can use it. requestWindowFeature must come
        // before setContentView.
        Intent intent = getIntent();
        passID = intent.getStringExtra("passID");
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        super.onCreate(savedInstanceState);
        NewFoxAppManager.getInstance().addActivity(this);
        setContentView(R.layout.fox_register_perfect_information_activity);

        btnBack = (ImageButton) findViewById(R.id.imageButton_register_perfect_information_back);
        btnBack.setOnClickListener(this);
        headImageView = (ImageView) findViewById(R.id.imageView_register_perfect_information_head);
        headImageView.setOnClickListener(this);
        editNickName = (EditText) findViewById(R.id.editText_register_perfect_information_nickName);
        editSignature = (EditText) findViewById(R.id.editText_register_perfect_information_signature);
        editBirthday = (EditText) findViewById(R.id.editText_register_perfect_information_birthday);
        editConstellation = (EditText) findViewById(R.id.editText_register_perfect_information_constellation);
        editInterest = (EditText) findViewById(R.id.editText_register_perfect_information_interest);
        editPhoneNum = (EditText) findViewById(R.id.editText_register_perfect_information_phoneNum);
        editEmail = (EditText) findViewById(R.id.editText_register_perfect_information_email);
        editQQNum = (EditText) findViewById(R.id.editText_register_perfect_information_QQNum);
        editMicroblogNum = (EditText) findViewById(R.id.editText_register_perfect_information_microblogNum);
        radioGroup = (RadioGroup) findViewById(R.id.radioGroup_register_perfect_information);
        btnConfirm = (Button) findViewById(R.id.button_register_perfect_information_confirm);
        btnConfirm.setOnClickListener(this);

        // The registration flow names the new user; from the Mine tab it is the logged-in user.
        if (intent.hasExtra("id")) {
            uid = intent.getIntExtra("id", 0);
        } else {
            // With no id extra, the user id is the logged-in base user's BUA_Id text parsed as a
            // number.
            uid = Integer.parseInt(NewFoxAppManager.getInstance().getBaseUser().get("BUA_Id").toString());
        }

        bindUserInfo(intent);
    }

    /**
     * Fills the form from the current fox user; the registration extras (nickName, num, sex)
     * take precedence.
     */
    private void bindUserInfo(Intent intent) {
        Map<String, Object> foxUser = NewFoxAppManager.getInstance().getFoxUser();
        boolean isMan = true;
        // The default head is shown first and is replaced if a stored logo loads.
        headImageView.setImageResource(R.drawable.register_perfect_information_default_head);
        if (foxUser != null) {
            setText(editNickName, foxUser, "FUA_NickName");
            setText(editSignature, foxUser, "FUA_Signature");
            setText(editBirthday, foxUser, "FUA_Birthday");
            setText(editConstellation, foxUser, "FUA_Constellation");
            setText(editInterest, foxUser, "FUA_Hobby");
            setText(editPhoneNum, foxUser, "FUA_Tel");
            setText(editEmail, foxUser, "FUA_Email");
            setText(editQQNum, foxUser, "FUA_QQ");
            setText(editMicroblogNum, foxUser, "FUA_Microblog");
            if (foxUser.get("FUA_Sex") != null) {
                // JsonHelper stores values as text, so "true" means male and any other text gives
                // false.
                isMan = Boolean.parseBoolean(foxUser.get("FUA_Sex").toString());
            }
            if (foxUser.get("FUA_Logo") != null && foxUser.get("FUA_Logo").toString().length() > 0) {
                new HttpUtils().repeatBindImageAsynLoadCache(foxUser.get("FUA_Logo").toString(), headImageView, true, 120);
            }
        }
        // The registration extras are applied after the stored user, so they override the stored
        // fields.
        if (intent.getStringExtra("nickName") != null) {
            editNickName.setText(intent.getStringExtra("nickName"));
        }
        if (intent.getStringExtra("num") != null) {
            editPhoneNum.setText(intent.getStringExtra("num"));
        }
        if (intent.hasExtra("sex")) {
            isMan = intent.getBooleanExtra("sex", true);
        }
        // The group holds 女 then 男.
        ((RadioButton) radioGroup.getChildAt(isMan ? 1 : 0)).setChecked(true);
    }

    /**
     * Missing keys leave the field as the layout set it.
     */
    private void setText(EditText editText, Map<String, Object> map, String key) {
        if (map.get(key) != null) {
            editText.setText(map.get(key).toString());
        }
    }

    @Override
    public void onClick(View v) {
        // Back also goes through goNext, so in the registration flow it continues to LoginActivity
        // instead of returning.
        if (v.getId() == btnBack.getId()) {
            goNext();
        }
        if (v.getId() == headImageView.getId()) {
            chooseHeadImage();
        }
        if (v.getId() == btnConfirm.getId()) {
            // The trim makes a name of only spaces count as empty. The error shows on the field
            // and nothing is sent.
            if (editNickName.getText().toString().trim().length() == 0) {
                editNickName.setError("请输入昵称");
                return;
            }
            // Enabled again only when a save fails, so a save is sent once.
            btnConfirm.setEnabled(false);
            updateAccount();
        }
    }

    /**
     * 选择头像：相机或相册
     */
    private void chooseHeadImage() {
        final String[] mItems = new String[] { "相机", "相册" };
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle("选择头像");
        builder.setItems(mItems, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Item 0 is the camera and item 1 is the album, matching the order of mItems.
                if (which == 0) {
                    // The directory is created so the camera app can write to the output file.
                    File dir = new File(FSHConstant.CAMERA_PATH);
                    if (!dir.exists()) {
                        dir.mkdirs();
                    }
                    Intent cameraIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                    // Because an output file is given, the result is read back from that file
                    // rather than from the returned intent.
                    cameraIntent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(new File(FSHConstant.CAMERA_PATH, CAMERA_TEMP_NAME)));
                    startActivityForResult(cameraIntent, REQUEST_CODE_FOR_CAMERA);
                } else if (which == 1) {
                    Intent intent = new Intent();
                    intent.setType("image/*");
                    intent.setAction(Intent.ACTION_GET_CONTENT);
                    startActivityForResult(intent, REQUEST_CODE_FOR_ALBUM);
                }
            }
        });
        builder.create().show();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // On a cancelled pick, any earlier choice and preview stay as they were.
        if (resultCode != RESULT_OK) {
            return;
        }
        Bitmap bitmap = null;
        if (requestCode == REQUEST_CODE_FOR_CAMERA) {
            String pathString = FSHConstant.CAMERA_PATH + CAMERA_TEMP_NAME;
            bitmap = ImageHelper.compressImage(pathString, 80);
            new File(pathString).delete();
        } else if (requestCode == REQUEST_CODE_FOR_ALBUM && data != null && data.getData() != null) {
            bitmap = ImageHelper.compressImage(this, data.getData(), 80);
        }
        // If compression or picking yields no bitmap, nothing changes.
        if (bitmap == null) {
            return;
        }
        // Saved under a new name, which is the file name the upload sends.
        String newImgName = FshImageNameHelper.createNewImgName(uid);
        ImageHelper.saveBitmap(bitmap, FSHConstant.CAMERA_PATH, newImgName);
        headImgPath = FSHConstant.CAMERA_PATH + newImgName;
        // Shows the rounded preview at once, before anything is uploaded.
        headImageView.setImageBitmap(ImageHelper.toRoundCorner(bitmap, 120));
    }

    /**
     * 提交资料
     */
    private void updateAccount() {
        String urlString = getString(R.string.url_webroot) + getString(R.string.action_updateFoxUserAccount);
        Map<String, Object> map = new HashMap<String, Object>();
        map.put("id", uid);
        // Only the nickname is trimmed; the other fields are sent exactly as typed.
        map.put("FUA_NickName", editNickName.getText().toString().trim());
        // Index 1 is 男, so true means male. This matches how bindUserInfo reads FUA_Sex and which
        // button it checks.
        map.put("FUA_Sex", radioGroup.indexOfChild(radioGroup.findViewById(radioGroup.getCheckedRadioButtonId())) == 1);
        map.put("FUA_Signature", editSignature.getText().toString());
        map.put("FUA_Birthday", editBirthday.getText().toString());
        map.put("FUA_Constellation", editConstellation.getText().toString());
        map.put("FUA_Hobby", editInterest.getText().toString());
        map.put("FUA_Tel", editPhoneNum.getText().toString());
        map.put("FUA_Email", editEmail.getText().toString());
        map.put("FUA_QQ", editQQNum.getText().toString());
        map.put("FUA_Microblog", editMicroblogNum.getText().toString());
        // The dialog is closed again in saveFailed or saveComplete.
        showLoadProgressDialog(this);
        new HttpUtils().httpPostContent(this, urlString, map, handler, HANDLER_WHAT_FOR_UPDATE_ACCOUNT, true);
    }

    /**
     * 上传头像
     */
    private void uploadHeadImage() {
        String urlString = getString(R.string.url_webroot) + getString(R.string.action_updateFoxUserLogo) + "?id=" + uid;
        // The image is sent as the part named "file". Its reply arrives as
        // HANDLER_WHAT_FOR_UPDATE_LOGO.
        new HttpUtils().uploadFile(this, new File(headImgPath), "file", urlString, handler, HANDLER_WHAT_FOR_UPDATE_LOGO, true);
    }

    /**
     * Reads a reply shaped like the login reply. On success its foxUser becomes the current fox
     * user, and, for a logged-in user, the reply replaces the cached login.
     */
    private boolean saveUser(HttpUtils httpUtils) {
        // The reply bytes are decoded with the platform's default charset.
        String jsonString = new String(httpUtils.getData());
        try {
            JSONObject jsonObject = new JSONObject(jsonString);
            // Any hasValue text other than "true" (in any letter case) counts as failure. A
            // missing key throws and is caught below, also giving false.
            if (Boolean.parseBoolean(jsonObject.getString("hasValue"))) {
                Map<String, Object> data = new HashMap<String, Object>();
                data = JsonHelper.jsonObjectToMap(jsonObject.getJSONObject("data"), data);
                NewFoxAppManager.getInstance().setFoxUser((Map<String, Object>) data.get("foxUser"));
                // A user still registering has not logged in; LoginActivity caches the login.
                if (NewFoxAppManager.getInstance().isLogin()) {
                    // The raw reply text is cached, in the same shape as a login reply.
                    NewFoxAppManager.getInstance().saveUserCache(this, jsonString);
                }
                return true;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }

    private void dismissProgressDialog() {
        // progressDialog belongs to the base activity and is set by showLoadProgressDialog.
        if (progressDialog != null) {
            progressDialog.dismiss();
            // Cleared so the next save shows the dialog again.
            progressDialog = null;
        }
    }

    private void saveFailed() {
        dismissProgressDialog();
        // Undoes the disable done on confirm so the user can retry.
        btnConfirm.setEnabled(true);
        Toast.makeText(this, "保存失败", Toast.LENGTH_SHORT).show();
    }

    private void saveComplete() {
        dismissProgressDialog();
        Toast.makeText(this, "保存成功", Toast.LENGTH_SHORT).show();
        goNext();
    }

    /**
     * From the Mine tab this screen just closes; the registration flow goes on to LoginActivity,
     * as RegisterChooseTagsActivity's "以后完善" does.
     */
    private void goNext() {
        // Written as "2".equals(passID), so a null passID counts as the registration flow.
        if (!"2".equals(passID)) {
            Intent intent = new Intent(this, LoginActivity.class);
            startActivity(intent);
        }
        // The screen finishes in both cases.
        finish();
    }
}
