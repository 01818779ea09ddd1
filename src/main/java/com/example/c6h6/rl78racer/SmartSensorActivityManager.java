/*
 * Static registry of BaseActivity instances. add skips an activity already present, remove skips
 * one that is absent, and getActivitys returns the live list itself.
 */
package com.example.c6h6.rl78racer;

import java.util.ArrayList;
import java.util.List;

public class SmartSensorActivityManager {
	public static List<BaseActivity> list = new ArrayList<BaseActivity>();
	
	public static List<BaseActivity> getActivitys() {
		return list;
	}
	
	public static void addActivity(BaseActivity activity) {
		if (!list.contains(activity)) {
			list.add(activity);
		}
	}
	
	public static void removeActivity(BaseActivity activity) {
		if (list.contains(activity)) {
			list.remove(activity);
		}
	}

}
