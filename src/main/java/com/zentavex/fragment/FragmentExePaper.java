/*
 * Shows exam papers in one list that switches between a flat list of all papers and a list grouped
 * by province, with each list fetched from a SOAP web service on a worker thread only while its
 * cached copy is null or empty. The fetch runnables post to mHandler, whose handlers dismiss the
 * progress dialog and bind a new adapter on the UI thread. The downloaded lists and the view mode
 * (EXAM_STATE) are static, so a rebuilt view reuses them and reopens in the last chosen mode.
 * Tapping a row either opens the paper's activity or publishes the province in EXAM_PROVINCE and
 * adds a per-province fragment.
 */
package com.zentavex.fragment;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.Toast;

import com.zentavex.adapter.ExamPaperAdapter;
import com.zentavex.adapter.ExamPaperByProvinceAdapter;
import com.zentavex.entity.ExamPaper;
import com.zentavex.entity.ExamPaperProvince;
import com.zentavex.fragment.anothor.FragmentExePaperByProvince;
import com.zentavex.iaskuseniormath.ExamPaperActivity;
import com.zentavex.iaskuseniormath.QuestionSearchActivity;
import com.zentavex.iaskuseniormath.R;
import com.zentavex.manager.ContextManager;
import com.zentavex.manager.ZentavexManager;
import com.zentavex.util.SoapUtil;

import java.util.ArrayList;

import org.ksoap2.serialization.SoapObject;

public class FragmentExePaper extends Fragment {
	
    /**
     * Replaced rather than updated on each mode switch: a new ExamPaperAdapter or
     * ExamPaperByProvinceAdapter is built over the current static list.
     */
    private BaseAdapter adapter; 
	
	private Context mContext;
	private Button btnPaperAll, btnPaperProvince;
	private ImageButton btnSearch;
	private ListView lvExamPaper;
	
	/**
	 * True while the province list is shown; it decides which static list a tapped row position
	 * indexes into, and makes getExamAll ignore an all-papers result that arrives late.
	 */
	private boolean showAsProvice;

	/**
	 * Static so the lists outlive this fragment instance; a new view binds them directly instead
	 * of calling the service again.
	 */
	private static ArrayList<ExamPaperProvince> examPaperByProvince;
	private static ArrayList<ExamPaper> allExam;
	
	/**
	 * Set to the tapped row's province just before FragmentExePaperByProvince is added, so that
	 * fragment can read it from here.
	 */
	public static String EXAM_PROVINCE;
	
	private ProgressDialog pd;
	
	/**
	 * Codes for setButtonBackground: 1001 highlights the all-papers button and 1002 the province
	 * button; any other value leaves both plain.
	 */
	private static final int BTN_COLOR1 = 1001;
	private static final int BTN_COLOR2 = 1002;
	
	/**
	 * 1 opens on all papers and 2 on provinces; static so the last chosen mode is restored when
	 * the view is rebuilt.
	 */
	private static int EXAM_STATE = 1;
	
