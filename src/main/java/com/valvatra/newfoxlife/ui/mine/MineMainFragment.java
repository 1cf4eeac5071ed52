/*
 * Builds the "mine" main page from the user maps cached in NewFoxAppManager. It fills in the name,
 * account label and coin count, then asks the server for the current coin count and new-task flag.
 * onResume reloads the avatar on a lazily created thread pool, refreshes the name and coins from
 * the manager, and sends that request again. onDestroy shuts the pool down. uiHandler takes the
 * reply, writes a changed coin value back into the manager's user map, and shows or hides the task
 * dot. Clicks open other activities or log the user out.
 */
package com.valvatra.newfoxlife.ui.mine;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.brasavel.HttpUtils.HttpUtils;
import com.brasavel.jsonHelper.JsonHelper;
import com.valvatra.newfoxlife.LoginActivity;
import com.valvatra.newfoxlife.R;
import com.valvatra.newfoxlife.RegisterPerfectInformationActivity;
import com.valvatra.newfoxlife.baseActivity.BaseFragment;
import com.valvatra.newfoxlife.baseActivity.NewFoxAppManager;
import com.valvatra.newfoxlife.ui.logRecord.MemberListActivity;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONObject;

public class MineMainFragment extends BaseFragment implements View.OnClickListener {
	private LinearLayout outLayout;
	private ImageView btnHead;
	private TextView textViewName;
	private TextView textViewAccount;
	private TextView textViewFuMoney;
	private LinearLayout btnDynamic;
	private LinearLayout btnMall;
	private LinearLayout btnTask;
	private LinearLayout btnFriends;
	private LinearLayout btnTool;
	private LinearLayout btnSetting;

	private ImageButton imageDianButton;

	private View containView = null;
	/**
	 * Sent as the "passID" extra when the avatar opens RegisterPerfectInformationActivity.
	 */
	private String passID = "2";

	/**
	 * Captured once in onCreateView. The logo check in onResume reads this captured map, while the
	 * name and coin refresh read the manager's current map.
	 */
	private Map<String, Object> foxUserMap;
	private Context context;

	/**
	 * Created only in onResume and only when a non-empty logo URL exists, so it can still be null
	 * in onDestroy.
	 */
	private ExecutorService pool;
	// 异步http消息标识
	private static final int HANDLER_HTTP_LOGO_BITMAP = 0;
	private static final int HANDLER_GENG_XIN_FU_BI = 1;
	/**
	 * Holds the coin count as text. It starts from the cached user map and is replaced by each
	 * server reply.
	 */
	private String fubiNum;
	// 退出登陆
	private Button mExitCurrAccount;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// With no parent container, nothing is inflated and initView does not run.
		if (container == null) {
			return null;
		}
		context = getActivity();
		LayoutInflater _inflater = (LayoutInflater) getActivity()
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		containView = _inflater
				.inflate(R.layout.mine_main, container, false);
		// Must be set before initView, which reads the nickname, account and coin values from this
		// map.
		foxUserMap = NewFoxAppManager.getInstance().getFoxUser();

