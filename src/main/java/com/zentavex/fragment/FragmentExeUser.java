/*
 * Renders a user account page and routes its buttons to sub-pages, cache clearing and an update
 * check. On view creation, user data comes from default shared preferences when "truename" is
 * stored. Otherwise it comes from the static userInfo left by an earlier load, or from a blocking
 * SOAP call on a worker thread whose result is handed to mHandler and parsed on the main thread.
 * setUserStatus then draws the validity period and a three-digit countdown of days from digit
 * images. The views and userInfo are static, so they are shared with and outlive any single
 * fragment instance.
 */
package com.zentavex.fragment;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.zentavex.constant.Constants;
import com.zentavex.entity.UserInfo;
import com.zentavex.fragment.anothor.FragmentExeUserAbout;
import com.zentavex.fragment.anothor.FragmentExeUserApprecommend;
import com.zentavex.fragment.anothor.FragmentExeUserComment;
import com.zentavex.fragment.anothor.FragmentExeUserFavorite;
import com.zentavex.fragment.anothor.FragmentExeUserInfo;
import com.zentavex.fragment.anothor.FragmentExeUserPlayrecord;
import com.zentavex.fragment.anothor.FragmentExeUserVipbuy;
import com.zentavex.iaskuseniormath.MainTabActivity;
import com.zentavex.iaskuseniormath.R;
import com.zentavex.manager.ContextManager;
import com.zentavex.manager.ZentavexManager;
import com.zentavex.manager.UpdateManager;
import com.zentavex.util.SoapUtil;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.ksoap2.serialization.SoapObject;

public class FragmentExeUser extends Fragment {
	
	public static TextView tvTimeInfo;
	public static ImageView ivTime1,ivTime2,ivTime3;
	/**
	 * Index equals the digit drawn, so IMG_TIME_ID[d] is the image for digit d from 0 to 9.
	 */
	public static final int[] IMG_TIME_ID = new int[]{
		R.drawable.time_00,R.drawable.time_01,R.drawable.time_02,R.drawable.time_03,R.drawable.time_04,
		R.drawable.time_05,R.drawable.time_06,R.drawable.time_07,R.drawable.time_08,R.drawable.time_09
		};
	/**
	 * Static, so a value loaded once is reused by later instances; setting() refuses to open the
	 * info page while it is null.
	 */
	public static UserInfo userInfo;
	private Button btnBuyRenew,btnSetting,btnVipbuy,btnFavorite,btnPlayRecord,btnClearCache,btnUpdateApp;
	private Button btnComment,btnAbout,btnRecommend;
	private Context mContext;
	private ProgressDialog pd;
	private SharedPreferences preference;
	
	/**
	 * Handler() binds to the looper of the thread constructing the fragment, which is why the
	 * worker's messages reach handleMessage there and may touch views.
	 */
	private Handler mHandler =new Handler(){
		@Override
		public void handleMessage(Message msg) {
			switch(msg.what){
			case 1:
				getUserInfo(msg);
				break;
			case 2: // 获取失败
				pd.dismiss();
				Toast.makeText(mContext, "数据获取失败", Toast.LENGTH_SHORT).show();
				break;
			default:
				break;
			}
		}
	};
	
	/**
	 * Runs on a worker thread because the SOAP call blocks. The result goes to mHandler with what
	 * = 1 (what = 2 when the call failed) so the views are only touched on the main thread.
	 */
	private Runnable getAppUserInfo = new Runnable(){
		@Override
		public void run() {
			String methodname = "GetAppUserInfo";
			// The SOAP action is the namespace followed by the method name, and the response
			// property to read is the method name plus "Result".
			String soapAction = "http://203.0.113.10/" + methodname;
			String resultLog = methodname+"Result";
			SoapObject req=new SoapObject("http://203.0.113.10/", methodname);
			// The user id is the static username held by MainTabActivity, so it must be set before
			// this runnable starts.
			req.addProperty("userid", MainTabActivity.username);
			req.addProperty("classname", "高中");
			req.addProperty("subjectname", "数学");
			SoapObject res =SoapUtil.callWebService(req, "http://video1.service.example:881/service1.asmx", soapAction);
			if(res==null){
				mHandler.sendEmptyMessage(2);
				return;
			}
			Message msg =Message.obtain();
			msg.what=1;
			msg.obj=res.getProperty(resultLog);
			mHandler.sendMessage(msg);
		}
	};
	
