/*
 * Shows the questions of one bank and knowledge point one at a time in a WebView and keeps the
 * reader's place between visits. On create it reads the bank, kpoint, title and count from the
 * intent, restores the saved page and runs a SOAP search on a worker thread. The reply comes back
 * through the handler, which builds the list and shows the current question. Previous and next
 * move q_count and reload the page, the WebView client records right or wrong answers, and the
 * bottom buttons open analysis, favorites or the answer screen. onPause writes q_count back as the
 * page for the bank:kpoint key.
 */
package com.zentavex.iaskuseniormath;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.zentavex.constant.Constants;
import com.zentavex.constant.QuestionShow;
import com.zentavex.database.QuestionErrorDao;
import com.zentavex.database.QuestionFavoriteDao;
import com.zentavex.database.QuestionTypeDao;
import com.zentavex.entity.Question;
import com.zentavex.manager.ZentavexManager;
import com.zentavex.runnable.GetQuevideourlThread;
import com.zentavex.util.ZentavexUtil;
import com.zentavex.util.SoapUtil;

import java.util.ArrayList;

import org.ksoap2.serialization.SoapObject;

public class QuestionShowActivity extends Activity {
	/**
	 * Zero-based index into questions of the question on screen; tvNumber shows it plus one.
	 */
	private int q_count;
	/**
	 * isIfall records whether the page was last loaded with ifall=1; isFavorite mirrors
	 * favoriteDao for the current question so the favorite button knows whether to add or remove.
	 */
	private boolean isIfall, isFavorite;
	/**
	 * Starts as the count passed in the intent and is replaced by the list size once the search
	 * returns; next() compares against it.
	 */
	private int que_size;
	private String que_id;
	private String que_type;
	private String que_title;
	/**
	 * Set by showquestion to the entry at q_count; the click handlers and WebView client read it,
	 * so they rely on a question having been shown.
	 */
	private Question question;
	private ArrayList<Question> questions;
	private ImageButton btnBack;
	private Button btnAnswer;
	private WebView webview1;
	private Button btn1, btn2, btn4;
	private LinearLayout btn3;
	private ImageView img3;
	private TextView text3;
	private TextView tvTitle, tvTotal, tvNumber;
	private LinearLayout layout_bottom1;
	private Button btnPre, btnNext;
	private QuestionErrorDao dao;
	private QuestionTypeDao questionTypeDao;
	private QuestionFavoriteDao favoriteDao;
	private ProgressDialog pd;
	private String questionUrl;
	
	/**
	 * The one dialog is shown by the search, page loads and video lookup, and dismissed by the
	 * step that ends each of them.
	 */
	private void initDialog() {
		pd = new ProgressDialog(this);
	}
	
