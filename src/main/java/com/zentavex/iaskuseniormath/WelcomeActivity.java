/*
 * Splash screen that runs a chain of SOAP requests on background threads, linked by a main-thread
 * Handler through message codes. onResume starts the chain once: fetch the question URL (12,
 * stored in QUE_PATH), then the hot pictures (2, parsed into banners), then either an automatic
 * login with saved credentials (3) or a 3-second wait (1). The login result opens the login screen
 * or the main tabs and sets the global login and VIP flags. Failed steps post codes 4 to 6, which
 * start the same step again. It also offers the network settings when no connection exists and
 * shows a bottom image scaled to the screen width.
 */
package com.zentavex.iaskuseniormath;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.util.DisplayMetrics;
import android.view.Window;
import android.widget.ImageView;

import com.zentavex.constant.Constants;
import com.zentavex.manager.ZentavexManager;
import com.zentavex.util.ZentavexUtil;
import com.zentavex.util.SoapUtil;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Map;

import org.ksoap2.serialization.SoapObject;

public class WelcomeActivity extends Activity {
	private String username;// 用户名
	private String password;// 密码
	private boolean userIsLogin;// 是否自动登录
	private boolean started;// 请求链是否已启动
	private ImageView ivBtm;
	/**
	 * Public statics set in onCreate; initView scales the bottom image with screenWidth.
	 */
	public static int screenWidth;
	public static int screenHeight;
	private static final String BTM_IMG_NAME = "images/welcome_btm.png";
	/**
	 * Filled by getBanner from the hot-picture response.
	 */
	public static ArrayList<Map<String, Object>> banners;
	/**
	 * Used when automatic login is off: waits 3 seconds, then message 1 opens the login screen.
	 */
	private Runnable open1 = new Runnable() {
		@Override
		public void run() {
			try {
				Thread.sleep(3000);
				mHandler.sendEmptyMessage(1);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}
	};
	/**
	 * 获取应用url
	 */
	public static String QUE_PATH;
	/**
	 * A null result or any exception posts message 6 after 3 seconds, and that message runs this
	 * request again, so it repeats until it succeeds.
	 */
	private Runnable getApkQuestionUrl = new Runnable() {
		@Override
		public void run() {
			try {
				String methodname = "GetApkQuestionUrl";
				String soapaction = "http://203.0.113.1/" + methodname;
				String resultlog = methodname + "Result";
				SoapObject soapObject = new SoapObject("http://203.0.113.1/", methodname);
				SoapObject result = SoapUtil.callWebService(soapObject, "http://video.example:881/service1.asmx",
						soapaction);
				Message msg = Message.obtain();
				if (result != null) {
					msg.what = 12;
					msg.obj = result.getProperty(resultlog);
					mHandler.sendMessage(msg);
				} else {
					mHandler.sendEmptyMessageDelayed(6, 3000);
				}
			} catch (Exception e) {
				mHandler.sendEmptyMessageDelayed(6, 3000);
			}
		}
	};
	/**
	 * 获取热门图片
	 */
	private Runnable getAppHotPic = new Runnable() {
		@Override
		public void run() {
			try {
				String methodname = "GetAppHotPic";
				String soapaction = "http://203.0.113.1/" + methodname;
				String resultlog = methodname + "Result";
				SoapObject soapObject = new SoapObject("http://203.0.113.1/", methodname);
				soapObject.addProperty("classname", "高中");
				soapObject.addProperty("subjectname", "数学");
				SoapObject result = SoapUtil.callWebService(soapObject, "http://video.example:881/service1.asmx",
						soapaction);
				Message msg = Message.obtain();
				msg.what = 2;
				msg.obj = result.getProperty(resultlog);
				mHandler.sendMessage(msg);
			} catch (Exception e) {
				mHandler.sendEmptyMessageDelayed(5, 3000);
			}
		}
	};
	/**
	 * 自动登录
	 */
	private Runnable login = new Runnable() {
		@Override
		public void run() {
			try {
				// 调用的webservice方法名
				String METHOD_NAME = "AppUserLog1";
				// 指定webservice的命名空间和调用的方法名
				String SOAP_ACTION = "http://203.0.113.1/" + METHOD_NAME;
				// 返回结果的属性名
				String RESULT_LOG = METHOD_NAME + "Result";
				SoapObject soapObject = new SoapObject("http://203.0.113.1/", METHOD_NAME);
				soapObject.addProperty("userid", username);
				soapObject.addProperty("classname", "高中");
				soapObject.addProperty("subjectname", "数学");
				soapObject.addProperty("password", password);
				SoapObject result = SoapUtil.callWebService(soapObject, "http://video.example:881/service1.asmx",
						SOAP_ACTION);
				// The 3-second pause follows every call, so retries started by message 4 without
				// delay are still spaced at least 3 seconds apart.
				try {
					Thread.sleep(3000);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
				if (result != null) {
					String strResult = result.getProperty(RESULT_LOG).toString();
					Message msg = Message.obtain();
					msg.what = 3;// 服务器已经返回结果
					msg.obj = strResult;
					mHandler.sendMessage(msg);
				} else {
					mHandler.sendEmptyMessage(4);
				}
			} catch (Exception e) {
				mHandler.sendEmptyMessage(4);
			}
		}
	};
	/**
	 * Built on the main thread, so every case runs there and may start activities or touch views.
	 */
	private Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 1:
				openLoginView();
				break;
			case 2:
				getBanner(msg);
				break;
			case 3:
				loginIsOk(msg);
				break;
			case 4:
				// 登录失败则重试
				new Thread(login).start();
				break;
			case 5:
				// 获取热门图片失败则重试
				new Thread(getAppHotPic).start();
				break;
			case 6:
				// 获取url失败则重试
				new Thread(getApkQuestionUrl).start();
				break;
				/**
				 * 获取应用url成功
				 */
			case 12:
				getApkQueUrl(msg);
				break;
			}
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		// 得到当前屏幕的像素
		DisplayMetrics dm = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(dm);
		screenWidth = dm.widthPixels;
		screenHeight = dm.heightPixels;
		setContentView(R.layout.welcome_loading);
		// 检查网络连接情况
		ConnectivityManager cm = (ConnectivityManager) this
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo netInfo = cm.getActiveNetworkInfo();
		// The dialog only offers the settings screen; the flow continues, and the request chain
		// keeps retrying until a network is available.
		if (netInfo == null) {
			showNoConDialog();
		}
		initView();
	}

