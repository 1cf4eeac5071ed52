package com.valvatra.newfoxlife.msg;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.Window;
import android.widget.ImageButton;
import android.widget.ListView;

import com.valvatra.newfoxlife.R;
import com.valvatra.newfoxlife.adpter.NewFriendMsgAdapter;
import com.valvatra.newfoxlife.baseActivity.BaseActivity;
import com.valvatra.newfoxlife.baseActivity.NewFoxAppManager;
import com.valvatra.newfoxlife.msgdb.FoxMsg;
import com.valvatra.newfoxlife.msgdb.MsgHelper;

import java.util.ArrayList;
import java.util.List;

/**
 * 新的朋友: every friend request sent or received, newest first. The adapter's buttons accept or
 * refuse a received request.
 */
public class NewFriendMsgActivity extends BaseActivity implements UpdateChatListener {

	private ImageButton mReturn;
	private ListView mListView;
	private NewFriendMsgAdapter adapter;
	private List<FoxMsg> requestMsgs;

	private final int HANDLER_REFRESH_REQUESTS = 1;

	@SuppressLint("HandlerLeak")
	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			if (msg.what == HANDLER_REFRESH_REQUESTS) {
				bindRequestMsgs();
			}
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		NewFoxAppManager.getInstance().addActivity(this);
		setContentView(R.layout.msg_new_friend_msg_list_activity);

		mReturn = (ImageButton) findViewById(R.id.imgbt_msg_friend_display_return);
		mReturn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});

		mListView = (ListView) findViewById(R.id.lv_new_friend_msg_list);
		requestMsgs = new ArrayList<FoxMsg>();
		adapter = new NewFriendMsgAdapter(this, requestMsgs);
		mListView.setAdapter(adapter);
	}

	@Override
	protected void onResume() {
		// Requests that arrive while this screen is in front come to executeRefurbish.
		NewFoxAppManager.getInstance().setUpdateChatListener(this);
		bindRequestMsgs();
		super.onResume();
	}

	/**
	 * Called from the chat connection's thread when a request or an answer arrives.
	 */
	@Override
	public void executeRefurbish(FoxMsg msg) {
		handler.sendEmptyMessage(HANDLER_REFRESH_REQUESTS);
	}

	private void bindRequestMsgs() {
		String myOpenAccount = NewFoxAppManager.getInstance().getBaseUser().get("BUA_OpenAccount").toString();
		MsgHelper msgHelper = new MsgHelper(this);
		requestMsgs = msgHelper.getRequestMsgs(myOpenAccount);
		adapter.changeData(requestMsgs);

		// Answers and my own requests need nothing more from the user: once listed they count as
		// read (the rows stay highlighted until the next refresh). A received request stays unread
		// until it is accepted or refused.
		for (FoxMsg foxMsg : requestMsgs) {
			if (!foxMsg.isRead() && !foxMsg.getMsgContent().startsWith("好友申请")) {
				msgHelper.updateFriendRequest(myOpenAccount, foxMsg.getFromOpenAccount(), foxMsg.getMsgContent(), true);
			}
		}
	}
}
