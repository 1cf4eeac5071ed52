/*
 * Shows one post with its author, images, likes and comments, and lets the signed-in user like it,
 * reply to it or to a comment, and delete it when it is their own. onCreate wires the views and
 * calls getInetData; the reply comes back on the shared handler, which calls setViewData to fill
 * the header and comment list. Like, reply and delete requests go through the same handler under
 * their own message codes. A successful like or reply reloads the detail, and a successful reply
 * also sends a chat message to its target. On leaving, static fields on DribsMainFragment are set
 * so the list screen knows what to refresh.
 */
package com.valvatra.newfoxlife.ui.logRecord;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.brasavel.HttpUtils.HttpUtils;
import com.brasavel.asmack.MsgType;
import com.brasavel.asmack.NetLinkFailedException;
import com.brasavel.jsonHelper.JsonHelper;
import com.brasavel.userControls.FlowLayout;
import com.brasavel.userControls.NoScrollGridView;
import com.valvatra.newfoxlife.AllImageShowActivity;
import com.valvatra.newfoxlife.R;
import com.valvatra.newfoxlife.adpter.DripDetailAdapter;
import com.valvatra.newfoxlife.baseActivity.FoxBaseActivity;
import com.valvatra.newfoxlife.baseActivity.NewFoxAppManager;
import com.valvatra.newfoxlife.msgdb.FaildMsg;
import com.valvatra.newfoxlife.msgdb.MsgHelper;
import com.valvatra.newfoxlife.viewpager.helper.SendMapByIntent;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONObject;

