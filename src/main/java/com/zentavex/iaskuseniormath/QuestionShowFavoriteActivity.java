/*
 * Shows the user's favorited questions one at a time in a WebView. Each page is loaded from
 * WelcomeActivity.QUE_PATH plus the current entry's "questionno". The question list, title and
 * count arrive as Intent extras. q_count selects the entry that showquestion copies into question,
 * and every click handler works on that entry. A WebViewClient keeps the progress dialog up and
 * the bottom toolbar hidden until a page finishes. It also catches links ending in "error" or
 * "right" and records the outcome through QuestionErrorDao. The favorite toggle writes through
 * QuestionFavoriteDao, the video button waits for a background thread to answer through handler,
 * and the answer button snapshots the page into QuestionShow's shared bitmap before opening
 * AnswerQuestionActivity.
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

public class QuestionShowFavoriteActivity extends Activity {
	
	private ImageButton  btnBack;
	private Button btnAnswer,btn1,btn2,btn4,btnPre,btnNext;//按钮,分析 ，答题，推荐，上一题 ,下一题
	private LinearLayout btn3;
	private TextView textShow;//显示试卷名，或模拟考试，收藏
	private WebView webview1;//题目
	private ProgressDialog pd;//
	private LinearLayout layout_bottom1;
	private TextView tvTitle,tvTotal,tvNumber;
	/**
	 * Mirrors the favorites store for the current question: showquestion re-reads it on every
	 * navigation and favorite_que flips it together with the store.
	 */
	private boolean isFavorite;//是否已收藏
	/**
	 * True while the full-answer variant of the page (ifall=1) is showing; showquestion resets it
	 * for each new question.
	 */
	private boolean isIfall;//是否查看正确答案
	/**
	 * Set only when the entry's KEY2 value is exactly "True" (so "true" counts as no video);
	 * onPageFinished uses it to show or hide btn1.
	 */
	private boolean isHasVideo;//是否有视频
	private QuestionFavoriteDao favoriteDao;
	private QuestionErrorDao dao;
	
	private ImageView  img3;
	private TextView text3;

	/**
	 * Map keys inside each question entry; the KEY1 value is the id used in page URLs, the DAO
	 * calls and the extras passed to other screens.
	 */
	private static final String KEY1 = "questionno"; 
	private static final String KEY2 = "ishasvideo"; 

	private HashMap<String, String> question;
	private ArrayList<HashMap<String, String>> questions;
	private String que_id;//题目id
	private String que_title;//列表标题
	private int que_size;//列表题目数
	private String questionUrl;//题目url
	/**
	 * Zero-based index into questions; tvNumber shows it plus one, so index 0 displays "1".
	 */
	private int q_count;//当前题目下标
	
	/**
	 * Created while the Activity is being constructed, so messages are handled on the main thread,
	 * where dismissing the dialog and starting an Activity are allowed.
	 */
	private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
        	switch(msg.what){
        		case 291: // 视频地址获取完成
        			getVideoUrlByQno(msg);
        			break;
        	}
         }
	};
	
	private void initDialog(){
		pd = new ProgressDialog(QuestionShowFavoriteActivity.this);
	}
	
	/**
	 * msg.obj is taken as a video file name and turned into a path, e.g. obj "q17" gives QUE_PATH
	 * + "videos/q17.mp4". It also dismisses the dialog that video_analyse showed before starting
	 * the lookup thread.
	 */
	private void getVideoUrlByQno(Message msg){
		questionUrl = msg.obj.toString();
		pd.dismiss();
		Intent intent = new Intent();
 		intent.setClass(QuestionShowFavoriteActivity.this, VideoPlayActivity.class);
 		StringBuffer sbf = new StringBuffer();
 		sbf.append(WelcomeActivity.QUE_PATH)
 			.append("videos/")
 			.append(questionUrl)
 			.append(".mp4");
 		intent.putExtra("video_path", sbf.toString());
 		// 保存题目id,记录看过
 		intent.putExtra("questionid", question.get(KEY1));
 		startActivity(intent);
	}
	
	/**
	 * Expects the launching Intent to carry "questionid", "question_title", "question_count" and a
	 * non-empty "question_list", since showquestion reads index 0 straight away.
	 */
	private void initView(){
		isIfall = false;
		isFavorite = true;
		favoriteDao = new QuestionFavoriteDao(QuestionShowFavoriteActivity.this);
        dao = new QuestionErrorDao(QuestionShowFavoriteActivity.this);
		Bundle extras = getIntent().getExtras();
		que_id = extras.getString("questionid");
		que_title = extras.getString("question_title");
		que_size = extras.getInt("question_count");
		questions = (ArrayList<HashMap<String, String>>)extras.getSerializable("question_list");
		
		// Must come before any line that touches a view field, because those fields stay null
		// until setupView binds them.
		setupView();
		
		initDialog();
		
		textShow.setText("我的收藏");
		tvTitle.setText(que_title);
		tvTotal.setText(que_size+"");
		
		q_count = 0;
		
		// With a single question both arrows are disabled; otherwise the viewer starts at index 0,
		// so only Previous is disabled.
		if(questions.size() == 1){
			btnPre.setEnabled(false);
			btnNext.setEnabled(false);
		}else if(q_count == 0){
			btnPre.setEnabled(false);
			btnNext.setEnabled(true);
		}else if(q_count == que_size - 1){
			btnPre.setEnabled(true);
			btnNext.setEnabled(false);
		}
		addListener();
		
		webview1.getSettings().setSupportZoom(true);
		webview1.getSettings().setBuiltInZoomControls(true);
		webview1.getSettings().setJavaScriptEnabled(true);
		webview1.getSettings().setPluginsEnabled(true); 
		webview1.getSettings().setPluginState(WebSettings.PluginState.ON);
		// Toolbar hidden and dialog shown until onPageFinished reveals and dismisses them for the
		// first page.
		layout_bottom1.setVisibility(View.GONE);
		pd.show();
		showquestion();
	}
	
	private void showquestion(){
		question = questions.get(q_count);
		
		// 重置为查看所拉答案
		isIfall = false;
		layout_bottom1.setVisibility(View.GONE);
		
		tvNumber.setText((q_count+1)+"");
		// The flag is read here rather than at page load so that onPageFinished shows btn1
		// according to the question now on screen.
		isHasVideo = "True".equals(question.get(KEY2));
		
		// Queried from the database each time, so un-favoriting a question and returning to it
		// shows the current state.
		isFavorite = favoriteDao.isFavoriteQue(question.get(KEY1));
		if(isFavorite){
			img3.setImageResource(R.drawable.like_full);
			text3.setText("取消收藏");
		}else{
			img3.setImageResource(R.drawable.like_line);
			text3.setText("收藏试题");
		}
		pd.show();
		
		// E.g. questionno 123 loads QUE_PATH + "appquestion1.aspx?button=0&questionno=123".
		String loadUrl = WelcomeActivity.QUE_PATH + "appquestion1.aspx?button=0&questionno="
				+ question.get(KEY1);
		webview1.loadUrl(loadUrl);
	}
	
	// 上一题
	private void previous(){
		// Both arrows are re-enabled first, then Previous is turned off on reaching index 0; the
		// disabled button is what keeps q_count from going negative.
		btnPre.setEnabled(true);
		btnNext.setEnabled(true);
		q_count--;
		if(q_count == 0){
			btnPre.setEnabled(false);
		}
		showquestion();
	}
	
	// 下一题
	private void next(){
		// Uses que_size from the Intent as the count: with que_size 5, stepping from index 3 to 4
		// disables Next.
		btnPre.setEnabled(true);
		btnNext.setEnabled(true);
		q_count++;
		if(q_count == que_size-1){
			btnNext.setEnabled(false);
		}
		showquestion();
	}
	
	/**
	 * One shared listener that routes clicks by view id; mContext is used only for the "收藏成功"
	 * toast.
	 */
	private class MyOnClickListener implements View.OnClickListener {
		
		 private Context mContext; 
		 
		 public MyOnClickListener(Context context)  { 
		        this.mContext = context; 
		    } 

		@Override
		public void onClick(View v) {
			switch(v.getId()) {
				case R.id.btn_question_back:
					QuestionShowFavoriteActivity.this.finish();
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
		
		/**
		* 视频分析
		*/
		private void video_analyse(){
			// Either flag grants access: a first-login user gets video analysis even without VIP.
			boolean isVip = Constants.USER_LOGIN_FIRST || Constants.USER_IS_VIP;
			// 判断是否是vip用户
			if(isVip) {
				pd.show();
				// The dialog shown here stays up until the thread's result reaches handler and
				// getVideoUrlByQno dismisses it.
				new GetQuevideourlThread(handler, question.get(KEY1)).start();
			} else {
				// 对话框 你目前不是vip用户，不能看视频讲解，是否升级为vip用户
				ZentavexUtil.showPayDialog(QuestionShowFavoriteActivity.this);
			}
		}

		/**
		* 文字分析
		*/
		private void text_analyse(){
			
			boolean isVip = Constants.USER_LOGIN_FIRST || Constants.USER_IS_VIP;
			// 判断登录用户是否是vip用户
			if(isVip){
				// Each press alternates between the ifall=1 page (full analysis) and the ifall=0
				// page, keeping isIfall in step; the entry read here is the same one held in
				// question.
				if(isIfall){
					final String url = WelcomeActivity.QUE_PATH + "appquestion1.aspx?button=0&questionno="
							+ questions.get(q_count).get(KEY1) + "&ifall=0";
					isIfall = false;
					webview1.loadUrl(url);
				}else{					
					final String url = WelcomeActivity.QUE_PATH + "appquestion1.aspx?button=0&questionno="
							+ questions.get(q_count).get(KEY1) + "&ifall=1";
					isIfall = true;
					webview1.loadUrl(url);
				}
			}else{
				// 对话框 你目前不是vip用户，不能看视频讲解，是否升级为vip用户
				ZentavexUtil.showPayDialog(QuestionShowFavoriteActivity.this);
			}
		}

		/**
		 * Removes or adds the current question and swaps the heart icon and label; adding also
		 * stores the video flag, and only adding shows a toast.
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
		* 标记为已掌握
		*/
		private void is_grasp(){
			// Loads the full-answer page with action=right and writes status 1 to the
			// error-question store, updating an existing row or inserting a new one. isIfall is
			// set so the next text-analysis press switches back to ifall=0.
			boolean isVip = Constants.USER_LOGIN_FIRST || Constants.USER_IS_VIP;
			if(isVip) {
				isIfall = true;
				final String url = WelcomeActivity.QUE_PATH + "appquestion1.aspx?button=0&questionno="
						+ questions.get(q_count).get(KEY1)
						+ "&ifall=1&action=right";
				webview1.loadUrl(url);
				
				final String questionno = question.get(KEY1);
				if (dao.isExistQuestion(question.get(KEY1))) {
					dao.update(questionno, 1);
				}else {
					dao.insertData(questionno, question.get(KEY2), 1);
				}
			} else {
				ZentavexUtil.showPayDialog(QuestionShowFavoriteActivity.this);
			}
		}
	};
	
	private void addListener(){
		MyOnClickListener listener = new MyOnClickListener(this);
		btn1.setOnClickListener(listener);
		btn2.setOnClickListener(listener);
		btn3.setOnClickListener(listener);
		btn4.setOnClickListener(listener);
		btnBack.setOnClickListener(listener);
		btnAnswer.setOnClickListener(listener);
		
		btnPre.setOnClickListener(listener);
		btnNext.setOnClickListener(listener);
		
		// Every page load, including the analysis toggles, goes through this client, so each one
		// re-shows the toolbar and dismisses the dialog.
		webview1.setWebViewClient(new WebViewClient(){
			@Override
			public void onPageStarted(WebView view, String url, Bitmap favicon) {
				super.onPageStarted(view, url, favicon);
			}
			public void onPageFinished(WebView view, String url) {
				pd.dismiss();
				layout_bottom1.setVisibility(View.VISIBLE);
				if(isHasVideo){
					btn1.setVisibility(View.VISIBLE);
				}else{
					btn1.setVisibility(View.GONE);
				}
				super.onPageFinished(view, url);
			}

			@Override
			public boolean shouldOverrideUrlLoading(final WebView view, final String url) {
				final String questionno = question.get(KEY1);
				final String hasVideo = question.get(KEY2);
				
				if(url.endsWith("error")) {			// 判断错了
					if (dao.isExistQuestion(questionno)) {
					dao.update(questionno, 0);
					}else {
						dao.insertData(questionno, hasVideo, 0);
					}
					view.loadUrl(url+"&button=0");
				} else if(url.endsWith("right")) {	// 判断对了
					if (dao.isExistQuestion(questionno)) {
						dao.update(questionno, 1);
					}else {
						dao.insertData(questionno, hasVideo, 1);
					}
					view.loadUrl(url+"&button=0");
				}
				return true;
			}
		});
	}
	
	private void setupView(){
		tvTitle = (TextView)findViewById(R.id.tv_question_title);
		tvTotal = (TextView)findViewById(R.id.tv_question_total);
		tvNumber = (TextView)findViewById(R.id.tv_question_number);
		
		btnBack = (ImageButton)findViewById(R.id.btn_question_back);
		btnAnswer = (Button)findViewById(R.id.btn_question_answer);
		textShow = (TextView)findViewById(R.id.textview_questionshow);
		
		webview1 = (WebView)findViewById(R.id.wv_examque);
		
		btn1 = (Button)findViewById(R.id.que_button1);
		btn2 = (Button)findViewById(R.id.que_button2);
		btn3 = (LinearLayout)findViewById(R.id.que_button3);
		img3 = (ImageView)findViewById(R.id.que_button3_img3);
		text3 = (TextView)findViewById(R.id.que_button3_text3);
		btn4 = (Button)findViewById(R.id.que_button4);
		
		layout_bottom1 = (LinearLayout)findViewById(R.id.llayout_question_bottom1);
		
		btnPre = (Button)findViewById(R.id.btn_question_previous);
		btnNext = (Button)findViewById(R.id.btn_question_next);
	}
	
	/**
	 * Copies a snapshot of the WebView into the shared QuestionShow.questionbt for the answer
	 * screen. That bitmap is created again whenever a snapshot's height differs from its own, at
	 * wwidth and that height, and the snapshot is drawn at 0,0 on a white fill.
	 */
	private void answer(){
        // The drawing cache captures the WebView as it is currently rendered; its height is saved
        // to QuestionShow.h_minute for the answer screen, and the cache is released once copied.
        webview1.setDrawingCacheEnabled(true);  
        webview1.buildDrawingCache();  
        Bitmap bmp1 = Bitmap.createBitmap(webview1.getDrawingCache());  
        QuestionShow.h_minute = bmp1.getHeight();
        webview1.destroyDrawingCache();
        if(QuestionShow.questionbt==null||QuestionShow.questionbt.getHeight()!=QuestionShow.h_minute){
        	QuestionShow.questionbt=Bitmap.createBitmap(QuestionShow.wwidth,QuestionShow.h_minute, Bitmap.Config.ARGB_4444);  
    	}
    	//保存题目数据
    	Canvas cv = new Canvas(QuestionShow.questionbt);
    	cv.drawColor(Color.WHITE);
 		Paint p = new Paint();
 		p.setColor(Color.WHITE);
 	   	p.setStyle(Paint.Style.STROKE);
 	   	p.setStrokeWidth(1);
 	   	p.setAntiAlias(true);
 		cv.drawBitmap(bmp1, 0, 0, p);
    	cv.save(Canvas.ALL_SAVE_FLAG);
    	//回收内存
    	bmp1.recycle();
        Intent intent = new Intent();
        intent.setClass(QuestionShowFavoriteActivity.this, AnswerQuestionActivity.class);
        // 保存题目id,记录看过
		intent.putExtra("questionno", question.get(KEY1));
        startActivity(intent);
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// Window features have to be requested before setContentView, which comes later in this
		// method.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, 
		        WindowManager.LayoutParams.FLAG_FULLSCREEN);
		
		DisplayMetrics dm = new DisplayMetrics(); 
        getWindowManager().getDefaultDisplay().getMetrics(dm);
		// Screen width is stored for answer, which uses it as the width of the snapshot bitmap.
		QuestionShow.wwidth = dm.widthPixels;
		QuestionShow.hheight = dm.heightPixels;
		setContentView(R.layout.question_show);
		
		// Runs after setContentView so findViewById inside setupView can resolve the layout's
		// views.
		initView();
	}

}
