/*
 * Shows the home page: a banner carousel, a search button and a grid of hot videos. initView sets
 * up the views and loads the videos through a SOAP call on a worker thread. The result comes back
 * to mHandler as message 1, or message 2 on failure, where it is parsed into the static qhvs and
 * shown in the grid. Since qhvs is static, a new instance of the fragment reuses the list it
 * already holds and makes no network call.
 */
package com.zentavex.fragment;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.zentavex.adapter.QuestionHomeVideoAdapter;
import com.zentavex.banner.ImageAdapter;
import com.zentavex.constant.Constants;
import com.zentavex.entity.QuestionHomeVideo;
import com.zentavex.iaskuseniormath.QuestionSearchActivity;
import com.zentavex.iaskuseniormath.R;
import com.zentavex.iaskuseniormath.WelcomeActivity;
import com.zentavex.manager.ContextManager;
import com.zentavex.manager.ZentavexManager;
import com.zentavex.util.SoapUtil;

import java.util.ArrayList;

import org.ksoap2.serialization.SoapObject;
import org.taptwo.android.widget.CircleFlowIndicator;
import org.taptwo.android.widget.ViewFlow;

public class FragmentExeHome extends Fragment {

	private ImageButton btnSearch;
	public static TextView tvBannerTitle;
	private ViewFlow viewFlow;
	private LinearLayout layoutBanner;
	private ProgressDialog pd;
	private Context mContext;
	private GridView gvHomeVideo;
	private BaseAdapter videoAdapter;
	private Activity mActivity;
	/**
	 * Video list shared by every instance. Null or empty means it is loaded again.
	 */
	private static ArrayList<QuestionHomeVideo> qhvs;
	private Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 1:
				getHomeVideo1(msg);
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

	private void initDialog() {
		pd = new ProgressDialog(mContext);
		pd.setMessage("正在载入...");
	}

	/**
	 * Runs on the handler thread. It parses the reply with the activity from ContextManager,
	 * caches the result in qhvs and binds the grid.
	 */
	private void getHomeVideo1(Message msg) {
		pd.dismiss();
		String value = msg.obj.toString();
		qhvs = ZentavexManager.getAllHomeVideos(value, mActivity);
		videoAdapter=new QuestionHomeVideoAdapter( mContext, qhvs);
		gvHomeVideo.setAdapter(videoAdapter);
	}

	/**
	 * Requests the hot videos for the fixed class and subject with a blank qbank. It posts message
	 * 1 with the result property, or message 2 if the call returned null.
	 */
	private Runnable getHomeVideo = new Runnable() {
		
		@Override
		public void run() {
			String methodname = "GetHotVideo1";
			String soapAction = "http://203.0.113.1/" + methodname;
			String resultlog = methodname + "Result";
			SoapObject rpc = new SoapObject("http://203.0.113.1/",
					methodname);
			rpc.addProperty("classname", "高中");
			rpc.addProperty("subjectname", "数学");
			rpc.addProperty("qbank", " ");
			SoapObject response = SoapUtil
					.callWebService(rpc,
							"http://video1.example:881/service1.asmx",
							soapAction);
			// On failure message 2 is posted.
			if (response != null) {
				Object result = response.getProperty(resultlog);
				Message msg = Message.obtain();
				msg.obj = result;
				msg.what = 1;
				mHandler.sendMessage(msg);
			} else {
				mHandler.sendEmptyMessage(2);
			}
		}
	};

	/**
	 * Sets the banner height from Constants.BANNER_HEIGHT. Then it binds the carousel to
	 * WelcomeActivity.banners, with a side buffer equal to the banner count, and starts its
	 * auto-flow timer.
	 */
	private void setupView(View view) {
		gvHomeVideo = (GridView)view.findViewById(R.id.gv_home_video);
		btnSearch = (ImageButton) view.findViewById(R.id.btn_examhome_search);
		tvBannerTitle = (TextView) view.findViewById(R.id.tv_banner_title);
		layoutBanner = (LinearLayout) view.findViewById(R.id.llayout_banner);
		layoutBanner.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
				Constants.BANNER_HEIGHT));
		viewFlow = (ViewFlow) view.findViewById(R.id.viewflow);
		viewFlow.setAdapter(new ImageAdapter(mContext, WelcomeActivity.banners));
		viewFlow.setmSideBuffer(WelcomeActivity.banners.size());
		CircleFlowIndicator indic = (CircleFlowIndicator) view
				.findViewById(R.id.viewflowindic);
		viewFlow.setFlowIndicator(indic);
		viewFlow.setTimeSpan(3000);
		// Starts at a multiple of the banner count, e.g. 4 banners gives position 4000.
		viewFlow.setSelection(WelcomeActivity.banners.size() * 1000);
		viewFlow.startAutoFlowTimer();
	}

	/**
	 * Shows the progress dialog and fetches the videos only when no cached list exists. Otherwise
	 * it binds the cached list at once.
	 */
	private void initView(View view) {
		mContext = ContextManager.getContextManager().getContext();
		mActivity=ContextManager.getContextManager().getActivity();
		setupView(view);
		addListener();
		initDialog();
		if (qhvs == null || qhvs.isEmpty()) {
			pd.show();
			new Thread(getHomeVideo).start();
		}
		else{
			videoAdapter=new QuestionHomeVideoAdapter( mContext, qhvs);
			gvHomeVideo.setAdapter(videoAdapter);
		}
	}

	private void addListener() {
		btnSearch.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Intent intent = new Intent();
				intent.setClass(mContext, QuestionSearchActivity.class);
				mContext.startActivity(intent);
			}
		});
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_examhome, null);

		initView(view);
		return view;
	}
}