		initView(containView);
		return containView;
	}

	/**
	 * 初始化新界面
	 * */
	private void initView(View mcontainView) {
		outLayout = (LinearLayout) mcontainView
				.findViewById(R.id.linearLayout_mine_main);
		btnHead = (ImageView) mcontainView
				.findViewById(R.id.imageButton_mine_main_headImg);
		btnHead.setOnClickListener(this);
		textViewName = (TextView) mcontainView
				.findViewById(R.id.textView_mine_main_name);
		textViewName.setText(foxUserMap.get("FUA_NickName").toString());

		textViewAccount = (TextView) mcontainView
				.findViewById(R.id.textView_mine_main_account);
		imageDianButton = (ImageButton) mcontainView
				.findViewById(R.id.imbt_mine_main_task_dian);
		// The dot stays hidden until a reply reports canGet as true.
		imageDianButton.setVisibility(View.GONE);
		/**
		 * 判断登陆类型，然后显示用户名
		 * */
		Map<String, Object> baseUser = NewFoxAppManager.getInstance()
				.getBaseUser();
		// BUA_Type 0 shows the account name, and types 1 and 2 show fixed labels. Any other number
		// leaves the layout's text. A non-numeric value makes parseInt throw.
		if (Integer.parseInt(baseUser.get("BUA_Type").toString()) == 0) {
			textViewAccount.setText(foxUserMap.get("BUA_Account").toString());
		} else if (Integer.parseInt(baseUser.get("BUA_Type").toString()) == 1) {
			textViewAccount.setText("QQ登录");
		} else if (Integer.parseInt(baseUser.get("BUA_Type").toString()) == 2) {
			textViewAccount.setText("新浪登录");
		}

		textViewFuMoney = (TextView) mcontainView
				.findViewById(R.id.textview_mine_main_fu_money);
		// The cached count is shown at once, so the screen has a value before the server replies.
		fubiNum = foxUserMap.get("FUA_FoxCoin").toString();
		textViewFuMoney.setText(fubiNum);

		// 更新福币
		requestFubiData();

		btnDynamic = (LinearLayout) mcontainView
				.findViewById(R.id.linearLayout_mine_main_dynamic);
		btnDynamic.setOnClickListener(this);
		btnMall = (LinearLayout) mcontainView
				.findViewById(R.id.linearLayout_mine_main_mall);
		btnMall.setOnClickListener(this);
		btnTask = (LinearLayout) mcontainView
				.findViewById(R.id.linearLayout_mine_main_task);
		btnTask.setOnClickListener(this);
		btnFriends = (LinearLayout) mcontainView
				.findViewById(R.id.linearLayout_mine_main_friend);
		btnFriends.setOnClickListener(this);
		btnTool = (LinearLayout) mcontainView
				.findViewById(R.id.linearLayout_mine_main_tool);
		btnTool.setOnClickListener(this);
		btnSetting = (LinearLayout) mcontainView
				.findViewById(R.id.linearLayout_mine_main_setting);
		btnSetting.setOnClickListener(this);
		outLayout.setVisibility(View.VISIBLE);

		// 退出当前账户
		mExitCurrAccount = (Button) mcontainView
				.findViewById(R.id.mine_exit_curr_Account);
		// onClick matches this button by its resource id, not through the field.
		mExitCurrAccount.setOnClickListener(this);
	}

	/**
	 * 请求福币和新任务提醒
	 * */
	private void requestFubiData() {
		Map<String, Object> baseUser = NewFoxAppManager.getInstance()
				.getBaseUser();
		// BUA_Id is parsed to an int and posted as the "id" parameter.
		int id = Integer.parseInt(baseUser.get("BUA_Id").toString());
		String urlString = new StringBuilder(getString(R.string.url_webroot))
				.append(getString(R.string.action_getfubinum)).toString();
		Map<String, Object> params = new HashMap<String, Object>();
		params.put("id", id);
		HttpUtils httpUtil = new HttpUtils();
		// The reply comes back to uiHandler with what = HANDLER_GENG_XIN_FU_BI.
		httpUtil.httpPostContent(context, urlString, params, uiHandler,
				HANDLER_GENG_XIN_FU_BI, true);
	}

	@Override
	public void onResume() {
		// A non-null, non-empty FUA_Logo starts an asynchronous load into btnHead on the pool. A
		// null or "" logo shows the default head drawable instead.
		if (foxUserMap.get("FUA_Logo") != null) {
			if (foxUserMap.get("FUA_Logo").toString().length() > 0) {
				if (pool == null) {
					pool = Executors.newFixedThreadPool(5);
				}
				HttpUtils httpUtil = new HttpUtils();
				httpUtil.repeatBindImageAsynLoadCache(pool, foxUserMap.get(
						"FUA_Logo").toString(), btnHead, true, 120);
			} else {
				btnHead.setImageResource(R.drawable.dribs_main_show_default_head);
			}
		} else {
			btnHead.setImageResource(R.drawable.dribs_main_show_default_head);
		}

		// Reads from the manager again, so values changed elsewhere appear on return. One example
		// is the coin count written by uiHandler.
		textViewName.setText(NewFoxAppManager.getInstance().getFoxUser()
				.get("FUA_NickName").toString());
		textViewFuMoney.setText(NewFoxAppManager.getInstance().getFoxUser()
				.get("FUA_FoxCoin").toString());

		// 更新福币
		requestFubiData();
		// requestFubiData runs from both onCreateView and every onResume, so the first display
		// sends two requests.
		super.onResume();
	}

	@Override
	public void onClick(View v) {
		if (v.getId() == btnHead.getId()) {
			Intent intent = new Intent();
			intent.setClass(getActivity(),
					RegisterPerfectInformationActivity.class);
			intent.putExtra("passID", passID);
			startActivity(intent);
		}
		if (v.getId() == btnDynamic.getId()) {
			Intent intent = new Intent();
			intent.setClass(getActivity(), MineMyDynamicActivity.class);
			startActivity(intent);
		}
		if (v.getId() == btnMall.getId()) {
			Intent intent = new Intent();
			intent.setClass(getActivity(), MineMallMyGoods.class);
			// The user id is passed as an int extra. MineMallMyGoods reads it with a default of 0.
			intent.putExtra("uid", Integer.parseInt(NewFoxAppManager.getInstance().getBaseUser().get("BUA_Id").toString()));
			startActivity(intent);
		}
		if (v.getId() == btnTask.getId()) {
			Intent intent = new Intent();
			intent.setClass(getActivity(), MineMyTaskActivity.class);
			startActivity(intent);
		}
		if (v.getId() == btnFriends.getId()) {
			Intent intent = new Intent(getActivity(), MemberListActivity.class);
			startActivity(intent);
		}
		if (v.getId() == btnTool.getId()) {
			Intent intent = new Intent(getActivity(), MineToolActivity.class);
			startActivity(intent);
		}
		if (v.getId() == btnSetting.getId()) {
			Intent intent = new Intent();
			intent.setClass(getActivity(), MineSettingActivity.class);
			startActivity(intent);
		}
		if (v.getId() == R.id.mine_exit_curr_Account) {
			// Logs out before opening LoginActivity, then finishes the host activity so Back
			// cannot return to this page.
			NewFoxAppManager.getInstance().LoginOut(getActivity());
			Intent intent = new Intent(getActivity(), LoginActivity.class);
			startActivity(intent);
			getActivity().finish();
		}

	}

	@Override
	public void onDestroy() {
		// shutdownNow interrupts any image loads still running. The null check covers users
		// without a logo.
		if (pool != null) {
			if (!pool.isShutdown()) {
				pool.shutdownNow();
			}
		}
		super.onDestroy();
	}

	@SuppressLint("HandlerLeak")
	private Handler uiHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {

			int what = msg.what;
			try {
				// Only the coin reply is handled, and any other what value is ignored.
				if (what == HANDLER_GENG_XIN_FU_BI) {
					HttpUtils data = (HttpUtils) msg.obj;
					byte[] rawData = data.getData();
					String dataString = new String(rawData);
					JSONObject jo = new JSONObject(dataString);
					Map<String, Object> map = new HashMap<String, Object>();
					map = JsonHelper.jsonObjectToMap(jo, map);
					// 如果查询成功，绑定数据
					if (map.get("hasValue").toString().equals("true")) {
						Map<String, Object> fuMap = (Map<String, Object>) map
								.get("data");
						String webfubiNum = fuMap.get("foxCoin").toString();
						if (fubiNum != webfubiNum) {
							// The new value is cached, shown and put back into the manager's user
							// map, so the next onResume shows it too.
							fubiNum = webfubiNum;
							textViewFuMoney.setText(fubiNum);
							Map<String, Object> foxUserMap = NewFoxAppManager
									.getInstance().getFoxUser();
							foxUserMap.put("FUA_FoxCoin", fubiNum);
							NewFoxAppManager.getInstance()
									.setFoxUser(foxUserMap);
						}
						// 有新任务
						boolean haveNewtask = Boolean.parseBoolean(fuMap.get(
								"canGet").toString());
						// Boolean.parseBoolean treats any text other than "true"
						// (case-insensitive) as false, which hides the dot.
						if (haveNewtask) {
							imageDianButton.setVisibility(View.VISIBLE);
						} else {
							imageDianButton.setVisibility(View.GONE);
						}
						// The flag is also stored in the manager for other screens.
						NewFoxAppManager.getInstance().setIsFinishTask(
								haveNewtask);
					}
				}
			} catch (Exception e) {
				// Any failure is caught and only logged, leaving the views unchanged. This
				// includes a parse error, a missing key or a failed cast.
				e.printStackTrace();
			}
		}
	};
}
