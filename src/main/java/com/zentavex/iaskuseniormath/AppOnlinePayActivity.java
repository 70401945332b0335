/*
 * Runs a web payment page in a WebView for a chosen VIP plan. When the page navigates to its
 * callback address, it asks the server to extend the user's validity. init reads the price, months
 * and order id from the intent extras, loads the payment page with the price and installs a client
 * that keeps navigation inside the view. Reaching the callback calls addValidateTime, whose result
 * comes back through mHandler as message 2. isAddValidateOk then either clears Constants.PAY_OFF
 * or stores the new end time, sets the VIP flags and finishes. The back key is swallowed, so the
 * exit button is the way out.
 */
package com.zentavex.iaskuseniormath;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.Toast;

import com.zentavex.adapter.UserOnlinePayAdapter;
import com.zentavex.aliay.MobileSecurePayCommit;
import com.zentavex.constant.Constants;
import com.zentavex.fragment.FragmentExeUser;

/**
 * 网页支付
 *
 */
public class AppOnlinePayActivity extends Activity
{
	private WebView wvOnline;//在线支付
	private Button btnBack;//退出按钮
	private ProgressDialog pd;//进度条
	
	private String price;//价格
	private String orderid;//订单号
	private int months;//开通vip月数
	
	/**
	 * 初始化方法
	 */
	private void init()
	{
		pd = new ProgressDialog(this);
		pd.setMessage("载入中...");
		btnBack = (Button)findViewById(R.id.btn_onlinepay_exit);
		// The exit button stays hidden until a page finishes loading.
		btnBack.setVisibility(View.GONE);
		wvOnline = (WebView)findViewById(R.id.wv_onlinepay);
		
		//支持javascript
		wvOnline.getSettings().setJavaScriptEnabled(true);
		// 设置可以支持缩放
		wvOnline.getSettings().setSupportZoom(true);
		// 设置出现缩放工具
		wvOnline.getSettings().setBuiltInZoomControls(true);
		//设置以使用插件,如果网页中包含了视频控件,在这里设置
		wvOnline.getSettings().setPluginsEnabled(true);
		wvOnline.getSettings().setPluginState(WebSettings.PluginState.ON);
		
		Bundle bundle = getIntent().getExtras();
		price = bundle.getString("app_price");
		months = bundle.getInt("app_months");
		orderid = bundle.getString("app_orderid");
		
		// The price is passed as the je query parameter.
		String loadUrl = "http://video1.edu.example/allipay.aspx?je=" + price;
		wvOnline.loadUrl(loadUrl);
		wvOnline.setWebViewClient(new WebViewClient()
		{
			@Override
			public void onPageFinished(WebView view, String url)
			{
				btnBack.setVisibility(View.VISIBLE);
				super.onPageFinished(view, url);
			}
			
			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url)
			{//拦截页面跳转，在当前WebView中加载
				// The callback URL is never loaded; any other URL is loaded in this view.
				// Returning true keeps the system from handling either one.
				if(url.contains("call_back_url.aspx"))
				{//访问回掉页面
					addValidateTime();
				}
				else
				{
					view.loadUrl(url);
				}
				return true;
			}
		});
		
		btnBack.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				AlertDialog.Builder builder = new AlertDialog.Builder(AppOnlinePayActivity.this);
				builder.setTitle("提示");
				builder.setMessage("请在支付完成后点击返回商户，否则将给您的操作带来不便。\n " +
						"或者您可以取消支付，立即退出");
				builder.setPositiveButton("确定", new DialogInterface.OnClickListener()
				{
					@Override
					public void onClick(DialogInterface dialog, int which)
					{
						// Confirming closes the activity whether or not payment finished.
						AppOnlinePayActivity.this.finish();
					}
				});
				builder.setNegativeButton("取消", null);
				builder.create().show();
			}
		});
	}
	
	@Override
	protected void onResume()
	{
		super.onResume();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		//去除标题
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.online_pay_active);
		init();
	}
	
	/**
	 * 处理添加vip时间的结果
	 * 
	 * @param msg
	 */
	private void isAddValidateOk(Message msg)
	{
		String value = msg.obj.toString();
		// "0" means the server did not extend the term; any other value is taken as the new end
		// time.
		if("0".equals(value))
		{//没有修改成功
			Constants.PAY_OFF = false;
			Toast.makeText(this, "没有成功添加有效期，请检测是否支付成功", Toast.LENGTH_SHORT).show();
		}
		else
		{//保存当前用户有效期时间
			Toast.makeText(this, "保存成功", Toast.LENGTH_SHORT).show();
			SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(this).edit();
			// Saved as "end_time" in the default preferences and also copied to the adapter's
			// static field and the loaded user info, so other screens read the new time.
			editor.putString("end_time", value);
			editor.commit();
			UserOnlinePayAdapter.NEW_VALIDATE_TIME = value;
			if(FragmentExeUser.userInfo != null)
			{
				FragmentExeUser.userInfo.setValidate_time(value);
			}
			// PAY_OFF set to true tells FragmentExeUserVipbuy's back button to redraw the expiry
			// info.
			Constants.PAY_OFF = true;
			Constants.USER_IS_VIP = true;
			finish();
		}
	}
	
	/**
	 * 支付回调后添加vip有效期
	 */
	private void addValidateTime()
	{
		Toast.makeText(this, "支付成功，正在保存信息...", Toast.LENGTH_SHORT).show();
		MobileSecurePayCommit mspc = new MobileSecurePayCommit(this);
		// Months, price and order id are sent together, and mHandler only handles the reply as
		// message code 2.
		mspc.addValidate(months, price, orderid, mHandler);
	}
	
	//用于跟UI线程通信的Handler
	private Handler mHandler = new Handler()
	{
		public void handleMessage(Message msg)
		{
			switch(msg.what)
			{
			case 2:
				isAddValidateOk(msg);
				break;
			}
		}
	};
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event)
	{
		// Consuming the back key leaves the exit button as the only way to leave.
		if(keyCode == KeyEvent.KEYCODE_BACK)
		{
			//屏蔽返回键，只能通过退出按钮离开
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}
	
}
