/*
 * Lists VIP price options fetched from a SOAP web service. On leaving, it refreshes the validity
 * text and day-counter images on FragmentExeUser when a payment has just completed. initView
 * reuses the static price list if it holds entries; otherwise it shows a progress dialog and runs
 * getAppPrice on a new thread. That thread posts the result string to handler as message 1, and
 * the handler passes it to getAppPrice(Message), which dismisses the dialog, parses the prices and
 * sets the list adapter. The back button removes the fragment and, when Constants.PAY_OFF is set,
 * redraws the expiry info and then resets the flag.
 */
package com.zentavex.fragment.anothor;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ListView;

import com.zentavex.adapter.UserOnlinePayAdapter;
import com.zentavex.constant.Constants;
import com.zentavex.entity.AppPrice;
import com.zentavex.fragment.FragmentExeUser;
import com.zentavex.iaskuseniormath.R;
import com.zentavex.manager.ContextManager;
import com.zentavex.manager.ZentavexManager;
import com.zentavex.util.SoapUtil;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

import org.ksoap2.serialization.SoapObject;

public class FragmentExeUserVipbuy extends Fragment
{
	private ListView lvBuy;//ListView对象
	private ImageButton btnBack;//返回按钮
	private UserOnlinePayAdapter adapter;//在线支付适配器
	
	private Context mContext;//上下文对象
	private Activity mActivity;//activity对象
	
	private ProgressDialog pDialog;//进度对话框
	
	/**
	 * Static so later instances show the fetched prices without another request.
	 */
	private static ArrayList<AppPrice> prices;//价格区间集合
	
	/**
	 * 初始化对话框
	 */
	private void initDialog()
	{
		pDialog = new ProgressDialog(mContext);
		pDialog.setMessage("正在加载...");
	}
	
	/**
	 * 获取价格区间后的处理方法
	 * 
	 * @param msg
	 */
	private void getAppPrice(Message msg)
	{
		// Runs on the UI thread through the handler; msg.obj holds the raw result string from the
		// service.
		pDialog.dismiss();
		prices = ZentavexManager.getAppPrice(msg.obj.toString(), mContext);
		
		adapter = new UserOnlinePayAdapter(mContext, prices, mActivity);
		
		lvBuy.setAdapter(adapter);
	}
	
	//消息处理器
	private Handler handler = new Handler()
	{
		// Only message code 1 is handled; other codes are ignored.
		public void handleMessage(Message msg)
		{
			switch(msg.what)
			{
			case 1:
				getAppPrice(msg);//获取价格
				break;
			}
		}
	};
	
	//获取价格
	private Runnable getAppPrice = new Runnable()
	{
		@Override
		public void run()
		{
			String methodname = "GetAppPrice";
			String soapAction = "http://203.0.113.10/" + methodname;
			String resultlog = "GetAppPriceResult";
			// The request names the class and subject through the "classname" and "subjectname"
			// properties.
			SoapObject req = new SoapObject("http://203.0.113.10/", methodname);
			req.addProperty("classname", "高中");
			req.addProperty("subjectname", "数学");
			SoapObject res = SoapUtil.callWebService(req, "http://video1.edu.example:881/service1.asmx", soapAction);
			// A message is posted only when the call returns a response object.
			if(res != null)
			{
				String result = res.getPropertyAsString(resultlog);
				
				Message msg = Message.obtain();
				msg.what = 1;
				msg.obj = result;
				handler.sendMessage(msg);
			}
		};
	};
	
	/**
	 * 初始化视图
	 * 
	 * @param view
	 */
	private void initView(View view)
	{
		mContext = ContextManager.getContextManager().getContext();
		mActivity = ContextManager.getContextManager().getActivity();
		
		initDialog();
		btnBack = (ImageButton)view.findViewById(R.id.btn_vipbuy_back);
		lvBuy = (ListView)view.findViewById(R.id.lv_examuser_vipbuy);
		addListener();
		
		// A cached non-empty list skips the network call entirely.
		if(prices != null && !prices.isEmpty())
		{
			adapter = new UserOnlinePayAdapter(mContext, prices, mActivity);
			lvBuy.setAdapter(adapter);
		}
		else
		{
			pDialog.show();
			new Thread(getAppPrice).start();
		}
	}
	
