/*
 * Keeps an in-memory stack of the app's open activities, oldest first, and finishes them on
 * request. Screens register through addActivity or addActivityClosePreActivity. They are taken off
 * through removeCurrentActivity, and goHome or exit unwind them. getCurrActivity asks the system
 * for the foreground task's top activity and matches it by class name against the list. The same
 * singleton also stores a last-close Intent and hands out the shared image memory cache.
 */
package com.brasavel.CommonUtils;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.ActivityManager;
import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.brasavel.cache.ImageMemoryCache;

import java.util.LinkedList;
import java.util.List;

public class AppManager extends Application {
	protected ImageMemoryCache imageMemoryCache;
	/**
	 * Order matters: new entries are appended, so the last element is treated as the current
	 * screen and index 0 as the start screen.
	 */
	protected List<Activity> activityList = new LinkedList<Activity>();
	protected Intent lastCloseIntent=null;
	/**
	 * Set lazily by getInstance with no locking, so the first call should come from a single
	 * thread.
	 */
	static protected AppManager instance;

	protected AppManager() {

	}

	public static AppManager getInstance() {
		if (instance == null) {
			instance = new AppManager();
		}
		return instance;
	}

	public ImageMemoryCache getImageMemoryCache() {
		// Refreshes the field from the cache's own singleton on every call, so callers always get
		// that shared instance.
		imageMemoryCache = ImageMemoryCache.getInstance();
		return imageMemoryCache;
	}

	@SuppressLint("NewApi")
	public void addActivity(Activity activity) {
		// Appending keeps the newest activity last, which removeCurrentActivity relies on; the
		// whole stack is then logged.
		activityList.add(activity);
		Log.i("FrameworkTag", "------------------新打开------------------------");
		for (Activity a : activityList) {
			Log.i("FrameworkTag", a.getClass().getName());
		}
		Log.i("FrameworkTag", "---------------------------------------------");
	}

	public Activity getCurrActivity() {
		if (activityList.size() <= 0) {
			return null;
		}
		ActivityManager.RunningTaskInfo info;
		// The first registered activity is used only as a Context to reach ActivityManager.
		ActivityManager manager = (ActivityManager) activityList.get(0)
				.getSystemService(Context.ACTIVITY_SERVICE);
		// Asks for one task, the foreground one, whose topActivity class name is matched below.
		List<ActivityManager.RunningTaskInfo> runningTasks = manager.getRunningTasks(1);
		if (runningTasks != null) {
			info = runningTasks.get(0);
		} else {
			return null;
		}
		ComponentName cName = info.topActivity;
		String actClassName = cName.getClassName();

		// Returns the first match by class name, so with two instances of one class the earlier
		// registered one wins.
		for (Activity act : activityList) {
			String currClassName = act.getClass().getName();
			if (currClassName.equals(actClassName)) {
				Log.i("--", "");
				return act;
			}
		}
		return null;

	}

	/**
	 * 将当前的Activity添加到管理集合，并把指定的Activity关闭
	 * @param activity 当前打开的Activity
	 * @param preClass 当前Activity的上一级Activity
	 */
	public void addActivityClosePreActivity(Activity activity,
			Class<?> preClass) {
		activityList.add(activity);
		int length = activityList.size();
		// Needs the new entry plus the one before it.
		if (length >= 2) {
			Activity oldAct = activityList.get(length - 2);
			Activity currAct = activityList.get(length - 1);
			// 将需要关闭的Act放到LinkedList的最后面，并且只对它调用finish
			String oldActClassName = oldAct.getClass().getName();
			String newActClassName = preClass.getName();
			// Only when the previous entry is of preClass: [A,B] plus C with preClass B becomes
			// [A,C,B] and B is finished.
			if (oldActClassName.equals(newActClassName)) {
				activityList.remove(oldAct);
				activityList.remove(currAct);
				activityList.add(currAct);
				activityList.add(oldAct);
				oldAct.finish();
			}
		}
		Log.i("FrameworkTag", "------------------新打开------------------------");
		for (Activity a : activityList) {
			Log.i("FrameworkTag", a.getClass().getName());
		}
		Log.i("FrameworkTag", "---------------------------------------------");
	}

	/**
	 * 获取所以的Activity
	 */
	public List<Activity> getActivities() {
		// Returns the live list, so changes made by a caller change the manager's state.
		return activityList;
	}

	/**
	 * 设置最后关闭的Activity的Intent，并做相应的日志输出，方便调试
	 */
	public void setLastCloseIntent(Intent intent) {
		if (intent != null) {
			// Logs the Intent object's class name, not its target component.
			Log.i("FrameworkTag", "------>>>>>>>设置最后关闭的意图>>>:::"
					+ intent.getClass().getName() + ":::>>>-----");
		} else {
			Log.i("FrameworkTag", "------>>>>>>>设置最后关闭的意图>>>:::暂无:::>>>-----");
		}
		this.lastCloseIntent = intent;
	}

	/**
	 * 获取最后关闭应用的Activity对应的Intent
	 */
	public Intent getLastCloseIntent() {
		if (lastCloseIntent != null) {
			Log.i("FrameworkTag", "------>>>>>>>获取最后关闭的意图>>>:::"
					+ this.lastCloseIntent.getClass().getName() + ":::>>>-----");
		} else {
			Log.i("FrameworkTag", "------>>>>>>>获取最后关闭的意图>>>:::暂无:::>>>-----");
		}
		return this.lastCloseIntent;
	}
	
	/**
	 * 返回上一个Activity
	 * @param currentClass 当前Acivity的Class
	 * @param mainClass 起始Activity的Class
	 */
	public void removeCurrentActivity(Class<?> currentClass,Class<?> mainClass){
		// Nothing to pop on an empty stack.
		if (activityList==null||(activityList!=null&&activityList.size()==0)){
			return;
		}
		
		//当前Activity
		Activity currentActivity = activityList.get(activityList.size()-1);
		
		//处理当前页面为起始页面，不用进行移除
		if (currentActivity.getClass().getName()==mainClass.getName()){
			return;
		}
		
		// Pops the last entry only when it is of currentClass; otherwise the list is unchanged and
		// is still logged.
		if (currentActivity.getClass().getName()==currentClass.getName()){
			activityList.remove(activityList.size()-1);
		}
		
		Log.i("FrameworkTag", "------------------返回------------------------");
		for (Activity a : activityList) {
			Log.i("FrameworkTag", a.getClass().getName());
		}
		Log.i("FrameworkTag", "-----------------------------------------------");
	}
	
	/**
	 * 退出到主页面
	 */
	public void goHome() {
		Log.i("FrameworkTag", "------------------goHome----------------");
		// Walks from newest down to index 1, so the first registered activity stays open: [A,B,C]
		// finishes C then B. Entries are only finished, not removed here.
		for (int i = activityList.size()-1; i > 0; i--) {
			Activity activity = activityList.get(i);
			Log.i("FrameworkTag", "------关闭："+ activity.getClass().getName()+"-------");
			activity.finish();
		}
		Log.i("FrameworkTag", "----------goHome 关闭前的activity--------------");
		for (Activity a : activityList) {
			Log.i("FrameworkTag", a.getClass().getName());
		}
		Log.i("FrameworkTag", "----------------------------------------------");
		// Clears the stored Intent so a later getLastCloseIntent returns null.
		this.setLastCloseIntent(null);
	}
	/**
	 * 退出应用程序
	 */
	public void exit() {
		for (Activity activity : activityList) {
			activity.finish();
		}
		// Ends the process with status 0 after finishing every activity, so nothing after exit
		// runs.
		System.exit(0);
	}
}
