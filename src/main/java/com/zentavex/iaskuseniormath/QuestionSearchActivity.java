/*
 * Searches math questions by text and question type, then pages through the results one at a time
 * in a WebView. A search sends a SOAP query on a background thread, which posts the reply to the
 * handler. The handler parses the reply into allSearchQues and loads the page of the question at
 * que_position. The page-finished callback then reveals the result area and the action buttons.
 * showquestion() sets the shared question field, which the answer, video, favorite and grasp
 * actions all read, so none of them should run before a question is shown.
 */
package com.zentavex.iaskuseniormath;

import android.app.Activity;
import android.app.AlertDialog;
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
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.Toast;

import com.zentavex.constant.Constants;
import com.zentavex.constant.QuestionShow;
import com.zentavex.database.QuestionErrorDao;
import com.zentavex.database.QuestionFavoriteDao;
import com.zentavex.entity.Question;
import com.zentavex.manager.ZentavexManager;
import com.zentavex.runnable.GetQuevideourlThread;
import com.zentavex.util.ZentavexUtil;
import com.zentavex.util.SoapUtil;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;

import org.ksoap2.serialization.SoapObject;

public class QuestionSearchActivity extends Activity {

	private WebView webview1;
	private Button spinner;
	/**
	 * Dropdown holding the question-type list; whether it is open is tracked only through
	 * showPopup, not by asking the popup.
	 */
	private PopupWindow popTypeSelect;
	/**
	 * True means the next spinner click opens the popup; picking an item in the list also sets it
	 * back to true.
	 */
	private boolean showPopup;
	private EditText etQueSearch;
	private ImageButton imgBtnSearch;
	private InputMethodManager imm;
	private LinearLayout layoutResult;
	private Button btnAnswer;
	private Button btnPrevious;
	private Button btnNext;
	private LinearLayout layout_bottom1;
	private Question question;

	/**
	 * Type picked from the dropdown; search() turns "全部题型" into an empty string before it is sent.
	 */
	private String questionType = "";
	private String searchContent = "";
	/**
	 * iPage and pageCount are never changed here, so each query asks for page 0 with a page size
	 * of 1000.
	 */
	private int iPage = 0;// 当前页
	private int pageCount = 1000;// 每页显示条数
	private String sortname = "";// 知识点类型
	private String difficulty = "";// 难度

	private Button btn1;// 看视频
	private Button btn2;// 看文字解析
	private LinearLayout btn3;// 收藏
	private ImageView img3;
	private TextView text3;
	private Button btn4;// 真的懂了

	private QuestionErrorDao dao;
	private QuestionFavoriteDao favoriteDao;

	private boolean isFavorite;// 是否收藏
	/**
	 * Set by is_grasp, flipped by text_analyse and cleared by showquestion, so it decides whether
	 * the next text toggle sends ifall=0 or ifall=1.
	 */
	private boolean isIfall;// 是否展开所有解析

	private TextView tvTotal;// 试题总数
	private TextView tvNumber;// 当前第几题
	private ArrayList<Question> allSearchQues;// 所有搜索到的试题
	/**
	 * Zero-based index into allSearchQues; tvNumber shows it plus one.
	 */
	private int que_position = 0;// 第几题
	private int que_size;// 总共多少题
	public static String urlEncodedSearch;
	private ImageButton btnBack;

	private String questionurl;
	private ProgressDialog pd;

	/**
	 * One dialog serves searches, page loads and video lookups; it is shown before each and
	 * dismissed by whichever callback ends that work.
	 */
	private void initDialog() {
		pd = new ProgressDialog(this);
		pd.setMessage("正在处理...");
	}

