/*
 * Screen for sending a friend request to the account passed in the intent extras. The confirm
 * button shows a progress dialog and starts a worker thread that stores the verification text
 * through XmppUtils, refreshes contacts, sends the add request, refreshes again, and then records
 * the request in the local message database. The worker reports one of three codes to a handler on
 * the main thread, which dismisses the dialog, shows a toast and closes the screen only on
 * success. The switch state is kept in iscan.
 */
package com.valvatra.newfoxlife;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.Window;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.Toast;

import com.brasavel.asmack.MsgType;
import com.brasavel.asmack.NetLinkFailedException;
import com.valvatra.newfoxlife.baseActivity.BaseActivity;
import com.valvatra.newfoxlife.baseActivity.NewFoxAppManager;
import com.valvatra.newfoxlife.msgdb.FoxMsg;
import com.valvatra.newfoxlife.msgdb.MsgHelper;
import com.valvatra.newfoxlife.userControls.WiperButtonSwitch;

import java.util.Map;

/**
 * 添加好友
 */
public class AddFriendActivity extends BaseActivity implements WiperButtonSwitch.OnChangedListener ,View.OnClickListener {
	private ImageButton returnButton, tureButton;
	/**
	 * Filled from intent extras; a missing extra leaves null, and taId must parse as an int when a
	 * new request is saved.
	 */
	private String taId, taNickName, taOpenAccount, taLogo;
	private EditText verifyContent;
	/**
	 * Taken from NewFoxAppManager; the worker needs BUA_OpenAccount, BUA_Id, FUA_NickName and
	 * FUA_Logo present, since toString on a missing key throws on that thread.
	 */
	private Map<String, Object> baseUser, foxUser;
	private WiperButtonSwitch wiperButton;
	boolean iscan;
	/**
	 * Distinct what-codes the worker thread sends to the handler.
	 */
	private final int HANDLER_OPENFIRE_SUCCESS = 34;
	private final int HANDLER_OPENFIRE_WAIT = 66;
	private final int HANDLER_OPENFIRE_NET_FAILED = 82;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		taOpenAccount = getIntent().getStringExtra("openAccount");
		taId = getIntent().getStringExtra("id");
		taNickName = getIntent().getStringExtra("nickName");
		taLogo = getIntent().getStringExtra("logo");
		baseUser = NewFoxAppManager.getInstance().getBaseUser();
		foxUser = NewFoxAppManager.getInstance().getFoxUser();
		super.onCreate(savedInstanceState);
		NewFoxAppManager.getInstance().addActivity(this);
		// Android requires window features to be requested before setContentView adds content.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.fox_add_friend_main);
		initialize();
	}

	public void initialize() {
		returnButton = (ImageButton) findViewById(R.id.imagebutton_add_friend_main_return);
		tureButton = (ImageButton) findViewById(R.id.imagebutton_add_friend_main_true);
		verifyContent = (EditText) findViewById(R.id.edittext_add_friend_verify_content);
		returnButton.setOnClickListener(this);
		tureButton.setOnClickListener(this);
		wiperButton = (WiperButtonSwitch) findViewById(R.id.add_friend_main_wiper_button);
		wiperButton.setChecked(false);
		wiperButton.setOnChangedListener(this);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.imagebutton_add_friend_main_return:
			this.finish();
			break;
		case R.id.imagebutton_add_friend_main_true:
			showLoadProgressDialog(this);
			new Thread(new Runnable() {
				@Override
				public void run() {
					String myOpenAccount = baseUser.get("BUA_OpenAccount")
							.toString();// 我的openAccount
					String mynickName = foxUser.get("FUA_NickName").toString(); // 我的名字
					String mylogo = foxUser.get("FUA_Logo").toString(); // 我的头像
					int myUid = Integer.parseInt(baseUser.get("BUA_Id").toString());// 我的UID
					try {
						// A NetLinkFailedException here or in the next block sends the
						// network-failure code and ends the thread before any database write.
						NewFoxAppManager.getInstance().getXmppUtils().setMyVcardRelation(verifyContent.getText().toString(),taOpenAccount, myOpenAccount);
					} catch (NetLinkFailedException e1) {
						e1.printStackTrace();
						handler.sendEmptyMessage(HANDLER_OPENFIRE_NET_FAILED);
						return;
					}
					try {
						NewFoxAppManager.getInstance().getXmppUtils().getAllContacts();// 获取用户的联系人
						NewFoxAppManager.getInstance().getXmppUtils().addUser(taOpenAccount);// 给对方发请求
						NewFoxAppManager.getInstance().getXmppUtils().getAllContacts();// 获取用户的联系人
					} catch (NetLinkFailedException e1) {
						handler.sendEmptyMessage(HANDLER_OPENFIRE_NET_FAILED);
						e1.printStackTrace();
						return;
					}
					// 保存在数据库
					MsgHelper helper = new MsgHelper(AddFriendActivity.this);
					// If a request record exists and the three-argument check also matches, WAIT
					// is sent with no write; if it exists without that match, it is updated and
					// SUCCESS sent; otherwise a new message is saved first.
					if (helper.isExistRequest(myOpenAccount, taOpenAccount)) {
						if (helper.isExistRequest(myOpenAccount,taOpenAccount, "请求好友:")) {
							handler.sendEmptyMessage(HANDLER_OPENFIRE_WAIT);
						} else {
							helper.updateFriendRequest(myOpenAccount,taOpenAccount,"请求好友:" + verifyContent.getText().toString(), true);
							handler.sendEmptyMessage(HANDLER_OPENFIRE_SUCCESS);
						}
					} else {
						// The timestamp is the current epoch milliseconds as a string, and the
						// message is typed MsgType.FRIENDREQ.
						FoxMsg foxMsg = new FoxMsg(Integer.parseInt(taId),taOpenAccount, taNickName, taLogo, myUid,myOpenAccount, mynickName, mylogo, "请求好友:"+ verifyContent.getText().toString(),"" + System.currentTimeMillis(),MsgType.FRIENDREQ, true);
						helper.saveMsgs(foxMsg, true);
						helper.updateFriendRequest(myOpenAccount, taOpenAccount,"请求好友:" + verifyContent.getText().toString(),true);
						handler.sendEmptyMessage(HANDLER_OPENFIRE_SUCCESS);
					}
				}
			}).start();
			break;
		default:
			break;
		}
	}

	/**
	 * Created while the activity is constructed on the main thread, so its messages are handled
	 * there and can touch views.
	 */
	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			// progressDialog is the one opened by showLoadProgressDialog; it is dismissed for
			// every code.
			if (progressDialog != null) {
				progressDialog.dismiss();
			}
			if (msg.what == HANDLER_OPENFIRE_SUCCESS) {
				Toast.makeText(AddFriendActivity.this,"请求已经发送，请等待",Toast.LENGTH_SHORT).show();
				// Only success closes the screen; WAIT and network failure leave it open so the
				// user can try again.
				AddFriendActivity.this.finish();
			} else if (HANDLER_OPENFIRE_WAIT == msg.what) {
				Toast.makeText(AddFriendActivity.this, "等待对方回复......",Toast.LENGTH_SHORT).show();
			} else if (msg.what == HANDLER_OPENFIRE_NET_FAILED) {
				Toast.makeText(AddFriendActivity.this,"网络连接失败,正在重新建立连接...", Toast.LENGTH_SHORT).show();
			}
		}
	};

	@Override
	public void OnChanged(WiperButtonSwitch wiperButtonSwitch, boolean checkState) {
		// iscan mirrors the switch's current checked state.
		if (checkState)
			iscan = true;
		else
			iscan = false;
	}
}
