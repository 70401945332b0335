/*
 * Shows the purchase price list. onCreate wires the back button, copies the userid extra into the
 * static USERNAME and starts a worker that fetches prices from a SOAP service. The worker posts
 * the result string as message 1. The handler then parses it through ZentavexManager on the main
 * thread and binds it to the list through UserOnlinePayAdapter.
 */
package com.zentavex.iaskuseniormath;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.Window;
import android.widget.ImageButton;
import android.widget.ListView;

import com.zentavex.adapter.UserOnlinePayAdapter;
import com.zentavex.entity.AppPrice;
import com.zentavex.manager.ZentavexManager;
import com.zentavex.util.SoapUtil;

import java.util.ArrayList;

import org.ksoap2.serialization.SoapObject;

public class UserOnlinePayActivity extends Activity {
	private ImageButton btnBack;
	/**
	 * Static, so it holds the id from the latest launch of this screen and other classes can read
	 * it without an instance.
	 */
	public static String USERNAME;
	private ListView lvBuy;
	private ArrayList<AppPrice> prices = new ArrayList<AppPrice>();
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		this.setContentView(R.layout.fragment_examuser_vipbuy);
		
		init();
		new Thread(getAppPrice).start();
	}

	private void setupView(){
		btnBack = (ImageButton) findViewById(R.id.btn_vipbuy_back);
		lvBuy = (ListView) findViewById(R.id.lv_examuser_vipbuy);
	}
	private void init(){
		setupView();
		Intent intent = getIntent();
		USERNAME = intent.getStringExtra("userid");
		addListener();
	}
	private void addListener(){
		btnBack.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				finish();
			}
		});
	}
	private Handler handler = new Handler(){
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 1:
				getAppPrice(msg);
				break;
			default:
				break;
			}
		};
	};
	/**
	 * Requests prices for the fixed class and subject. When the reply object is null nothing is
	 * posted, and the list never gets an adapter.
	 */
	private Runnable getAppPrice = new Runnable() {
		
		@Override
		public void run() {
			String methodname = "GetAppPrice";
			String soapAction = "http://203.0.113.10/" + methodname;
			String resultlog = "GetAppPriceResult";
			SoapObject request = new SoapObject("http://203.0.113.10/",methodname);
			request.addProperty("classname","高中");
			request.addProperty("subjectname", "数学");
			SoapObject object = SoapUtil.callWebService(request, "http://video.service.example:881/service1.asmx", soapAction);
			if (object != null) {
				String result = object.getPropertyAsString(resultlog);
				Message msg = Message.obtain();
				msg.what = 1;
				msg.obj = result;
				handler.sendMessage(msg);
			}
		}
	};
	/**
	 * Replaces the prices field with the parsed list and builds a new adapter each time message 1
	 * arrives.
	 */
	private void getAppPrice(Message msg){
		prices = ZentavexManager.getAppPrice(msg.obj.toString(),this);
		UserOnlinePayAdapter adapter = new UserOnlinePayAdapter(this,prices,this);
		lvBuy.setAdapter(adapter);
	}
}