	/**
	 * The result area and answer button start hidden and previous starts disabled, because nothing
	 * has been shown yet.
	 */
	private void setupView() {
		tvTotal = (TextView) findViewById(R.id.tv_search_total);
		btnBack = (ImageButton) findViewById(R.id.btn_searchque_back);
		tvNumber = (TextView) findViewById(R.id.tv_search_number);
		webview1 = (WebView) findViewById(R.id.wv_search_question);
		imgBtnSearch = (ImageButton) findViewById(R.id.img_btn_search);
		etQueSearch = (EditText) findViewById(R.id.et_search_content);
		spinner = (Button) findViewById(R.id.spinner_que_type);
		showPopup = true;
		layoutResult = (LinearLayout) findViewById(R.id.llayout_searchque_result);
		layoutResult.setVisibility(View.GONE);
		btnAnswer = (Button) findViewById(R.id.btn_question_search_answer);
		btnPrevious = (Button) findViewById(R.id.btn_quesearch_previous);
		btnPrevious.setEnabled(false);
		btnNext = (Button) findViewById(R.id.btn_quesearch_next);
		layout_bottom1 = (LinearLayout) findViewById(R.id.llayout_quesearch_bottom1);
		btnAnswer.setVisibility(View.GONE);

		btn1 = (Button) findViewById(R.id.search_button1);
		btn2 = (Button) findViewById(R.id.search_button2);
		btn3 = (LinearLayout) findViewById(R.id.search_button3);
		img3 = (ImageView) findViewById(R.id.search_button3_img3);
		text3 = (TextView) findViewById(R.id.search_button3_text3);
		btn4 = (Button) findViewById(R.id.search_button4);
	}

