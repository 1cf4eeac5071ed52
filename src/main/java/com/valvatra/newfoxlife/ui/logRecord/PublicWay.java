/*
 * Holds a shared number and an activity list as mutable statics.
 */
package com.valvatra.newfoxlife.ui.logRecord;

import android.app.Activity;

import java.util.ArrayList;
import java.util.List;

public class PublicWay {

	public static int num = 9;
	public static List<Activity> activityList = new ArrayList<Activity>();

}