/** 滴滴详情界面 */
@SuppressLint({"NewApi", "DefaultLocale"})
public class DripDetailActivity extends FoxBaseActivity implements
		View.OnClickListener {
	@SuppressWarnings("unused")
	private ImageButton mReturnButton, mExpButton;
	private Button mSendButton;
	private EditText mInputEditText;
	private ImageView mHeaderView, mHeaderSexView;
	private ListView mCommentView;
	private TextView mHeaderNameView, mHeaderContentView, mHeaderTimerView,deletTxt;
	private NoScrollGridView mHeaderImgsLayout;
	// lid is the post id from the intent and uid is the signed-in user id. to and ToOpenAccount
	// are the current reply target: the post author after each setViewData, or the commenter after
	// a comment reply is picked.
	private String lid, to, uid, inputString,ToOpenAccount="";
	private DripDetailAdapter mCommentAdapter;
	// Message codes that route each HttpUtils callback to its branch in handler. Every request in
	// this class passes one of these, so each value must stay distinct.
	private final int HANDLER_WHAT_FOR_DRIPDETAIL = 1,
			HANDLER_WHAT_FOR_DRIPDETAIL_FAV = 2,
			HANDLER_WHAT_FOR_DRIPDETAIL_REPLY = 4,
			 HANDLER_WHAT_FOR_DRIPDETAIL2 = 6,
			HANDLER_WHAT_FOR_DRIPDETAIL_DELETEMYDRIBS = 5,
			HANDLER_WHAT_FOR_DRIP_REPLY = 0x99;
	private List<Map<String, Object>> mCommentList = new ArrayList<Map<String, Object>>();
	private ImageButton mHeaderReplyView;
	private LinearLayout mHeaderReplyLayout;
	// isSendDrib comes from the intent and isDel is set after a successful delete; either one asks
	// the list screen for a full refresh on exit.
	private boolean isSendDrib = false;
	private boolean isDel = false;
	// True while the reply goes to the post author. It decides whether replyId is sent and which
	// marker goes into the chat message.
	private boolean isReplyLZ = true;
	private String replyID;
	// Post author id and open account saved by setViewData, so tapping the header reply area can
	// restore them as the reply target.
	private String lzUid, lzOpenAccount = "";
	// Image loader threads for the header image grid. Created on first use in getView and shut
	// down in onDestroy.
	private ExecutorService pool = null;
	// Successful replies in this visit. With a valid refushPosition it lets the list screen update
	// one row instead of reloading everything.
	private int replyCount = 0;
	private int refushPosition;
	private ImageView mLikeButton;
	private FlowLayout mHeaderLikeButton;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		NewFoxAppManager.getInstance().addActivity(this);
		Intent intent = getIntent();
		lid = intent.getStringExtra("drib_id");
		isSendDrib = intent.getBooleanExtra("send_drib", false);
		refushPosition = intent.getIntExtra("position", -1);
		// Reads the signed-in user's id as a string. It is compared with the post's uid and with
		// ids in the likes list.
		uid = NewFoxAppManager.getInstance().getBaseUser().get("BUA_Id").toString();
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.dripdetail_activity);

		mReturnButton = (ImageButton) findViewById(R.id.dripdetail_return_button);
		mReturnButton.setOnClickListener(this);
		mInputEditText = (EditText) findViewById(R.id.dripdetail_input_edittext);
		mExpButton = (ImageButton) findViewById(R.id.dripdetail_exp_iamgebn);
		mSendButton = (Button) findViewById(R.id.dripdetail_comment_send_img);

		// Empty input gives the send button one background and any text gives it another. Sending
		// is still blocked for empty text in onClick.
		mInputEditText.addTextChangedListener(new TextWatcher() {
			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
				inputString = mInputEditText.getText().toString();
				if (inputString.equals("")) {
					mSendButton
							.setBackgroundResource(R.drawable.message_chat_send_button_background_img_hover);
				} else if (!inputString.equals("")) {
					mSendButton
							.setBackgroundResource(R.drawable.message_chat_send_button_background_img_normal);
				}
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {

			}

			@Override
			public void afterTextChanged(Editable s) {

			}
		});

		mSendButton.setOnClickListener(this);

		View headerView = LayoutInflater.from(this).inflate(
				R.layout.dripdetail_headview, null);
		mHeaderView = (ImageView) headerView
				.findViewById(R.id.dripdetail_headview);
		// Opens the author's profile only after setViewData has set to. Before the data arrives,
		// taps do nothing. After a comment reply is picked, to holds the commenter, so the tap
		// opens that profile.
		mHeaderView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (to != null && to.length() > 0) {
					Intent intent = new Intent(DripDetailActivity.this,
							OthersDataActivity.class);
					intent.putExtra("id", to);
					startActivity(intent);
				}
			}
		});
		mHeaderNameView = (TextView) headerView
				.findViewById(R.id.dripdetail_name);
		mHeaderSexView = (ImageView) headerView
				.findViewById(R.id.dripdetail_sex);
		deletTxt = (TextView)headerView.findViewById(R.id.dripdetail_delete);
		deletTxt.setVisibility(View.GONE);
		mHeaderContentView = (TextView) headerView
				.findViewById(R.id.dripdetail_signature);
		mHeaderImgsLayout = (NoScrollGridView) headerView
				.findViewById(R.id.dripdetail_gridview_photo);
		mHeaderTimerView = (TextView) headerView
				.findViewById(R.id.dripdetail_lasttime_tv);
		mHeaderReplyView = (ImageButton) headerView
				.findViewById(R.id.dripdetail_reply);
		mHeaderReplyLayout = (LinearLayout) headerView
				.findViewById(R.id.dripdetail_reply_layout);
		mHeaderReplyLayout.setOnClickListener(this);
	
		/*********  点赞按钮  **********/
		mHeaderLikeButton = (FlowLayout) headerView.findViewById(R.id.dripdetail_Like_Button);
		
		mCommentView = (ListView) findViewById(R.id.dripdetail_comment_listview);
		// The adapter gets the shared handler. Its last argument, 4, equals
		// HANDLER_WHAT_FOR_DRIPDETAIL_REPLY, the branch that reads msg.obj as the open account,
		// arg1 as the user id and arg2 as the reply id.
		mCommentAdapter = new DripDetailAdapter(this, mCommentList, handler, 4);
		// The header goes in before setAdapter because older ListView versions reject
		// addHeaderView once an adapter is set.
		mCommentView.addHeaderView(headerView);
		mCommentView.setAdapter(mCommentAdapter);

		mInputEditText.setOnFocusChangeListener(new View.OnFocusChangeListener() {
			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				// getCount includes the header view, so count-1 selects the last comment, or the
				// header when there are none. The list scrolls to the bottom when the input gets
				// focus or is tapped.
				mCommentView.setTranscriptMode(ListView.TRANSCRIPT_MODE_NORMAL);
				mCommentView.setSelection(mCommentView.getCount() - 1);
			}
		});
		mInputEditText.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				mCommentView.setTranscriptMode(ListView.TRANSCRIPT_MODE_NORMAL);
				mCommentView.setSelection(mCommentView.getCount() - 1);
			}
		});
		getInetData();
	}

	/** 获取网络数据 */
	private void getInetData() {
		// Fetches the post detail by lid. The response reaches handler under
		// HANDLER_WHAT_FOR_DRIPDETAIL and then goes to setViewData.
		String urlString = getString(R.string.url_webroot)
				+ getString(R.string.action_getDaily);
		Map<String, Object> parms = new HashMap<String, Object>();
		parms.put("id", lid);
		new HttpUtils().httpPostContent(this, urlString, parms, handler,
				HANDLER_WHAT_FOR_DRIPDETAIL, true);
	}

	@SuppressWarnings("unchecked")
	public void setViewData(Map<String, Object> tMap) {
		// Each call resets the reply target to the post author, which undoes any comment reply
		// picked earlier. Every key read here with toString must be present, or the exception ends
		// the call in the handler's catch.
		to = tMap.get("uid").toString();
		ToOpenAccount = tMap.get("openAccount").toString();//设置openAccount
		isReplyLZ = true;
		lzUid = to;
		lzOpenAccount = ToOpenAccount;
		// Both ids are parsed as ints, so "37" and "037" match. The delete action appears only
		// when the post belongs to the signed-in user.
		int webUid = Integer.parseInt(to.toString());
		int localUid = Integer.parseInt(uid.toString());
		if (webUid == localUid) {
			deletTxt.setVisibility(View.VISIBLE);
			deletTxt.setOnClickListener(this);
		}
		mHeaderNameView.setText(tMap.get("nickName").toString());
		// The sex value is parsed as a boolean. Any case of "true" selects the boy icon;
		// everything else selects the girl icon.
		if (Boolean.parseBoolean(tMap.get("sex").toString().toLowerCase())) {
			mHeaderSexView
					.setImageResource(R.drawable.dribs_main_nearby_people_sex_boy);
		} else {
			mHeaderSexView
					.setImageResource(R.drawable.dribs_main_nearby_people_sex_girl);
		}
		new HttpUtils().repeatBindImage(tMap.get("logo").toString(),
				mHeaderView, true, 120);
		mHeaderContentView.setText("" + tMap.get("content").toString());
		mHeaderTimerView.setText("" + tMap.get("time").toString());
		if (Boolean.parseBoolean(((Map<String, Object>) tMap.get("imgs"))
				.get("hasValue").toString().toLowerCase())) {
			final List<Map<String, Object>> imgMap = (List<Map<String, Object>>) ((Map<String, Object>) tMap
					.get("imgs")).get("imgs");
			// Grid adapter over the image list. Each cell loads its picture on the shared pool and
			// keeps its position as a tag for the click.
			BaseAdapter adapter = new BaseAdapter() {
				@Override
				public View getView(int position, View convertView,
						ViewGroup parent) {
					View view = LayoutInflater
							.from(DripDetailActivity.this)
							.inflate(
									R.layout.tmp_dirbdetail_activity_header_img_item,
									null);
					ImageView imageView = (ImageView) view
							.findViewById(R.id.imgView);
					if (pool == null) {
						pool = Executors.newFixedThreadPool(5);
					}
					new HttpUtils().repeatBindImageAsynLoadCache(pool,
							imgMap.get(position).get("path").toString(), imageView,
							true);
					view.setTag(position);
					view.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							// The tag gives the tapped index. The full image list is passed to
							// AllImageShowActivity under "tmap" in the map extra, so the viewer
							// can start at that image and page through the others.
							int postion = (Integer)v.getTag();
							Intent intent = new Intent(DripDetailActivity.this,AllImageShowActivity.class);
							Map<String, Object> tMap = new HashMap<String, Object>();
							tMap.put("tmap", imgMap);
							SendMapByIntent sMap = new SendMapByIntent();
							intent.putExtra("index", postion);
							sMap.map = (HashMap<String, Object>) tMap;
							intent.putExtra("map", sMap.map);
							startActivity(intent);
						}
					});
					return view;
				}
				@Override
				public long getItemId(int position) {
					return position;
				}
				@Override
				public Object getItem(int position) {
					return imgMap.get(position);
				}
				@Override
				public int getCount() {
					return imgMap.size();
				}
			};
			mHeaderImgsLayout.setAdapter(adapter);
		} else {
			mHeaderImgsLayout.setVisibility(View.GONE);
		}
