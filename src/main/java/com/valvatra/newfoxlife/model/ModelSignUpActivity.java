/*
 * Runs a form where the user signs up for, or edits, a model-show profile, and queues one photo
 * upload per chosen body part. onCreate fills the form from the cached users and requests the
 * parts list, which uiHandler keeps so showChoicePart can open the part chooser. onActivityResult
 * turns the chosen parts into photo slots, and each slot's ImageClickListener starts a camera or
 * gallery pick whose result lands in partImgs. Submitting posts the form with the image names. On
 * success uiHandler caches the returned user, calls uploadImg to queue the files and finishes with
 * result code 2.
 */
package com.valvatra.newfoxlife.model;

import android.annotation.SuppressLint;
import android.app.Activity;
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
import android.widget.Toast;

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
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Activity that also listens to clicks and focus changes on its own views; onClick routes every
 * click by comparing view ids.
 */
@SuppressLint("DefaultLocale")
public class ModelSignUpActivity extends ModelBaseActivity implements View.OnClickListener,View.OnFocusChangeListener {
	private LinearLayout layout = null;
	private LayoutInflater inflater = null;
	private final int HANDLER_WHAT_FOR_GET_PART=1;
	/**
	 * Raw JSON of the parts list. It stays empty until a server reply reports hasValue true, and
	 * showChoicePart does nothing while it is empty.
	 */
	private String partString="";
	/**
	 * REQUEST_CHOICE_PART is sent to the part chooser, which must answer with RESULT_CHOICE_PART
	 * for the selection to be read.
	 */
	private final int REQUEST_CHOICE_PART=2;
	private final int RESULT_CHOICE_PART=3;
	private final int HANDLER_WHAT_FOR_SUBMIT=4;
	/**
	 * Request codes for the gallery and camera picks; onActivityResult tells them apart only when
	 * the result is RESULT_OK.
	 */
	private final int REQUEST_CHOICE_PHONES=5;//相册
	private final int REQUEST_CHOICE_CAMERA=6;//相机
	//自豪部位
	private LinearLayout txtProudPart=null;
	private TextView ttxtProudPart=null;
	private EditText edtxtProudPart=null;
	//生日
	private EditText txtChoiceBirthday=null;
	private EditText txtName=null;
	private EditText txtNickName=null;
	private EditText txtHeight=null;
	private EditText txtWeight=null;
	private EditText txtQQ=null;
	private EditText txtTel=null;
	private EditText txtDesc=null;
	private Button btnSubmit=null;
	private ImageButton ibtnReturn=null;
	/**
	 * True when the caller passed isSignup; it changes the title and is sent with the form.
	 */
	private boolean isSignup=false;
	/**
	 * Chosen parts keyed by part id as text; submit requires more than one entry.
	 */
	private Map<String,String> proudParts=new HashMap<String, String>();
	/**
	 * Pending photos, one map per pick with partId, index (the slot number), filePath and
	 * fileName; read by submit to build imgNames and by uploadImg.
	 */
	private List<Map<String, Object>> partImgs=new ArrayList<Map<String,Object>>();
	/**
	 * Image view last tapped; photo results are shown here, and its index tag decides which
	 * pending entry they replace.
	 */
	private ImageView tImageView;
	/**
	 * Part id saved for a gallery pick, since the gallery result carries none.
	 */
	private int tPartId;
	/**
	 * Taken from the imgStatus extra: positive sends isPlayer=true, negative sends false, zero
	 * sends an empty value.
	 */
	private int uploadImgStatus;
	/**
	 * Part id, path and name of the file the camera was asked to write, kept across the camera
	 * activity and cleared once used.
	 */
	private Map<String, Object> tmpCameraInfo=new HashMap<String, Object>();
	
