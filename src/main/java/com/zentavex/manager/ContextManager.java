/*
 * Lazily creates one shared holder for the main screen's Context and Activity. Both getters return
 * null until MainTabActivity.onCreate sets them, and a later onCreate overwrites them.
 */
package com.zentavex.manager;

import android.app.Activity;
import android.content.Context;

/**
 * 保存主界面的Context与Activity，供各个Fragment使用
 */
public class ContextManager {
	private static ContextManager contextManager;
	private Context context;
	private Activity activity;

	private ContextManager() {
	}

	/**
	 * synchronized stops two threads from each making an instance on the first call.
	 */
	public static synchronized ContextManager getContextManager() {
		if (contextManager == null) {
			contextManager = new ContextManager();
		}
		return contextManager;
	}

	public Context getContext() {
		return context;
	}

	public void setContext(Context context) {
		this.context = context;
	}

	public Activity getActivity() {
		return activity;
	}

	public void setActivity(Activity activity) {
		this.activity = activity;
	}
}