	/**
	 * Created as a field on the main thread, so messages posted by worker threads are handled
	 * there: 1 carries the search result and 291 carries the video name sent by
	 * GetQuevideourlThread.
	 */
	private Handler handler = new Handler(){

		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 1:
				getQuestions(msg);
				break;
			case 2:
				// Posted when the search fails or gets no reply: the failure shows and the screen, which
				// has no questions to show, closes.
				pd.dismiss();
				Toast.makeText(QuestionShowActivity.this, "数据获取失败", Toast.LENGTH_SHORT).show();
				finish();
				break;
			case 291:
				getVideoUrlByQno(msg);
				break;
			default:
				break;
			}
		}
	};
	
	/**
	 * The video path is QUE_PATH + "videos/" + name + ".mp4"; a reply of "abc" gives QUE_PATH
	 * followed by "videos/abc.mp4".
	 */
	private void getVideoUrlByQno(Message msg) {
		pd.dismiss();
		questionUrl = msg.obj.toString();
		Intent intent = new Intent();
		intent.setClass(QuestionShowActivity.this, VideoPlayActivity.class);
		StringBuffer sbf = new StringBuffer();
		sbf.append(WelcomeActivity.QUE_PATH)
			.append("videos/").append(questionUrl).append(".mp4");
		intent.putExtra("video_path", sbf.toString());
		intent.putExtra("questionid", question.getQuestionno());
		startActivity(intent);
	}

	private void getQuestions(Message msg) {
		pd.dismiss();
		// q_count was restored from the saved page before this list arrived; a page beyond this
		// list (it has fewer questions now) becomes its last question.
		questions = ZentavexManager.getQuestionById(this, msg.obj.toString());
		que_size = questions.size();
		if(q_count >= que_size) {
			q_count = Math.max(que_size - 1, 0);
		}
		// With five questions and q_count 4, Previous is enabled and Next disabled; with q_count 2
		// neither branch runs and the buttons are left as they are.
		if(q_count == 0) {
			btnPre.setEnabled(false);
			btnNext.setEnabled(true);
		} else if(q_count == que_size - 1) {
			btnPre.setEnabled(true);
			btnNext.setEnabled(false);
		}
		// This check comes after the index checks so that, with one question or none, the
		// q_count == 0 branch cannot leave Next enabled.
		if(questions.size() <= 1) {
			btnNext.setEnabled(false);
		}
		tvTotal.setText(String.valueOf(questions.size()));
		// With an empty list no page loads, so the bottom bar stays hidden and the answer button
		// is removed too.
		if(!questions.isEmpty()) {
			showquestion();
		} else {
			btnAnswer.setVisibility(View.GONE);
		}
	}
	
	private void initView() {
		isIfall = false;
		isFavorite = false;
		dao = new QuestionErrorDao(this);
		questionTypeDao = new QuestionTypeDao(this);
		favoriteDao = new QuestionFavoriteDao(this);
		Bundle extras = this.getIntent().getExtras();
		que_id = extras.getString("question_kpoint");
		que_title = extras.getString("question_title");
		que_size = extras.getInt("question_count");
		que_type = extras.getString("question_bank");
		// Views are looked up and the dialog created before anything below touches them.
		setupView();
		initDialog();
		tvTitle.setText(que_title);
		tvTotal.setText(""+que_size);
		// This is the saved position for this bank's kpoint. onPause stores it again each time the
		// activity pauses.
		q_count = questionTypeDao.getPage(que_type + ":" + que_id);
		addListener();
		webview1.getSettings().setSupportZoom(true);
		webview1.getSettings().setBuiltInZoomControls(true);
		webview1.getSettings().setJavaScriptEnabled(true);
		webview1.getSettings().setPluginsEnabled(true);
		webview1.getSettings().setPluginState(WebSettings.PluginState.ON);
		webview1.getSettings().setDefaultZoom(WebSettings.ZoomDensity.MEDIUM);
		// Hidden until onPageFinished shows it for the loaded question.
		layout_bottom1.setVisibility(View.GONE);
		pd.show();
		// The dialog stays up until the handler gets message 1 or 2 from this thread.
		new Thread(appQuestionSearch).start();
	}

	private void showquestion() {
		// Cleared so the first text-analysis press on a new question loads ifall=1.
		isIfall = false;
		layout_bottom1.setVisibility(View.GONE);
		tvNumber.setText("" + (q_count + 1));
		question = questions.get(q_count);
		isFavorite = favoriteDao.isFavoriteQue(question.getQuestionno());
		if(isFavorite) {
			img3.setImageResource(R.drawable.like_full);
			text3.setText("取消收藏");
		} else {
			img3.setImageResource(R.drawable.like_line);
			text3.setText("收藏试题");
		}
		pd.show();
		String loadUrl = WelcomeActivity.QUE_PATH + "appquestion1.aspx?button=0&questionno="
				+ question.getQuestionno();
		webview1.loadUrl(loadUrl);
	}

	/**
	 * Only reachable while Previous is enabled, so q_count is above 0; going from 1 to 0 disables
	 * Previous.
	 */
	private void previous() {
		btnPre.setEnabled(true);
		btnNext.setEnabled(true);
		q_count--;
		if(q_count == 0) {
			btnPre.setEnabled(false);
		}
		showquestion();
	}

	/**
	 * With que_size 5, moving from 3 to 4 disables Next.
	 */
	private void next() {
		btnPre.setEnabled(true);
		btnNext.setEnabled(true);
		q_count++;
		if(q_count == que_size - 1) {
			btnNext.setEnabled(false);
		}
		showquestion();
	}

	/**
	 * One instance handles every button and dispatches on the view id.
	 */
	private class MyOnClickListener implements OnClickListener {
		private Context mContext;
		public MyOnClickListener(Context mContext) {
			this.mContext = mContext;
		}
		@Override
		public void onClick(View v) {
			switch(v.getId()) {
			case R.id.btn_question_back:
				finish();
				break;
			case R.id.btn_question_answer:
				answer();
				break;
			case R.id.que_button3:
				favorite_que();
				break;
			case R.id.que_button1:
				video_analyse();
				break;
			case R.id.que_button2:
				text_analyse();
				break;
			case R.id.que_button4:
				is_grasp();
				break;
			case R.id.btn_question_previous:
				previous();
				break;
			case R.id.btn_question_next:
				next();
				break;
			}
		}
		
		private void video_analyse() {
			// Unless the first-login flag or VIP flag is set, the pay dialog opens and nothing
			// else happens.
			if(!Constants.USER_LOGIN_FIRST && !Constants.USER_IS_VIP) {
				ZentavexUtil.showPayDialog(QuestionShowActivity.this);
				return;
			}
			// Message 291 from the thread dismisses this dialog and opens the player.
			pd.show();
			new GetQuevideourlThread(handler, question.getQuestionno()).start();
		}
		
		private void text_analyse() {
			if(!Constants.USER_LOGIN_FIRST && !Constants.USER_IS_VIP) {
				ZentavexUtil.showPayDialog(QuestionShowActivity.this);
				return;
			}
			// Each press flips the page between ifall=1 and ifall=0: the first press after a
			// question is shown loads ifall=1, the second ifall=0.
			if(isIfall) {
				String url = WelcomeActivity.QUE_PATH + "appquestion1.aspx?button=0&questionno="
						+ questions.get(q_count).getQuestionno() + "&ifall=0";
				isIfall = false;
				webview1.loadUrl(url);
			} else {
				String url = WelcomeActivity.QUE_PATH + "appquestion1.aspx?button=0&questionno="
						+ questions.get(q_count).getQuestionno() + "&ifall=1";
				isIfall = true;
				webview1.loadUrl(url);
			}
		}
		
		/**
		 * Adding shows a toast, removing does not; the icon and label change either way.
		 */
		private void favorite_que() {
			if(isFavorite) {
				favoriteDao.removeData(question.getQuestionno());
				img3.setImageResource(R.drawable.like_line);
				text3.setText("收藏试题");
				isFavorite = false;
			} else {
				img3.setImageResource(R.drawable.like_full);
				text3.setText("取消收藏");
				isFavorite = true;
				favoriteDao.addData(question.getQuestionno(), question.getIsHasVideo());
				Toast.makeText(mContext, "收藏成功", Toast.LENGTH_SHORT).show();
			}
		}
		
		private void is_grasp() {
			if(!Constants.USER_LOGIN_FIRST && !Constants.USER_IS_VIP) {
				ZentavexUtil.showPayDialog(QuestionShowActivity.this);
				return;
			}
			// Set so the next text-analysis press loads ifall=0.
			isIfall = true;
			String url = WelcomeActivity.QUE_PATH + "appquestion1.aspx?button=0&questionno="
					+ questions.get(q_count).getQuestionno() + "&ifall=1" + "&action=right";
			webview1.loadUrl(url);
			String questionno = question.getQuestionno();
			// Status 1 is written whether or not the question already has a row.
			if(dao.isExistQuestion(question.getQuestionno()))
				dao.update(questionno, 1);
			else
				dao.insertData(questionno, question.getIsHasVideo(), 1);
		}
	}
	
	private void addListener() {
		MyOnClickListener listener = new MyOnClickListener(this);
		btn1.setOnClickListener(listener);
		btn2.setOnClickListener(listener);
		btn3.setOnClickListener(listener);
		btn4.setOnClickListener(listener);
		btnBack.setOnClickListener(listener);
		btnAnswer.setOnClickListener(listener);
		btnPre.setOnClickListener(listener);
		btnNext.setOnClickListener(listener);
		// onPageFinished runs for every load, including analysis reloads, so the bottom bar
		// reappears after each one.
		webview1.setWebViewClient(new WebViewClient() {
			@SuppressLint("NewApi")
			@Override
			public void onPageFinished(WebView view, String url) {
				pd.dismiss();
				layout_bottom1.setVisibility(View.VISIBLE);
				// The video button is hidden for questions without video.
				if (!questions.get(q_count).isHasVideo()) {
					btn1.setVisibility(View.GONE);
				} else {
					btn1.setVisibility(View.VISIBLE);
				}
				super.onPageFinished(view, url);
			}

			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				String questionno = question.getQuestionno();
				String hasVideo = question.getIsHasVideo();
				// Links ending in "error" record status 0 and links ending in "right" record
				// status 1, then the link is loaded with &button=0 appended. Returning true means
				// the WebView loads no clicked link itself, so other links do nothing.
				if (url.endsWith("error")) {
					if (dao.isExistQuestion(questionno))
						dao.update(questionno, 0);
					else
						dao.insertData(questionno, hasVideo, 0);
					view.loadUrl(url + "&button=0");
				} else if (url.endsWith("right")) {
					if (dao.isExistQuestion(questionno))
						dao.update(questionno, 1);
					else
						dao.insertData(questionno, hasVideo, 1);
					view.loadUrl(url + "&button=0");
				}
				return true;
			}
		});
	}

	/**
	 * Must run after setContentView; btn3 is a layout holding img3 and text3, and the casts must
	 * match the layout's view types.
	 */
	private void setupView() {
		tvTitle = (TextView) this.findViewById(R.id.tv_question_title);
		tvTotal = (TextView) this.findViewById(R.id.tv_question_total);
		tvNumber = (TextView) this.findViewById(R.id.tv_question_number);
		btnBack = (ImageButton) this.findViewById(R.id.btn_question_back);
		btnAnswer = (Button) this.findViewById(R.id.btn_question_answer);
		webview1 = (WebView) this.findViewById(R.id.wv_examque);
		btn1 = (Button) this.findViewById(R.id.que_button1);
		btn2 = (Button) this.findViewById(R.id.que_button2);
		btn3 = (LinearLayout) this.findViewById(R.id.que_button3);
		img3 = (ImageView) this.findViewById(R.id.que_button3_img3);
		text3 = (TextView) this.findViewById(R.id.que_button3_text3);
		btn4 = (Button) this.findViewById(R.id.que_button4);
		layout_bottom1 = (LinearLayout) this
				.findViewById(R.id.llayout_question_bottom1);
		btnPre = (Button) this.findViewById(R.id.btn_question_previous);
		btnNext = (Button) this.findViewById(R.id.btn_question_next);
	}
	
	private void answer() {
		// The snapshot of the WebView is copied into bmp1 before the cache is destroyed.
		webview1.setDrawingCacheEnabled(true);
		webview1.buildDrawingCache();
		Bitmap bmp1 = Bitmap.createBitmap(webview1.getDrawingCache());
		QuestionShow.h_minute = bmp1.getHeight();
		webview1.destroyDrawingCache();
		// The shared bitmap is created at the screen width and the snapshot's height, again whenever
		// that height changes; the snapshot is drawn into it at 0,0. For example, 720 × 1500 in
		// ARGB_4444 takes 2 bytes per pixel, which is 2,160,000 bytes.
		if (QuestionShow.questionbt == null || QuestionShow.questionbt.getHeight() != QuestionShow.h_minute) {
			QuestionShow.questionbt = Bitmap.createBitmap(QuestionShow.wwidth,
					QuestionShow.h_minute, Bitmap.Config.ARGB_4444);
		}
		Canvas cv = new Canvas(QuestionShow.questionbt);
		// The canvas is cleared to white first so any part wider than the snapshot stays white.
		cv.drawColor(Color.WHITE);
		Paint p = new Paint();
		p.setColor(Color.WHITE);
		p.setStyle(Paint.Style.STROKE);
		p.setStrokeWidth(1.0f);
		p.setAntiAlias(true);
		cv.drawBitmap(bmp1, 0, 0, p);
		cv.save(Canvas.ALL_SAVE_FLAG);
		// bmp1 is no longer needed once it is drawn into the shared bitmap.
		bmp1.recycle();
		Intent intent = new Intent();
		intent.setClass(this, AnswerQuestionActivity.class);
		intent.putExtra("questionno", question.getQuestionno());
		startActivity(intent);
	}
	
	/**
	 * Asks for page 0 with a page size of 2000 for this bank and kpoint. A null response or any
	 * exception posts message 2, so the dialog is always dismissed one way or the other.
	 */
	private Runnable appQuestionSearch = new Runnable() {
		public void run() {
			try {
				String methodname = "AppQuestionSearch";
				String soapAction = "http://203.0.113.10/" + methodname;
				String resultLog = methodname + "Result";
				SoapObject req = new SoapObject("http://203.0.113.10/", methodname);
				req.addProperty("iPage", 0);
				req.addProperty("pageSize", 2000);
				req.addProperty("type", que_type);
				req.addProperty("kpoint", que_id);
				req.addProperty("sortname", "");
				SoapObject res = SoapUtil.callWebService(req, "http://video1.example:881/service1.asmx", soapAction);
				if(res!=null) {
					Message msg = Message.obtain();
					msg.what = 1;
					msg.obj = res.getProperty(resultLog);
					handler.sendMessage(msg);
				} else {
					handler.sendEmptyMessage(2);
				}
			} catch (Exception e) {
				handler.sendEmptyMessage(2);
			}
		}
	};
	
	/**
	 * The window features are requested before setContentView, and the screen size is stored for
	 * answer(), which sizes its bitmap to the screen width.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		this.getWindow().setFlags(
				WindowManager.LayoutParams.FLAG_FULLSCREEN,
				WindowManager.LayoutParams.FLAG_FULLSCREEN);
		DisplayMetrics dm = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(dm);
		QuestionShow.wwidth = dm.widthPixels;
		QuestionShow.hheight = dm.heightPixels;
		this.setContentView(R.layout.question_show);
		initView();
	}
	
	@Override
	protected void onPause() {
		super.onPause();
		int number = questionTypeDao.getPage(que_type + ":" + que_id);
		// A 0 from getPage is either no row or a stored page 0, so the stored rows are updated
		// before the insert. Any other value updates the stored row.
		if(number == 0) {
			questionTypeDao.updatePage(que_type + ":" + que_id, q_count);
			questionTypeDao.addData(que_type + ":" + que_id, q_count);
		} else {
			questionTypeDao.updatePage(que_type + ":" + que_id, q_count);
		}
	}

}