	/**
	 * A single MyClickListener dispatches by view id for nine views; the spinner gets its own
	 * open/close toggle.
	 */
	private void addListener() {
		MyClickListener listener = new MyClickListener();
		btnBack.setOnClickListener(listener);
		imgBtnSearch.setOnClickListener(listener);
		btnPrevious.setOnClickListener(listener);
		btnNext.setOnClickListener(listener);
		btnAnswer.setOnClickListener(listener);

		btn1.setOnClickListener(listener);
		btn2.setOnClickListener(listener);
		btn3.setOnClickListener(listener);
		btn4.setOnClickListener(listener);

		spinner.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				if (showPopup) {
					// The popup is built with width 0, so its width is matched to the spinner each
					// time it opens.
					popTypeSelect.setWidth(spinner.getWidth());
					popTypeSelect.showAsDropDown(spinner);
					showPopup = false;
				} else {
					showPopup = true;
					popTypeSelect.dismiss();
				}
			}
		});

		webview1.setWebViewClient(new WebViewClient() {
			@Override
			public void onPageFinished(WebView view, String url) {
				if (pd != null) {
					pd.dismiss();
				}
				layout_bottom1.setVisibility(View.VISIBLE);
				btnAnswer.setVisibility(View.VISIBLE);
				layoutResult.setVisibility(View.VISIBLE);

				if (question.isHasVideo()) {
					btn1.setVisibility(View.VISIBLE);
				} else {
					btn1.setVisibility(View.GONE);
				}

				super.onPageFinished(view, url);
			}

			// 根据页面返回的答题结果更新错题记录
			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				String questionid = question.getQuestionno();
				String isHasVideo = question.getIsHasVideo();
				if (url.endsWith("error")) {
					if (dao.isExistQuestion(questionid)) {
						dao.update(questionid, 0);
					} else {
						dao.insertData(questionid, isHasVideo, 0);
					}
					view.loadUrl(url + "&button=0");
				} else if (url.endsWith("right")) {
					if (dao.isExistQuestion(questionid)) {
						dao.update(questionid, 1);
					} else {
						dao.insertData(questionid, isHasVideo, 1);
					}
					view.loadUrl(url + "&button=0");
				}
				return true;
			}
		});
	}

	private void init() {
		setupView();
		// Views must be found by setupView first, since the popup, WebView settings and listeners
		// below all use them.
		imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
		favoriteDao = new QuestionFavoriteDao(this);
		dao = new QuestionErrorDao(this);

		View view = LayoutInflater.from(this).inflate(
				R.layout.spinnner_select, null);
		ListView listview = (ListView) view
				.findViewById(R.id.lv_spinner_select);
		// Height is fixed at 200 pixels; the width is set when the popup opens.
		popTypeSelect = new PopupWindow(view, 0, 200);
		MyAdapter adapter = new MyAdapter(this, Constants.questionType);
		listview.setAdapter(adapter);

		webview1.getSettings().setSupportZoom(true);
		webview1.getSettings().setBuiltInZoomControls(true);
		// Question pages get JavaScript and plugins enabled; their links are handled by the client
		// set in addListener.
		webview1.getSettings().setJavaScriptEnabled(true);
		webview1.getSettings().setPluginsEnabled(true);
		webview1.getSettings().setPluginState(WebSettings.PluginState.ON);

		addListener();
		initDialog();
	}

	/**
	 * Created on the main thread, so the three replies update views safely: 1 carries the search
	 * result, 2 signals failure, and 291 carries a video name.
	 */
	private Handler handler = new Handler() {

		public void handleMessage(android.os.Message msg) {
			switch (msg.what) {
			case 1:
				searchQueOk(msg);
				break;
			case 2:
				// Reply from the query thread when the call failed: the dialog closes, the failure shows,
				// and as with an empty result nothing acts on the cleared result list.
				pd.dismiss();
				btnNext.setEnabled(false);
				btnAnswer.setVisibility(View.GONE);
				layout_bottom1.setVisibility(View.GONE);
				Toast.makeText(QuestionSearchActivity.this, "数据获取失败", Toast.LENGTH_SHORT).show();
				break;
			case 291:
				getVideoUrlByQno(msg);
				break;
			}
		};

	};

	/**
	 * Builds QUE_PATH + "videos/" + name + ".mp4"; for a name "q7" that gives QUE_PATH +
	 * "videos/q7.mp4". It passes along the current question's number.
	 */
	private void getVideoUrlByQno(Message msg) {
		pd.dismiss();
		questionurl = msg.obj.toString();
		Intent intent = new Intent();
		intent.setClass(this, VideoPlayActivity.class);
		StringBuffer sbf = new StringBuffer();
		sbf.append(WelcomeActivity.QUE_PATH).append("videos/").append(questionurl)
				.append(".mp4");
		intent.putExtra("video_path", sbf.toString());
		intent.putExtra("questionid", question.getQuestionno());
		startActivity(intent);
	}

	private void searchQueOk(Message msg) {
		if (pd != null) {
			pd.dismiss();
		}

		String value = msg.obj.toString();
		// The reply object is turned into a string, and ZentavexManager parses that string into
		// the question list.
		allSearchQues = ZentavexManager.getSearchQuestions(value);

		// With a single result or none there is no next question, so the next button is turned off
		// here, since next() never runs to do it.
		if (allSearchQues.size() <= 1) {
			btnNext.setEnabled(false);
		}

		// next() reads que_size: with 3 results, next turns off when que_position reaches 2.
		que_size = allSearchQues.size();
		tvTotal.setText(String.valueOf(que_size));

		// showquestion() runs only for a non-empty list. An empty result leaves the current page in
		// the WebView, but hides the answer button and the bottom bar, which act on the result list.
		if (allSearchQues != null && !allSearchQues.isEmpty()) {
			showquestion();
		} else {
			btnAnswer.setVisibility(View.GONE);
			layout_bottom1.setVisibility(View.GONE);
		}

	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The title flag must be requested before setContentView, so these window settings come
		// first.
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		this.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
				WindowManager.LayoutParams.FLAG_FULLSCREEN);
		DisplayMetrics dm = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(dm);
		// The screen width is saved for answer(), which sizes the shared snapshot bitmap by it.
		QuestionShow.wwidth = dm.widthPixels;
		setContentView(R.layout.question_search);
		init();
	}

	/**
	 * Enables both buttons, then disables previous at index 0. Because previous is disabled there,
	 * que_position never goes below 0.
	 */
	private void previous() {
		btnPrevious.setEnabled(true);
		btnNext.setEnabled(true);
		que_position--;
		if (que_position == 0) {
			btnPrevious.setEnabled(false);
		}
		showquestion();
	}

	/**
	 * Mirrors previous(): next is disabled once the index reaches the last item, que_size - 1.
	 */
	private void next() {
		btnPrevious.setEnabled(true);
		btnNext.setEnabled(true);
		que_position++;
		if (que_position == que_size - 1) {
			btnNext.setEnabled(false);
		}
		showquestion();
	}

	/**
	 * Hides the bottom bar and shows the dialog until onPageFinished undoes both. It also reloads
	 * the favorite state for the new question, and resets isIfall because a fresh page starts
	 * without full analysis.
	 */
	private void showquestion() {
		isIfall = false;
		layout_bottom1.setVisibility(View.GONE);

		question = allSearchQues.get(que_position);
		System.out.println("tvnumber=>" + tvNumber);
		tvNumber.setText((que_position + 1) + "");

		isFavorite = favoriteDao.isFavoriteQue(question.getQuestionno());
		if (isFavorite) {
			img3.setImageResource(R.drawable.like_full);
			text3.setText("取消收藏");
		} else {
			img3.setImageResource(R.drawable.like_line);
			text3.setText("收藏试题");
		}
		pd.show();

		// For question number 123 this gives QUE_PATH +
		// "appquestion1.aspx?button=0&questionno=123".
		String loadUrl = WelcomeActivity.QUE_PATH + "appquestion1.aspx?button=0&questionno="
				+ question.getQuestionno();
		webview1.loadUrl(loadUrl);
	}

	private void video_analyse() {
        // Goes on only when USER_LOGIN_FIRST or USER_IS_VIP is true; otherwise the pay dialog
        // shows and nothing loads.
        if (!Constants.USER_LOGIN_FIRST && !Constants.USER_IS_VIP) {
            ZentavexUtil.showPayDialog(this);
            return;
        }

        pd.show();
        // The thread posts back to handler; getVideoUrlByQno closes the dialog shown here.
        new GetQuevideourlThread(handler, question.getQuestionno()).start();
	}

	private void text_analyse() {
        if (!Constants.USER_LOGIN_FIRST && !Constants.USER_IS_VIP) {
            ZentavexUtil.showPayDialog(this);
            return;
        }

        // Reloads the same question with the opposite ifall value, starting from false after
        // showquestion: first press sends ifall=1, second sends ifall=0.
        if (isIfall) {
            String url = WelcomeActivity.QUE_PATH + "appquestion1.aspx?button=0&questionno="
                    + question.getQuestionno() + "&ifall=0";
            isIfall = false;
            webview1.loadUrl(url);
        } else {
            String url = WelcomeActivity.QUE_PATH + "appquestion1.aspx?button=0&questionno="
                    + question.getQuestionno() + "&ifall=1";
            isIfall = true;
            webview1.loadUrl(url);
        }

	}

	/**
	 * Not gated by login or VIP. It flips both the stored favorite and the icon and label; only
	 * adding shows a toast.
	 */
	private void favorite_que() {
		if (isFavorite) {
			favoriteDao.removeData(question.getQuestionno());
			img3.setImageResource(R.drawable.like_line);
			text3.setText("收藏试题");
			isFavorite = false;
		} else {
			img3.setImageResource(R.drawable.like_full);
			text3.setText("取消收藏");
			isFavorite = true;

			favoriteDao.addData(question.getQuestionno(), question.getIsHasVideo());
			Toast.makeText(this, "收藏成功", Toast.LENGTH_SHORT).show();
		}
	}

	/**
	 * Loads the page with full analysis and action=right, and stores the question as 1 locally.
	 * Setting isIfall means a following text toggle sends ifall=0.
	 */
	private void is_grasp() {
        if (!Constants.USER_LOGIN_FIRST && !Constants.USER_IS_VIP) {
            ZentavexUtil.showPayDialog(this);
            return;
        }

        isIfall = true;

        String url = WelcomeActivity.QUE_PATH + "appquestion1.aspx?button=0&questionno="
                + allSearchQues.get(que_position).getQuestionno()
                + "&ifall=1&action=right";
        webview1.loadUrl(url);

        String questionId = question.getQuestionno();

        if (dao.isExistQuestion(question.getQuestionno())) {
            dao.update(questionId, 1);
        } else {
            dao.insertData(questionId, question.getIsHasVideo(), 1);
        }
	}

	// 查看答案
	private void answer() {
		// The drawing cache is copied into bmp1 because the cache is destroyed right after. Its
		// height is kept in QuestionShow.h_minute.
		webview1.setDrawingCacheEnabled(true);
		webview1.buildDrawingCache();
		Bitmap bmp1 = Bitmap.createBitmap(webview1.getDrawingCache());
		QuestionShow.h_minute = bmp1.getHeight();
		webview1.destroyDrawingCache();
		// questionbt is created at the snapshot's size, again whenever its height changes. Each
		// call clears it to white and draws the new snapshot at 0,0.
		if (QuestionShow.questionbt == null || QuestionShow.questionbt.getHeight() != QuestionShow.h_minute)
			QuestionShow.questionbt = Bitmap.createBitmap(QuestionShow.wwidth,
					QuestionShow.h_minute, Bitmap.Config.ARGB_4444);

		Canvas cv = new Canvas(QuestionShow.questionbt);
		cv.drawColor(Color.WHITE);
		Paint p = new Paint();
		p.setColor(Color.WHITE);
		p.setStyle(Paint.Style.STROKE);
		p.setStrokeWidth(1f);
		p.setAntiAlias(true);
		// A stroke-style paint does not change a bitmap draw, so the snapshot is copied as is.
		cv.drawBitmap(bmp1, 0, 0, p);

		cv.save(Canvas.ALL_SAVE_FLAG);
		// bmp1 can be recycled now, since its pixels were drawn into questionbt.
		bmp1.recycle();
		Intent intent = new Intent();
		intent.setClass(QuestionSearchActivity.this,
				AnswerQuestionActivity.class);
		// Only the question number is passed; the snapshot reaches the next screen through the
		// static QuestionShow.questionbt.
		intent.putExtra("questionno", allSearchQues.get(que_position)
				.getQuestionno());
		startActivity(intent);
	}

	private void showNoContentDialog() {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setMessage("输入内容不能为空");
		builder.setPositiveButton("确定", null);
		builder.create().show();
	}

	private void search() {
		// Empty input shows a dialog and sends no query.
		if (ZentavexUtil.isEmptyEt(etQueSearch)) {
			showNoContentDialog();
		} else {
			if (allSearchQues != null) {
				// The old list is cleared before the new query so stale results are not acted on
				// while it runs.
				allSearchQues.clear();
			}
			// 新的搜索从第一题开始
			que_position = 0;
			btnPrevious.setEnabled(false);
			btnNext.setEnabled(true);
			searchContent = etQueSearch.getText().toString();
			try {
				// urlEncodedSearch holds the UTF-8 URL-encoded text, so "a b" becomes "a+b". On
				// encoding failure it keeps its previous value.
				urlEncodedSearch = URLEncoder.encode(searchContent, "utf-8");
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			}
			if ("全部题型".equals(questionType)) {
				questionType = "";
			}

			if (pd != null) {
				pd.show();
			}

			new Thread(appQuestionQuery).start();

		}
	}

	/**
	 * Runs off the main thread, reading searchContent, questionType, sortname and difficulty,
	 * which search() sets before starting it.
	 */
	private Runnable appQuestionQuery = new Runnable() {

		@Override
		public void run() {
			try {
				String methodName = "AppQuestionQuery";
				String SOAP_ACTION = "http://203.0.113.10/" + methodName;
				String result = methodName + "Result";
				SoapObject request = new SoapObject("http://203.0.113.10/", methodName);
				// sortname and difficulty stay empty here; the class level and subject are fixed
				// values.
				request.addProperty("iPage", iPage);
				request.addProperty("pageSize", pageCount);
				request.addProperty("searchContent", searchContent);
				request.addProperty("classname", "高中");
				request.addProperty("questiontype", questionType);
				request.addProperty("sortname", sortname);
				request.addProperty("difficulty", difficulty);
				request.addProperty("subject", "数学");

				SoapObject soapObject = SoapUtil.callWebService(request,
						"http://video1.quizapp.example:881/service1.asmx", SOAP_ACTION);
				System.out.println(soapObject.getProperty(result).toString());
				if (soapObject != null) {
					Message msg = Message.obtain();
					msg.what = 1;
					// The result property, not the whole reply, goes to the handler as msg.obj.
					msg.obj = soapObject.getProperty(result);
					handler.sendMessage(msg);
				}
			} catch (Exception e) {
				// Any exception in the call posts message 2 (no reply throws at the println above).
				handler.sendEmptyMessage(2);
			}

		}
	};

	@Override
	protected void onPause() {
		super.onPause();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		recycle();
	}

	/**
	 * Drops the search text, type and results when the activity is destroyed.
	 */
	private void recycle() {
		searchContent = null;
		questionType = null;
		allSearchQues = null;
	}

	/**
	 * Feeds the type popup from a string array; each row's button writes its text into both the
	 * spinner and questionType.
	 */
	private class MyAdapter extends BaseAdapter {

		private LayoutInflater inflater;
		private String[] data;

		public MyAdapter(Context context, String[] data) {
			inflater = LayoutInflater.from(context);
			this.data = data;
		}

		@Override
		public int getCount() {
			return data.length;
		}

		@Override
		public Object getItem(int position) {
			return data[position];
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(final int position, View convertView,
				ViewGroup parent) {
			ViewHolder holder;
			// A recycled row reuses its holder, but its click listener is replaced every time so
			// it matches the current position.
			if (convertView == null) {
				convertView = inflater
						.inflate(R.layout.spinner_select_item, null);
				holder = new ViewHolder();
				holder.btnSpinnerSelect = (Button) convertView
						.findViewById(R.id.btn_spinner_select);
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}
			holder.btnSpinnerSelect.setText(data[position]);
			holder.btnSpinnerSelect.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					// The pick takes effect at the next search, not right away.
					spinner.setText(data[position]);
					questionType = data[position];
					showPopup = true;
					popTypeSelect.dismiss();
				}
			});

			return convertView;
		}

		private class ViewHolder {
			Button btnSpinnerSelect;
		}
	}

	/**
	 * Routes clicks by view id; ids not listed are ignored.
	 */
	private class MyClickListener implements OnClickListener {

		@Override
		public void onClick(View v) {
			switch (v.getId()) {
			case R.id.btn_searchque_back:
				finish();
				break;
			case R.id.btn_question_search_answer:
				answer();
				break;
			case R.id.img_btn_search:
				// The keyboard is hidden before the search so the result area is not covered.
				imm.hideSoftInputFromWindow(v.getWindowToken(), 0);// 隐藏虚拟键盘
				search();
				break;
			case R.id.btn_quesearch_previous:
				previous();
				break;
			case R.id.btn_quesearch_next:
				next();
				break;
			case R.id.search_button3:
				favorite_que();// 收藏试题
				break;
			case R.id.search_button1:
				video_analyse();// 视频解析
				break;
			case R.id.search_button2:
				text_analyse();// 文字解析
				break;
			case R.id.search_button4:
				is_grasp();// 真的弄懂了
				break;
			}

		}
	}
}
