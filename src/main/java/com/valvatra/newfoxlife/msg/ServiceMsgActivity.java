/*
 * Lists the service notices stored for the signed-in account and keeps the list current while the
 * screen is in front. onResume makes this screen the app manager's chat listener and reloads.
 * executeRefurbish runs off the UI thread, so it only posts HANDLER_REFRESH_SERVICE_MSG; the
 * handler then reloads through bindServiceMsgs on the main thread. Each reload replaces
 * serviceMsgs and hands that same list to ServiceMsgAdapter, which draws a row by splitting the
 * body on "___". onItemClick reads serviceMsgs by position, so it relies on both holding one list.
 */
package com.valvatra.newfoxlife.msg;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;

import com.brasavel.asmack.MsgType;
import com.valvatra.newfoxlife.R;
import com.valvatra.newfoxlife.baseActivity.BaseActivity;
import com.valvatra.newfoxlife.baseActivity.NewFoxAppManager;
import com.valvatra.newfoxlife.msgdb.FoxMsg;
import com.valvatra.newfoxlife.msgdb.MsgHelper;
import com.valvatra.newfoxlife.ui.bbs.CircleInThemeDetailActivity;
import com.valvatra.newfoxlife.ui.logRecord.DripDetailActivity;

import java.util.ArrayList;
import java.util.List;

/**
 * 消息通知: replies to my posts (CIRCLEMSG) and drips (DIRBS), task messages (TASKMSG) and the
 * administrator's notices that a post or drip was deleted (stored with fromId -1, body = the notice
 * text), newest first.
 */
public class ServiceMsgActivity extends BaseActivity implements UpdateChatListener, AdapterView.OnItemClickListener {

	private ImageButton mReturn;
	private ListView mListView;
	private ServiceMsgAdapter adapter;
	/**
	 * Replaced on every reload, never edited in place; the adapter gets the same list object, so a
	 * clicked position points at the notice shown in that row.
	 */
	private List<FoxMsg> serviceMsgs;

	private final int HANDLER_REFRESH_SERVICE_MSG = 1;

	@SuppressLint("HandlerLeak")
	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			if (msg.what == HANDLER_REFRESH_SERVICE_MSG) {
				bindServiceMsgs();
			}
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		NewFoxAppManager.getInstance().addActivity(this);
		setContentView(R.layout.msg_service_msg_list_activity);

