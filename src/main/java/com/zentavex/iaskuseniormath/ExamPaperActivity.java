/*
 * Shows an exam paper one question at a time in a WebView whose pages come from
 * WelcomeActivity.QUE_PATH, with Previous/Next buttons and a number box for jumping. The paper's
 * question numbers are grouped, so the position is kept as a flat index plus a group (listIndex)
 * and a slot inside it (ii). Every move updates all three before load() fetches the page. load()
 * also refreshes the favorite state and starts a background lookup whose result comes back through
 * mHandler and sets the video fields. Answers picked in the page, the grasp button and the
 * favorite button are written to the error and favorite stores. The answer button snapshots the
 * page, and BTN_EXAM_STATE tells onResume to show the analysis bar on return.
 */
package com.zentavex.iaskuseniormath;

import android.app.Activity;
import android.app.ProgressDialog;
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
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.zentavex.constant.Constants;
import com.zentavex.constant.QuestionShow;
import com.zentavex.database.QuestionErrorDao;
import com.zentavex.database.QuestionFavoriteDao;
import com.zentavex.entity.ExamPaper;
import com.zentavex.entity.ExamQuestion;
import com.zentavex.runnable.GetQuevideourlThread;
import com.zentavex.util.ZentavexUtil;

import java.util.ArrayList;

/**
 * 试卷试题显示
 */
public class ExamPaperActivity extends Activity {
	private ExamPaper exam;// 试卷
	private ArrayList<ExamQuestion> examQuestions;// 试题集合
	private ExamQuestion examQue;// 试题
	private Button btnPrevious;// 上一题
	private Button btnNext;// 下一题
	private Button btnAnswer;// 查看答案
	private EditText etQueNumber;
	private TextView tvTitle;// 试卷标题
	private TextView tvMsg;// 试卷其他信息
	private TextView tvTotal;// 试题总数

	private ImageButton btnBack;

	private Button btn1, btn2, btn4;
	private LinearLayout btn3;
	private ImageView img3;
	private TextView text3;

	private QuestionErrorDao dao;
	private boolean isFavorite;// 是否为收藏试题

	/**
	 * Flat, zero-based position over all question numbers in the paper; it is shown to the user as
	 * index + 1 and sent as the count parameter.
	 */
	private int index = 0;
	/**
	 * Slot of the current question number inside the current group's questionnos array; together
	 * with listIndex it names the question, so moves update both along with index.
	 */
	private int ii = 0;
	/**
	 * Index into examQuestions of the group that holds the current question.
	 */
	private int listIndex = 0;
	/**
	 * Sum of questionnos lengths over all groups, computed once in init(); the last valid index is
	 * totalSize - 1.
	 */
	private int totalSize;
	/**
	 * Set to true in init() and never changed here, so setEnabled(isClicked) enables a button and
	 * setEnabled(!isClicked) disables it.
	 */
	private boolean isClicked;
	/**
	 * Chooses the ifall value of the next text analysis request; load() clears it for each new
	 * question.
	 */
	private boolean isIfall;

	/**
	 * Static so it survives the visit to AnswerQuestionActivity: answer() sets it to 1,
	 * previous(), next() and the number box reset it to 0, and onResume reads it.
	 */
	public static int BTN_EXAM_STATE;

	private WebView wvExamContent;
	private ProgressDialog pd;

	private QuestionFavoriteDao favoriteDao;
	private LinearLayout layout_bottom1;

	private String quevideourl;
	private boolean curque_is_hasvideo;
	private String hasVideo;// 当前试题是否有视频解析

	private void initDialog() {
		pd = new ProgressDialog(this);
	}

