/*
 * Asks a SOAP web service to email a password reset link. If the username field is filled, the
 * ForgetPassword call is made directly. Otherwise GetAppUserid first looks up the username from
 * the entered email, writes a found name into the field, and then chains into ForgetPassword. Both
 * calls run on plain background threads and report back through mHandler on the main thread, which
 * shows the dialog or a toast. The username and email fields are written by the click path or the
 * lookup result and read by those threads.
 */
package com.zentavex.iaskuseniormath;

import android.app.Activity;
import android.app.AlertDialog;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.Toast;

import com.zentavex.util.ZentavexUtil;
import com.zentavex.util.SoapUtil;

import java.io.InputStream;

import org.ksoap2.serialization.SoapObject;

public class UserForgetPasswordActivity extends Activity {
	
    private Button btnSend;
    private EditText etUsername;//用户名
    private EditText etEmail;//邮箱
    private ImageView ivBtm;
    private ImageButton btnSendCancel;
    
    private String username;
    private String email;
    
    /**
     * Message codes posted by the two runnables; code 3 is shared by both for exceptions.
     */
    private static final int SEND_OK = 0x01;
    private static final int FIND_USERNAME_OK = 0x02;
    
    private Handler mHandler = new Handler(){
    	@Override
    	public void handleMessage(Message msg){
    		switch (msg.what) {
    		case SEND_OK:
    			sendIsOk(msg);
    			break;
    		case FIND_USERNAME_OK:
    			findUsernameIsOk(msg);
    			break;
    		// Raised by an exception in either call, so the same email-related message also
    		// appears when the reset call itself fails.
    		case 3: // 查找用户名或发送邮件出现异常
    			Toast.makeText(UserForgetPasswordActivity.this, "没有获取到正确的邮箱，无法发送邮件", Toast.LENGTH_SHORT).show();
    			break;
    		}
    	}
    };
    
    private void showDialog(){
    	AlertDialog.Builder builder = new AlertDialog.Builder(UserForgetPasswordActivity.this);
        builder.setTitle("提示");
        builder.setMessage("邮件已成功发送至邮箱，请至邮箱修改密码");
        builder.setNegativeButton("确定", null);
        builder.create().show();
    }
    
    /**
     * 组装控件
     */
    private void setupView() {
    	etUsername = (EditText)findViewById(R.id.et_forgetpass_username);
        etEmail = (EditText)findViewById(R.id.et_forgetpass_email);
        btnSend = (Button)findViewById(R.id.btn_send_email);
        btnSendCancel = (ImageButton)findViewById(R.id.btn_send_cancel);
        ivBtm = (ImageView)findViewById(R.id.iv_forgetpass_btm);
	}
	
    /**
     * 添加监听
     */
    private void addListener() {
    	MyClickListener listener = new MyClickListener();
    	btnSend.setOnClickListener(listener);
    	btnSendCancel.setOnClickListener(listener);
	}

    private class MyClickListener implements View.OnClickListener {
    	@Override
    	public void onClick(View v) {
			switch(v.getId()) {
			case R.id.btn_send_email:
				sendEmail();
				break;
			case R.id.btn_send_cancel:
				UserForgetPasswordActivity.this.finish();
				break;
			}
		}
    }

    /**
     * 初始化
     */
    private void init() {
    	setupView();
		
		try {
			// 加载背景
			InputStream is = getAssets().open("images/login_btm.png");
			Bitmap bmpRes = BitmapFactory.decodeStream(is);
			is.close();
				
			Bitmap bmpNew = ZentavexUtil.getScaledBitmap(bmpRes, WelcomeActivity.screenWidth);
			ivBtm.setImageBitmap(bmpNew);
		} catch (Exception e) {
			e.printStackTrace();
		}
			
		addListener();
	}
    
    /**
     * 查找用户名
     */
    private Runnable getAppUserid = new Runnable(){
		
		@Override
		public void run() {
			
			try {
			String methodname = "GetAppUserid";
			String soapAction = "http://203.0.113.10/" + methodname;
			String resultLog = methodname + "Result";
			
			SoapObject request = new SoapObject("http://203.0.113.10/", methodname);
			request.addProperty("email", email);
			
			SoapObject response = SoapUtil.callWebService(request, "http://service.example:881/service1.asmx", soapAction);
			
			if(response == null){
				return;
			}
			
			Message msg = Message.obtain();
			msg.what = FIND_USERNAME_OK;
			// The result property name is the method name plus "Result", i.e.
			// "GetAppUseridResult".
			msg.obj = response.getProperty(resultLog);
			
			mHandler.sendMessage(msg);
			
			} catch (Exception e) {
				mHandler.sendEmptyMessage(3);
			}
		}
	};
    
    /**
     * A value starting with "anyType" is treated as no match. Any other value becomes the
     * username, is shown in the field, and starts the reset call.
     */
    private void findUsernameIsOk(Message msg) {
    	String value = msg.obj.toString();
    	if(value.startsWith("anyType")){
    		Toast.makeText(UserForgetPasswordActivity.this, "用户名没有找到，请检查邮箱是否正确", Toast.LENGTH_SHORT).show();
    	} else {
    		username = value;
    		etUsername.setText(username);
    		new Thread(forgetPassword).start();
    	}
    }
    
    /**
     * 发送邮件
     */
	private Runnable forgetPassword = new Runnable(){
		
		@Override
		public void run() {
			
			try {
			String methodname = "ForgetPassword";
			String soapAction = "http://203.0.113.10/" + methodname;
			String resultlog = methodname + "Result";
			
			SoapObject request = new SoapObject("http://203.0.113.10/", methodname);
			request.addProperty("userid", username);
			
			SoapObject response = SoapUtil.callWebService(request, "http://service.example:881/service1.asmx", soapAction);
			
			if(response ==null){
				return;
			}
			String result = response.getProperty(resultlog).toString();
			
			Message msg = Message.obtain();
			msg.what = SEND_OK;
			msg.obj = result;
			
			mHandler.sendMessage(msg);
			
			} catch (Exception e) {
				mHandler.sendEmptyMessage(3);
			}
		}
	};
	
	/**
	 * "1" shows the success dialog and "0" shows a failure toast; any other value shows nothing.
	 */
	private void sendIsOk(Message msg) {
		String value = msg.obj.toString();
		
		if("1".equals(value)){
			showDialog();
		}else if("0".equals(value)){
			Toast.makeText(UserForgetPasswordActivity.this, "邮件发送失败，请检测用户名是否正确", Toast.LENGTH_SHORT).show();
		}
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The title bar must be removed before setContentView.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.user_forgetpass);
		
		init();
	}
	
	/**
	 * 点击事件
	 */
	private void sendEmail(){
		
		// 如果填写了用户名，则直接发送邮件
		if(null!=(username = etUsername.getText().toString().trim()) && !"".equals(username)){
			new Thread(forgetPassword).start();
		}else{ // 如果没有用户名，则通过邮箱查找用户名，找到后再发送邮件
			
			if(ZentavexUtil.isEmptyEt(etEmail)) {
				Toast.makeText(UserForgetPasswordActivity.this, "邮箱不能为空", Toast.LENGTH_SHORT).show();
			} else {
				email = etEmail.getText().toString().trim();
				new Thread(getAppUserid).start();
			}
		}
	}
}