//		先判断点赞信息
		final Map<String, Object> favsMap = (Map<String, Object>)tMap.get("favs");
		// setViewData runs again after every like or reply reload, so the like area is cleared
		// first to avoid duplicate buttons and avatars.
		mHeaderLikeButton.removeAllViews();
		View likeView = LayoutInflater.from(this).inflate(R.layout.drib_dribdetail_likebutton_imageview, null);
		mLikeButton = (ImageView) likeView.findViewById(R.id.dribdetail_likeButton_button);
		// The favs map rides on the button as its tag, and the click hands it to postFavsData.
		// That map decides whether the user has already liked the post.
		mLikeButton.setTag(favsMap);
		// The solid icon is shown when any entry in the likes list has the signed-in user's id.
		if(favsMap.get("hasValue").toString().equals("true")){
			List<Map<String, Object>> favList = (List<Map<String,Object>>) favsMap.get("favs");
			for (Map<String, Object> item : favList) {
				if(item.get("id").toString().equals(uid)){
					mLikeButton.setImageResource(R.drawable.dripdetail_dianz_solid);
				}
			}
		}
		mLikeButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				mLikeButton.setClickable(false);
				Map<String, Object> map = (Map<String, Object>) v.getTag();
				postFavsData(map);
			}
		});
		mHeaderLikeButton.addView(likeView);
