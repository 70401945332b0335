/*
 * Pages through a list of previously wrong questions passed in the Intent extras, showing each one
 * as a server page in a WebView and recording whether the user now answers it right or wrong.
 * onCreate stores the screen size in QuestionShow statics and sets the layout, then initView reads
 * the extras, binds the views, wires the listeners and loads the first question through
 * showquestion. The WebViewClient catches page links ending in "error" or "right", writes 0 or 1
 * to the error table and reloads. Video analysis runs GetQuevideourlThread, which reports back
 * through the handler with code 291 to open VideoPlayActivity. The shared state is q_count, the
 * current question map, the isIfall toggle and the static QUE_IS_RIGHT.
 */
package com.zentavex.iaskuseniormath;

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
import com.zentavex.runnable.GetQuevideourlThread;
import com.zentavex.util.ZentavexUtil;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * 我的错误
 * 
 */
public class QuestionShowErrorActivity extends Activity {

	/**
	 * KEY1 reads the question number from each question map, and KEY2 reads the video flag, which
	 * must equal exactly "True" to count.
	 */
	private static final String KEY1 = "questionno";
	private static final String KEY2 = "ishasvideo";
	
	private TextView tvTitle,tvTotal, tvNumber;
	private Button btn1, btn2, btn4, btnAnswer;
	private LinearLayout btn3;
	private ImageView img3;
	private TextView textShow, text3;

	private WebView webview1;
	private ImageButton btnBack;
	private Button btnPre,btnNext;

	private LinearLayout layout_bottom1;
	private ProgressDialog pd;

	/**
	 * que_size comes from the extras and is separate from questions.size(); next() uses que_size
	 * to decide when to disable the Next button.
	 */
	private String que_id,que_title;
	private int que_size;
	/**
	 * q_count is the zero-based index into questions; previous() and next() change it, and
	 * showquestion() reads it.
	 */
	private int q_count;
	/**
	 * isIfall records whether the last text-analysis load asked for ifall=1, so the next tap asks
	 * for the other value.
	 */
	private boolean isIfall;
	private ArrayList<HashMap<String, String>> questions;//个题目信息
	
	private HashMap<String, String> question;//当前题目信息对象
	private boolean isHasVideo;//当前题目是否有视频
	private boolean isFavorite;
	
	private QuestionErrorDao dao;
	private QuestionFavoriteDao favoriteDao;
	/**
	 * Public and static, so other classes can read whether the latest recorded answer was right;
	 * it is set by the page links and by is_grasp.
	 */
	public static boolean QUE_IS_RIGHT;
	
	private String questionUrl;
	
	/**
	 * Handler() with no arguments binds to the looper of the thread that creates it, which here is
	 * the activity's main thread, so results posted from the worker thread are handled on the UI
	 * thread.
	 */
	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 291: // 视频地址获取成功
				getVideoUrlByQno(msg);
				break;