	/**
	 * Handles both server replies on the main thread; the progress dialog is dismissed first,
	 * whatever the reply.
	 */
	@SuppressLint("HandlerLeak")
	private Handler uiHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			if(progressDialog!=null){
				progressDialog.dismiss();
			}
			if(msg.what==HANDLER_WHAT_FOR_GET_PART){//获取部位信息，并缓存
				try {
					HttpUtils httpUtils=(HttpUtils) msg.obj;
					byte[] data=httpUtils.getData();
					String jsonString=new String(data);
					Map<String, Object> map=new HashMap<String, Object>();
					JSONObject jo=new JSONObject(jsonString);
					map=JsonHelper.jsonObjectToMap(jo, map);
					// Only a reply whose hasValue reads true, in any letter case, is kept;
					// otherwise partString stays empty and the part chooser cannot open.
					String hasValue=map.get("hasValue").toString();
					if(hasValue.toLowerCase().equals("true")){
						partString=jsonString;
					}
				}catch(JSONException e){
					Toast.makeText(ModelSignUpActivity.this, "部位信息加载失败", Toast.LENGTH_SHORT).show();
				}
			}
			// The else below runs for every message that is not a submit reply, including the
			// parts-list reply, and re-enables the submit button there.
			if(msg.what==HANDLER_WHAT_FOR_SUBMIT)
			{
				try {
					// Re-enabled before parsing so the button works again if the reply fails to
					// parse or reports no value.
					btnSubmit.setEnabled(true);
					HttpUtils httpUtils=(HttpUtils) msg.obj;
					byte[] data=httpUtils.getData();
					String jsonString=new String(data);
					//提交数据
					Map<String, Object> map=new HashMap<String, Object>();
					JSONObject jo=new JSONObject(jsonString);
					map=JsonHelper.jsonObjectToMap(jo, map);
					String hasValue=map.get("hasValue").toString();
					// On success the login info is cached, the returned user becomes the model
					// user and photos are queued; only then does the activity close.
					if(hasValue.toLowerCase().equals("true")){
						JSONObject jsonObject = jo.getJSONObject("data");
						JSONObject userJo = new JSONObject(jsonObject.getString("user"));
						String userLoginInfo=userJo.getString("userLoginInfo");
						//保存缓存登录信息
						NewFoxAppManager.getInstance().saveUserCache(ModelSignUpActivity.this, userLoginInfo);
						Map<String,Object> user = (Map<String, Object>) ((Map)map.get("data")).get("user");
						NewFoxAppManager.getInstance().setModelUser(user);

						// Runs after setModelUser and before finish, since it reads the base user
						// id and partImgs from this activity.
						uploadImg();

						// Result code 2 tells the caller the sign-up succeeded; the activity's own
						// intent is passed back unchanged.
						int RESULT_CODE_FOR_SIGN=2;
						Intent intent=ModelSignUpActivity.this.getIntent();
						ModelSignUpActivity.this.setResult(RESULT_CODE_FOR_SIGN, intent);
						ModelSignUpActivity.this.finish();
					}
				} catch (JSONException e) {
					Toast.makeText(ModelSignUpActivity.this, "提交失败，请稍后重试", Toast.LENGTH_SHORT).show();
				}
			}
			else{
				if(!btnSubmit.isEnabled())
				{
					btnSubmit.setEnabled(true);;
				}
			}
		}
	};
	/**
	 * Queues one upload per entry in partImgs, putting the user id and part id in the query, then
	 * starts the uploader once all tasks are added. With uploadImgStatus 1, uid 7 and part 3, the
	 * query ends in ?uId=7&pId=3&isPlayer=true. If partImgs is empty, no task is added but start
	 * is still called.
	 */
	private void uploadImg()
	{
		String uid=NewFoxAppManager.getInstance().getBaseUser().get("BUA_Id").toString();
		for(Map<String,Object> item:partImgs)
		{
			String isUpdate = "";
			if(uploadImgStatus > 0)
				isUpdate = "true";
			else if(uploadImgStatus < 0)
				isUpdate = "false";

			String urlString=getString(R.string.url_webroot)
					+getString(R.string.action_model_UploadPartImgs)
					+"?uId="+uid+"&pId="+item.get("partId").toString()
					+ "&isPlayer=" + isUpdate;
			String tmpFiePartName="file";
			NewFoxAppManager.getInstance().getMulFileUpload().addTask(urlString, tmpFiePartName, item.get("filePath").toString());
		}

		NewFoxAppManager.getInstance().getMulFileUpload().start(5);
	}
	
	/**
	 * Reads the extras, binds the views and prefills the form, then shows a progress dialog and
	 * requests the parts list, whose reply uiHandler handles.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		NewFoxAppManager.getInstance().addActivity(this);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.model_sign_up);
		//是否是报名
		isSignup=getIntent().getBooleanExtra("isSignup", false);

		uploadImgStatus = getIntent().getIntExtra("imgStatus", 0);

		//变标题
		if(isSignup){
			TextView titleView=(TextView) this.findViewById(R.id.editText_model_signUp_title);
			titleView.setText("魅力秀大赛报名");
		}
		//自豪部位事件监听
		txtProudPart=(LinearLayout) this.findViewById(R.id.jiantou_model_signUpdate_proud);
		txtProudPart.setOnClickListener(this);
		ttxtProudPart=(TextView)findViewById(R.id.editText_model_signUp_kong);
		edtxtProudPart=(EditText) findViewById(R.id.editText_model_signUp_proud);
		edtxtProudPart.setOnClickListener(this);
		//生日事件监听
		txtChoiceBirthday=(EditText) this.findViewById(R.id.editText_model_signUp_birthday);
		txtChoiceBirthday.setOnClickListener(this);
		txtChoiceBirthday.setOnFocusChangeListener(this);
		//基本控件监听
		txtName=(EditText) this.findViewById(R.id.editText_model_signUp_name);
		txtNickName=(EditText) this.findViewById(R.id.editText_model_signUp_nickname);
		txtHeight=(EditText) this.findViewById(R.id.editText_model_signUp_height);
		txtWeight=(EditText) this.findViewById(R.id.editText_model_signUp_weight);
		txtQQ=(EditText) this.findViewById(R.id.editText_model_signUp_qq);
		txtTel=(EditText) this.findViewById(R.id.editText_model_signUp_tel);
		txtDesc=(EditText) this.findViewById(R.id.editText_model_signUp_desc);
		btnSubmit=(Button) this.findViewById(R.id.btn_model_signUp_submit);
		btnSubmit.setOnClickListener(this);
		//基本控件监听
		ibtnReturn=(ImageButton) this.findViewById(R.id.imageButton_modelSignUp_returnBack);
		ibtnReturn.setOnClickListener(this);
		
		//加载用户基本信息
		String baseTel=NewFoxAppManager.getInstance().getBaseUser().get("BUA_Account").toString();
		// The account value may be the text null; it is shown as an empty field instead.
		if(baseTel.toLowerCase().equals("null")){
			baseTel="";
		}
		txtTel.setText(baseTel);
		//提取用户基本信息中的昵称（当没有昵称时会自己提取FoxUser中的昵称）
		String baseNickName=NewFoxAppManager.getInstance().getBaseUser().get("BUA_NickName").toString();
		// An empty base nickname falls back to the FoxUser nickname; a saved model profile below
		// overwrites it anyway.
		if(baseNickName.length()==0){
			baseNickName=NewFoxAppManager.getInstance().foxUserValue("FUA_NickName");
		}
		txtNickName.setText(baseNickName);
		
		//判断是否已报名，是就更新数据到基本控件
		boolean isModelShowUser = NewFoxAppManager.getInstance().isModelUser();
		// An existing model user means this is an edit, so every stored field is copied into the
		// form.
		if(isModelShowUser){
			RadioButton manbtn=(RadioButton)findViewById(R.id.radioButton_model_sex_man);
			RadioButton womanbtn=(RadioButton)findViewById(R.id.radioButton_model_sex_woman);

			Map<String,Object> modelUser = NewFoxAppManager.getInstance().getModelUser();
			txtChoiceBirthday.setText(modelUser.get("MU_BirthDay").toString());
			txtName.setText(modelUser.get("MU_Name").toString());
			txtNickName.setText(modelUser.get("MU_NickName").toString());
			txtHeight.setText(modelUser.get("MU_Height").toString());
			txtWeight.setText(modelUser.get("MU_Weight").toString());
			txtQQ.setText(modelUser.get("MU_QQ").toString());
			txtDesc.setText(modelUser.get("MU_Intro").toString());

			String strSex=modelUser.get("MU_Sex").toString();
			// The stored sex is a boolean as text. False checks the woman button and any other
			// value the man button, matching how submit encodes it.
			if(strSex.equals("false")){
				womanbtn.setChecked(true);
				manbtn.setChecked(false);
			}
			else{
				womanbtn.setChecked(false);
				manbtn.setChecked(true);
			}
		}
		
		//初始化替换图片层
		layout=(LinearLayout)this.findViewById(R.id.linearLayout_model_signUp_replaceHolder);
		inflater = LayoutInflater.from(this);
		
		//显示加载控件
		this.showLoadProgressDialog(this);
		//请求服务器获取部位信息
		String urlString=getString(R.string.url_webroot)+getString(R.string.action_model_GetModelPart);
		new HttpUtils().httpGetContent(this, urlString, uiHandler, HANDLER_WHAT_FOR_GET_PART, true);
	}
	
	//-----事件监听部分-----//
	@Override
	public void onClick(View v) {
		// Each check below is a plain if, so every one is tried in turn. The hint row first shows
		// a notice dialog and opens the chooser only on OK, while the selected-parts field opens
		// it straight away.
		if(v.getId()==txtProudPart.getId())
		{
			AlertDialog.Builder dialog =new AlertDialog.Builder(this);
			dialog.setTitle("部位选择提示");
			LayoutInflater inflater = getLayoutInflater();
			View view=inflater.inflate(R.layout.mlx_signup_remarks_dialog, null);
			dialog.setView(view);
			dialog.setPositiveButton("确定",new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					showChoicePart();
				}
			});
			dialog.show();
		}
		if(v.getId()==edtxtProudPart.getId()){
			showChoicePart();
		}
		
		if(v.getId()==txtChoiceBirthday.getId()){
			showChoiceBirthday();
		}
		
		if(v.getId()==ibtnReturn.getId()){
			this.finish();
		}
		
		// Every required field is checked before stopping, so all empty fields show their error at
		// once; QQ and description may be empty.
		if(btnSubmit.getId()==v.getId()){
			String name = txtName.getText().toString();
			String nickname = txtNickName.getText().toString();
			String birthday = txtChoiceBirthday.getText().toString();
			String height = txtHeight.getText().toString();
			String weight = txtWeight.getText().toString();
			String tel = txtTel.getText().toString();
			String des = txtDesc.getText().toString();
			String qq = txtQQ.getText().toString();
			
			boolean isPass=true;
			if(name.length()==0){
				txtName.setError("姓名不能为空");
				isPass=false;
			}
			if(nickname.length()==0){
				txtNickName.setError("昵称不能为空");
				isPass=false;
			}
			if(birthday.length()==0){
				txtChoiceBirthday.setError("生日不能为空");
				isPass=false;
			}
			if(height.length()==0){
				txtHeight.setError("身高不能为空");
				isPass=false;
			}
			if(weight.length()==0){
				txtWeight.setError("体重不能为空");
				isPass=false;
			}
			if(tel.length()==0){
				txtTel.setError("手机号码不能为空");
				isPass=false;
			}
			// Needs at least two chosen parts and at least one photo; the error goes on the hint
			// text view when it exists.
			if(proudParts.size()<=1 || partImgs.size() <= 0){
				if(ttxtProudPart != null){
					ttxtProudPart.setError("请选择自己满意的部位，并上传照片");
				}
				isPass=false;
			}
			if(isPass){
				//采用RadioGroup获取radioBtn
				RadioGroup group=(RadioGroup) this.findViewById(R.id.radioGroup_model_sex);
				// Reads the checked button of the sex group; the label 男 gives true and any other
				// label gives false.
				int id=group.getCheckedRadioButtonId();
				RadioButton radioButton=(RadioButton)this.findViewById(id);
				String strSex=radioButton.getText().toString();
				boolean sex=strSex.equals("男")?true:false;
				//组合所有参数
				Map<String, Object> parms=new HashMap<String, Object>();
				parms.put("MU_Name", name);
				parms.put("MU_NickName", nickname);
				parms.put("MU_Sex", sex);
				parms.put("MU_BirthDay", birthday);
				parms.put("MU_Height", height);
				parms.put("MU_Weight", weight);
				parms.put("MU_QQ", qq);
				parms.put("MU_Tel", tel);
				parms.put("MU_Intro", des);
				String uid = NewFoxAppManager.getInstance().getBaseUser().get("BUA_Id").toString();

				parms.put("BUA_Id", uid);
				parms.put("isSignup", isSignup);
				String imgNames="";

				//照片名跟部位id
				for(Map<String, Object> item:partImgs){
					String partId=item.get("partId").toString();
					String fileName=item.get("fileName").toString();
					imgNames+=fileName+"|"+partId+",";
				}
				parms.put("imgNames", imgNames);

				//修改信息
				String urlString=getString(R.string.url_webroot)+getString(R.string.action_model_RegisterModelUser);
				//显示加载状态
				this.showLoadProgressDialog(this);
				//提交信息
				new HttpUtils().httpPostContent(this, urlString, parms, uiHandler, HANDLER_WHAT_FOR_SUBMIT, true);
				//改变按钮状态
				btnSubmit.setEnabled(false);
			}
		}
	}
	
	@Override
	public void onFocusChange(View v, boolean hasFocus) {
		// Opening the picker on focus as well as on click means the first tap, which only gives
		// the field focus, still shows it.
		if(v.getId()==txtChoiceBirthday.getId() && hasFocus==true)
		{
			showChoiceBirthday();
		}
	}
	
	/*
	 * 选择生日
	 * */
	
	private void showChoiceBirthday(){
		// Shows a date picker dialog. OK writes the date to the birthday field and clears its
		// error, while Cancel only closes.
		AlertDialog.Builder builder=new AlertDialog.Builder(this);
		builder.setTitle("请选择生日");
		View view=LayoutInflater.from(this).inflate(R.layout.tmp_model_date_picker, null);
		final DatePicker datePicker=(DatePicker)view.findViewWithTag("pickerBirthday");
		
		builder.setView(view);
		
		builder.setNegativeButton("取消", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				//设置按钮后关闭dialog
				dialog.dismiss();	
			}
		});
		builder.setPositiveButton("确定", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog,int which) {
				int year=datePicker.getYear();
				// DatePicker months start at zero, hence the +1. Parts are not zero-padded, so 5
				// March 1990 becomes 1990-3-5.
				int month=datePicker.getMonth()+1;
				int day=datePicker.getDayOfMonth();
				String date=year+"-"+month+"-"+day;
				txtChoiceBirthday.setText(date);
				txtChoiceBirthday.setError(null);
				dialog.dismiss();
			}
		});
		builder.create().show();
	}
	
	/**
	 * Opens the part chooser with the raw parts JSON only once it has loaded; before that the call
	 * does nothing.
	 */
	private void showChoicePart(){
		if(partString.length()!=0){
			Intent intent=new Intent(ModelSignUpActivity.this, ModelChoiceProudPartPopWindow.class);
			intent.putExtra("parts", partString);
			startActivityForResult(intent, REQUEST_CHOICE_PART);
		}
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// The selection is a JSON object mapping part id to name. A single key returns early and
		// keeps the previous slots. Otherwise the old slots, photos and parts are cleared and
		// rebuilt in key order.
		if(requestCode==REQUEST_CHOICE_PART && resultCode==RESULT_CHOICE_PART)
		{
			try {
				String jsonString=data.getStringExtra("selectedItems");
				JSONObject jsonObject=new JSONObject(jsonString);
				
				Iterator<String> keyIter=jsonObject.keys();
				List<Integer> keys=new ArrayList<Integer>();
				
				while(keyIter.hasNext()){
					int key=Integer.parseInt(keyIter.next().toString());
					keys.add(key);
				}
				
				if(keys.size()==1){
					return;
				}
				
				// The numeric sort fixes the slot order: keys 5, 0 and 3 become 0, 3, 5, and the
				// slots get index tags 1, 2 and 3.
				Collections.sort(keys);
				
				layout.removeAllViews();
				partImgs.clear();
				String proudString="";
				
				//装载数据
				proudParts.clear();
				
				int icount=0;
				for(Integer item:keys){
					String key=item.toString();
					String value=jsonObject.get(key).toString();
					
					proudParts.put(key,value);
					
					// The value of the smallest key is left out of the displayed text but still
					// gets a photo slot. With 0, 3 and 5, the text lists only the names for 3 and
					// 5, each followed by a comma.
					if(icount!=0){
						proudString+=value+",";
					}
					
					icount++;
					
					View view=inflater.inflate(R.layout.tmp_model_sign_up_pic_item, null);
					//控件tip
					TextView tipView=(TextView) view.findViewWithTag("tip");
					tipView.setText(value);
					
					//控件img
					ImageView imageView=(ImageView) view.findViewWithTag("img");
					imageView.setTag(R.string.model_signup_img_part_id_tag,key);
					// icount is already incremented here, so slot index tags start at 1;
					// removeUpdateImg matches on this tag.
					imageView.setTag(R.string.model_signup_img_index_tag, icount);
					imageView.setOnClickListener(new ImageClickListener(Integer.parseInt(key)));
					
					layout.addView(view);
				}
				//设置提示不显示
				txtProudPart.setVisibility(View.GONE);
				//显示选择的部位
				edtxtProudPart.setText(proudString);
			} catch (JSONException e) {
			}
		}
		
		// Photo results are handled only on RESULT_OK. A cancelled camera run leaves tmpCameraInfo
		// in place until the next camera pick overwrites it.
		if (resultCode == Activity.RESULT_OK) {
			if(requestCode == REQUEST_CHOICE_CAMERA)
			{
				//调用相机返回图片文件
				if(tmpCameraInfo.size() > 0)
				{
					String partId = tmpCameraInfo.get("partId").toString();
					String filePath = tmpCameraInfo.get("filePath").toString();
					String fileName = tmpCameraInfo.get("fileName").toString();
					tmpCameraInfo.clear();

					long uid = Integer.parseInt(NewFoxAppManager.getInstance().getBaseUser().get("BUA_Id").toString());
					String newImgName= FshImageNameHelper.createNewImgName(uid);

					// The camera file is compressed and saved to the cache and to CAMERA_PATH
					// under a new name. The original file is then deleted, so the upload uses the
					// new copy.
					Bitmap bitmap=ImageHelper.compressImage(filePath, 80);
					if(bitmap!=null)
					{
						CacheHelper.saveBitmap(bitmap, newImgName);
						ImageHelper.saveBitmap(bitmap, FSHConstant.CAMERA_PATH, newImgName);
						Integer imgIndex = (Integer)tImageView.getTag(R.string.model_signup_img_index_tag);
						Map<String, Object> map=new HashMap<String, Object>();
						map.put("partId", partId);
						map.put("index", imgIndex);
						map.put("filePath", FSHConstant.CAMERA_PATH+newImgName);
						map.put("fileName", newImgName);

						//移除原实例（同部件下以本实例为准）
						File file = new File(filePath);
						file.delete();

						tImageView.setImageBitmap(bitmap);
						// Any earlier photo for the same slot is dropped before the new entry is
						// added.
						removeUpdateImg(imgIndex);
						partImgs.add(map);
					}
				}
			}
			else if(requestCode == REQUEST_CHOICE_PHONES)
			{
				try {
					// Gallery picks are resized from the file path resolved from the returned uri,
					// then saved under a new name like camera photos. An exception in these steps
					// shows a toast and leaves partImgs unchanged.
					Uri uri = data.getData();
					long uid = Integer.parseInt(NewFoxAppManager.getInstance().getBaseUser().get("BUA_Id").toString());
					String newImgName= FshImageNameHelper.createNewImgName(uid);

					//修改图片大小
					Bitmap bitmap=ImageHelper.revitionImageSize(ImageHelper.getPath(this, uri));
					if(bitmap!=null)
					{
						CacheHelper.saveBitmap(bitmap, newImgName);
						ImageHelper.saveBitmap(bitmap, FSHConstant.CAMERA_PATH, newImgName);
						tImageView.setImageBitmap(bitmap);

						Integer imgIndex = (Integer)tImageView.getTag(R.string.model_signup_img_index_tag);
						Map<String, Object> map=new HashMap<String, Object>();

						// The part id comes from tPartId, set when the gallery was opened.
						map.put("partId", tPartId);
						map.put("filePath", FSHConstant.CAMERA_PATH + newImgName);
						map.put("index", imgIndex);
						map.put("fileName", newImgName);
						removeUpdateImg(imgIndex);
						partImgs.add(map);
					}
				}
				catch(Exception e){
					Toast.makeText(this, "图片读取失败", Toast.LENGTH_SHORT).show();
				}
			}
		}
	}

	/**
	 * 删除旧数据
	 */
	private void removeUpdateImg(Integer index)
	{
		// Finds the first entry whose index tag matches the given slot and removes it; if none
		// matches, the list is unchanged.
		Map<String, Object> reupload = new HashMap<>();
		for(Map<String, Object> map : partImgs)
		{
			Integer idx = (Integer)map.get("index");
			if(index == idx){
				reupload = map;
				break;
			}
		}
		if(reupload.size() > 0) {
			partImgs.remove(reupload);
		}
	}
	
	/**
	 * Click listener for one photo slot, bound to that slot's part id. It records the tapped view
	 * in tImageView and offers a choice between camera and gallery.
	 */
	class ImageClickListener implements View.OnClickListener{
		private int partId;
		
		public ImageClickListener(int partId){
			this.partId=partId;
		}
		
		@Override
		public void onClick(View v) {
			tImageView=(ImageView) v;
			final String[] mItems = {"相机","相册"};
			
			AlertDialog.Builder builder = new AlertDialog.Builder(ModelSignUpActivity.this);
			builder.setTitle("选择图片来源");
			builder.setItems(mItems, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					if(which==0){//调用相机
						//照片名称
						String rootPath= FSHConstant.CAMERA_PATH;
						File dir=new File(rootPath);
						if(!dir.exists()){
							dir.mkdirs();
						}
						
						String photoName=DateFormat.format("yyyyMMdd_hhmmss", Calendar.getInstance(Locale.CHINA))+".jpg";
						
						File file=new File(rootPath, photoName);
						Intent cameraintent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
						cameraintent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(file));

						//保存信息
						tmpCameraInfo.put("partId", partId);
						tmpCameraInfo.put("filePath", rootPath+photoName);
						tmpCameraInfo.put("fileName", photoName);

						startActivityForResult(cameraintent, REQUEST_CHOICE_CAMERA);
					}
					else if(which==1){
						Intent intent=new Intent();
						intent.setType("image/*");
						intent.setAction(Intent.ACTION_GET_CONTENT);
						
						// Set before the gallery opens because the gallery result carries no part
						// id.
						tPartId=partId;
						startActivityForResult(intent, REQUEST_CHOICE_PHONES);
					}
				}
			});
			builder.create().show();
		}
	}
}