//		后判断点赞的用户信息
		if(Boolean.parseBoolean(favsMap.get("hasValue").toString().toLowerCase())){
			List<Map<String, Object>> favList = (List<Map<String,Object>>) favsMap.get("favs");
			for (Map<String, Object> itemMap : favList) {
				View UserView = LayoutInflater.from(this).inflate(R.layout.drib_dribdetail_likeed_user_header, null);
				ImageView imageView = (ImageView)UserView.findViewById(R.id.dribdetail_likeed_user_button);
				imageView.setTag(itemMap);
				imageView.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						Map  tag = (Map) v.getTag();
					}
				});
				new HttpUtils().repeatBindImage(itemMap.get("logo").toString(), imageView, true, 120);
				mHeaderLikeButton.addView(UserView);
			}
		}
//		设置评论信息
		Map<String, Object> comMap = (Map<String, Object>) tMap
				.get("comments");
		if (Boolean.parseBoolean(comMap.get("hasValue").toString()
				.toLowerCase())) {
			// The field is replaced by the server's list. When hasValue is false, the adapter
			// keeps the list it already had.
			mCommentList = (List<Map<String, Object>>) comMap
					.get("commons");
			mCommentAdapter.changeData(mCommentList);
		}
	}
	/** 点赞请求 */
	private void postFavsData(Map<String, Object> map) {
		boolean isFavs = false;
		// Searches the likes list for the current uid. For example, with likers 5 and 9 and uid
		// "9", isFavs becomes true and no request is sent.
		if(Boolean.parseBoolean(map.get("hasValue").toString())){
			List<Map<String, Object>> fList = (List<Map<String, Object>>) map.get("favs");
			    for (Map pMap : fList) {
			    	if(pMap.get("id").toString().equals(uid)){
			    		isFavs = true;
	              }
                }
    		}
	    	if(!isFavs){
	    		// 点赞请求
				String urlFavString = getString(R.string.url_webroot)
						+ getString(R.string.action_setFavour);
				Map<String, Object> parms_fav = new HashMap<String, Object>();
				parms_fav.put("lid", lid);
				parms_fav.put("uid", uid);
				new HttpUtils().httpPostContent(this, urlFavString, parms_fav,
						handler, HANDLER_WHAT_FOR_DRIPDETAIL_FAV, true);
	    	}else{
	    		Toast.makeText(this, "亲，不能重复赞哦", Toast.LENGTH_SHORT).show();
	    }
	}

	@SuppressWarnings("unchecked")
	private Handler handler = new Handler() { // 使用handler方式来接受获取到得http的链接数据
		public void handleMessage(Message msg) {
			if (msg.what == HANDLER_WHAT_FOR_DRIPDETAIL) {
				// 获得数据
				byte[] byte_data = ((HttpUtils) msg.obj).getData();
				// Decodes with the platform default charset before parsing the JSON.
				String dataString = new String(byte_data);
				try {
					JSONObject jo = new JSONObject(dataString);// hasValue
					Map<String, Object> map = new HashMap<String, Object>();
					map = JsonHelper.jsonObjectToMap(jo, map);
					// Only a "true" hasValue fills the view. Failures and parse errors are ignored
					// here, so the header stays empty.
					if (map.get("hasValue").toString().equals("true")) {
						Map<String, Object> dataMap = (Map<String, Object>) map
								.get("data");
							setViewData(dataMap);
					}
				} catch (Exception e) {
				}
			}else if(msg.what == HANDLER_WHAT_FOR_DRIPDETAIL_FAV){  //点赞成功后重新获取数据
				// 获得数据
				byte[] byte_data = ((HttpUtils) msg.obj).getData();
				String dataString = new String(byte_data);
				try {
					JSONObject jo = new JSONObject(dataString);// hasValue
					Map<String, Object> map = new HashMap<String, Object>();
					map = JsonHelper.jsonObjectToMap(jo, map);
					if (map.get("hasValue").toString().equals("true")) {
						// After a successful like the whole detail is reloaded, so the solid icon
						// and the new liker avatar come from server data. A failed like makes the
						// button clickable again.
						getInetData();
						//清空输入框数据
						mInputEditText.setText("");
					} else {
						mLikeButton.setClickable(true);
					}
				} catch (Exception e) {
					mLikeButton.setClickable(true);
				}
			} else if (msg.what == HANDLER_WHAT_FOR_DRIPDETAIL_REPLY) { //回复某条评论
				// Replying to a comment retargets to, ToOpenAccount and replyID. Later sends keep
				// that target until the header reply area is tapped or the detail reloads.
				isReplyLZ = false;
				ToOpenAccount = (String) msg.obj; // 更换openAccount								
				to=""+msg.arg1;
				replyID = ""+msg.arg2;
				// The keyboard is hidden and then shown again after focus moves, so it opens for
				// the new target.
				InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
				//强制隐藏
				imm.hideSoftInputFromWindow(mInputEditText.getWindowToken(), 0); 
				//显示软键盘
				mInputEditText.requestFocus();
				imm.showSoftInput(mInputEditText, 0);
			} else if (HANDLER_WHAT_FOR_DRIPDETAIL2 == msg.what) {  // 获取详情成功
				// 获得数据
				byte[] byte_data = (byte[])msg.obj;
				String dataString = new String(byte_data);
				try {
					JSONObject jo = new JSONObject(dataString);// hasValue
					Map<String, Object> map = new HashMap<String, Object>();
					map = JsonHelper.jsonObjectToMap(jo, map);
					if (map.get("hasValue").toString().equals("true")) {
						Map<String, Object> dataMap = (Map<String, Object>) map
								.get("data");
							setViewData(dataMap);
					}
				} catch (Exception e) {
				}
			}else if(msg.what == HANDLER_WHAT_FOR_DRIP_REPLY){  //回复评论的回调
					// The text is read before the box is cleared so it can go into the chat
					// message. The send button is enabled again whatever the outcome.
					String mContString = mInputEditText.getText().toString();
					mInputEditText.setText("");
					mSendButton.setEnabled(true);
					// Copied now because the refresh below runs setViewData, which resets
					// ToOpenAccount and isReplyLZ to the post author. The message must still reach
					// the original reply target.
					String toOpenAccount = ToOpenAccount;
					boolean replyLZ = isReplyLZ;
					//获得数据
					byte[] byte_data = ((HttpUtils) msg.obj).getData();
					String dataString = new String(byte_data);
					try {
						JSONObject jo = new JSONObject(dataString);
						Map<String, Object> map = new HashMap<String, Object>();
						map = JsonHelper.jsonObjectToMap(jo, map);
						if (map.get("hasValue").toString().equals("true")) {
							replyCount++;
							//回复信息后进行刷新数据
							Message message = Message.obtain();
							message.what = HANDLER_WHAT_FOR_DRIPDETAIL2;
							message.obj = byte_data;
							// handleMessage is called directly, so the refresh runs at once and
							// before the chat send below. The reply response must carry the same
							// data map as a detail response for the view to update.
							handler.handleMessage(message);
							Toast.makeText(getApplicationContext(),
									"发送成功...", Toast.LENGTH_SHORT).show();
							//发送消息
							String content;
							// Message body is lid, a marker for author or non-author reply, the
							// post text and the reply, joined by "___". For lid 12, post "hi" and
							// reply "ok" it reads 12, marker, hi, ok.
							if(!replyLZ){
								content =  lid + "___非楼主___"+ mHeaderContentView.getText().toString() +"___"+mContString;
							}else{
								content = lid + "___楼主___"+ mHeaderContentView.getText().toString() +"___"+mContString;
							}
							try {
								String time = System.currentTimeMillis() +"";
								NewFoxAppManager.getInstance().getXmppUtils().sendMessage(toOpenAccount, content,MsgType.DIRBS,time);
							} catch (NetLinkFailedException e) {
								// If the chat link is down, the message is stored through
								// MsgHelper with the same body, type and recipient, stamped with a
								// new time.
								FaildMsg faildmsg = new FaildMsg();
								faildmsg.setBody(content);
								faildmsg.setMsgType(MsgType.DIRBS);
								faildmsg.setName(toOpenAccount);
								faildmsg.setMsgTime(System.currentTimeMillis() + "");
								new MsgHelper(DripDetailActivity.this)
								.saveFaildMsg(faildmsg);
							}
						}
					} catch (Exception e) {
						// A parse failure or missing key here shows the send-failed toast, even
						// though the text box has already been cleared.
						Toast.makeText(DripDetailActivity.this, "发送失败", Toast.LENGTH_SHORT).show();
					}
			}else if( msg.what ==HANDLER_WHAT_FOR_DRIPDETAIL_DELETEMYDRIBS   ){ //如果删除了自己的滴滴，那么返回删除的滴滴ID
				//获得数据
				byte[] byte_data = ((HttpUtils) msg.obj).getData();
				String dataString = new String(byte_data);
				try {
					JSONObject jo = new JSONObject(dataString);
					Map<String, Object> map = new HashMap<String, Object>();
					map = JsonHelper.jsonObjectToMap(jo, map);
					if (map.get("hasValue").toString().equals("true")) {
						isDel = true;
						Intent intent = new Intent();
						intent.putExtra("id", lid);
					    // Result code 32 with the deleted id tells the caller which post to drop,
					    // and then the screen closes.
					    DripDetailActivity.this.setResult(32, intent);
					    DripDetailActivity.this.finish();
					}
				} catch (Exception e) {
				}
			}
			else {
				// Any other message code re-enables the send button if a send had disabled it.
				if (!mSendButton.isEnabled()) {
					mSendButton.setEnabled(true);
				}
			}

		}
	};

	private void getReplyDaily(Map<String, Object> parms_reply) {
		String urlReplyString = getString(R.string.url_webroot)
				+ getString(R.string.action_replyDaily);
		new HttpUtils().httpPostContent(this, urlReplyString, parms_reply,handler, HANDLER_WHAT_FOR_DRIP_REPLY, true);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.dripdetail_return_button:
			// A count refresh wins over a full one. For example, opened from row 3 after 2
			// replies, the list gets isRefush, position 3 and count 2. onBackPressed repeats the
			// same logic.
			if(refushPosition >= 0 && replyCount > 0){
				DribsMainFragment.isRefush = true;
				DribsMainFragment.refushPosition = refushPosition; 
				DribsMainFragment.replyCount = replyCount;
			}else if(isSendDrib || isDel){
				DribsMainFragment.isRefurbishSurface = true;
			}else{
				DribsMainFragment.isRefurbishSurface = false;
			}
			finish();
			break;
		case R.id.dripdetail_comment_send_img: // 判断回复内容是否为空
			inputString = mInputEditText.getText().toString();
			if (!inputString.equals("")) {
				// The button stays disabled until the reply callback or another message code
				// enables it again, which blocks double sends.
				mSendButton.setEnabled(false); // 设置按钮不可点击
				Map<String, Object> parms = new HashMap<String, Object>();
				parms.put("lid", lid);
				parms.put("content", inputString);
				parms.put("from", uid);
				parms.put("to", to);
				// replyId goes only with comment replies. For a post reply, to is the author and
				// no replyId is sent.
				if(!isReplyLZ){
				parms.put("replyId", replyID);}
				getReplyDaily(parms);
			} else {
				Toast.makeText(this, "请输入回复内容", Toast.LENGTH_SHORT).show();
			}
			break;
		case R.id.dripdetail_delete:    //删除
			ShowDeleteDialog();			
			break;
		case R.id.dripdetail_reply_layout:
			// Resets the reply target to the post. to and ToOpenAccount are set back to the post
			// author from the last setViewData.
			isReplyLZ = true;
			to = lzUid;
			ToOpenAccount = lzOpenAccount;
			InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
			//强制隐藏
			imm.hideSoftInputFromWindow(mInputEditText.getWindowToken(), 0); 
			//显示软键盘
			mInputEditText.requestFocus();
			imm.showSoftInput(mInputEditText, 0);
			break;
		}
	}
	
	// The delete request is sent only after the user confirms. Cancel just closes the dialog.
	public void ShowDeleteDialog() {
		AlertDialog.Builder dialog = new AlertDialog.Builder(this);
		dialog.setTitle("确定删除吗？");
		dialog.setPositiveButton("确定", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				requestDelete();
			}
		});
		dialog.setNegativeButton("取消", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
			}
		});
		dialog.show();
		}
	
	/**  进行删除的逻辑*/
	public void requestDelete(){
		// Deletes the post by lid. A success sets the result and finishes in the handler branch.
		String urlString = getString(R.string.url_webroot)
		+ getString(R.string.action_deleteMyDribs);
		Map<String ,Object> parm = new HashMap<String,Object>();
		parm.put("id", lid);
		new HttpUtils().httpPostContent(this, urlString, parm, handler, HANDLER_WHAT_FOR_DRIPDETAIL_DELETEMYDRIBS, true);
		
	}

	
	@Override
	public void onBackPressed() {
		if(refushPosition >= 0 && replyCount > 0){
			DribsMainFragment.isRefush = true;
			DribsMainFragment.refushPosition = refushPosition; 
			DribsMainFragment.replyCount = replyCount;
		}else if(isSendDrib || isDel){
			DribsMainFragment.isRefurbishSurface = true;
		}else{
			DribsMainFragment.isRefurbishSurface = false;
		}
		super.onBackPressed();
	}

	public int returnWindowWidth() {
		WindowManager wm = this.getWindowManager();
		// Display size in pixels, read through the older Display getters.
		int width = wm.getDefaultDisplay().getWidth();
		return width;
	}

	public int returnWindowHigth() {

		WindowManager wm = this.getWindowManager();
		int higth = wm.getDefaultDisplay().getHeight();
		return higth;
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// Called for touches that no child view handles, so tapping empty space hides the
		// keyboard.
		InputMethodManager im = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
		View focusView = getCurrentFocus();
		if (focusView != null) {
			im.hideSoftInputFromWindow(focusView.getApplicationWindowToken(),InputMethodManager.HIDE_NOT_ALWAYS);
		}
		return super.onTouchEvent(event);
	}

	@Override
	protected void onDestroy() {
		if(pool != null && !pool.isShutdown()){
			// shutdownNow stops queued and running image loads, so no load outlives the screen.
			pool.shutdownNow();
		}
		super.onDestroy();
	}
}
