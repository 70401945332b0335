/*
 * Registers a new account through a chain of SOAP calls that run on worker threads and return
 * their results to mHandler. When the user name field loses focus, an availability check starts;
 * when either password field loses focus, the code gives local feedback on length and match.
 * Pressing register validates every field again and then checks the e-mail. If the e-mail is not
 * taken, the handler starts the add-user call, and a reply of 1 saves the credentials, opens the
 * main tabs and calls ExistManager's exitActivity. Input is copied into the String fields on the
 * main thread before each worker reads them.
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
import android.text.SpannableString;
import android.text.Spanned;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.zentavex.constant.Constants;
import com.zentavex.manager.ExistManager;
import com.zentavex.util.ZentavexUtil;
import com.zentavex.util.SoapUtil;

import java.io.IOException;
import java.io.InputStream;

import org.ksoap2.serialization.SoapObject;

public class UserRegistActivity extends Activity {

	/**
	 * These start as empty strings, so the workers and validatePassword2 never see null. truename
	 * and tel are never set from input and are always sent empty.
	 */
	private String username = "";
	private EditText etUsername;
	private EditText etPassword;
	private EditText etPassword2;
	private EditText etEmail;
	private ImageButton btnBack;
	private Button btnRegist;
	private String password = "";
	private String password2 = "";
	private String email = "";
	private String truename = "";
	private String tel = "";
	private SharedPreferences preferences;
	private SharedPreferences.Editor editor;

	private ImageView ivBtm;
	/**
	 * Handler codes: USERNAME_EXIST carries the availability reply, or an empty string on failure;
	 * EMAIL_EXIST carries the e-mail reply and REGIST_OK the add-user reply.
	 */
	private static final int USERNAME_EXIST = 1;
	private static final int EMAIL_EXIST = 2;
	private static final int REGIST_OK = 3;
	private static final int REGIST_FAILED = 4;
	/**
	 * Created lazily by whichever check runs first and then reused; its message is reset before
	 * each show.
	 */
	private ProgressDialog pd;
	private TextView tvLoginNow;

	private class MyOnClickListener implements View.OnClickListener {

		private Context mContext;

		public MyOnClickListener(Context mContext) {
			this.mContext = mContext;
		}

		@Override
		public void onClick(View v) {
			switch (v.getId()) {
			case R.id.btn_regist_back:
				back();
				break;
			case R.id.btn_regist:
				regist();
				break;
			default:
				break;
			}
		}

		private void regist() {
			// 用户名和密码在注册时再检查一次，输入框不一定失去过焦点
			username = etUsername.getText().toString().trim();
			password = etPassword.getText().toString().trim();
			password2 = etPassword2.getText().toString().trim();
			// Checks stop at the first failure, in this order: empty name, password shorter than 6
			// after trimming, mismatch, empty e-mail, bad e-mail format. For example, "abc12"
			// fails the length check even when both fields match.
			if ("".equals(username)) {
				Toast.makeText(mContext, "用户名不能为空", Toast.LENGTH_SHORT).show();
				return;
			}
			if (password.length() < 6) {
				Toast.makeText(mContext, "密码长度不能低于6位", Toast.LENGTH_SHORT).show();
				return;
			}
			if (!password.equals(password2)) {
				Toast.makeText(mContext, "两次密码输入不一致", Toast.LENGTH_SHORT).show();
				return;
			}
			if (ZentavexUtil.isEmptyEt(etEmail)) {
				Toast.makeText(mContext, "邮箱不能为空", Toast.LENGTH_SHORT).show();
				return;
			}
			email = etEmail.getText().toString().trim();
			if (!email
					.matches("[A-Z0-9a-z._%+-]+@[A-Za-z0-9.-]+\\.[A-Za-z]{2,4}")) {
				Toast.makeText(mContext, "邮箱格式不正确", Toast.LENGTH_SHORT).show();
				return;
			}
			if (pd == null) {
				pd = new ProgressDialog(UserRegistActivity.this);
			}
			pd.setMessage("正在检测邮箱是否可用...");
			pd.show();
			// Only the e-mail check starts here; the add-user call follows from emailIsRight once
			// the handler gets the reply.
			new Thread(appUserEmailExsit).start();
		}

		// 返回按钮
		private void back() {
			UserRegistActivity.this.finish();
		}
	}

	private void setupView() {
		etUsername = (EditText) findViewById(R.id.et_reg_username);
		etPassword = (EditText) findViewById(R.id.et_reg_password);
		etPassword2 = (EditText) findViewById(R.id.et_reg_password2);
		etEmail = (EditText) findViewById(R.id.et_reg_email);
		btnRegist = (Button) findViewById(R.id.btn_regist);
		btnBack = (ImageButton) findViewById(R.id.btn_regist_back);
		ivBtm = (ImageView) findViewById(R.id.iv_regist_btm);
		tvLoginNow = (TextView) findViewById(R.id.tv_reg_loginnow);
	}

	private void addListener() {
		MyOnClickListener listener = new MyOnClickListener(UserRegistActivity.this);
		btnRegist.setOnClickListener(listener);
		btnBack.setOnClickListener(listener);
		// 当用户名控件失去焦点时进行验证
		etUsername.setOnFocusChangeListener(new View.OnFocusChangeListener() {

			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				if (!hasFocus) {
					validateUsername();
				}
			}
		});
		// 当密码控件失去焦点时进行验证
		etPassword.setOnFocusChangeListener(new View.OnFocusChangeListener() {

			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				if (!hasFocus) {
					validatePassword();
				}
			}
		});
		// 当第二次密码输入控件失去焦点时进行匹配操作
		etPassword2.setOnFocusChangeListener(new View.OnFocusChangeListener() {

			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				if (!hasFocus) {
					validatePassword2();
				}
			}
		});

	}

	/**
	 * 验证用户名
	 */
	private void validateUsername() {
		// Runs on every focus loss of the name field, so each time the user leaves a non-empty
		// field, the dialog is shown and a new availability request starts.
		if (ZentavexUtil.isEmptyEt(etUsername)) {
			Toast.makeText(UserRegistActivity.this, "用户名不能为空",
					Toast.LENGTH_SHORT).show();
			return;
		}
		if (pd == null) {
			pd = new ProgressDialog(UserRegistActivity.this);
		}
		pd.setMessage("正在检测用户名是否可用...");
		pd.show();
		username = etUsername.getText().toString().trim();
		new Thread(appUserExsit).start();
	}

	/**
	 * 验证用户第一次输入密码
	 */
	private void validatePassword() {
		if (ZentavexUtil.isEmptyEt(etPassword)) {
			Toast.makeText(UserRegistActivity.this, "密码不能为空",
					Toast.LENGTH_SHORT).show();
			return;
		}
		password = etPassword.getText().toString().trim();
		// A short password only shows a toast; the value is still kept in password, and regist()
		// checks the length again.
		if (password.length() < 6)
			Toast.makeText(UserRegistActivity.this, "密码长度不能低于6位",
					Toast.LENGTH_SHORT).show();
	}

	/**
	 * 验证用户第二次输入的密码是否与第一次匹配
	 */
	private void validatePassword2() {
		password2 = etPassword2.getText().toString().trim();
		// Compares against the password saved by the last validatePassword or regist call. That
		// value can be older than the first field's current text if that field never lost focus.
		if (!password.equals(password2)) {
			Toast.makeText(UserRegistActivity.this, "两次密码输入不一致",
					Toast.LENGTH_SHORT).show();
		}
	}

	private void init() {
		// Adds itself to the collection returned by ExistManager's getActivities(), the same
		// manager whose exitActivity is called after a successful sign-up.
		ExistManager.getExistManager().getActivities().add(this);
		preferences = PreferenceManager.getDefaultSharedPreferences(this);
		editor = preferences.edit();
		setupView();
		InputStream is;
		// Loads and scales the banner the same way as the login screen, but only IOException is
		// caught here.
		try {
			is = getAssets().open("images/login_btm.png");
			Bitmap bmRes = BitmapFactory.decodeStream(is);
			is.close();
			Bitmap bmNew = ZentavexUtil.getScaledBitmap(bmRes,
					WelcomeActivity.screenWidth);
			ivBtm.setImageBitmap(bmNew);
		} catch (IOException e) {
			e.printStackTrace();
		}
		addListener();
		// Makes the whole login_now string one clickable span that opens the login screen and
		// closes this one; LinkMovementMethod is what lets the span receive taps.
		String str = getResources().getString(R.string.login_now);
		SpannableString spanString = new SpannableString(str);
		ClickableSpan span = new ClickableSpan() {

			@Override
			public void onClick(View widget) {
				Intent intent = new Intent();
				intent.setClass(UserRegistActivity.this, UserLoginActivity.class);
				startActivity(intent);
				finish();
			}

		};
		spanString.setSpan(span, 0, str.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
		tvLoginNow.setText(spanString);
		tvLoginNow.setMovementMethod(LinkMovementMethod.getInstance());
	}

	/**
	 * Dialog dismissal depends on the code: USERNAME_EXIST and REGIST_FAILED dismiss it here, and
	 * EMAIL_EXIST dismisses it in emailIsRight. REGIST_OK needs no dismissal because emailIsRight
	 * already did it before starting the add-user call.
	 */
	private Handler mHandler = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case USERNAME_EXIST:
				if (pd != null) {
					pd.dismiss();
				}
				usernameIsRight(msg);
				break;
			case EMAIL_EXIST:
				emailIsRight(msg);
				break;
			case REGIST_OK:
				registIsOk(msg);
				break;
			case REGIST_FAILED:
				if (pd != null) {
					pd.dismiss();
				}
				Toast.makeText(UserRegistActivity.this, "注册失败", Toast.LENGTH_SHORT)
						.show();
				break;
			default:
				break;
			}
		}

	};

	/**
	 * Checks whether the name is free. A null reply is posted as an empty string, so the handler
	 * dismisses the dialog and usernameIsRight matches no code and shows nothing.
	 */
	private Runnable appUserExsit = new Runnable() {

		@Override
		public void run() {
			String methodname = "AppUserExsit";
			String soapAction = "http://203.0.113.10/" + methodname;
			String resultlog = "AppUserExsitResult";
			SoapObject request = new SoapObject("http://203.0.113.10/",
					methodname);
			request.addProperty("userid", username);
			SoapObject object = SoapUtil.callWebService(request,
					"http://video.service.example:881/service1.asmx", soapAction);
			if (object != null) {
				String result = object.getProperty(resultlog).toString();
				Message msg = Message.obtain();
				msg.what = USERNAME_EXIST;
				msg.obj = result;
				mHandler.sendMessage(msg);
			} else {
				// 检测失败：只关闭对话框
				mHandler.obtainMessage(USERNAME_EXIST, "").sendToTarget();
			}
		}
	};

	/**
	 * A null reply is reported as REGIST_FAILED, which dismisses the dialog and shows the
	 * registration failure toast.
	 */
	private Runnable appUserEmailExsit = new Runnable() {

		@Override
		public void run() {
			String methodname = "AppUserEmailExsit";
			String soapAction = "http://203.0.113.10/" + methodname;
			String resultlog = "AppUserEmailExsitResult";
			SoapObject request = new SoapObject("http://203.0.113.10/",
					methodname);
			request.addProperty("email", email);
			SoapObject object = SoapUtil.callWebService(request,
					"http://video.service.example:881/service1.asmx", soapAction);
			if (object != null) {
				String value = object.getProperty(resultlog).toString();
				Message msg = Message.obtain();
				msg.what = EMAIL_EXIST;
				msg.obj = value;
				mHandler.sendMessage(msg);
			} else {
				mHandler.sendEmptyMessage(REGIST_FAILED);
			}
		}
	};

	/**
	 * Sends the account with fixed class and subject values and the empty truename and tel. A null
	 * reply or any exception becomes REGIST_FAILED.
	 */
	private Runnable addAppUser1 = new Runnable() {

		@Override
		public void run() {
			try {
				String methodname = "AddAppUser1";
				String soapAction = "http://203.0.113.10/" + methodname;
				String resultlog = "AddAppUser1Result";
				SoapObject request = new SoapObject("http://203.0.113.10/",
						methodname);
				request.addProperty("userid", username);
				request.addProperty("classname", "高中");
				request.addProperty("subjectname", "数学");
				request.addProperty("password", password);
				request.addProperty("email", email);
				request.addProperty("truename", truename);
				request.addProperty("tel", tel);
				SoapObject object = SoapUtil.callWebService(request,
						"http://video.service.example:881/service1.asmx", soapAction);
				if (object != null) {
					String result = object.getProperty(resultlog).toString();
					Message msg = Message.obtain();
					msg.what = REGIST_OK;
					msg.obj = result;
					mHandler.sendMessage(msg);
				} else {
					mHandler.sendEmptyMessage(REGIST_FAILED);
				}
			} catch (Exception e) {
				mHandler.sendEmptyMessage(REGIST_FAILED);
			}
		}
	};

	/**
	 * Only shows a toast: -1 means illegal characters, 0 means available and 1 means taken.
	 * regist() never checks this result, so it does not stop registration.
	 */
	private void usernameIsRight(Message msg) {
		String value = msg.obj.toString();
		if ("-1".equals(value))
			Toast.makeText(UserRegistActivity.this, "用户名中含有非法字符",
					Toast.LENGTH_SHORT).show();
		else if ("0".equals(value)) {
			Toast.makeText(UserRegistActivity.this, "用户名可用使用",
					Toast.LENGTH_SHORT).show();
		} else if ("1".equals(value))
			Toast.makeText(UserRegistActivity.this, "用户名已经存在",
					Toast.LENGTH_SHORT).show();
	}

	/**
	 * Any reply other than 1 counts as free, so 0 and any unexpected value both go on to create
	 * the account.
	 */
	private void emailIsRight(Message msg) {
		if (pd != null) {
			pd.dismiss();
		}
		String value = msg.obj.toString();
		if ("1".equals(value)) {
			Toast.makeText(UserRegistActivity.this, "邮箱已经被使用过",
					Toast.LENGTH_SHORT).show();
		} else {
			new Thread(addAppUser1).start();
		}
	}

	/**
	 * A reply of 0 shows a failure toast and keeps the screen open. A reply of 1 saves the
	 * credentials with login_count 1, sets the first-login flag, opens the main tabs with the id
	 * and password, then calls ExistManager's exitActivity. Any other value does nothing visible.
	 */
	private void registIsOk(Message msg) {
		String value = msg.obj.toString();
		if ("0".equals(value)) {
			Toast.makeText(UserRegistActivity.this, "注册失败", Toast.LENGTH_SHORT)
					.show();
		} else if ("1".equals(value)) {
			Toast.makeText(UserRegistActivity.this, "注册成功", Toast.LENGTH_SHORT)
					.show();
			editor.putBoolean("user_login_success", true);
			editor.putString("user_login_username", username);
			editor.putString("user_login_password", password);
			editor.putInt("login_count", 1);
			editor.commit();
			Constants.USER_LOGIN_FIRST = true;
			Intent intent = new Intent();
			intent.setClass(UserRegistActivity.this, MainTabActivity.class);
			intent.putExtra("userid", username);
			intent.putExtra("user_login_password", password);
			startActivity(intent);
			ExistManager.getExistManager().exitActivity();
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.user_regist);
		init();
	}
}
