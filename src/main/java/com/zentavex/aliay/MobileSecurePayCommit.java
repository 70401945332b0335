/*
 * Sends a finished purchase to the membership web service on a new thread and hands the reply back
 * through the caller's Handler, so the caller's thread never waits on the network.
 */
package com.zentavex.aliay;

import android.app.Activity;
import android.os.Handler;
import android.os.Message;

import com.zentavex.iaskuseniormath.MainTabActivity;
import com.zentavex.util.SoapUtil;

import org.ksoap2.serialization.SoapObject;

/**
 * 支付完成后向服务器提交订单，延长会员有效期
 */
public class MobileSecurePayCommit {
	public MobileSecurePayCommit(Activity activity) {
	}

	/**
	 * 在线程中调用AddAppUserValidate，结果（"0"或新的有效期）以what = 2发给handler
	 */
	public void addValidate(final int months, final String price, final String orderid, final Handler handler) {
		new Thread(new Runnable() {
			@Override
			public void run() {
				String methodname = "AddAppUserValidate";
				// The request carries the user id from MainTabActivity.username with the months,
				// price and order id; the SOAP action is the namespace followed by the method
				// name.
				SoapObject request = new SoapObject("http://203.0.113.10/", methodname);
				request.addProperty("userid", MainTabActivity.username);
				request.addProperty("months", months);
				request.addProperty("price", price);
				request.addProperty("orderid", orderid);
				SoapObject result = SoapUtil.callWebService(request,
						"http://video.service.example:881/service1.asmx", "http://203.0.113.10/" + methodname);
				Message msg = Message.obtain();
				msg.what = 2;
				// SoapUtil gives null on any failure, which is reported as "0"; otherwise obj is
				// whatever ksoap2 returns for the AddAppUserValidateResult property.
				msg.obj = result == null ? "0" : result.getProperty(methodname + "Result");
				handler.sendMessage(msg);
			}
		}).start();
	}
}
