/*
 * Collects a user name or e-mail and a password, checks them against a SOAP login service on
 * worker threads, and on success saves them in the default shared preferences and opens the main
 * tab screen. login() validates the input, shows the progress dialog, and starts either the e-mail
 * lookup or the login runnable. Both workers report only through mHandler, so every UI change
 * happens on the main thread. The e-mail path starts the login runnable after the handler receives
 * the resolved id. The username and password fields are written on the main thread before each
 * worker starts, and the workers read them.
 */
package com.zentavex.iaskuseniormath;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.zentavex.constant.Constants;
import com.zentavex.manager.ExistManager;
import com.zentavex.util.ZentavexUtil;
import com.zentavex.util.SoapUtil;

import java.io.InputStream;

import org.ksoap2.serialization.SoapObject;

public class UserLoginActivity extends Activity {

	/**
	 * Code for a login reply; the handler also uses literal codes 2 for a resolved e-mail, 3 for a
	 * failed login request and 4 for a failed e-mail lookup.
	 */
	private static final int LOGIN_OK = 1;
	private Button btnLogin;
	private Button btnNewRegist;
	private TextView btnForgetPass;
	private EditText etUsername;
	private EditText etPassword;
	private ProgressDialog pDialog;
	private SharedPreferences preference;
	private SharedPreferences.Editor editor;
	/**
	 * Trimmed input set by login() and possibly replaced by the resolved id in findUserNameOk, so
	 * after success it holds the value that is saved and passed to the next screen.
	 */
	private String username;
	private String password;

	private ImageView ivBtm;

	private class UserLoginListener implements View.OnClickListener {

		private Context mContext;

		public UserLoginListener(Context mContext) {
			this.mContext = mContext;
		}

		@Override
		public void onClick(View v) {
			switch (v.getId()) {
			case R.id.btn_user_login:
				login();
				break;
			case R.id.btn_user_regist:
				registNewUser();
				break;
			case R.id.btn_user_forgetpass:
				forgetPassword();
				break;
			default:
				break;
			}
		}

		/**
		 * Empty fields are rejected with a toast before any network work. The dialog shown here is
		 * dismissed only by the handler, on a login reply or on code 3 or 4.
		 */
		private void login() {
			if (ZentavexUtil.isEmptyEt(etPassword)
					|| ZentavexUtil.isEmptyEt(etUsername)) {
				Toast.makeText(mContext, "用户名或密码不能为空", Toast.LENGTH_SHORT)
						.show();
				return;
			}
			username = etUsername.getText().toString().trim();
			password = etPassword.getText().toString().trim();
			pDialog.show();
			// An e-mail address is first resolved to the user id
			if (username
					.matches("[A-Z0-9a-z._%+-]+@[A-Za-z0-9.-]+\\.[A-Za-z]{2,4}"))
				new Thread(getAppUserid).start();
			else
				new Thread(user_login).start();
		}

		/**
		 * Adds this activity to the collection returned by ExistManager's getActivities() before
		 * opening registration; the registration screen adds itself to the same collection.
		 */
		private void registNewUser() {
			ExistManager.getExistManager().getActivities()
					.add(UserLoginActivity.this);
			Intent intent = new Intent();
			intent.setClass(mContext, UserRegistActivity.class);
			mContext.startActivity(intent);
		}

		private void forgetPassword() {
			Intent intent = new Intent();
			intent.setClass(mContext, UserForgetPasswordActivity.class);
			mContext.startActivity(intent);
		}

	}

	private void initDialog() {
		pDialog = new ProgressDialog(this);
		pDialog.setMessage("正在登录...");
	}

	private void setupView() {
		etUsername = (EditText) findViewById(R.id.et_login_username);
		etPassword = (EditText) findViewById(R.id.et_login_password);
		btnLogin = (Button) findViewById(R.id.btn_user_login);
		btnNewRegist = (Button) findViewById(R.id.btn_user_regist);
		btnForgetPass = (TextView) findViewById(R.id.btn_user_forgetpass);
		ivBtm = (ImageView) findViewById(R.id.iv_login_btm);
	}

	private void addListener() {
		UserLoginListener listener = new UserLoginListener(UserLoginActivity.this);
		btnNewRegist.setOnClickListener(listener);
		btnLogin.setOnClickListener(listener);
		btnForgetPass.setOnClickListener(listener);
	}

	/**
	 * Must run after setContentView because setupView looks up views, and the dialog is created
	 * before the listeners are attached so any click can show it.
	 */
	private void init() {
		preference = PreferenceManager.getDefaultSharedPreferences(this);
		editor = preference.edit();
		setupView();
		initDialog();
		InputStream is;
		// Scales the asset banner to the screen width held by WelcomeActivity. Any failure is only
		// logged, and the listeners are still attached afterwards.
		try {
			is = getAssets().open("images/login_btm.png");
			Bitmap bmRes = BitmapFactory.decodeStream(is);
			is.close();
			Bitmap bmNew = ZentavexUtil.getScaledBitmap(bmRes,
					WelcomeActivity.screenWidth);
			ivBtm.setImageBitmap(bmNew);
		} catch (Exception e) {
			e.printStackTrace();
		}
		addListener();
	}


