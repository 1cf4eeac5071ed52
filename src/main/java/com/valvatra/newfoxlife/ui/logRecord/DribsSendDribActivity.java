/*
 * Composes and publishes a post made of text and up to nine images. Pictures come from the camera,
 * which onActivityResult compresses, caches and appends to BimpAlbum.drr, or from
 * PhotoAlbumActivity, and GridAdapter shows them and sends GRID_VIEW_REFUSH to handler. Sending
 * calls updateDribs, which renames the picked bitmaps through imgsRename and posts the text,
 * location and image names. When the handler gets the reply it queues the image files for upload
 * against the new log id, opens the post's detail screen, hands the list a ready-made entry
 * through setResult(31) and finishes. On failure the send button is enabled again.
 */
package com.valvatra.newfoxlife.ui.logRecord;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.text.format.DateFormat;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageButton;
import android.widget.Toast;

import com.brasavel.CommonUtils.CacheHelper;
import com.brasavel.CommonUtils.FSHConstant;
import com.brasavel.CommonUtils.ImageHelper;
import com.brasavel.HttpUtils.HttpUtils;
import com.brasavel.HttpUtils.MulFileUpload;
import com.brasavel.jsonHelper.JsonHelper;
import com.valvatra.newfoxlife.R;
import com.valvatra.newfoxlife.baseActivity.FoxBaseActivity;
import com.valvatra.newfoxlife.baseActivity.NewFoxAppManager;
import com.valvatra.newfoxlife.commons.FshImageNameHelper;
import com.valvatra.photoalbum.BimpAlbum;
import com.valvatra.photoalbum.GridAdapter;
import com.valvatra.photoalbum.PhotoActivity;
import com.valvatra.photoalbum.PhotoAlbumActivity;

import java.io.File;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 发送滴子界面
 */
public class DribsSendDribActivity extends FoxBaseActivity implements OnClickListener {

    private ImageButton backImageButton;    //返回按钮
    private ImageButton sendDribs;          //发表按钮
    private GridView noScrollgridview;      //图片选择控件
    private GridAdapter adapter;
    private EditText contentTextView; // 输入框控件
    private AlertDialog dialog = null;        //对话框

    /**
     * Request code passed to the camera intent and matched in onActivityResult.
     */
    private static final int PHOTO_REQUEST_TAKEPHOTO = 1; // 拍照
    /**
     * Set just before the camera is launched and read when its result comes back; the camera
     * writes its picture to this path.
     */
    private String tmpCameraPath; // 拍照拍摄的临时文件
    
	/**
	 * Parsed once in onCreate; it is sent as uid with the post and in the image upload query.
	 */
	private int mUid;    // 用户Id
	
	//已选择的图片
	private List<String> alreadySelectImgs = new ArrayList<String>();
	
	/**
	 * Full local paths (CAMERA_PATH plus new name) filled by imgsRename; if it is non-empty, the
	 * handler starts the file upload.
	 */
	private List<String> mUrlList = new ArrayList<String>();

	/**
	 * Message code for the publish reply, kept different from GRID_VIEW_REFUSH (1) so the handler
	 * can tell the two apart.
	 */
	private int HANDLE_WHAT_FOR_UPLOAD_DRIBS_CONTENT = 3;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Called after super.onCreate but before setContentView, which is the point where the
        // window feature must be requested.
        requestWindowFeature(Window.FEATURE_NO_TITLE);// 设置无标题栏
        setContentView(R.layout.activity_images_select);

        // Integer.parseInt throws if the stored BUA_Id is not an integer string.
        mUid = Integer.parseInt(NewFoxAppManager.getInstance().getBaseUser().get("BUA_Id").toString());