	/**
	 * Closes the dialog opened in initView. The editor lets ZentavexManager stage values, and commit
	 * writes them before the status is drawn.
	 */
	private void getUserInfo(Message msg) {
		pd.dismiss();
		String value =msg.obj.toString();
		SharedPreferences.Editor editor =preference.edit();
		userInfo=ZentavexManager.getUserInfo(value,editor);
		editor.commit();
		setUserStatus();
	}

	private void initDialog() {
		pd =new ProgressDialog(mContext);
		pd.setMessage("正在载入中...");
	}

	private void setupView(View view) {
		ivTime1=(ImageView) view.findViewById(R.id.img_time1);
		ivTime2=(ImageView) view.findViewById(R.id.img_time2);
		ivTime3=(ImageView) view.findViewById(R.id.img_time3);
		tvTimeInfo=(TextView) view.findViewById(R.id.tv_time_info);
		btnBuyRenew=(Button) view.findViewById(R.id.btn_buy_renew);
		btnSetting=(Button) view.findViewById(R.id.btn_examuser_setting);
		btnVipbuy=(Button) view.findViewById(R.id.btn_examuser_vipbuy);
		btnFavorite=(Button) view.findViewById(R.id.btn_examuser_favorite);
		btnPlayRecord=(Button) view.findViewById(R.id.btn_examuser_playingrecord);
		btnClearCache=(Button) view.findViewById(R.id.btn_examuser_clearchahe);
		btnComment=(Button) view.findViewById(R.id.btn_examuser_comment);
		btnAbout=(Button) view.findViewById(R.id.btn_examuser_about);
		btnUpdateApp=(Button) view.findViewById(R.id.btn_examuser_versioncode);
		btnRecommend=(Button) view.findViewById(R.id.btn_examuser_apprecommend);
	}
	
	private void addListener() {
		MyClickListener listener =new MyClickListener();
		btnBuyRenew.setOnClickListener(listener);
		btnSetting.setOnClickListener(listener);
		btnVipbuy.setOnClickListener(listener);
		btnFavorite.setOnClickListener(listener);
		btnPlayRecord.setOnClickListener(listener);
		btnClearCache.setOnClickListener(listener);
		btnComment.setOnClickListener(listener);
		btnAbout.setOnClickListener(listener);
		btnUpdateApp.setOnClickListener(listener);
		btnRecommend.setOnClickListener(listener);
	}
	
	/**
	 * mContext must be set before initDialog and setupView before setUserStatus, since both use
	 * what these steps create.
	 */
	private void initView(View view) {
		mContext=ContextManager.getContextManager().getContext();
		preference =PreferenceManager.getDefaultSharedPreferences(mContext);
		setupView(view);
		addListener();
		initDialog();
		
		// A stored "truename" marks a cached profile, and no network call is made then; without
		// it, an in-memory userInfo still avoids the request.
		if(preference.getString("truename", null)==null){
			if(userInfo==null){
				// The dialog is dismissed by either the success or failure branch of mHandler.
				pd.show();
				new Thread(getAppUserInfo).start();
			}else{
				setUserStatus();
			}
		}else{
			// Each field is read by the same key it is looked up with here; a missing key yields
			// null.
			userInfo =new UserInfo();
			userInfo.setEmail(preference.getString("email", null));
			userInfo.setTel(preference.getString("telphone", null));
			userInfo.setTruename(preference.getString("truename", null));
			userInfo.setRegist_time(preference.getString("start_time", null));
			userInfo.setValidate_time(preference.getString("end_time", null));
			// When either status flag is set, start_time and end_time must hold decimal seconds,
			// or Long.parseLong throws.
			setUserStatus();
		}
	}

