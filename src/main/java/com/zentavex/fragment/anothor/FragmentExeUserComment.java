/*
 * Collects six star ratings and a free-text note, and submits them in one AddAppEvaluate1 SOAP
 * call. The rating strings pj1 to pj6 are seeded from each bar's starting value in initView and
 * kept current by one shared listener that switches on the view id. Pressing commit shows the
 * progress dialog, copies the text box into pj7 and starts a worker thread. The worker sends the
 * user id from MainTabActivity.username, a fixed class and subject, and pj1 to pj8, then posts the
 * raw result as message 1 or posts message 2 if no response arrives. The handler dismisses the
 * dialog and shows a success toast only when the result reads "1".
 */
package com.zentavex.fragment.anothor;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.RatingBar;
import android.widget.Toast;

import com.zentavex.iaskuseniormath.MainTabActivity;
import com.zentavex.iaskuseniormath.R;
import com.zentavex.manager.ContextManager;
import com.zentavex.util.SoapUtil;

import org.ksoap2.serialization.SoapObject;

public class FragmentExeUserComment extends Fragment {

	private ImageButton btnBack;
	private Button btnCommit;
	private RatingBar rb1, rb2, rb3, rb4, rb5, rb6;
	/**
	 * These start empty and are sent as strings; pj1 to pj6 are overwritten with whole-number
	 * ratings once the view is built.
	 */
	private String pj1="", pj2="", pj3="", pj4="", pj5="", pj6="";
	private String pj7="", pj8="";
	private EditText etFeedBackContent;
	private Context mContext;
	private ProgressDialog pd;
	/**
	 * Case 1 carries the service's result object in msg.obj, and case 2 means callWebService
	 * returned null.
	 */
	private Handler mHandler = new Handler() {
		
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 1:
				commitOk(msg);
				break;
			case 2: // 提交失败
				if (pd != null) {
					pd.dismiss();
				}
				Toast.makeText(mContext, "评价失败", Toast.LENGTH_SHORT).show();
				break;

			default:
				break;
			}
		}
		
	};
	
	private void initDialog() {
		pd = new ProgressDialog(mContext);
		pd.setMessage("正在提交...");
	}
	
	private void commitOk(Message msg) {
		if (pd != null) {
			pd.dismiss();
		}
		// Any result other than "1" dismisses the dialog without showing a message.
		String value = msg.obj.toString();
		if ("1".equals(value)) {
			Toast.makeText(mContext, "评价成功", Toast.LENGTH_SHORT).show();
		}
	}
	
	/**
	 * One instance serves all six bars, and the bar's id picks which field to update. Casting to
	 * int truncates, so a rating of 3.5 is stored as "3"; ids not listed are ignored.
	 */
	private class MyRatingBarChangeListener implements RatingBar.OnRatingBarChangeListener {

		@Override
		public void onRatingChanged(RatingBar ratingBar, float rating,
				boolean fromUser) {
			switch (ratingBar.getId()) {
			case R.id.ratingbar1:
				pj1 = String.valueOf((int)rating);
				break;

			case R.id.ratingbar2:
				pj2 = String.valueOf((int)rating);
				break;
				
			case R.id.ratingbar3:
				pj3 = String.valueOf((int)rating);
				break;
				
			case R.id.ratingbar4:
				pj4 = String.valueOf((int)rating);
				break;
				
			case R.id.ratingbar5:
				pj5 = String.valueOf((int)rating);
				break;
				
			case R.id.ratingbar6:
				pj6 = String.valueOf((int)rating);
				break;

			default:
				break;
			}
		}
		
	}
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_examuser_comment, 
				null);
		initView(view);
		return view;
	}
	
	private void setupView(View view) {
		btnBack = (ImageButton) view.findViewById(R.id.btn_examuser_comment_survey_back);
		rb1 = (RatingBar) view.findViewById(R.id.ratingbar1);
		rb2 = (RatingBar) view.findViewById(R.id.ratingbar2);
		rb3 = (RatingBar) view.findViewById(R.id.ratingbar3);
		rb4 = (RatingBar) view.findViewById(R.id.ratingbar4);
		rb5 = (RatingBar) view.findViewById(R.id.ratingbar5);
		rb6 = (RatingBar) view.findViewById(R.id.ratingbar6);
		etFeedBackContent = (EditText) view.findViewById(R.id.et_examuser_comment_feedback_content);
		btnCommit = (Button) view.findViewById(R.id.btn_examuser_comment_survey_commit);
	}
	
	private void addListener() {
		btnBack.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				FragmentTransaction ft = getFragmentManager().beginTransaction();
				ft.remove(FragmentExeUserComment.this);
				ft.commit();
			}
		});
		
		MyRatingBarChangeListener listener = new MyRatingBarChangeListener();
		rb1.setOnRatingBarChangeListener(listener);
		rb2.setOnRatingBarChangeListener(listener);
		rb3.setOnRatingBarChangeListener(listener);
		rb4.setOnRatingBarChangeListener(listener);
		rb5.setOnRatingBarChangeListener(listener);
		rb6.setOnRatingBarChangeListener(listener);
		
		btnCommit.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				if (pd != null) {
					pd.show();
				}
				// The feedback text is read here on the UI thread, before the worker starts, so
				// the worker only reads a string and never the EditText.
				pj7 = etFeedBackContent.getText().toString();
				new Thread(addAppEvaluate1).start();
			}
		});
	}
	
	private Runnable addAppEvaluate1 = new Runnable() {
		
		@Override
		public void run() {
			String methodname = "AddAppEvaluate1";
			String soapAction = "http://203.0.113.10/" + methodname;
			String resultLog = methodname + "Result";
			
			// Same naming scheme as the other requests: the action is the namespace plus
			// "AddAppEvaluate1", and the reply is read from "AddAppEvaluate1Result".
			SoapObject req = new SoapObject("http://203.0.113.10/", methodname);
			req.addProperty("userid", MainTabActivity.username);
			req.addProperty("classname", "高中");
			req.addProperty("subjectname", "数学");
			req.addProperty("pj1", pj1);
			req.addProperty("pj2", pj2);
			req.addProperty("pj3", pj3);
			req.addProperty("pj4", pj4);
			req.addProperty("pj5", pj5);
			req.addProperty("pj6", pj6);
			req.addProperty("pj7", pj7);
			req.addProperty("pj8", pj8);
			
			SoapObject res = SoapUtil.callWebService(req,
					"http://video.service.example:881/service1.asmx", soapAction);
			// The reply is read only when callWebService returned an object; otherwise the handler
			// receives the failure message.
			if (res != null) {
				Object value = res.getProperty(resultLog);
				Message msg = Message.obtain();
				msg.what = 1;
				msg.obj = value;
				mHandler.sendMessage(msg);
			} else {
				mHandler.sendEmptyMessage(2);
			}
		}
	};
	
	private void initView(View view) {
		mContext = ContextManager.getContextManager().getContext();
		setupView(view);
		addListener();
		// This must follow setupView because the bars are looked up there. Seeding means a bar the
		// user never touches still sends its starting rating rather than an empty string.
		pj1 = String.valueOf((int)rb1.getRating());
		pj2 = String.valueOf((int)rb2.getRating());
		pj3 = String.valueOf((int)rb3.getRating());
		pj4 = String.valueOf((int)rb4.getRating());
		pj5 = String.valueOf((int)rb5.getRating());
		pj6 = String.valueOf((int)rb6.getRating());
		// The dialog is created last and shown only on commit, so the null checks before show and
		// dismiss cover any call made before this point.
		initDialog();
	}
	
}