        Init();

    }
    
	/**
	 * Message code GridAdapter uses to ask for a grid redraw.
	 */
	private final int GRID_VIEW_REFUSH = 1;

    @SuppressLint("HandlerLeak")
	private Handler handler = new Handler() {
        public void handleMessage(Message msg) {
        	
            // progressDialog, inherited from FoxBaseActivity, is dismissed on every message, so a
            // grid refresh also closes it.
            if(progressDialog!=null){
                progressDialog.dismiss();
            }
            switch (msg.what) {
                case GRID_VIEW_REFUSH:
                    adapter.notifyDataSetChanged();
                    break;
            }
            
            if (msg.what == HANDLE_WHAT_FOR_UPLOAD_DRIBS_CONTENT) {
				try {
					byte[] datas = ((HttpUtils) msg.obj).getData();
					String datasString = new String(datas);
					JSONObject jo = new JSONObject(datasString);

					Map<String, Object> map = new HashMap<String, Object>();
					map = JsonHelper.jsonObjectToMap(jo, map);

					if (map.get("hasValue").toString().equals("true")) {
						// The new post is read from data.log in the reply; its DRL_Id feeds the
						// upload URL, the detail screen and the result.
						Map<String, Object> logMap = (Map<String, Object>) ((Map<String, Object>) map
								.get("data")).get("log");
						// For example, a DRL_Id of 42 and mUid 7 give the uploadDailyImgs action
						// followed by "?lid=42&uid=7".
						String api = getString(R.string.url_webroot)
								+ getString(R.string.action_uploadDailyImgs)
								+ "?lid=" + logMap.get("DRL_Id").toString()
								+ "&uid=" + mUid;
						String key = "file";
						// Posts with text only skip the upload; otherwise every path in mUrlList
						// is queued under the form key "file" on the shared uploader.
						if (mUrlList.size() != 0) {
							//多文件上传
	                		MulFileUpload fileUpload = NewFoxAppManager.getInstance().getMulFileUpload();
	                		fileUpload.addTask(api, key, mUrlList);
	                		fileUpload.start(5);
						}
						
						Intent intent = new Intent(DribsSendDribActivity.this, DripDetailActivity.class);
						intent.putExtra("drib_id",logMap.get("DRL_Id").toString());
						intent.putExtra("send_drib", true);
						startActivity(intent);
						
						// The static flag is set before finishing so that DribsMainFragment can
						// see a new post was made.
						DribsMainFragment.isRefurbishSurface = true;
						//刷新DribsFragment页面列表
						Intent reIntent = new Intent();
						// ReturnDribsMap builds a HashMap, which is Serializable, so the cast lets
						// it travel as an intent extra.
						reIntent.putExtra("dribmap", (Serializable)ReturnDribsMap((Map<String, Object>)map.get("data")));
						reIntent.putExtra("drib_id",logMap.get("DRL_Id").toString());
						
						// Result code 31 with the dribmap and drib_id extras is what the calling
						// screen receives.
						setResult(31, reIntent);
						finish();
					} else {
						// Re-enables the button that updateDribs disabled, so the user can retry.
						sendDribs.setEnabled(true);
						Toast.makeText(DribsSendDribActivity.this, "发表失败，请重试", Toast.LENGTH_SHORT).show();
					}
				} catch (JSONException e) {
					e.printStackTrace();
					sendDribs.setEnabled(true);
					Toast.makeText(DribsSendDribActivity.this, "发表失败，请重试", Toast.LENGTH_SHORT).show();
				}
			} else {
				// Any other message, such as a grid refresh, also re-enables the send button.
				if (!sendDribs.isEnabled()) {
					sendDribs.setEnabled(true);
				}
			}
            
            super.handleMessage(msg);
        }
    };

    public void Init() {

        // BimpAlbum holds static selection state shared with the album screens, so it is cleared
        // here and capped at nine pictures.
        BimpAlbum.clearBimp();
        BimpAlbum.choseMax = 9;

        noScrollgridview = (GridView) findViewById(R.id.dribs_send_image_gridview);
        noScrollgridview.setSelector(new ColorDrawable(Color.TRANSPARENT));
        adapter = new GridAdapter(this,handler,alreadySelectImgs,mUrlList);
        adapter.update();
        noScrollgridview.setAdapter(adapter);
        noScrollgridview.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The slot just past the last image is the add tile. With 3 images, positions 0 to
                // 2 open PhotoActivity with that index, and position 3 opens the picker dialog.
                if (position == BimpAlbum.bmp.size()) {
                    callCameraOrLocalPhoto();
                } else {
                    Intent intent = new Intent(DribsSendDribActivity.this, PhotoActivity.class);
                    intent.putExtra("ID", position);
                    startActivity(intent);
                }
            }
        });

        this.sendDribs = (ImageButton) this.findViewById(R.id.imageButton_dribs_send_drib_confirm);
        sendDribs.setOnClickListener(this);
        backImageButton = (ImageButton) this.findViewById(R.id.dribs_send_image_back);
        backImageButton.setOnClickListener(this);
        contentTextView = (EditText) this.findViewById(R.id.editText_dribs_send_drib_content);
        contentTextView.setOnClickListener(this);

    }

    @Override
    protected void onRestart() {

        // Reloads the grid after the album or photo screens, which change BimpAlbum, return to
        // this activity.
        if (adapter != null) {
            adapter.update();
        }
        super.onRestart();
    }
    
    /**
     * The dialog's three buttons report to this activity's onClick, and it is kept in the dialog
     * field so onClick can dismiss it. Because it cannot be cancelled, only those buttons close
     * it.
     */
    private void callCameraOrLocalPhoto(){
        View dView = LayoutInflater.from(this).inflate(R.layout.tmp_dribs_send_drib_camera_dialog, null);
        Button cameraButton = (Button) dView.findViewById(R.id.btn_tmp_dribs_send_uploadPhoto_camera);
        Button localButton = (Button) dView.findViewById(R.id.btn_tmp_dribs_send_uploadPhoto_localPhoto);
        Button cancelButton = (Button) dView.findViewById(R.id.btn_tmp_dribs_send_uploadPhoto_cancel);
        
        cameraButton.setOnClickListener(this);
        localButton.setOnClickListener(this);
        cancelButton.setOnClickListener(this);

        AlertDialog.Builder builder = new AlertDialog.Builder(this);

        dialog = builder.create();
        dialog.setCancelable(false);
        dialog.setView(dView, 0, 0, 0, 0);
        Window window = dialog.getWindow();
        window.setGravity(Gravity.BOTTOM);
        dialog.show();
    }

    @Override
    public void onClick(View v) {
        // One switch serves both the screen's buttons and the picker dialog's buttons.
        switch (v.getId()) {
            case R.id.dribs_send_image_back:
                // Leaving by the back button clears the shared selection so the next compose
                // starts empty.
                BimpAlbum.clearBimp();
                finish();
                break;
            case R.id.imageButton_dribs_send_drib_confirm:
            	updateDribs();
                break;
            case R.id.imageButton_dribs_send_drib_back:
            	finish();
                break;
            case R.id.btn_tmp_dribs_send_uploadPhoto_camera:
                //打开照相机拍摄图片
                Intent openCameraIntent = new Intent(android.provider.MediaStore.ACTION_IMAGE_CAPTURE);
                String rootPath = FSHConstant.CAMERA_PATH;
                File dir = new File(rootPath);
                if (!dir.exists()) {
                    dir.mkdirs();
                }
                // The file name is built from the current time plus ".jpg", and the full path is
                // kept in tmpCameraPath so the result handler can find the file the camera wrote.
                String photoName = DateFormat.format("yyyyMMdd_hhmmss", Calendar.getInstance(Locale.CHINA)) + ".jpg";
                openCameraIntent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(new File(rootPath, photoName)));
                tmpCameraPath = rootPath + photoName;
                startActivityForResult(openCameraIntent, PHOTO_REQUEST_TAKEPHOTO);
                if (dialog != null) {
                    dialog.dismiss();
                }
                break;
            case R.id.btn_tmp_dribs_send_uploadPhoto_localPhoto:
                //打开本地文件夹查找图片
                Intent intent = new Intent(this, PhotoAlbumActivity.class);
                startActivity(intent);
                if (dialog != null) {
                    dialog.dismiss();
                }
                break;
            // Cancel only closes the dialog and then falls through to default, which does nothing.
            case R.id.btn_tmp_dribs_send_uploadPhoto_cancel:
                if (dialog != null) {
                    dialog.dismiss();
                }
            default:
                break;
        }
    }

    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Cancelled or failed camera runs are ignored.
        if (resultCode == Activity.RESULT_OK) {
            switch (requestCode) {
                case PHOTO_REQUEST_TAKEPHOTO:
                    // A photo is dropped once drr holds choseMax entries; with 9 already chosen, a
                    // tenth shot is not added.
                    if (BimpAlbum.drr.size() < BimpAlbum.choseMax && tmpCameraPath != null) {
                    	
                		long uid = Integer.parseInt(NewFoxAppManager.getInstance().getBaseUser().get("BUA_Id").toString());
                		String newImgName = FshImageNameHelper.createNewImgName(uid);
                		
                        // The temp file is compressed twice, with arguments 80 and 70. The first
                        // result is saved to CAMERA_PATH under the new name and cached with prefix
                        // "O", and the second is cached with prefix "M".
                        Bitmap bitmap = ImageHelper.compressImage(tmpCameraPath, 80);//相片处理
                        ImageHelper.saveBitmap(bitmap, FSHConstant.CAMERA_PATH, newImgName);//保存到本地，暂用

                        //相片处理后,保存缩略图和原图
                        CacheHelper.saveBitmap(bitmap,"O"+newImgName);//保存原图
                        Bitmap tmpBitmap = ImageHelper.compressImage(tmpCameraPath, 70);//压缩图片
                        CacheHelper.saveBitmap(tmpBitmap, "M"+newImgName);//保存缩略图
                        
                        // The camera's temp file is removed once the copies exist, and only the
                        // new-name path is recorded in drr.
                        File file = new File(tmpCameraPath);

                        if (file.exists()) {
                            file.delete();
                        }

                        BimpAlbum.drr.add(FSHConstant.CAMERA_PATH + newImgName);
                    }
                    break;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }
    
    /**  将Json网络返回格式化成本地列表返回格式
     * @param dataMap
     * @return  将HTTP返回的Json的Dribs对象，格式化成本地列表返回的滴子数据结构
     */
	public Map<String, Object> ReturnDribsMap(Map<String, Object> dataMap){

		// Builds the entry from the reply: id and content come from log, date is always "今天" and
		// replyCounts is 0. img is the path of the last imgs entry, so with 3 images it is index 2
		// and isPhoto is "true"; with none, img is "" and isPhoto is "false".
		Map<String, Object> map = new HashMap<String, Object>();
		Map<String, Object> lMap = (Map<String, Object>)dataMap.get("log");
		String dribid = lMap.get("DRL_Id").toString();
		String content = lMap.get("DRL_Content").toString();
		String date = "今天";

		List<Map<String, Object>> iList = new ArrayList<Map<String,Object>>();
		// The reply must carry an imgs list, possibly empty, because its size is read without a
		// null check.
		iList = (List<Map<String, Object>>)dataMap.get("imgs");

		String isPhoto;
		String img;
		if( iList.size()>0 ){
			isPhoto = "true";
			int index = iList.size()-1;
			img = iList.get(index).get("path").toString();
		}else{
			isPhoto = "false";
			img = "";
		}

		Map<String, Object> dribMap = new HashMap<String, Object>();
		dribMap.put("id", dribid);
		dribMap.put("content", content);
		dribMap.put("img", img);
		dribMap.put("date", date);
		dribMap.put("replyCounts", 0);

		dribMap.put("isPhoto", isPhoto);

		return dribMap;
		
	}
	
	/**
	 * 上传内容信息
	 */
	private void updateDribs(){

		// Only an exactly empty input is refused; text made only of spaces is still sent.
		if ( !contentTextView.getText().toString().equals("") ) {
			// Disabling the button keeps repeated taps from posting twice; the handler enables it
			// again on failure or finishes on success.
			sendDribs.setEnabled(false);
			String url = getString(R.string.url_webroot)+getString(R.string.action_publishDaily);
			HttpUtils httpUtils = new HttpUtils();
			Map<String, Object> params = new HashMap<String, Object>();
			params.put("uid", mUid);
			params.put("content", contentTextView.getText().toString());
			params.put("lng",NewFoxAppManager.getInstance().getLng());
			params.put("lat",NewFoxAppManager.getInstance().getLat());
			

			//图片按新建IMG名字重命名
			String imgNames ="";
			
			// alreadySelectImgs and mUrlList are not cleared here, so each call appends the newly
			// named images to them.
			imgsRename(BimpAlbum.bmp,alreadySelectImgs,mUrlList);
			
			for (String img : alreadySelectImgs) {
				// Each name is followed by a comma, for example "a.jpg,b.jpg,"; with no images the
				// string stays empty.
				imgNames += img +",";
			}
			
			params.put("imgNames", imgNames);

			// The reply arrives in handler under HANDLE_WHAT_FOR_UPLOAD_DRIBS_CONTENT, and the
			// progress dialog shown next is closed when any message reaches the handler.
			httpUtils.httpPostContent(DribsSendDribActivity.this, url, params, handler, HANDLE_WHAT_FOR_UPLOAD_DRIBS_CONTENT, true);
			showLoadProgressDialog(this);			

		}else {
			Toast.makeText(DribsSendDribActivity.this, "请输入内容", Toast.LENGTH_SHORT).show();
		}
	}
	
	/**
	 * 图片按新建IMG名字重命名
	 * @param list 图片列表Bitmaps
	 * @param alreadySelectImgs 图片名称列表
	 */
	public void imgsRename(List<Bitmap> list,List<String> alreadySelectImgs,List<String> mUrlList){
		// An empty bitmap list changes nothing. Otherwise each bitmap gets a fresh name from the
		// user id and is saved to a file and to the cache under both "O" and "M". The bare name is
		// added to the name list and CAMERA_PATH plus the name to the path list, keeping the two
		// lists in the same order.
		if (list.size()>0) {
			long uid = Integer.parseInt(NewFoxAppManager.getInstance().getBaseUser().get("BUA_Id").toString()); 
			for(Bitmap bimp:list){
				String newImgName = FshImageNameHelper.createNewImgName(uid); 
				com.valvatra.photoalbum.FileUtils.saveBitmap(bimp, newImgName);
				//将图片保存到缓存	(参数 图片bimp  参数  "O":原图  "M":缩略图  后边是文件名，指定文件名后，需要对号入座，便于提出图片)
				CacheHelper.saveBitmap(bimp,"O"+newImgName);
				CacheHelper.saveBitmap(bimp,"M"+newImgName);
				alreadySelectImgs.add(newImgName);
				mUrlList.add(FSHConstant.CAMERA_PATH + newImgName);
			}
		}
	}
	
}