	/**
	 * The first-login flag is checked before the VIP flag, so it wins when both are set; a non-VIP
	 * user gets only red text and the digit images are left untouched.
	 */
	private void setUserStatus() {
		if(Constants.USER_LOGIN_FIRST){
			SimpleDateFormat sdf =new SimpleDateFormat("yyyy-MM-dd");
			long time1=Long.parseLong(userInfo.getRegist_time());
			// Stored times are in seconds; multiplying the long by 1000 gives the milliseconds
			// Date expects, formatted in the device's default time zone.
			String time_start =sdf.format(new Date(1000*time1));
			long time2 =Long.parseLong(userInfo.getValidate_time());
			String time_end =sdf.format(new Date(1000*time2));
			tvTimeInfo.setText("开始时间："+time_start+"\n结束时间："+time_end);
			tvTimeInfo.setTextSize(14);
			tvTimeInfo.setTextColor(Color.BLACK);
			ivTime1.setImageResource(IMG_TIME_ID[0]);
			ivTime2.setImageResource(IMG_TIME_ID[0]);
			// The first-login branch always shows the fixed digits 0, 0, 1 rather than a computed
			// count.
			ivTime3.setImageResource(IMG_TIME_ID[1]);
		}else if(Constants.USER_IS_VIP){
			SimpleDateFormat sdf =new SimpleDateFormat("yyyy-MM-dd");
			long time1=Long.parseLong(userInfo.getRegist_time());
			String time_start =sdf.format(new Date(1000*time1));
			long time2=Long.parseLong(userInfo.getValidate_time());
			String time_end =sdf.format(new Date(1000*time2));
			tvTimeInfo.setText("开始时间："+time_start+"\n结束时间："+time_end);
			tvTimeInfo.setTextSize(14);
			tvTimeInfo.setTextColor(Color.BLACK);
			// Whole days left, truncated: with validity ending 250.7 days from now, day is 250.
			int day=(int) ((time2-System.currentTimeMillis()/1000)/(24*60*60));
			// Under 10 only the last image is set, so the first two keep whatever they showed
			// before.
			if(day<10){
				ivTime3.setImageResource(IMG_TIME_ID[day]);
			} else if(day>=10&&day<100){
				ivTime2.setImageResource(IMG_TIME_ID[day/10]);
				ivTime3.setImageResource(IMG_TIME_ID[day%10]);
			} else if(day>=100&&day<1000){
				// For 250, day/100 is 2, day/10%10 is 5 and day%10 is 0, giving 2, 5, 0.
				ivTime1.setImageResource(IMG_TIME_ID[day/100]);
				ivTime2.setImageResource(IMG_TIME_ID[day/10%10]);
				ivTime3.setImageResource(IMG_TIME_ID[day%10]);
			} else {
				ivTime1.setImageResource(IMG_TIME_ID[9]);
				ivTime2.setImageResource(IMG_TIME_ID[9]);
				ivTime3.setImageResource(IMG_TIME_ID[9]);
			}
		}else{
			tvTimeInfo.setText("普通用户");
			tvTimeInfo.setTextSize(20);
			tvTimeInfo.setTextColor(Color.RED);
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// With a null root, the layout's own root layout parameters are not applied.
		View view =inflater.inflate(R.layout.fragment_examuser, null);
		initView(view);
		return view;
	}
	
	/**
	 * One shared instance serves every button and chooses the action by view id; ids not listed do
	 * nothing.
	 */
	private class MyClickListener implements View.OnClickListener{
		@Override
		public void onClick(View v) {
			switch (v.getId()) {
			case R.id.btn_buy_renew://开通vip入口
				buyRenew();
				break;
			case R.id.btn_examuser_setting:
				setting();
				break;
			case R.id.btn_examuser_vipbuy:
				vipBuy();
				break;
			case R.id.btn_examuser_favorite:
				favorite();
				break;
			case R.id.btn_examuser_playingrecord:
				playrecord();
				break;
			case R.id.btn_examuser_clearchahe:
				clearchahe();
				break;
			case R.id.btn_examuser_comment:
				comment();
				break;
			case R.id.btn_examuser_about:
				about();
				break;
			case R.id.btn_examuser_versioncode:
				checkUpdateApp();
				break;
			case R.id.btn_examuser_apprecommend:
				appRecommend();
				break;
			default:
				break;
			}
		}
	}

	/**
	 * Called on the main thread from the dialog's positive button, so the deletion blocks the UI
	 * until it ends.
	 */
	private void clearAllChahe() {
		File dir = mContext.getCacheDir();
		File[] files = dir.listFiles();// 遍历缓存文件夹
		// Plain files at the top level are deleted directly and directory entries hand off to the
		// recursive deleteFile.
		for (int i = 0; i < files.length; i++) { // 遍历所有文件
			if (files[i].isDirectory()) { // 判断是否为文件夹，进行递归处理
				deleteFile(dir); // 按照目录删除
			} else {
				files[i].delete(); // 按照具体文件进行删除
			}
		}

		// 清理webview缓存数据库
		mContext.deleteDatabase("WebView.db");
		// Both WebView databases are removed after the file pass, and the toast follows regardless
		// of whether any deletion succeeded.
		mContext.deleteDatabase("WebViewCache.db");

		Toast.makeText(mContext, "清理完毕", Toast.LENGTH_SHORT).show();
	}

	/**
	 * Walks depth-first and deletes only files; directories are emptied but stay in place.
	 */
	private void deleteFile(File dir) {
		File[] fs = dir.listFiles();
		for (int i = 0; i < fs.length; i++) {
			if (fs[i].isDirectory()) {
				deleteFile(fs[i]);
			} else {
				fs[i].delete();
			}
		}
	}

	private void showClearDialog() {
		AlertDialog.Builder builder =new AlertDialog.Builder(mContext);
		builder.setTitle("提示");
		builder.setMessage("是否清理该应用的所有缓存?");
		builder.setPositiveButton("是", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				clearAllChahe();
				dialog.dismiss();
			}
		});
		// A null listener on the negative button just closes the dialog without clearing.
		builder.setNegativeButton("否", null);
		builder.create().show();
	}

	private void clearchahe() {
		showClearDialog();
	}
	
	private void playrecord() {
		Fragment fragment =new FragmentExeUserPlayrecord();
		FragmentTransaction ft = getFragmentManager().beginTransaction();
		// add stacks the sub-page over this view in realtabcontent instead of replacing it, and
		// with no back stack entry the back key does not pop it.
		ft.add(R.id.realtabcontent, fragment);
		ft.commit();
	}
	
	private void buyRenew() {
		// Opens the same purchase fragment as vipBuy.
		Fragment fragment =new FragmentExeUserVipbuy();
		FragmentTransaction ft = getFragmentManager().beginTransaction();
		ft.add(R.id.realtabcontent, fragment);
		ft.commit();
	}
	
	private void favorite() {
		Fragment fragment =new FragmentExeUserFavorite();
		FragmentTransaction ft = getFragmentManager().beginTransaction();
		ft.add(R.id.realtabcontent, fragment);
		ft.commit();
	}
	
	private void setting() {
		// 个人信息页显示userInfo；获取失败时还没有
		if(userInfo==null){
			Toast.makeText(mContext, "数据获取失败", Toast.LENGTH_SHORT).show();
			return;
		}
		// Opened only once userInfo exists, since the info page displays it.
		Fragment fragment =new FragmentExeUserInfo();
		FragmentTransaction ft = getFragmentManager().beginTransaction();
		ft.add(R.id.realtabcontent, fragment);
		ft.commit();
	}

	private void vipBuy() {
		Fragment fragment =new FragmentExeUserVipbuy();
		FragmentTransaction ft = getFragmentManager().beginTransaction();
		ft.add(R.id.realtabcontent, fragment);
		ft.commit();
	}
	
	private void comment() {
		Fragment fragment =new FragmentExeUserComment();
		FragmentTransaction ft = getFragmentManager().beginTransaction();
		ft.add(R.id.realtabcontent, fragment);
		ft.commit();
	}
	
	private void about() {
		Fragment fragment =new FragmentExeUserAbout();
		FragmentTransaction ft = getFragmentManager().beginTransaction();
		ft.add(R.id.realtabcontent, fragment);
		ft.commit();
	}
	
	private void checkUpdateApp() {
		// The flag is raised before UpdateManager is created and asked to check.
		Constants.isNeedCheckUpdate=true;
		UpdateManager updateManager = new UpdateManager(mContext);
		updateManager.checkUpdate();
	}

	private void appRecommend() {
		// Added into realtabcontent the same way as the other sub-pages.
		Fragment fragment =new FragmentExeUserApprecommend();
		FragmentTransaction ft = getFragmentManager().beginTransaction();
		ft.add(R.id.realtabcontent, fragment);
		ft.commit();
	}
}