	/**
	 * Runs on the main thread; message 291 carries the video lookup result for the question number
	 * that load() passed to GetQuevideourlThread.
	 */
	private Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 291:// 获取视频解析路径
				getQueVideoUrl(msg);
				break;
			default:
				break;
			}
		}
	};

	/**
	 * A result starting with "anyType" means the question has no video; any other value is kept as
	 * the file name that video_analyse() turns into videos/<name>.mp4. hasVideo holds the same
	 * answer as text for the error and favorite records.
	 */
	private void getQueVideoUrl(Message msg) {
		String value = msg.obj.toString();
		if (value.startsWith("anyType")) {
			curque_is_hasvideo = false;
			hasVideo = "False";
		} else {
			quevideourl = value;
			curque_is_hasvideo = true;
			hasVideo = "True";
		}
	}

	/**
	 * 控件获取
	 */
	private void setupView() {
		btnBack = (ImageButton) findViewById(R.id.btn_exampaper_que_back);
		tvTitle = (TextView) findViewById(R.id.tv_exampaper_que_name);
		tvMsg = (TextView) findViewById(R.id.tv_exampaper_msg);
		tvTotal = (TextView) findViewById(R.id.tv_exampaper_allque);

		etQueNumber = (EditText) findViewById(R.id.et_exampaper_number);
		btnAnswer = (Button) findViewById(R.id.btn_exampaper_answer);
		btnPrevious = (Button) findViewById(R.id.btn_exampaper_previous);
		btnNext = (Button) findViewById(R.id.btn_exampaper_next);
		layout_bottom1 = (LinearLayout) findViewById(R.id.llayout_exampaper_bottom1);

		btn1 = (Button) findViewById(R.id.exampaper_button1);
		btn2 = (Button) findViewById(R.id.exampaper_button2);
		btn3 = (LinearLayout) findViewById(R.id.exampaper_button3);
		btn4 = (Button) findViewById(R.id.exampaper_button4);

		img3 = (ImageView) findViewById(R.id.exampaper_button3_img3);
		text3 = (TextView) findViewById(R.id.exampaper_button3_text3);
	}

	/**
	 * 初始化
	 */
	private void init() {
		favoriteDao = new QuestionFavoriteDao(this);
		isIfall = false;
		isClicked = true;
		setupView();
		initDialog();
		BTN_EXAM_STATE = 0;
		// The analysis bar stays hidden until the user has viewed an answer and come back.
		layout_bottom1.setVisibility(View.GONE);
		exam = (ExamPaper) getIntent().getSerializableExtra("question_nos");
		examQuestions = exam.getExamQuestions();
		// For groups of 3 and 2 numbers, totalSize becomes 5.
		for (int i = 0; i < examQuestions.size(); i++) {
			totalSize += examQuestions.get(i).getQuestionnos().length;
		}
		tvTotal.setText("共" + totalSize + "题");
		btnPrevious.setEnabled(!isClicked);
		// This disables Next for a single group, but the totalSize check below sets the final
		// state, so a single group holding several numbers still gets Next enabled.
		if (examQuestions.size() == 1) {
			btnNext.setEnabled(!isClicked);
		} else {
			btnNext.setEnabled(isClicked);
		}
		wvExamContent = (WebView) findViewById(R.id.wv_examcontent);
		wvExamContent.getSettings().setJavaScriptEnabled(true);
		wvExamContent.getSettings().setSupportZoom(true);
		wvExamContent.getSettings().setBuiltInZoomControls(true);
		wvExamContent.getSettings().setPluginsEnabled(true);
		wvExamContent.getSettings().setPluginState(WebSettings.PluginState.ON);
		// Starts at the first number of the first group, with index, ii and listIndex all still 0.
		examQue = examQuestions.get(0);
		examQue.setPageno(ii + 1);
		if (totalSize == 1) {
			btnNext.setEnabled(!isClicked ? true : false);
		} else {
			btnNext.setEnabled(isClicked);
		}
		dao = new QuestionErrorDao(this);
		tvTitle.setText(exam.getExamname());
		tvMsg.setText(examQue.toString());
	}

	/**
	 * 初始化事件监听
	 */
	private void addListener() {
		MyClickListener listener = new MyClickListener();
		btnBack.setOnClickListener(listener);
		btnPrevious.setOnClickListener(listener);
		btnNext.setOnClickListener(listener);
		btnAnswer.setOnClickListener(listener);
		btn1.setOnClickListener(listener);
		btn2.setOnClickListener(listener);
		btn3.setOnClickListener(listener);
		btn4.setOnClickListener(listener);
		etQueNumber.setOnFocusChangeListener(new View.OnFocusChangeListener() {

			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				if (!hasFocus) {
					// 输入框失去焦点时跳转到输入的题号
					BTN_EXAM_STATE = 0;
					skipToQuestion();

				}
			}
		});
		wvExamContent.setWebViewClient(new WebViewClient() {
			@Override
			public void onPageFinished(WebView view, String url) {
				pd.dismiss();
				super.onPageFinished(view, url);
			}

			// Answer links in the page end with "error" or "right". The result is stored for the
			// current question as 0 or 1, updating an existing row or inserting one with the
			// hasVideo flag, and the page is reloaded with button=0 added. Returning true for
			// every URL stops the WebView from following any link itself, so other links do
			// nothing.
			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				if (url.endsWith("error")) {
					if (dao.isExistQuestion(examQue.getQuestionnos()[ii])) {
						dao.update(examQue.getQuestionnos()[ii], 0);
					} else {
						dao.insertData(examQue.getQuestionnos()[ii], hasVideo,
								0);
					}
					view.loadUrl(url + "&button=0");
				} else if (url.endsWith("right")) {
					if (dao.isExistQuestion(examQue.getQuestionnos()[ii])) {
						dao.update(examQue.getQuestionnos()[ii], 1);
					} else {
						dao.insertData(examQue.getQuestionnos()[ii], hasVideo,
								1);
					}
					view.loadUrl(url + "&button=0");
				}
				return true;
			}
		});
	}

	private class MyClickListener implements View.OnClickListener {
		public MyClickListener() {

		}

		@Override
		public void onClick(View v) {
			switch (v.getId()) {
			case R.id.btn_exampaper_que_back:// 后退
				finish();
				break;

			case R.id.btn_exampaper_previous:// 上一页
				previous();
				break;
			case R.id.btn_exampaper_next:// 下一页
				next();
				break;
			case R.id.btn_exampaper_answer:// 显示答案
				answer();
				break;

			case R.id.exampaper_button1:// 视频解析
				video_analyse();
				break;
			case R.id.exampaper_button2:// 文字解析
				text_analyse();
				break;
			case R.id.exampaper_button3:// 收藏试题
				favorite_que();
				break;
			case R.id.exampaper_button4:// 一眼就会
				is_grasp();
				break;
			default:
				break;
			}
		}
	}

	/**
	 * Maps the 1-based number typed by the user to a group and slot by subtracting group sizes
	 * until it fits. With groups of 3 and 2 and input 4: 4 - 3 = 1 > 0 leaves num at 1, then 1 - 2
	 * is not positive, so listIndex becomes 1, ii 0 and index 3. Numbers outside 1..totalSize only
	 * show a toast.
	 */
	private void skipToQuestion() {
		if (ZentavexUtil.isEmptyEt(etQueNumber))
			return;
		String str = etQueNumber.getText().toString();
		int num = Integer.parseInt(str);
		if (num >= 1 && num <= totalSize) {
			layout_bottom1.setVisibility(View.GONE);
			index = num - 1;
			int j;
			for (int i = 0; i < examQuestions.size(); i++) {
				j = examQuestions.get(i).getQuestionnos().length;
				// The test is strictly greater than zero, so a number equal to a group's size (for
				// example 3) stays in that group as its last slot.
				if ((num - j) > 0) {
					num -= examQuestions.get(i).getQuestionnos().length;
				} else {
					examQue = examQuestions.get(i);
					examQue.setPageno(num);
					ii = num - 1;
					listIndex = i;
					load();
					break;
				}
			}
			// Button states follow the flat index: the first question disables Previous, the last
			// disables Next, and any other enables both.
			if (index == 0) {
				btnPrevious.setEnabled(!isClicked);
				btnNext.setEnabled(totalSize > 1);

			} else if (index == totalSize - 1) {
				btnNext.setEnabled(!isClicked ? true : false);
				btnPrevious.setEnabled(isClicked);
				btnPrevious.setTextColor(Color.WHITE);
			} else {
				btnPrevious.setEnabled(isClicked);
				btnNext.setEnabled(isClicked);
			}
		} else {
			Toast.makeText(this, "数字输入有误", Toast.LENGTH_SHORT).show();
		}
	}

	private void setView() {
		load();
	}

	/**
	 * Every move calls this, so callers must set examQue, ii and index first; the question number,
	 * the count parameter and the number box all come from them.
	 */
	private void load() {
		// Each new question starts with its first text analysis asking for ifall=1.
		isIfall = false;
		String questionno = examQue.getQuestionnos()[ii];
		isFavorite = favoriteDao.isFavoriteQue(questionno);
		if (isFavorite) {
			img3.setImageResource(R.drawable.like_full);
			text3.setText("取消收藏");
		} else {
			img3.setImageResource(R.drawable.like_line);
			text3.setText("收藏试题");
		}
		// Dismissed by onPageFinished when the WebView finishes this page.
		pd.show();
		// curque_is_hasvideo and quevideourl keep the previous question's values until the 291
		// message for this question is handled.
		new GetQuevideourlThread(mHandler, questionno).start();
		tvMsg.setText(examQue.toString());
		etQueNumber.setText(String.valueOf(index + 1));
		wvExamContent.loadUrl(WelcomeActivity.QUE_PATH
				+ "appquestion1.aspx?button=0&questionno=" + questionno
				+ "&count=" + (index + 1));
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
				WindowManager.LayoutParams.FLAG_FULLSCREEN);
		DisplayMetrics dm = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(dm);

		QuestionShow.wwidth = dm.widthPixels;
		QuestionShow.hheight = dm.heightPixels;
		setContentView(R.layout.exampaper_ques);
		// Order matters: the screen width is stored before answer() can use it, init() finds views
		// and sets examQue before setView() loads the first page, and addListener() needs
		// wvExamContent from init().
		init();
		setView();
		addListener();
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Only after answer() has opened AnswerQuestionActivity; the video button follows the
		// lookup result for the current question.
		if (BTN_EXAM_STATE == 1) {
			layout_bottom1.setVisibility(View.VISIBLE);
			if (curque_is_hasvideo) {
				btn1.setVisibility(View.VISIBLE);
			} else {
				btn1.setVisibility(View.GONE);
			}
		}
	}

	/**
	 * Users who are neither USER_LOGIN_FIRST nor USER_IS_VIP get the pay dialog instead;
	 * text_analyse() and is_grasp() use the same gate. The video path is built from quevideourl as
	 * set by the lookup.
	 */
	private void video_analyse() {
		if (!Constants.USER_LOGIN_FIRST && !Constants.USER_IS_VIP) {
			ZentavexUtil.showPayDialog(this);
		} else {
			Intent intent = new Intent();
			intent.setClass(this, VideoPlayActivity.class);
			StringBuffer sbf = new StringBuffer();
			sbf.append(WelcomeActivity.QUE_PATH).append("videos/")
					.append(quevideourl).append(".mp4");
			intent.putExtra("video_path", sbf.toString());
			intent.putExtra("questionid", examQue.getQuestionnos()[ii]);
			startActivity(intent);
		}
	}

	private void text_analyse() {
		if (!Constants.USER_LOGIN_FIRST && !Constants.USER_IS_VIP) {
			ZentavexUtil.showPayDialog(this);
		} else {
			String questionno = examQue.getQuestionnos()[ii];
			// Each press flips between ifall=1 and ifall=0. is_grasp() sets isIfall, so the next
			// text analysis after it asks for ifall=0.
			if (isIfall) {
				String url = WelcomeActivity.QUE_PATH
						+ "appquestion1.aspx?button=0&questionno="
						+ questionno + "&count=" + (index + 1) + "&ifall=0";
				isIfall = false;
				wvExamContent.loadUrl(url);
			} else {
				String url = WelcomeActivity.QUE_PATH
						+ "appquestion1.aspx?button=0&questionno="
						+ questionno + "&count=" + (index + 1) + "&ifall=1";
				isIfall = true;
				wvExamContent.loadUrl(url);
			}
		}
	}

	/**
	 * Toggles the stored favorite for the current question and keeps the heart icon and label in
	 * step with what load() shows; a new favorite is saved with the hasVideo text.
	 */
	private void favorite_que() {
		if (isFavorite) {
			favoriteDao.removeData(examQue.getQuestionnos()[ii]);
			img3.setImageResource(R.drawable.like_line);
			text3.setText("收藏试题");
			isFavorite = false;
		} else {
			img3.setImageResource(R.drawable.like_full);
			text3.setText("取消收藏");
			isFavorite = true;
			favoriteDao.addData(examQue.getQuestionnos()[ii], hasVideo);
			Toast.makeText(this, "收藏成功", Toast.LENGTH_SHORT).show();
		}
	}

	/**
	 * Marks the current question as known: the page is loaded with action=right and ifall=1, and
	 * the error store gets result 1, the same as a "right" answer link.
	 */
	private void is_grasp() {
		if (!Constants.USER_LOGIN_FIRST && !Constants.USER_IS_VIP) {
			ZentavexUtil.showPayDialog(this);
		} else {
			isIfall = true;
			String url = WelcomeActivity.QUE_PATH
					+ "appquestion1.aspx?button=0&questionno="
					+ examQue.getQuestionnos()[ii] + "&count=" + (index + 1)
					+ "&ifall=1&action=right";
			wvExamContent.loadUrl(url);
			String questionno = examQue.getQuestionnos()[ii];
			if (dao.isExistQuestion(questionno)) {
				dao.update(questionno, 1);
			} else {
				dao.insertData(questionno, hasVideo, 1);
			}
		}
	}

	/**
	 * Steps back one question. At slot 0 of a later group it moves to the previous group and sets
	 * ii to that group's length, so the decrement lands on its last slot: with groups of 3 and 2,
	 * listIndex 1 and ii 0 become listIndex 0 and ii 2. Previous is disabled when index reaches 0.
	 */
	private void previous() {
		btnNext.setEnabled(isClicked);
		BTN_EXAM_STATE = 0;
		layout_bottom1.setVisibility(View.GONE);
		index--;
		if (index == 0) {
			btnPrevious.setEnabled(!isClicked ? true : false);
		}
		if (ii == 0 && listIndex > 0) {
			listIndex--;
			ii = examQuestions.get(listIndex).getQuestionnos().length;
		}
		ii--;
		examQue = examQuestions.get(listIndex);
		examQue.setPageno(ii + 1);
		load();
	}

	/**
	 * Steps forward; when ii reaches the group's length it wraps to slot 0 of the next group, so
	 * with groups of 3 and 2, ii 2 moves to listIndex 1 and ii 0. Next is disabled once index
	 * reaches totalSize - 1.
	 */
	private void next() {
		btnPrevious.setEnabled(isClicked);
		BTN_EXAM_STATE = 0;
		layout_bottom1.setVisibility(View.GONE);
		index++;
		if (index == totalSize - 1) {
			btnNext.setEnabled(!isClicked);
		}
		ii++;
		if (ii == examQuestions.get(listIndex).getQuestionnos().length) {
			ii = 0;
			listIndex++;
		}
		examQue = examQuestions.get(listIndex);
		examQue.setPageno(ii + 1);
		load();
	}

	/**
	 * Snapshots the WebView as drawn, records its height in QuestionShow.h_minute and copies it
	 * onto a white canvas backed by the static QuestionShow.questionbt. BTN_EXAM_STATE is set
	 * first, so onResume shows the analysis bar on return.
	 */
	private void answer() {
		BTN_EXAM_STATE = 1;
		wvExamContent.setDrawingCacheEnabled(true);
		wvExamContent.buildDrawingCache();
		Bitmap bmp1 = Bitmap.createBitmap(wvExamContent.getDrawingCache());
		QuestionShow.h_minute = bmp1.getHeight();
		wvExamContent.destroyDrawingCache();
		// questionbt is created at the snapshot's height and the screen width stored in onCreate(),
		// again whenever that height changes.
		if (null == QuestionShow.questionbt || QuestionShow.questionbt.getHeight() != QuestionShow.h_minute) {
			QuestionShow.questionbt = Bitmap.createBitmap(
					QuestionShow.wwidth,
					QuestionShow.h_minute, Bitmap.Config.ARGB_4444);
		}

		Canvas cv = new Canvas(QuestionShow.questionbt);
		cv.drawColor(Color.WHITE);
		Paint p = new Paint();
		p.setColor(Color.WHITE);
		p.setStyle(Paint.Style.STROKE); // 设置空心
		p.setStrokeWidth(1.0f); // 设置边框宽度
		p.setAntiAlias(true);
		cv.drawBitmap(bmp1, 0, 0, p);
		cv.save(Canvas.ALL_SAVE_FLAG);
		// bmp1 is recycled only after it has been drawn into questionbt.
		bmp1.recycle();
		Intent intent = new Intent();
		intent.setClass(this, AnswerQuestionActivity.class);
		intent.putExtra("questionno", examQue.getQuestionnos()[ii]);
		startActivity(intent);
	}
}
