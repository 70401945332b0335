/*
 * Keeps one shared list of activities that exitActivity finishes together.
 */
package com.zentavex.manager;

import android.app.Activity;

import java.util.ArrayList;
import java.util.List;

/**
 * 记录打开的Activity，以便一次全部关闭
 */
public class ExistManager {
	private static ExistManager existManager;
	private List<Activity> activities = new ArrayList<Activity>();

	private ExistManager() {
	}

	public static synchronized ExistManager getExistManager() {
		if (existManager == null) {
			existManager = new ExistManager();
		}
		return existManager;
	}

	/**
	 * Returns the live list, not a copy, so callers register an activity by adding it here.
	 */
	public List<Activity> getActivities() {
		return activities;
	}

	/**
	 * 关闭列表中的所有Activity
	 */
	public void exitActivity() {
		for (Activity activity : activities) {
			activity.finish();
		}
		// Emptying the list after finishing lets it be filled and cleared again.
		activities.clear();
	}
}
