/*
 * Lets the user view and change their real name, email and phone, one field per button. Values
 * start from the shared FragmentExeUser.userInfo; a button sets the static TAG, refreshes only
 * that field from its edit box, and sends all three current values to UpdateAppUserInfo on a
 * background thread. The handler then shows success or failure and, on success, writes the changed
 * field back to userInfo and the default SharedPreferences.
 */
package com.zentavex.fragment.anothor;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import com.zentavex.fragment.FragmentExeUser;
import com.zentavex.iaskuseniormath.MainTabActivity;
import com.zentavex.iaskuseniormath.R;
import com.zentavex.manager.ContextManager;
import com.zentavex.util.SoapUtil;

import org.ksoap2.serialization.SoapObject;

/**
 * 用户个人信息
 */
public class FragmentExeUserInfo extends Fragment {

	private ImageButton btnBack;
	private EditText etTruename, etEmail, etPhone;
	private TextView tvUsername;
	private Button btn1, btn2, btn3;
	private Context mContext;

	// 记录修改标志
	private static int TAG = 0;

	private SharedPreferences preference;
	/**
	 * Values sent with each update; they start from userInfo and change only when their own button
	 * is pressed, so unsaved text in the other boxes is not sent.
	 */
	private String truename, phone, email;

	private Handler mHandler = new Handler() {
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 1: // 修改个人信息完成
				modifyUserInfoIsOk(msg);
				break;
			default:
				break;
			}
		}
	};

	/**
	 * A reply of "1" means success; any other value, including "0" for a failed call, only shows
	 * the failure toast and leaves userInfo and preferences unchanged.
	 */
	private void modifyUserInfoIsOk(Message msg) {
		String isOk = msg.obj.toString();
		if ("1".equals(isOk)) {
			Toast.makeText(mContext, "修改成功", Toast.LENGTH_SHORT)
					.show();
			SharedPreferences.Editor editor = preference.edit();
			switch (msg.arg1) { // 这次请求所修改的项（TAG可能已被下一次点击改写）
			case 1:
				FragmentExeUser.userInfo.setTruename(truename);
				editor.putString("truename", truename);
				break;
			case 2:
				FragmentExeUser.userInfo.setEmail(email);
				editor.putString("email", email);
				break;
			case 3:
				FragmentExeUser.userInfo.setTel(phone);
				editor.putString("telphone", phone);
				break;
			default:
				break;
			}
			// Saves only the one key this reply changed.
			editor.commit();
		} else {
			Toast.makeText(mContext, "修改失败", Toast.LENGTH_SHORT)
					.show();
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_examuser_info, null);
		initView(view);
		return view;
	}

	private void setupView(View view) {
		btnBack = (ImageButton) view.findViewById(R.id.btn_userinfo_back);
		tvUsername = (TextView) view.findViewById(R.id.tv_userinfo_name);
		etTruename = (EditText) view.findViewById(R.id.et_userinfo_truename);
		etEmail = (EditText) view.findViewById(R.id.et_userinfo_email);
		etPhone = (EditText) view.findViewById(R.id.et_userinfo_phone);
		btn1 = (Button) view.findViewById(R.id.btn_modify_truename);
		btn2 = (Button) view.findViewById(R.id.btn_modify_email);
		btn3 = (Button) view.findViewById(R.id.btn_modify_phone);
	}

	private void addListener() {
		MyOnClickListener listener = new MyOnClickListener();
		btnBack.setOnClickListener(listener);
		btn1.setOnClickListener(listener);
		btn2.setOnClickListener(listener);
		btn3.setOnClickListener(listener);
	}

	private class MyOnClickListener implements OnClickListener {
		@Override
		public void onClick(View v) {
			switch (v.getId()) {
			case R.id.btn_userinfo_back:
				back();
				break;
			case R.id.btn_modify_truename:
				TAG = 1;
				modifyUserInfo();
				break;
			case R.id.btn_modify_email:
				TAG = 2;
				modifyUserInfo();
				break;
			case R.id.btn_modify_phone:
				TAG = 3;
				modifyUserInfo();
				break;
			default:
				break;
			}
		}
	}

	private void back() {
		FragmentManager fragmentManager = getFragmentManager();
		FragmentTransaction fragmentTransaction = fragmentManager
				.beginTransaction();
		fragmentTransaction.remove(this);
		fragmentTransaction.commit();
	}

	/**
	 * Reads the cached user info before the views are filled, so the edit boxes open with the
	 * stored values.
	 */
	private void initView(View view) {
		mContext = ContextManager.getContextManager().getContext();
		preference = PreferenceManager.getDefaultSharedPreferences(mContext);
		truename = FragmentExeUser.userInfo.getTruename();
		phone = FragmentExeUser.userInfo.getTel();
		email = FragmentExeUser.userInfo.getEmail();
		setupView(view);
		tvUsername.setText(MainTabActivity.username);
		etTruename.setText(truename);
		etEmail.setText(email);
		etPhone.setText(phone);
		addListener();
	}

	/**
	 * Only the field for the current TAG is refreshed from its edit box, trimmed; a TAG outside 1
	 * to 3 sends the values unchanged.
	 */
	private void modifyUserInfo() {
		switch (TAG) {
		case 1:
			truename = etTruename.getText().toString().trim();
			break;
		case 2:
			email = etEmail.getText().toString().trim();
			break;
		case 3:
			phone = etPhone.getText().toString().trim();
			break;
		default:
			break;
		}
		new Thread(updateAppUserInfo).start();
	}

	// 修改个人信息
	private Runnable updateAppUserInfo = new Runnable() {

		@Override
		public void run() {
			// TAG is read when the thread starts, not when the button was pressed.
			int tag = TAG;
			String methodName = "UpdateAppUserInfo";
			String SOAP_ACTION = "http://203.0.113.10/" + methodName;
			String RESULT_LOG = methodName + "Result";
			SoapObject request = new SoapObject("http://203.0.113.10/",
					methodName);
			// The username is sent as the user id.
			request.addProperty("userid", MainTabActivity.username);
			request.addProperty("truename", truename);
			request.addProperty("tel", phone);
			request.addProperty("email", email);
			SoapObject result = SoapUtil.callWebService(request,
					"http://video1.service.example:881/service1.asmx", SOAP_ACTION);
			Message msg = Message.obtain();
			msg.what = 1;
			msg.arg1 = tag;
			msg.obj = result != null ? result.getProperty(RESULT_LOG) : "0"; // 请求失败：修改失败
			mHandler.sendMessage(msg);
		}
	};

}
