/*
 * Shows one entry in full, with its time, its text and a gallery of its images, plus controls to
 * like it or reply to it. onCreate reads the entry id and the current user's id and builds the
 * views and adapter through init. It then shows a progress dialog and calls getData. One handler
 * sorts responses by their what code. Entry data fills the text views, stores the author's id in
 * drip_uid and swaps the adapter's image list. A like click posts through getPraiseData. A comment
 * click opens DripDetailCommentActivity with lid and drip_uid, so drip_uid is filled only after
 * the entry data has arrived.
 */
package com.valvatra.newfoxlife.ui.logRecord;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.Gallery;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import com.brasavel.HttpUtils.HttpUtils;
import com.brasavel.jsonHelper.JsonHelper;
import com.valvatra.newfoxlife.R;
import com.valvatra.newfoxlife.adpter.DripDetailMaxPhotoAdapter;
import com.valvatra.newfoxlife.baseActivity.FoxBaseActivity;
import com.valvatra.newfoxlife.baseActivity.NewFoxAppManager;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

public class DripDetailMaxPhotoActivity extends FoxBaseActivity implements OnClickListener{
	private String lid;
	private String uid;
	/**
	 * The entry author's id, taken from the "uid" field of the data response; it stays null until
	 * that response is parsed.
	 */
	private String drip_uid;
	private TextView maxphoto_Time;
	private ImageButton mReturn;
	private Gallery maxphoto_Gallery;
	private TextView maxphoto_drip;
	private TextView maxphoto_praise;
	private TextView maxphoto_comment;

	/**
	 * The two codes let the one handler tell an entry-data response from a like response.
	 */
	private final int HANDLER_WHAT_FOR_DRIPDETAILMAXPHOTO_DATA = 0x01;
	private final int HANDLER_WHAT_FOR_DRIPDETAILMAXPHOTO_PRAISE=0x02;
	private DripDetailMaxPhotoAdapter galleryAdapter;
	/**
	 * Replaced by the response's "imgs" object, which has its own hasValue flag and its own "imgs"
	 * list.
	 */
	private Map<String, Object> mPhotoMap = new HashMap<String, Object>();
	private List<Map<String, Object>> imgsList = new ArrayList<Map<String, Object>>();
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// getStringExtra returns null when the extra is absent, so the toString here throws if the
		// launcher left out "lid".
		lid=getIntent().getStringExtra("lid").toString();
		uid=NewFoxAppManager.getInstance().getBaseUser().get("BUA_Id").toString();
		// This call must come before setContentView on the next line, or Android throws.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.dripdetail_maxphoto);
		init();
		showLoadProgressDialog(this);// 发送前，显示进度
		getData();
	}
	public void init(){
		mReturn=(ImageButton) findViewById(R.id.dripdetail_maxphoto_return_button);
		mReturn.setOnClickListener(this);
		maxphoto_Time=(TextView) findViewById(R.id.dripdetail_maxphoto_title_date);
		maxphoto_Gallery=(Gallery) findViewById(R.id.dripdetail_maxphoto_gallery);
		// The adapter starts with the empty list so the gallery can be set before any data
		// arrives; changeData swaps the list in later.
		galleryAdapter = new DripDetailMaxPhotoAdapter(this, imgsList);
		
		maxphoto_Gallery.setAdapter(galleryAdapter);
		maxphoto_drip=(TextView) findViewById(R.id.dripdetail_maxphoto_drip);
		maxphoto_praise=(TextView) findViewById(R.id.dripdetail_maxphoto_good);
		maxphoto_praise.setOnClickListener(this);
		maxphoto_comment=(TextView) findViewById(R.id.dripdetail_maxphoto_comment);
		maxphoto_comment.setOnClickListener(this);
	}
	
	
	private void getData() {

		String urlString = getString(R.string.url_webroot)
				+ getString(R.string.action_getDaily);
		Map<String, Object> parms = new HashMap<String, Object>();
		// This action takes the entry id under "id", while the like and reply actions use "lid".
		parms.put("id", lid);
		new HttpUtils().httpPostContent(this, urlString, parms,
				this.handler, HANDLER_WHAT_FOR_DRIPDETAILMAXPHOTO_DATA, true);
	}
	
	private void getPraiseData() {
		String urlFavString = getString(R.string.url_webroot)
				+ getString(R.string.action_setFavour);
		Map<String, Object> parms_fav = new HashMap<String, Object>();
		parms_fav.put("lid",lid);
		parms_fav.put("uid", uid);
		new HttpUtils().httpPostContent(this, urlFavString, parms_fav,
				this.handler, HANDLER_WHAT_FOR_DRIPDETAILMAXPHOTO_PRAISE, true);
	}
	
	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			
			// The dialog is closed for both codes; the like request opens no dialog of its own.
			if (progressDialog != null) {
				progressDialog.dismiss();
			}
			
			if (msg.what == HANDLER_WHAT_FOR_DRIPDETAILMAXPHOTO_DATA) { 
				
				try {
					HttpUtils htr = (HttpUtils) msg.obj;
					byte[] byte_data = htr.getData();
					String dataString = new String(byte_data);
					JSONObject jo = new JSONObject(dataString);
					Map<String, Object> map = new HashMap<String, Object>();
					map = JsonHelper.jsonObjectToMap(jo, map);

					if (map.get("hasValue").toString().equals("true")) {

						// The expected shape is data, holding time, content, uid and imgs, where
						// imgs holds hasValue and a list named imgs.
						Map<String, Object> headmap = (Map<String, Object>) map.get("data");
						maxphoto_Time.setText(headmap.get("time").toString());
						maxphoto_drip.setText(headmap.get("content").toString());												
						drip_uid=headmap.get("uid").toString();
						
						mPhotoMap = (Map<String, Object>) headmap.get("imgs");
						// 如果有图片链接
						if (mPhotoMap.get("hasValue").toString().equals("true")) {																	
							
							imgsList = (List<Map<String, Object>>) mPhotoMap
									.get("imgs");
							// The adapter gets the new list object; reassigning imgsList alone
							// would not change what the gallery shows.
							galleryAdapter.changeData(imgsList);
						}
					} 
				} catch (Exception e) {
					// Any failure, such as bad JSON or a missing key, lands here; fields set
					// before the failure keep their new text.
					Toast.makeText(DripDetailMaxPhotoActivity.this, "数据加载失败", Toast.LENGTH_SHORT).show();
				}
			}