			default:
				break;
			}
		}
	};

	private void initDialog() {
		pd = new ProgressDialog(this);
	}

	/**
	 * Closes the dialog opened in video_analyse and builds the video path from msg.obj, e.g. "abc"
	 * gives QUE_PATH + "videos/abc.mp4". A null obj would throw at toString.
	 */
	private void getVideoUrlByQno(Message msg){
		pd.dismiss();
		questionUrl = msg.obj.toString();
		Intent intent = new Intent();
		intent.setClass(this, VideoPlayActivity.class);
		StringBuffer sbf = new StringBuffer();
		sbf.append(WelcomeActivity.QUE_PATH)
		.append("videos/")
		.append(questionUrl)
		.append(".mp4");
		intent.putExtra("video_path",sbf.toString());
		intent.putExtra("questionid",question.get(KEY1));
		startActivity(intent);
	}
	
	/**
	 * The order matters: extras are read first, then setupView binds the widgets, and initDialog
	 * creates pd before any show(). addListener installs the WebViewClient before showquestion
	 * starts the first load.
	 */
	private void initView() {
		isIfall = false;
		dao = new QuestionErrorDao(this);
		favoriteDao = new QuestionFavoriteDao(this);
		Bundle bundle = getIntent().getExtras();
		que_id = bundle.getString("questionid");
		que_title = bundle.getString("question_title");
		que_size = bundle.getInt("question_count");
		questions = (ArrayList<HashMap<String, String>>)bundle.getSerializable("question_list");
		setupView();
		initDialog();
		
		textShow.setText("错  题  库");
		tvTitle.setText(que_title);
		tvTotal.setText(que_size+"");
		q_count = 0;
		// A single question disables both arrows. Because q_count was just set to 0, any longer
		// list enables only Next.
		if (questions.size() == 1) {
			btnPre.setEnabled(false);
			btnNext.setEnabled(false);
		} else if (q_count == 0) {
			btnPre.setEnabled(false);
			btnNext.setEnabled(true);
		} else if (q_count == (que_size - 1)) {
			btnPre.setEnabled(true);
			btnNext.setEnabled(false);
		}
		addListener();

		webview1.getSettings().setSupportZoom(true);
		webview1.getSettings().setBuiltInZoomControls(true);
		webview1.getSettings().setJavaScriptEnabled(true);//开启JavaScript支持
		webview1.getSettings().setPluginsEnabled(true);///开启Flash支持
		webview1.getSettings().setPluginState(WebSettings.PluginState.ON);
		// The bottom bar stays hidden until onPageFinished shows it, so its buttons only appear
		// over a loaded page.
		layout_bottom1.setVisibility(View.GONE);
		pd.show();
		showquestion();
	}

	@SuppressWarnings("static-access")
	private void showquestion() {
		// The question map is fetched again on every call, and isIfall is reset so that text
		// analysis on a new question starts at ifall=1.
		question = questions.get(q_count);
		isIfall = false;
		layout_bottom1.setVisibility(View.GONE);
		tvNumber.setText((q_count + 1) + "");
		
		// The comparison is case-sensitive: "true", a missing key or null all mean no video.
		isHasVideo = "True".equals(question.get(KEY2)) ? true : false;
		// The favorite state is read from the database for each question, so the heart icon and
		// label match the stored data.
		isFavorite = favoriteDao.isFavoriteQue(question.get(KEY1));
		
		if(isFavorite){
			img3.setImageResource(R.drawable.like_full);
			text3.setText("取消收藏");
		}else{
			img3.setImageResource(R.drawable.like_line);
			text3.setText("收藏试题");
		}
		
		// onPageFinished dismisses this dialog once the page has loaded.
		pd.show();
		String loadUrl = WelcomeActivity.QUE_PATH + "appquestion1.aspx?button=0&questionno="
				+question.get(KEY1);
		webview1.loadUrl(loadUrl);
	}

	/**
	 * Both arrows are enabled first and then only the boundary one is disabled. For example, with
	 * que_size 3, moving from index 1 to 2 matches 3-1 and disables Next.
	 */
	private void previous() {
		btnPre.setEnabled(true);
		btnNext.setEnabled(true);
		q_count--;
		if (q_count == 0) {
			btnPre.setEnabled(false);
		}
		showquestion();
	}

	private void next() {
		btnPre.setEnabled(true);
		btnNext.setEnabled(true);
		q_count++;
		if (q_count == (que_size - 1)) {
			btnNext.setEnabled(false);
		}
		showquestion();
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

		webview1.setWebViewClient(new WebViewClient() {
			@Override
			public void onPageStarted(WebView view,String url,Bitmap favicon) {
				super.onPageStarted(view, url, favicon);
			}
			
			@Override
			public void onPageFinished(WebView view, String url) {
				pd.dismiss();
				layout_bottom1.setVisibility(View.VISIBLE);
				//根据是否有视频，设置按钮可见性
				if (isHasVideo) {
					btn1.setVisibility(View.VISIBLE);
				} else {
					btn1.setVisibility(View.GONE);
				}
				super.onPageFinished(view, url);
			}

			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				String questionno = question.get("questionno");
				String hasVideo = question.get(KEY2);
				if (url.endsWith("error")) {
					if (dao.isExistQuestion(questionno)) {
						dao.update(questionno, 0);
					} else {
						dao.insertData(questionno, hasVideo, 0);
					}
					url = url + "&button=0";
					QUE_IS_RIGHT = false;
					view.loadUrl(url);
				} else if (url.endsWith("right")) {
					if (dao.isExistQuestion(questionno)) {
						dao.update(questionno, 1);
					} else {
						dao.insertData(questionno, hasVideo, 1);
					}
					url = url + "&button=0";
					QUE_IS_RIGHT = true;
					view.loadUrl(url);
				}
				return true;
			}
		});
	}

	/**
	 * 初始化控件
	 */
	private void setupView() {
		tvTitle = (TextView) findViewById(R.id.tv_question_title);
		tvTotal = (TextView) findViewById(R.id.tv_question_total);
		tvNumber = (TextView) findViewById(R.id.tv_question_number);
		btnBack = (ImageButton) findViewById(R.id.btn_question_back);
		btnAnswer = (Button)findViewById(R.id.btn_question_answer);
		textShow = (TextView) findViewById(R.id.textview_questionshow);
		webview1 = (WebView) findViewById(R.id.wv_examque);
		btn1 = (Button) findViewById(R.id.que_button1);
		btn2 = (Button) findViewById(R.id.que_button2);
		btn3 = (LinearLayout) findViewById(R.id.que_button3);
		img3 = (ImageView) findViewById(R.id.que_button3_img3);
		text3 = (TextView) findViewById(R.id.que_button3_text3);
		btn4 = (Button) findViewById(R.id.que_button4);
		layout_bottom1 = (LinearLayout) findViewById(R.id.llayout_question_bottom1);
		btnPre = (Button) findViewById(R.id.btn_question_previous);
		btnNext = (Button) findViewById(R.id.btn_question_next);
	}
	
	/**
	 * A single instance handles every button and dispatches on the view id.
	 */
	private class MyOnClickListener implements View.OnClickListener{
		
		private Context mContext;
		
		public MyOnClickListener(Context mContext) {
			super();
			this.mContext = mContext;
		}

		@Override
		public void onClick(View v) {
			switch (v.getId()) {
			case R.id.btn_question_back:
				QuestionShowErrorActivity.this.finish();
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
		
		private void video_analyse(){
			// The pay dialog appears unless Constants.USER_LOGIN_FIRST or Constants.USER_IS_VIP is
			// true; text analysis and is_grasp use the same check.
			if(!Constants.USER_LOGIN_FIRST && !Constants.USER_IS_VIP){
				ZentavexUtil.showPayDialog(QuestionShowErrorActivity.this);
			}else{
			pd.show();
			// The dialog stays open until the handler receives code 291 from this thread.
			new GetQuevideourlThread (handler,question.get("questionno")).start();
			}
		}
		
		private void text_analyse(){
			if(!Constants.USER_LOGIN_FIRST && !Constants.USER_IS_VIP){
				ZentavexUtil.showPayDialog(QuestionShowErrorActivity.this);
			}else{
			// Each tap flips between ifall=1 and ifall=0 for the current question, so repeated
			// taps alternate between the two views.
			if (isIfall) {
				String loadUrl = WelcomeActivity.QUE_PATH + 
						"appquestion1.aspx?button=0&questionno="
						+ questions.get(q_count).get("questionno") + "&ifall=0";
				isIfall = false;
				webview1.loadUrl(loadUrl);
			} else {
				String loadUrl = WelcomeActivity.QUE_PATH + 
						"appquestion1.aspx?button=0&questionno="
						+ questions.get(q_count).get("questionno") + "&ifall=1";
				isIfall = true;
				webview1.loadUrl(loadUrl);
			}
			}
		}
		
		/**
		 * Flips the favorite flag, updating the favorite table, the icon and the label together;
		 * only adding a favorite shows a toast.
		 */
		private void favorite_que(){
			if(isFavorite){
				favoriteDao.removeData(question.get(KEY1));
				img3.setImageResource(R.drawable.like_line);
				text3.setText("收藏试题");
				isFavorite = false;
			}else{
				img3.setImageResource(R.drawable.like_full);
				text3.setText("取消收藏");
				isFavorite = true;
				favoriteDao.addData(question.get(KEY1), question.get(KEY2));
				Toast.makeText(mContext, "收藏成功", Toast.LENGTH_SHORT).show();
			}
		}
		
		/**
		 * Marks the current question as mastered: it loads the page with action=right and writes 1
		 * to the error table directly, inserting or updating as the link handler does.
		 */
		private void is_grasp(){
			if(!Constants.USER_LOGIN_FIRST && !Constants.USER_IS_VIP){
				ZentavexUtil.showPayDialog(QuestionShowErrorActivity.this);
			}else{
			isIfall = true;
			QuestionShowErrorActivity.QUE_IS_RIGHT = true;
			String loadUrl = WelcomeActivity.QUE_PATH + 
					"appquestion1.aspx?button=0&questionno="
					+ questions.get(q_count).get("questionno") + "&ifall=1&action=right";
			webview1.loadUrl(loadUrl);
			String questionno = question.get("questionno");
			if (dao.isExistQuestion(question.get("questionno"))) {
				dao.update(questionno, 1);
			} else {
				dao.insertData(questionno, question.get(KEY2), 1);
			}
			}
		}
		
	}

	/**
	 * Copies the WebView's drawing cache into bmp1 and stores its height in QuestionShow.h_minute.
	 * It then paints bmp1 at the top-left of the shared QuestionShow.questionbt, which is as wide
	 * as the screen, over a white fill, and opens AnswerQuestionActivity with the question number.
	 */
	private void answer() {
		webview1.setDrawingCacheEnabled(true);
		webview1.buildDrawingCache();
		Bitmap bmp1 = Bitmap.createBitmap(webview1.getDrawingCache());
		QuestionShow.h_minute = bmp1.getHeight();
		webview1.destroyDrawingCache();
		if (QuestionShow.questionbt == null || QuestionShow.questionbt.getHeight() != QuestionShow.h_minute) {
			// The shared bitmap is created at the screen width stored in onCreate and the page's
			// height, again whenever that height changes.
			QuestionShow.questionbt = Bitmap.createBitmap(QuestionShow.wwidth,QuestionShow.h_minute,Bitmap.Config.ARGB_4444);
		}
		Canvas cv = new Canvas(QuestionShow.questionbt);
		// 载入单色背景
		cv.drawColor(Color.WHITE);
		Paint p = new Paint();
		p.setColor(Color.WHITE);
		p.setStyle(Paint.Style.STROKE);
		p.setStrokeWidth(1f);
		p.setAntiAlias(true);
		cv.drawBitmap(bmp1, 0, 0, p);
		cv.save(Canvas.ALL_SAVE_FLAG);
		// bmp1 can be recycled here because its pixels have already been drawn into the shared
		// bitmap.
		bmp1.recycle();
		Intent intent = new Intent();
		intent.setClass(this, AnswerQuestionActivity.class);
		intent.putExtra("questionno", question.get(KEY1));
		startActivity(intent);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().setFlags(
				WindowManager.LayoutParams.FLAG_FULLSCREEN,
				WindowManager.LayoutParams.FLAG_FULLSCREEN);
		DisplayMetrics dm = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(dm);
		QuestionShow.wwidth = dm.widthPixels;
		QuestionShow.hheight = dm.heightPixels;
		setContentView(R.layout.question_show);
		initView();
	}

	
}