	@Override
	protected void onResume() {
		super.onResume();
		// 得到url：只启动一次，失败时这条请求链自己重试
		if (!started) {
			started = true;
			new Thread(getApkQuestionUrl).start();
		}
	}

	private void showSettingView() {
		Intent intent = null;
		// 判断手机系统的版本 即API大于10 就是3.0或以上版本
		if (Build.VERSION.SDK_INT > 10) {
			intent = new Intent(Settings.ACTION_WIRELESS_SETTINGS);
		} else {
			 intent = new Intent();
	         ComponentName component = new ComponentName("com.android.settings", "com.android.settings.WirelessSettings");
	         intent.setComponent(component);
	         intent.setAction("android.intent.action.VIEW");
		}
		startActivity(intent);
	}

	/**
	 * 显示无网络对话框
	 */
	private void showNoConDialog() {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle("没有可用的网络");
		builder.setMessage("现在开启GPRS或Wifi网络连接");
		builder.setPositiveButton("确定", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				showSettingView();
			}
		});
		builder.setNegativeButton("取消", null);
		AlertDialog dialog = builder.create();
		dialog.show();
	}

	/**
	 * 得到url
	 * 
	 * @param msg
	 */
	private void getApkQueUrl(Message msg) {
		QUE_PATH = msg.obj.toString();
		// 得到热门栏目的热门图片
		new Thread(getAppHotPic).start();
	}

	private void loginIsOk(Message msg) {
		String strResult = msg.obj.toString();
		Intent intent = null;
		// 0表示登录失败，跳转到登录界面，要求用户重新登录
		if ("0".equals(strResult)) {
			intent = new Intent();
			intent.setClass(WelcomeActivity.this, UserLoginActivity.class);
			startActivity(intent);
			finish();
		}
		// 2表示已经登录，非vip用户
		else if ("2".equals(strResult)) {
			intent = new Intent();
			intent.setClass(WelcomeActivity.this, MainTabActivity.class);
			intent.putExtra("userid", username);
			intent.putExtra("user_login_password", password);
			startActivity(intent);
			// 表示用户已经登录
			Constants.USER_ISLOGIN = true;
			Constants.USER_IS_VIP = false;
			finish();
		}
		// 1表示已经登录，vip用户
		else if ("1".equals(strResult)) {
			intent = new Intent();
			intent.setClass(WelcomeActivity.this, MainTabActivity.class);
			intent.putExtra("userid", username);
			intent.putExtra("user_login_password", password);
			// 表示用用户已经登录
			Constants.USER_IS_VIP = true;
			Constants.USER_ISLOGIN = true;
			startActivity(intent);
			finish();
		}
	}

	/**
	 * 得到热门项目里面的图片
	 * 
	 * @param msg
	 */
	private void getBanner(Message msg) {
		String strResult = msg.obj.toString();
		// 得到图像
		banners = ZentavexManager.getHomeBanner(strResult, this);
		// 判断是否自动登录
		if (userIsLogin) {
			new Thread(login).start();
		} else {
			new Thread(open1).start();
		}
	}

	/**
	 * 打开登录界面
	 */
	private void openLoginView() {
		Intent intent = new Intent();
		intent.setClass(this, UserLoginActivity.class);
		startActivity(intent);
		finish();
	}

	private void setupView() {
		ivBtm = (ImageView) findViewById(R.id.iv_welcome_btm);
	}

	private void initView() {
		try {
			// Instantiating the class loads it and runs its static initializers; the new instance
			// itself is discarded.
			VideoPlayActivity.class.newInstance();
		} catch (InstantiationException e) {
			e.printStackTrace();
		} catch (IllegalAccessException e) {
			e.printStackTrace();
		}
		setupView();
		try {
			InputStream is = getAssets().open(BTM_IMG_NAME);
			Bitmap bmp = BitmapFactory.decodeStream(is);
			is.close();
			// screenWidth is already set by onCreate; if the asset cannot be opened, the image
			// view stays empty.
			Bitmap bmp_btm = ZentavexUtil.getScaledBitmap(bmp, screenWidth);
			ivBtm.setImageBitmap(bmp_btm);
		} catch (IOException e) {
			e.printStackTrace();
		}
		// 得到用户名和密码
		SharedPreferences preference = PreferenceManager.getDefaultSharedPreferences(this);
		// Both default to null when nothing is saved; "user_login_success" decides in getBanner
		// whether the automatic login runs.
		username = preference.getString("user_login_username", null);
		password = preference.getString("user_login_password", null);
		userIsLogin = preference.getBoolean("user_login_success", false);
	}
}