// A separate if, not an else, but the two codes differ, so at most one branch runs for a message.
if(msg.what==HANDLER_WHAT_FOR_DRIPDETAILMAXPHOTO_PRAISE){
				
				try {
					HttpUtils htr = (HttpUtils) msg.obj;
					byte[] byte_fav = htr.getData();
					String dataString_fav = new String(byte_fav);
					JSONObject jo_fav = new JSONObject(dataString_fav);
					Map<String, Object> map_fav = new HashMap<String, Object>();
					map_fav = JsonHelper.jsonObjectToMap(jo_fav, map_fav);
					// A toast appears only when hasValue is "true"; any other result shows
					// nothing.
					if (map_fav.get("hasValue").toString().equals("true")) {
						Toast.makeText(DripDetailMaxPhotoActivity.this, "给你32个赞...", Toast.LENGTH_SHORT).show();
					}

				} catch (Exception e) {

				}

			}
		};
	};
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.dripdetail_maxphoto_return_button:
			this.finish();
			break;
		case R.id.dripdetail_maxphoto_good:
			// No dialog or guard here, so each click sends another like request.
			getPraiseData();
			break;
		case R.id.dripdetail_maxphoto_comment:
			// If this is tapped before the entry data arrives, drip_uid is still null when it goes
			// into the intent.
			Intent intent=new Intent();
			intent.setClass(DripDetailMaxPhotoActivity.this, DripDetailCommentActivity.class);
			intent.putExtra("lid", lid);
			intent.putExtra("drip_uid", drip_uid);
			startActivity(intent);
			break;
		default:
			break;
		}

		
	}
	
}