	private void addListener()
	{
		btnBack.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				FragmentTransaction ft = getFragmentManager().beginTransaction();
				ft.remove(FragmentExeUserVipbuy.this);
				ft.commit();
				
				//判断是否已经支付了vip
				if(Constants.PAY_OFF)
				{
					//修改“有效期”信息
					SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
					// Both stored times are strings of seconds since the epoch; multiplying by
					// 1000 gives the milliseconds Date expects, e.g. 1000000000 becomes
					// 1000000000000.
					long time1 = Long.parseLong(FragmentExeUser.userInfo.getRegist_time());
					String time_start = sdf.format(new Date(time1 * 1000));
					long time2 = Long.parseLong(FragmentExeUser.userInfo.getValidate_time());
					String time_end = sdf.format(new Date(time2 * 1000));
					FragmentExeUser.tvTimeInfo.setText("开始时间：" + time_start + "\n结束时间：" + time_end);
					FragmentExeUser.tvTimeInfo.setTextSize(14);
					FragmentExeUser.tvTimeInfo.setTextColor(Color.BLACK);
					
					//修改时间管理器
					long time_off = time2 - System.currentTimeMillis() / 1000;
					if(time_off < 0) time_off = 0;
					// Whole days left, e.g. 1000000 s / 86400 = 11 days.
					int leftday = (int)(time_off / (3600 * 24));//剩余天数
					
					// Days are drawn as three digit images: 7 shows 0,0,7; 45 shows 0,4,5; 123
					// shows 1,2,3; and 1000 or more shows 9,9,9.
					if(leftday < 10)
					{
						FragmentExeUser.ivTime1.setImageResource(FragmentExeUser.IMG_TIME_ID[0]);
						FragmentExeUser.ivTime2.setImageResource(FragmentExeUser.IMG_TIME_ID[0]);
						FragmentExeUser.ivTime3.setImageResource(FragmentExeUser.IMG_TIME_ID[leftday]);
					}
					else if(leftday >= 10 && leftday < 100)
					{
						FragmentExeUser.ivTime1.setImageResource(FragmentExeUser.IMG_TIME_ID[0]);
						FragmentExeUser.ivTime2.setImageResource(FragmentExeUser.IMG_TIME_ID[leftday / 10]);
						FragmentExeUser.ivTime3.setImageResource(FragmentExeUser.IMG_TIME_ID[leftday % 10]);
					}
					else if (leftday >= 100 && leftday < 1000)
					{
						FragmentExeUser.ivTime1.setImageResource(FragmentExeUser.IMG_TIME_ID[leftday / 100]);
						FragmentExeUser.ivTime2.setImageResource(FragmentExeUser.IMG_TIME_ID[(leftday / 10) % 10]);
						FragmentExeUser.ivTime3.setImageResource(FragmentExeUser.IMG_TIME_ID[leftday % 10]);
					}
					else
					{
						FragmentExeUser.ivTime1.setImageResource(FragmentExeUser.IMG_TIME_ID[9]);
						FragmentExeUser.ivTime2.setImageResource(FragmentExeUser.IMG_TIME_ID[9]);
						FragmentExeUser.ivTime3.setImageResource(FragmentExeUser.IMG_TIME_ID[9]);
					}
					// Resetting the flag makes this redraw happen once per completed payment.
					Constants.PAY_OFF = false;
				}
			}
		});
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		View view = inflater.inflate(R.layout.fragment_examuser_vipbuy, null);
		initView(view);
		return view;
	}
}