		mReturn = (ImageButton) findViewById(R.id.imgbt_msg_service_display_return);
		mReturn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});

		mListView = (ListView) findViewById(R.id.show_all_service_msg_listView);
		serviceMsgs = new ArrayList<FoxMsg>();
		adapter = new ServiceMsgAdapter(this, serviceMsgs);
		mListView.setAdapter(adapter);
		mListView.setOnItemClickListener(this);
	}

	@Override
	protected void onResume() {
		// Notices that arrive while this screen is in front come to executeRefurbish.
		NewFoxAppManager.getInstance().setUpdateChatListener(this);
		// The listener is set before loading, so a notice stored while the list is being read
		// still triggers one more reload.
		bindServiceMsgs();
		super.onResume();
	}

	/**
	 * Called from the chat connection's thread when a notice arrives.
	 */
	@Override
	public void executeRefurbish(FoxMsg msg) {
		handler.sendEmptyMessage(HANDLER_REFRESH_SERVICE_MSG);
	}

	private void bindServiceMsgs() {
		String myOpenAccount = NewFoxAppManager.getInstance().getBaseUser().get("BUA_OpenAccount").toString();
		MsgHelper msgHelper = new MsgHelper(this);
		serviceMsgs = msgHelper.getServiceMsg(myOpenAccount);
		// The list is read before the store marks the notices read, so this list still holds their
		// unread flags and the adapter can highlight the new ones.
		adapter.changeData(serviceMsgs);
		// Listed notices count as read; the rows stay highlighted until the next refresh.
		msgHelper.updateServiceMsgs(myOpenAccount);
	}

	/**
	 * A reply opens its post or drip, a task message the chat with its sender; a deletion notice
	 * opens nothing, its post or drip is gone.
	 */
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		FoxMsg foxMsg = serviceMsgs.get(position);
		// Checked before the type: a deletion notice's body is plain notice text, not "___"
		// fields, and its post or drip is gone.
		if (foxMsg.getFromId() == -1) {
			return;
		}
		if (foxMsg.getMsgType() == MsgType.CIRCLEMSG) {
			Intent intent = new Intent(this, CircleInThemeDetailActivity.class);
			// The first "___" field is the id; for example a body "12___x___T___R" passes "12".
			intent.putExtra("fID", foxMsg.getMsgContent().split("___")[0]);
			intent.putExtra("isAdmin", false);
			intent.putExtra("isSearch", false);
			startActivity(intent);
		} else if (foxMsg.getMsgType() == MsgType.DIRBS) {
			Intent intent = new Intent(this, DripDetailActivity.class);
			intent.putExtra("drib_id", foxMsg.getMsgContent().split("___")[0]);
			intent.putExtra("send_drib", false);
			startActivity(intent);
		} else {
			// Every remaining type, TASKMSG included, opens the chat with the sender, carrying the
			// sender's profile as stored in the row.
			Intent intent = new Intent(this, MessageChatActivity.class);
			intent.putExtra("fromOpenAcount", foxMsg.getFromOpenAccount());
			intent.putExtra("nickName", foxMsg.getFromNickName());
			intent.putExtra("logo", foxMsg.getFromLogo());
			intent.putExtra("fromId", foxMsg.getFromId());
			startActivity(intent);
		}
	}

	/**
	 * One row per notice: "[帖子|点滴] title / X 回复 你：reply", "[任务] X：text", or for a deletion
	 * "[帖子|点滴] 管理员删除了你的帖子|点滴：notice".
	 */
	private class ServiceMsgAdapter extends BaseAdapter {

		private List<FoxMsg> maps;
		private Context context;

		public ServiceMsgAdapter(Context context, List<FoxMsg> maps) {
			this.context = context;
			this.maps = maps;
		}

		/**
		 * Keeps the caller's list rather than a copy, which is what keeps it in step with
		 * serviceMsgs.
		 */
		public void changeData(List<FoxMsg> maps) {
			this.maps = maps;
			notifyDataSetChanged();
		}

		@Override
		public int getCount() {
			return maps.size();
		}

		@Override
		public Object getItem(int position) {
			return maps.get(position);
		}

		@Override
		public long getItemId(int position) {
			// Rows have no stable id, so the position serves.
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View view = convertView;
			ServiceHolder holder;
			// Row views are recycled: the holder is kept in the tag so the lookups run once per
			// view. Because a view may come back from any earlier row, every branch below sets all
			// seven texts and the background.
			if (view == null) {
				view = LayoutInflater.from(context).inflate(R.layout.msg_service_msg_list_item, null);
				holder = new ServiceHolder();
				holder.type = (TextView) view.findViewById(R.id.msg_service_msg_type);
				holder.title = (TextView) view.findViewById(R.id.msg_service_msg_title_content);
				holder.fromName = (TextView) view.findViewById(R.id.msg_service_msg_form_name);
				holder.huifu = (TextView) view.findViewById(R.id.msg_service_msg_huifu);
				holder.toName = (TextView) view.findViewById(R.id.msg_service_msg_to_name);
				holder.maohao = (TextView) view.findViewById(R.id.msg_service_msg_maohao);
				holder.replyContent = (TextView) view.findViewById(R.id.msg_service_msg_reply_content);
				view.setTag(holder);
			} else {
				holder = (ServiceHolder) view.getTag();
			}

			FoxMsg foxMsg = maps.get(position);
			String typeName;
			if (foxMsg.getMsgType() == MsgType.CIRCLEMSG) {
				typeName = "帖子";
			} else if (foxMsg.getMsgType() == MsgType.DIRBS) {
				typeName = "点滴";
			} else {
				typeName = "任务";
			}
			holder.type.setText("[" + typeName + "]");
			holder.maohao.setText("：");

			// A deletion notice carries CIRCLEMSG or DIRBS as its type, so this test must come
			// before the reply branch.
			if (foxMsg.getFromId() == -1) {
				// 管理员删除通知: the body is the notice text.
				holder.title.setText("你的" + typeName + "被管理员删除了");
				holder.fromName.setText("管理员");
				holder.huifu.setText("删除了");
				holder.toName.setText("你的" + typeName);
				holder.replyContent.setText(foxMsg.getMsgContent());
			} else if (foxMsg.getMsgType() == MsgType.TASKMSG) {
				// 任务消息: the body is the text itself.
				holder.title.setText("");
				holder.fromName.setText(foxMsg.getFromNickName());
				holder.huifu.setText("");
				holder.toName.setText("");
				holder.replyContent.setText(foxMsg.getMsgContent());
			} else {
				// fid|lid ___ role ___ title or drip text ___ reply
				String[] parts = foxMsg.getMsgContent().split("___");
				holder.title.setText(parts[2]);
				holder.fromName.setText(foxMsg.getFromNickName());
				holder.huifu.setText("回复");
				holder.toName.setText("你");
				holder.replyContent.setText(parts[3]);
			}

			if (!foxMsg.isRead()) {// 未读
				view.setBackgroundResource(R.color.message_unread_hint_color);
			} else {
				view.setBackgroundResource(R.color.white);
			}
			return view;
		}
	}

	/**
	 * Static, so holders keep no reference to the activity.
	 */
	private static class ServiceHolder {
		TextView type;
		TextView title;
		TextView fromName;
		TextView huifu;
		TextView toName;
		TextView maohao;
		TextView replyContent;
	}
}
