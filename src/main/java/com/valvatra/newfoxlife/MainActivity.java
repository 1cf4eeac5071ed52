package com.valvatra.newfoxlife;

import android.app.Fragment;
import android.app.FragmentTransaction;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.view.Window;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.PopupWindow;

import com.valvatra.newfoxlife.baseActivity.FoxBaseActivity;
import com.valvatra.newfoxlife.baseActivity.NewFoxAppManager;
import com.valvatra.newfoxlife.bean.EnumMain;
import com.valvatra.newfoxlife.commons.ShareHelper;
import com.valvatra.newfoxlife.msg.MessageMainFragment;
import com.valvatra.newfoxlife.ui.logRecord.DribsMainFragment;
import com.valvatra.newfoxlife.ui.logRecord.DribsMyActivity;
import com.valvatra.newfoxlife.ui.logRecord.DribsSearchFriendsActivity;
import com.valvatra.newfoxlife.ui.logRecord.DribsSendDribActivity;
import com.valvatra.newfoxlife.ui.logRecord.DripFriendListActivity;
import com.valvatra.newfoxlife.ui.mine.MineMainFragment;

/**
 * 主界面：生活、点滴、消息、我的四个页签。
 * The top bar fox_top_navigation_menu holds the search button and the menu button; the menu is
 * life_main_menu_pop on the life tab and drib_main_menu_pop on the drips tab, and the other tabs
 * have none.
 * The current tab's fragment sits in main_content; the bottom bar fox_bottom_navigation_all_layout
 * holds the four items in that order, and getEnumMain() always names the tab on screen, which the
 * message code reads to choose between refreshing the list and showing the unread badge.
 */
public class MainActivity extends FoxBaseActivity implements View.OnClickListener
{
	/**
	 * Touch callback type for the tab fragments.
	 */
	public interface MyOnTouchListener
	{
		public boolean onTouch(MotionEvent ev);
	}

	// 底部导航
	private LinearLayout lifeLayout;
	private LinearLayout dribsLayout;
	private LinearLayout messageLayout;
	private LinearLayout myLayout;

	// 顶部导航
	private ImageButton searchButton;
	private ImageButton popMenuButton;
	private PopupWindow menuPopupWindow;

	/**
	 * DribsMainAdapter opens DripDetailActivity with this request code, and DripDetailActivity
	 * answers RESULT_CODE_FOR_DRIP_DELETE after deleting the drip.
	 */
	private final int REQUEST_CODE_FOR_DRIP_DETAIL = 2;
	private final int RESULT_CODE_FOR_DRIP_DELETE = 32;

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		// Must run before setContentView, or the window feature cannot be requested.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		super.onCreate(savedInstanceState);
		// Registered so getCurrActivity() finds this screen when messages arrive.
		NewFoxAppManager.getInstance().addActivity(this);
		setContentView(R.layout.fox_activity_main);

		lifeLayout = (LinearLayout) findViewById(R.id.bottom_navigation_menu_life_layout);
		lifeLayout.setOnClickListener(this);
		dribsLayout = (LinearLayout) findViewById(R.id.bottom_navigation_menu_dribs_and_drabs_layout);
		dribsLayout.setOnClickListener(this);
		messageLayout = (LinearLayout) findViewById(R.id.bottom_navigation_menu_message_layout);
		messageLayout.setOnClickListener(this);
		myLayout = (LinearLayout) findViewById(R.id.bottom_navigation_menu_my_layout);
		myLayout.setOnClickListener(this);
		searchButton = (ImageButton) findViewById(R.id.imagebutton_life_main_search);
		searchButton.setOnClickListener(this);
		popMenuButton = (ImageButton) findViewById(R.id.imagebutton_life_main_pop_menu);
		popMenuButton.setOnClickListener(this);

		// 开启定位服务，点滴页面用它取得经纬度。The application context keeps the binding alive
		// for the whole process instead of tying it to this activity.
		NewFoxAppManager.getInstance().setLocationListener(getApplicationContext());