	/**
	 * Runs on the main thread and turns worker results into UI actions; codes 3 and 4 both end the
	 * wait with the same failure toast.
	 */
	private Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case LOGIN_OK:
				loginIsOk(msg);
				break;
			case 2:
				findUserNameOk(msg);
				break;
			case 3:
			case 4:
				// 登录或查找用户名的请求失败
				pDialog.dismiss();
				Toast.makeText(UserLoginActivity.this, "登录失败",
						Toast.LENGTH_SHORT).show();
				break;
			default:
				break;
			}
		}

	};

	/**
	 * Asks the service for the user id bound to the e-mail in username. A null reply throws when
	 * getProperty is called, so it ends up as code 4, like any other exception.
	 */
	private Runnable getAppUserid = new Runnable() {

		@Override
		public void run() {
			try {
				String methodname = "GetAppUserid";
				String soapAction = "http://203.0.113.10/" + methodname;
				String resultLog = methodname + "Result";
				SoapObject request = new SoapObject("http://203.0.113.10/",
						methodname);
				request.addProperty("email", username);
				SoapObject object = SoapUtil.callWebService(request,
						"http://video.service.example:881/service1.asmx", soapAction);
				Message msg = Message.obtain();
				msg.what = 2;
				msg.obj = object.getProperty(resultLog);
				mHandler.sendMessage(msg);
			} catch (Exception e) {
				mHandler.sendEmptyMessage(4);
			}
		}
	};

	/**
	 * Sends the id, the password and fixed class and subject values. A null reply or any exception
	 * posts code 3, so the dialog is still dismissed.
	 */
	private Runnable user_login = new Runnable() {

		@Override
		public void run() {
			try {
				String METHOD_NAME = "AppUserLog1";
				String SOAP_ACTION = "http://203.0.113.10/" + METHOD_NAME;
				String RESULT_LOG = "AppUserLog1Result";
				SoapObject request = new SoapObject("http://203.0.113.10/",
						METHOD_NAME);
				request.addProperty("userid", username);
				request.addProperty("classname", "高中");
				request.addProperty("subjectname", "数学");
				request.addProperty("password", password);
				SoapObject object = SoapUtil.callWebService(request,
						"http://video.service.example:881/service1.asmx",
						SOAP_ACTION);
				if (object != null) {
					String result = object.getProperty(RESULT_LOG).toString();
					Message msg = Message.obtain();
					msg.what = LOGIN_OK;
					msg.obj = result;
					mHandler.sendMessage(msg);
				} else {
					mHandler.sendEmptyMessage(3);
				}

			} catch (Exception e) {
				mHandler.sendEmptyMessage(3);
			}

		}
	};

	/**
	 * A reply whose text starts with "anyType" counts as no id found, so the typed e-mail stays in
	 * username and the login still runs with it. Otherwise the returned id replaces it, and the
	 * login thread is started from here either way.
	 */
	private void findUserNameOk(Message msg) {
		String value = msg.obj.toString();
		if (!value.startsWith("anyType"))
			username = value;
		new Thread(user_login).start();
	}

	/**
	 * A reply of -1 (unknown user) or 0 (wrong password) only shows a toast and leaves the screen
	 * open. A reply of 2 or 1 saves the credentials, opens the main tabs with the id and password
	 * as extras and closes this screen; 1 sets the VIP flag to true and 2 sets it to false. Any
	 * other value only dismisses the dialog.
	 */
	private void loginIsOk(Message msg) {
		pDialog.dismiss();
		String value = msg.obj.toString();
		if ("-1".equals(value))
			Toast.makeText(UserLoginActivity.this, "用户名不存在",
					Toast.LENGTH_SHORT).show();
		else if ("0".equals(value))
			Toast.makeText(UserLoginActivity.this, "密码不正确",
					Toast.LENGTH_SHORT).show();
		else if ("2".equals(value)) {
			editor.putBoolean("user_login_success", true);
			editor.putString("user_login_username", username);
			editor.putString("user_login_password", password);
			editor.commit();
			Intent intent = new Intent();
			intent.setClass(UserLoginActivity.this, MainTabActivity.class);
			intent.putExtra("userid", username);
			intent.putExtra("user_login_password", password);
			startActivity(intent);
			Constants.USER_ISLOGIN = true;
			Constants.USER_IS_VIP = false;
			finish();
		} else if ("1".equals(value)) {
			editor.putBoolean("user_login_success", true);
			editor.putString("user_login_username", username);
			editor.putString("user_login_password", password);
			editor.commit();
			Intent intent = new Intent();
			intent.setClass(UserLoginActivity.this, MainTabActivity.class);
			intent.putExtra("userid", username);
			intent.putExtra("user_login_password", password);
			Constants.USER_IS_VIP = true;
			Constants.USER_ISLOGIN = true;
			startActivity(intent);
			finish();
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.user_login);
		init();
	}

}