	/**
	 * Worker threads post here so that views are only touched on the thread that built the
	 * fragment. what 1 means allExam is ready; what 2 carries the raw group string in obj; what 3
	 * means a call failed.
	 */
	private Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 1:
				getExamAll(msg);
				break;
			case 2:
				getExamByProvice(msg);
				break;
			case 3: // 获取失败
				pd.dismiss();
				Toast.makeText(mContext, "数据获取失败", Toast.LENGTH_SHORT).show();
				break;
			}
		}
	};

	/**
	 * Parses the group string here on the UI thread, stores the result in the static cache and
	 * shows it; unlike getExamAll it does not check the current mode.
	 */
	private void getExamByProvice(Message msg) {
		pd.dismiss();
		String value = msg.obj.toString();
		examPaperByProvince = ZentavexManager.getAllExamByProvice(value);
		adapter=new ExamPaperByProvinceAdapter(mContext, examPaperByProvince);
		lvExamPaper.setVisibility(View.VISIBLE);
		lvExamPaper.setAdapter(adapter);
	}

	/**
	 * Parsing already happened on the worker thread, so this only binds the static allExam.
	 */
	private void getExamAll(Message msg) {
		pd.dismiss();
		// The user may have switched to the provinces while the fetch ran; their list stays.
		if (showAsProvice) {
			return;
		}
		adapter=new ExamPaperAdapter(mContext, allExam);
		lvExamPaper.setVisibility(View.VISIBLE);
		lvExamPaper.setAdapter(adapter);
	}

	/**
	 * A null response posts message 3.
	 */
	private Runnable getAllExam = new Runnable() {
		
		@Override
		public void run() {
			String METHOD_NAME="GetAllExam";
			String SOAP_ACTION = "http://www.exam.example:8088/" + METHOD_NAME;
			String RESULT_LOG = "GetAllExamResult";
			SoapObject req = new SoapObject("http://www.exam.example:8088/", METHOD_NAME);
			req.addProperty("grade","高中");
			req.addProperty("subjectname","数学");
			// Blocks until the service replies, which is why this runs on its own thread rather
			// than the UI thread.
			SoapObject res = SoapUtil.callWebService(req, "http://video1.exam.example:88/service.asmx", SOAP_ACTION);
			
			if(res != null) {
				Object value = res.getProperty(RESULT_LOG);
				// Parsed here on the worker thread; only the message code is posted, and the
				// handler reads the static field.
				allExam = ZentavexManager.getAllExam(value.toString());
				
				Message msg = Message.obtain();
				msg.what = 1;
				mHandler.sendMessage(msg);
			} else {
				mHandler.sendEmptyMessage(3);
			}
		}
	};
	
	/**
	 * Same call shape as getAllExam, but posts the raw result as msg.obj and leaves parsing to
	 * getExamByProvice on the UI thread.
	 */
	private Runnable getExamGroup = new Runnable() {
		@Override
		public void run() {
			String methodname = "GetExamGroup";
			String soapAction = "http://www.exam.example:8088/" + methodname;
			String resultLog = methodname + "Result";
			SoapObject req = new SoapObject("http://www.exam.example:8088/", methodname);
			req.addProperty("classname","高中");
			req.addProperty("subjectname","数学");
			SoapObject res = SoapUtil.callWebService(req, "http://video1.exam.example:88/service.asmx", soapAction);
			if(res!=null) {
				Object result = res.getProperty(resultLog);
				Message msg = Message.obtain();
				msg.what = 2;
				msg.obj = result;
				mHandler.sendMessage(msg);
			} else {
				mHandler.sendEmptyMessage(3);
			}
		}
	};
	private void setupView(View view) {
		btnPaperAll = (Button) view.findViewById(R.id.btn_exampaper_all);
		btnPaperProvince = (Button) view.findViewById(R.id.btn_exampaper_asprovince);
		lvExamPaper = (ListView) view.findViewById(R.id.lv_exam_paper);
		btnSearch = (ImageButton) view.findViewById(R.id.btn_exampaper_search);
	}
	
	/**
	 * Wires both mode buttons to one shared listener and the list to a tap handler whose action
	 * depends on the current mode.
	 */
	private void addListener() {
		MyClickListener listener = new MyClickListener();
		btnPaperAll.setOnClickListener(listener);
		btnPaperProvince.setOnClickListener(listener);
		lvExamPaper.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				// showAsProvice must match the list currently bound, otherwise position indexes
				// the wrong list; e.g. row 2 in province mode reads examPaperByProvince.get(2).
				if (showAsProvice) {
					ExamPaperProvince ep = examPaperByProvince.get(position);
					EXAM_PROVINCE = ep.getProvince();

					FragmentTransaction ft = getFragmentManager().beginTransaction();
					Fragment fragment = new FragmentExePaperByProvince();
					// add places the province fragment in the tab container on top of this one,
					// and no back-stack entry is recorded.
					ft.add(R.id.realtabcontent, fragment);
					ft.commit();
				} else {
					Intent intent=new Intent();
					intent.setClass(mContext, ExamPaperActivity.class);
					ExamPaper exam = allExam.get(position);
					// The ExamPaper object itself goes into the extra, so for putExtra to accept
					// it ExamPaper must be Parcelable or Serializable.
					intent.putExtra("question_nos", exam);
					mContext.startActivity(intent);
				}
			}
		});
		
		btnSearch.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent();
				intent.setClass(mContext, QuestionSearchActivity.class);
				startActivity(intent);
			}
		});
	}
	
	/**
	 * Must run before any fetch starts, because the handler paths call pd.dismiss().
	 */
	private void initDialog() {
		pd = new ProgressDialog(mContext);
		pd.setMessage("正在加载...");
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_exampaper, null);
		
		initView(view);
		
		return view;
	}

	private void initView(View view) {
		// The context comes from ContextManager rather than the hosting activity; it backs the
		// adapters, the dialog and started activities.
		mContext = ContextManager.getContextManager().getContext();
		
		setupView(view);
		addListener();
		initDialog();
		// Runs after initDialog because both branches may call pd.show(); when fetching, the list
		// is hidden until a handler makes it visible.
		switch (EXAM_STATE) {
		case 1:
			showAsProvice = false;
			if (allExam == null || allExam.isEmpty()) {
				pd.show();
				new Thread(getAllExam).start();
				lvExamPaper.setVisibility(View.GONE);
			} else {
				adapter = new ExamPaperAdapter(mContext, allExam);
				lvExamPaper.setAdapter(adapter);
			}
			break;
		case 2:
			showAsProvice = true;
			setButtonBackground(BTN_COLOR2);
			if (examPaperByProvince == null || examPaperByProvince.isEmpty()) {
				pd.show();
				lvExamPaper.setVisibility(View.GONE);
				new Thread(getExamGroup).start();
			} else {
				lvExamPaper.setVisibility(View.VISIBLE);
				adapter = new ExamPaperByProvinceAdapter(mContext,
						examPaperByProvince);
				lvExamPaper.setAdapter(adapter);
			}
			break;
		}
	}
	
	/**
	 * One listener for both mode buttons, dispatched by view id.
	 */
	private class MyClickListener implements android.view.View.OnClickListener {

		@Override
		public void onClick(View v) {
			switch(v.getId()){
			case R.id.btn_exampaper_all:
				getAll();
				break;
			case R.id.btn_exampaper_asprovince:
				getAsProvince();
				break;
			}
		}

		
	}
	
	/**
	 * Resets both buttons to plain, then highlights the one matching the code; e.g. BTN_COLOR2
	 * leaves all-papers white with black text and gives the province button tab_bg02 and the
	 * welcome_load colour.
	 */
	private void setButtonBackground(int color) {
		int resbg1 = R.drawable.white;
		int resbg2 = R.drawable.tab_bg02;
		
		int textbg1 = Color.BLACK;
		int textbg2 = mContext.getResources().getColor(R.color.welcome_load);
		btnPaperAll.setBackgroundResource(resbg1);
		btnPaperAll.setTextColor(textbg1);
		
		btnPaperProvince.setBackgroundResource(resbg1);
		btnPaperProvince.setTextColor(textbg1);
		
		switch(color) {
		case BTN_COLOR1:
			btnPaperAll.setBackgroundResource(resbg2);
			btnPaperAll.setTextColor(textbg2);
			break;
		case BTN_COLOR2:
			btnPaperProvince.setBackgroundResource(resbg2);
			btnPaperProvince.setTextColor(textbg2);
			break;
		}
	}
	
	/**
	 * Switches to all-papers mode; with an empty cache it hides the list and fetches, and
	 * getExamAll shows the list later.
	 */
	private void getAll() {
		EXAM_STATE = 1;
		setButtonBackground(BTN_COLOR1);
		showAsProvice = false;
		if (allExam == null || allExam.isEmpty()) {
			lvExamPaper.setVisibility(View.GONE);
			new Thread(getAllExam).start();
		} else {
			lvExamPaper.setVisibility(View.VISIBLE);
			adapter = new ExamPaperAdapter(mContext, allExam);
			lvExamPaper.setAdapter(adapter);
		}
	}
	
	/**
	 * Switches to province mode, showing the dialog while the group list is fetched if the cache
	 * is null or empty.
	 */
	private void getAsProvince() {
		EXAM_STATE = 2;
		setButtonBackground(BTN_COLOR2);
		showAsProvice = true;
		if (examPaperByProvince == null || examPaperByProvince.isEmpty()) {
			pd.show();
			lvExamPaper.setVisibility(View.GONE);
			new Thread(getExamGroup).start();
		} else {
			lvExamPaper.setVisibility(View.VISIBLE);
			adapter = new ExamPaperByProvinceAdapter(mContext,
					examPaperByProvince);
			lvExamPaper.setAdapter(adapter);
		}
	}
	
}
