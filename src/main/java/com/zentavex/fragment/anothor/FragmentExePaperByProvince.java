/*
 * Loads the exam papers for the province held in FragmentExePaper.EXAM_PROVINCE and lists them.
 * When the view is built, the province label, listeners and a progress dialog are set up, and then
 * a worker thread runs the SOAP request. The worker never touches views: it stores the parsed list
 * in the static exams_bypro and posts message 1, or posts message 2 when no response arrives. The
 * handler then dismisses the dialog and either binds the list or shows a failure toast. Tapping a
 * row opens ExamPaperActivity for that paper, search opens QuestionSearchActivity, and back
 * removes this fragment.
 */
package com.zentavex.fragment.anothor;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.zentavex.adapter.ExamPaperAdapter;
import com.zentavex.entity.ExamPaper;
import com.zentavex.fragment.FragmentExePaper;
import com.zentavex.iaskuseniormath.ExamPaperActivity;
import com.zentavex.iaskuseniormath.QuestionSearchActivity;
import com.zentavex.iaskuseniormath.R;
import com.zentavex.manager.ContextManager;
import com.zentavex.manager.ZentavexManager;
import com.zentavex.util.SoapUtil;

import java.util.ArrayList;

import org.ksoap2.serialization.SoapObject;

public class FragmentExePaperByProvince extends Fragment {
	
	private ImageButton btnBack, btnSearch;
	private ListView lvByProvince;
	private Context mContext;
	private TextView tvProvince;
	private ExamPaperAdapter epAdapter;
	private ProgressDialog pd;
	private static ArrayList<ExamPaper> exams_bypro;
	/**
	 * Created in a field initializer, so it dispatches on the looper of the thread that constructs
	 * the fragment; this lets the worker thread hand results back for the view and dialog work
	 * below.
	 */
	private Handler mHandler = new Handler() {
		
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 1:
				getExamByProvince();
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
	 * With methoname "GetAllExam" the action becomes the namespace plus "GetAllExam", and the
	 * reply is read from the property "GetAllExamResult"; grade and subject are fixed, and only
	 * the province varies.
	 */
	private Runnable getExamByProvince = new Runnable() {
		
		@Override
		public void run() {
			String methoname = "GetAllExam";
			String soapAction = "http://www.service.example:8088/" + methoname;
			String resultLog = methoname+"Result";
			SoapObject req = new SoapObject("http://www.service.example:8088/", methoname);
			
			req.addProperty("grade", "高中");
			req.addProperty("subjectname", "数学");
			req.addProperty("prv", FragmentExePaper.EXAM_PROVINCE);
			
			SoapObject res = SoapUtil.callWebService(req,
					"http://video.service.example:88/service.asmx", soapAction);
			// A null reply from SoapUtil.callWebService leaves exams_bypro as it was and sends
			// only the failure message.
			if (res == null) {
				mHandler.sendEmptyMessage(2);
				return;
			}
			// The result property's text is handed to ZentavexManager.getAllExam for parsing, and
			// the list is assigned before message 1 is sent, so the handler always binds the
			// freshly fetched list.
			exams_bypro = ZentavexManager.getAllExam(
					res.getProperty(resultLog).toString());
			Message msg = Message.obtain();
			msg.what = 1;
			mHandler.sendMessage(msg);
		}
	};
	
	private void initDialog() {
		pd = new ProgressDialog(mContext);
		pd.setMessage("正在加载...");
		pd.show();
	}
	
	/**
	 * Runs on the handler's thread once the fetch succeeds; a new adapter replaces any earlier
	 * one.
	 */
	private void getExamByProvince() {
		pd.dismiss();
		epAdapter = new ExamPaperAdapter(mContext, exams_bypro);
		lvByProvince.setAdapter(epAdapter);
	}
	
	private void initView(View view) {
		mContext = ContextManager.getContextManager().getContext();
		setupView(view);
		tvProvince.setText(FragmentExePaper.EXAM_PROVINCE);
		addListener();
		// The dialog is created and shown before the thread starts, so pd is set by the time
		// either handler case dismisses it.
		initDialog();
		new Thread(getExamByProvince).start();
	}
	
	private void setupView(View view) {
		btnBack = (ImageButton) view.findViewById(R.id.btn_exampaper_byprovince_back);
		btnSearch = (ImageButton) view.findViewById(R.id.btn_exampaper_byprovince_search);
		lvByProvince = (ListView) view.findViewById(R.id.lv_exampaper_byprovince);
		tvProvince = (TextView) view.findViewById(R.id.tv_exampaper_province);
	}
	
	private void addListener() {
		btnBack.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				FragmentTransaction ft = getFragmentManager().beginTransaction();
				ft.remove(FragmentExePaperByProvince.this);
				ft.commit();
			}
		});
		
		btnSearch.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Intent intent = new Intent();
				intent.setClass(mContext, QuestionSearchActivity.class);
				mContext.startActivity(intent);
			}
		});
		
		lvByProvince.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position,
					long id) {
				Intent intent = new Intent();
				intent.setClass(mContext, ExamPaperActivity.class);
				// The row position is used as an index into exams_bypro, which assumes the adapter
				// shows that list in its own order; the chosen ExamPaper travels as the
				// "question_nos" extra.
				ExamPaper exam = exams_bypro.get(position);
				intent.putExtra("question_nos", exam);
				mContext.startActivity(intent);
			}
		});
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_exampaper_byprovince, 
				null);
		initView(view);
		return view;
	}
	
}