		// 默认显示生活
		showTab(lifeLayout, R.drawable.bottom_navigation_menu_life_hover, new LifeMainFragment(), EnumMain.LIFEMAIN);
	}

	@Override
	public void onClick(View v)
	{
		if (v.getId() == searchButton.getId())
		{
			startActivity(new Intent(this, SearchActivity.class));
		}
		if (v.getId() == popMenuButton.getId())
		{
			showMenu();
		}
		if (v.getId() == lifeLayout.getId())
		{
			if (getEnumMain() != EnumMain.LIFEMAIN)
			{
				showTab(lifeLayout, R.drawable.bottom_navigation_menu_life_hover, new LifeMainFragment(), EnumMain.LIFEMAIN);
			}
		}
		if (v.getId() == dribsLayout.getId())
		{
			if (getEnumMain() != EnumMain.DIRBSMAIN)
			{
				showTab(dribsLayout, R.drawable.bottom_navigation_menu_dribs_and_drabs_hover, new DribsMainFragment(), EnumMain.DIRBSMAIN);
			}
		}
		// 消息和我的需要登录
		if (v.getId() == messageLayout.getId())
		{
			if (!NewFoxAppManager.getInstance().isLogin())
			{
				goLogin();
			}
			else if (getEnumMain() != EnumMain.MESSAGEMAIN)
			{
				showTab(messageLayout, R.drawable.bottom_navigation_menu_message_hover, new MessageMainFragment(), EnumMain.MESSAGEMAIN);
			}
		}
		if (v.getId() == myLayout.getId())
		{
			if (!NewFoxAppManager.getInstance().isLogin())
			{
				goLogin();
			}
			else if (getEnumMain() != EnumMain.MINEMAIN)
			{
				showTab(myLayout, R.drawable.bottom_navigation_menu_my_hover, new MineMainFragment(), EnumMain.MINEMAIN);
			}
		}
	}

	/**
	 * Marks the item, puts a new fragment into main_content and records the tab. The transaction
	 * is executed at once so that, once getEnumMain() reads MESSAGEMAIN, MessageMainFragment is
	 * already in place (it registers as the chat listener in onResume).
	 */
	private void showTab(LinearLayout item, int hoverDrawableId, Fragment fragment, EnumMain enumMain)
	{
		setLinearLayoutInIamgeViewAndTextViewColor(this, item, hoverDrawableId);

		FragmentTransaction ft = getFragmentManager().beginTransaction();
		ft.replace(R.id.main_content, fragment);
		ft.commit();
		getFragmentManager().executePendingTransactions();

		setEnumMain(enumMain);
		popMenuButton.setVisibility(enumMain == EnumMain.LIFEMAIN || enumMain == EnumMain.DIRBSMAIN ? View.VISIBLE : View.GONE);
	}

	/**
	 * Shows the current tab's menu below the menu button; every row runs onMenuRow.
	 */
	private void showMenu()
	{
		ViewGroup menu = (ViewGroup) getLayoutInflater().inflate(getEnumMain() == EnumMain.LIFEMAIN ? R.layout.life_main_menu_pop : R.layout.drib_main_menu_pop, null);
		View.OnClickListener rowListener = new View.OnClickListener()
		{
			@Override
			public void onClick(View row)
			{
				onMenuRow(row.getId());
			}
		};
		// Each child of the menu is one row.
		for (int i = 0; i < menu.getChildCount(); i++)
		{
			menu.getChildAt(i).setOnClickListener(rowListener);
		}
		menuPopupWindow = new PopupWindow(menu, LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, true);
		menuPopupWindow.setBackgroundDrawable(new BitmapDrawable());
		menuPopupWindow.setOutsideTouchable(true);
		menuPopupWindow.showAsDropDown(popMenuButton);
	}

	/**
	 * 意见反馈 and 分享 work for guests as they do from the Mine screens; the drip and friend rows
	 * need a login.
	 */
	private void onMenuRow(int id)
	{
		menuPopupWindow.dismiss();
		boolean isLogin = NewFoxAppManager.getInstance().isLogin();
		Class<?> target = null;
		switch (id)
		{
		case R.id.linearLayout_life_main_menu_suggest:
		case R.id.linearLayout_drib_main_menu_suggest:
			startActivity(new Intent(this, SuggestMainActivity.class));
			return;
		case R.id.linearLayout_life_main_menu_share:
			ShareHelper.showShare(this, isLogin ? NewFoxAppManager.getInstance().getBaseUser().get("BUA_Id").toString() : "");
			return;
		case R.id.linearLayout_life_main_menu_my_drip:
		case R.id.linearLayout_drib_main_menu_my_drip:
			target = DribsMyActivity.class;
			break;
		case R.id.linearLayout_life_main_menu_friend_drip:
		case R.id.linearLayout_drib_main_menu_friend_drip:
			target = DripFriendListActivity.class;
			break;
		case R.id.linearLayout_life_main_menu_add_say:
		case R.id.linearLayout_drib_main_menu_add_say:
			target = DribsSendDribActivity.class;
			break;
		default:
			target = DribsSearchFriendsActivity.class;
			break;
		}
		if (!isLogin)
		{
			goLogin();
		}
		else
		{
			startActivity(new Intent(this, target));
		}
	}

	/**
	 * With a non-null context showLoginDialog logs out, opens LoginActivity and finishes this
	 * screen; the handler and message are only used by its dialog branch.
	 */
	private void goLogin()
	{
		NewFoxAppManager.getInstance().showLoginDialog(this, null, null);
	}

	@Override
	protected void onDestroy()
	{
		// removeCurrentActivity never drops the main class, so this instance takes itself out;
		// otherwise getCurrActivity() would go on finding it after a new MainActivity opens
		// (for example after logging out and in again).
		NewFoxAppManager.getInstance().getActivities().remove(this);
		super.onDestroy();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		super.onActivityResult(requestCode, resultCode, data);
		// 点滴被删除：点滴页面回到前台时重新加载列表
		if (requestCode == REQUEST_CODE_FOR_DRIP_DETAIL && resultCode == RESULT_CODE_FOR_DRIP_DELETE)
		{
			DribsMainFragment.isRefurbishSurface = true;
		}
	}
}
