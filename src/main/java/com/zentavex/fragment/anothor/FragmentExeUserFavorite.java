/*
 * Shows the user's favorite questions grouped under a knowledge-point tree, with one tab button
 * per question bank. Favorites come from the local DAO, and one background thread per favorite
 * asks the web service which bank pieces it belongs to, with mHandler collecting the replies into
 * banks. Once every favorite has replied, the bank list (cached in the static Qbank_String)
 * becomes the tab buttons. Picking a tab sets the static TYPE and fetches that bank's category
 * tree, which getAllKnowpoint fills with the matching favorites. The list shows top-level
 * categories first and expands or collapses children on tap, while leaves that hold questions open
 * QuestionShowFavoriteActivity.
 */
package com.zentavex.fragment.anothor;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.LinearLayout.LayoutParams;
import android.widget.ListView;
import android.widget.Toast;

import com.zentavex.adapter.TreeViewAdapter3;
import com.zentavex.database.QuestionFavoriteDao;
import com.zentavex.entity.Question;
import com.zentavex.entity.QuestionCategory;
import com.zentavex.iaskuseniormath.QuestionShowFavoriteActivity;
import com.zentavex.iaskuseniormath.R;
import com.zentavex.iaskuseniormath.WelcomeActivity;
import com.zentavex.manager.ContextManager;
import com.zentavex.manager.ZentavexManager;
import com.zentavex.util.SoapUtil;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;

import org.ksoap2.serialization.SoapObject;

/**
 * 收藏夹
 */
public class FragmentExeUserFavorite extends Fragment {

	private ImageButton btnBack;
	private ListView lvQueFavorite;
	private LayoutParams params;
	private LinearLayout layout_addbtn;

	/**
	 * Tab button i gets view id BTN_ID + i, and its click listener maps the id back to i the same
	 * way.
	 */
	private static final int BTN_ID = 2101;
	/**
	 * Base for the selection codes given to setBtnBackground: BTN_COLOR + i highlights button i.
	 */
	private static final int BTN_COLOR = 2201;
	private Context mContext;
	private Button[] btnExes;
	private TreeViewAdapter3 adapter;
	/**
	 * Bundle keys of a per-question reply, written by MyThread and read by getKnowpointByQueno.
	 */
	private static final String KEY1 = "qbanks";
	private static final String KEY2 = "questionno";
	private static final String KEY3 = "ishasvideo";
	/**
	 * Raw bank list from GetAppQbank, kept static so later instances build their tabs without
	 * fetching it again; null or empty means not fetched yet.
	 */
	private static String Qbank_String;
	/**
	 * Bank type of the selected tab; read by the getAllKnownpoint1 thread as the request's type
	 * and by getAllKnowpoint to filter banks entries.
	 */
	public static String TYPE;
	/**
	 * One entry per bank piece of each favorite, formed as piece + ':' + question number + ':' +
	 * video flag.
	 */
	private ArrayList<String> banks = new ArrayList<String>();
	private String[] types;
	/**
	 * Rows the list shows now: top-level categories plus any children inserted by expanding.
	 */
	private ArrayList<QuestionCategory> mPdfOutlinesCount = new ArrayList<QuestionCategory>();
	/**
	 * Full parsed tree of the selected bank; expanding a row copies its children from here into
	 * mPdfOutlinesCount.
	 */
	private ArrayList<QuestionCategory> mPdfOutlines = new ArrayList<QuestionCategory>();
	private ArrayList<Question> favoriteQues;
	// 选中按钮字体颜色
	private int text_color;
	// 对话框
	private ProgressDialog pd;

	private void initDialog() {
		pd = new ProgressDialog(mContext);
		pd.setMessage("正在加载...");
	}

	private QuestionFavoriteDao dao;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_examuser_favorite, null);
		initView(view);
		return view;
	}

	/**
	 * Count of per-question replies handled so far; the tabs are built when it reaches the
	 * favorite count, so it is reset to zero before any thread starts.
	 */
	private int index;

	private void initView(View view) {
		index = 0;
		mContext = ContextManager.getContextManager().getContext();
		dao = new QuestionFavoriteDao(mContext);
		setupView(view);
		addListener();
		initDialog();
		text_color = mContext.getResources().getColor(R.color.welcome_load);
		banks.clear();
		mPdfOutlines.clear();
		mPdfOutlinesCount.clear();
		favoriteQues = dao.getQuestions();
		// With no favorites no threads start, so the tabs are never built and only the
		// empty-favorites dialog shows.
		if (favoriteQues == null || favoriteQues.isEmpty()) {
			showNoErrorDialog();
		} else {
			addFavoriteQuestion();
		}

	}

	/**
	 * Runs on the handler's thread once per favorite. Example: qbanks "2:051;3:120" for question
	 * Q7 with flag 1 adds "2:051:Q7:1" and "3:120:Q7:1"; getAllKnowpoint reads four
	 * colon-separated fields per entry, so each piece needs one colon.
	 */
	private void getKnowpointByQueno(Message msg) {
		Bundle data = (Bundle) msg.obj;
		String qbanks = data.getString(KEY1);
		String questionno = data.getString(KEY2);
		String ishasvideo = data.getString(KEY3);

		index++;
		// A failed look-up (null) adds nothing for its question.
		String arr[] = qbanks == null ? new String[0] : qbanks.split(";");
		for (int i = 0; i < arr.length; i++) {
			banks.add(arr[i] + ":" + questionno + ":" + ishasvideo);
		}
		// Only the reply that brings index up to the favorite count moves on, so the tabs are
		// built once per load.
		if (index == favoriteQues.size()) {
			if (Qbank_String == null || "".equals(Qbank_String)) {
				new Thread(getAppQbank).start();
			} else {
				addBtn(Qbank_String);
			}
		}
	}

	/**
	 * Starts every look-up at once; replies can arrive in any order, and banks keeps the arrival
	 * order.
	 */
	private void addFavoriteQuestion() {
		for (int i = 0; i < favoriteQues.size(); i++) {
			MyThread t = new MyThread(favoriteQues.get(i));
			t.start();
		}
	}

	/**
	 * Looks up one favorite's bank pieces via GetKnowpointByQno off the main thread, touching no
	 * views and passing its result to mHandler.
	 */
	private class MyThread extends Thread {
		private Question question;

		public MyThread(Question question) {
			super();
			this.question = question;
		}

		@Override
		public void run() {
			String questionno = question.getQuestionno();
			String methodName = "GetKnowpointByQno";
			String SOAP_ACTION = "http://203.0.113.10/" + methodName;
			String RESULT_LOG = methodName + "Result";
			SoapObject requst = new SoapObject("http://203.0.113.10/",
					methodName);
			requst.addProperty("questionno", questionno);
			SoapObject result = SoapUtil.callWebService(requst,
					"http://video1.service.example:881/service1.asmx", SOAP_ACTION);
			// 请求失败也回复（没有知识点），回复数才能达到收藏数
			if (result == null) {
				mHandler.obtainMessage(HANDLER_THREAD3, new Bundle()).sendToTarget();
				return;
			}
			Message msg = Message.obtain();
			msg.what = HANDLER_THREAD3;
			Bundle data = new Bundle();
			// The result property becomes the ';'-separated qbanks string, while the video flag
			// comes from the stored favorite rather than the service.
			data.putString(KEY1, result.getProperty(RESULT_LOG).toString());
			data.putString(KEY2, questionno);
			data.putString(KEY3, this.question.getIsHasVideo());
			msg.obj = data;
			mHandler.sendMessage(msg);
		}
	}

	/**
	 * Fetches the bank list for the fixed class and subject; a null result posts nothing, so no
	 * tab buttons are added.
	 */
	private Runnable getAppQbank = new Runnable() {

		@Override
		public void run() {
			String METHOD_NAME = "GetAppQbank";
			String SOAP_ACTION = "http://203.0.113.10/" + METHOD_NAME;
			String RESULT_LOG = "GetAppQbankResult";
			SoapObject requst = new SoapObject("http://203.0.113.10/",
					METHOD_NAME);
			requst.addProperty("classname", "高中");
			requst.addProperty("subjectname", "数学");
			SoapObject result = SoapUtil.callWebService(requst,
					"http://video1.service.example:881/service1.asmx", SOAP_ACTION);
			if (result != null) {
				Message msg = Message.obtain();
				msg.what = HANDLER_THREAD1;
				msg.obj = result.getProperty(RESULT_LOG);
				mHandler.sendMessage(msg);
			}
		}
	};

	// 题库信息获取完成
	private static final int HANDLER_THREAD1 = 1;
	private static final int HANDLER_THREAD2 = 2;
	// 题号信息获取完成
	private static final int HANDLER_THREAD3 = 3;
	// 知识点获取失败
	private static final int HANDLER_FAILED = 4;

	/**
	 * Bound to the thread that creates the fragment, so each worker reply is handled there one at
	 * a time and may update views.
	 */
	private Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case HANDLER_THREAD1:
				getAppQbank(msg);
				break;
			case HANDLER_THREAD2:
				// 获取某种题库下的知识点列表完成
				getAllKnowpoint(msg);
				break;
			case HANDLER_THREAD3:
				getKnowpointByQueno(msg);
				break;
			case HANDLER_FAILED:
				pd.dismiss();
				Toast.makeText(mContext, "数据获取失败", Toast.LENGTH_SHORT).show();
				break;
			default:
				break;
			}
		}
	};

	/**
	 * Each category below the top level collects the favorites whose piece has type TYPE and whose
	 * id, or its two-character prefix plus '0', equals the category id.
	 */
	private void getAllKnowpoint(Message msg) {
		pd.dismiss();
		String result = msg.obj.toString();
		mPdfOutlines = ZentavexManager.getQueCategories2(result);
		int c = 0;
		for (int i = 0, len = mPdfOutlines.size(); i < len; i++) {
			QuestionCategory element = mPdfOutlines.get(i);
			element.initQuestions();
			if (element.getLevel() != 0) {
				String qid = element.getId();
				for (int j = 0; j < banks.size(); j++) {
					String temp[] = banks.get(j).split(":");
					String type = temp[0];
					// Example: id "051" gives bigid "050", so the question also counts under
					// category "050"; the id needs at least two characters.
					String bigid = temp[1].substring(0, 2) + "0";
					String smallid = temp[1];
					if (!type.equals(TYPE)) {
						continue;
					}
					if (bigid.equals(qid) || smallid.equals(qid)) {
						HashMap<String, String> map = new HashMap<String, String>();
						map.put("questionno", temp[2]);
						map.put("ishasvideo", temp[3]);
						element.addQuestion(map);
						c++;
					}
				}
				// c holds this category's matches only and is reset for the next one.
				element.setCategoryCount(c);
				c = 0;
			}
		}

		// Only top-level rows show at first; deeper rows appear when their parent is expanded.
		for (int i = 0; i < mPdfOutlines.size(); i++) {
			if (mPdfOutlines.get(i).getLevel() == 0) {
				mPdfOutlinesCount.add(mPdfOutlines.get(i));
			}
		}
		// Sorting the full tree after the top-level rows are picked sets the order children are
		// inserted on expand, not the order of the first rows.
		Collections.sort(mPdfOutlines);
		adapter = new TreeViewAdapter3(mContext, mPdfOutlinesCount);
		lvQueFavorite.setAdapter(adapter);
	}

	private void getAppQbank(Message msg) {
		Qbank_String = msg.obj.toString();
		addBtn(Qbank_String);
	}

	private void showNoErrorDialog() {
		AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
		builder.setTitle("提示");
		builder.setMessage("收藏夹为空");
		builder.setNegativeButton("确定", null);
		builder.create().show();
	}

	/**
	 * Each ';'-separated piece is type:label, and buttons split the screen width equally, e.g. 4
	 * banks on a 1080-pixel screen get 270 pixels each. The tab labelled "高考题" starts selected and
	 * loads its tree at once; without it nothing loads until a tab is tapped.
	 */
	private void addBtn(String qBank_String) {
		String Banks_arr[] = qBank_String.split(";");
		btnExes = new Button[Banks_arr.length];
		types = new String[Banks_arr.length];
		params = new LayoutParams(WelcomeActivity.screenWidth
				/ Banks_arr.length, LayoutParams.WRAP_CONTENT);
		params.weight = 1;
		for (int i = 0; i < Banks_arr.length; i++) {
			Button btn = new Button(mContext);
			String arr[] = Banks_arr[i].split(":");
			types[i] = arr[0];
			btn.setText(arr[1]);
			btn.setTextSize(16);
			btn.setTextColor(Color.BLACK);
			btn.setLayoutParams(params);
			btn.setBackgroundResource(R.drawable.white);
			btn.setId(BTN_ID + i);
			layout_addbtn.addView(btn);
			btnExes[i] = btn;
			if ("高考题".equals(arr[1])) {
				btn.setTextColor(text_color);
				btn.setBackgroundResource(R.drawable.tab_bg01);
				TYPE = arr[0];
				setSubKnownpoint();
			}

			btn.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					for (int i = 0; i < btnExes.length; i++) {
						if (btn.getId() == (BTN_ID + i)) {
							setBtnBackground(BTN_COLOR + i);
							TYPE = types[i];
							setSubKnownpoint();
							// getAllKnowpoint appends to mPdfOutlinesCount, so without this clear
							// the previous tab's top-level rows would stay in the list.
							mPdfOutlinesCount.clear();
							mPdfOutlines.clear();
							if (adapter != null) {
								adapter.notifyDataSetChanged();
							}
							break;
						}
					}
				}
			});
		}
	}

	/**
	 * The dialog is dismissed by whichever of HANDLER_THREAD2 or HANDLER_FAILED arrives.
	 */
	private void setSubKnownpoint() {
		pd.show();
		new Thread(getAllKnownpoint1).start();
	}

	/**
	 * TYPE is read when the thread runs, so the request uses the tab chosen last.
	 */
	private Runnable getAllKnownpoint1 = new Runnable() {

		@Override
		public void run() {
			String methodName = "GetAllKnownpoint1";
			String SOAP_ACTION = "http://203.0.113.10/" + methodName;
			String RESULT_LOG = methodName + "Result";
			SoapObject requst = new SoapObject("http://203.0.113.10/",
					methodName);
			requst.addProperty("type", TYPE);
			SoapObject result = SoapUtil.callWebService(requst,
					"http://video1.service.example:881/service1.asmx", SOAP_ACTION);
			if (result != null) {
				Message msg = Message.obtain();
				msg.what = HANDLER_THREAD2;
				msg.obj = result.getProperty(RESULT_LOG);
				mHandler.sendMessage(msg);
			} else {
				mHandler.sendEmptyMessage(HANDLER_FAILED);
			}
		}
	};

	/**
	 * id is BTN_COLOR plus the index of the button to highlight; every other button returns to the
	 * plain look.
	 */
	private void setBtnBackground(int id) {
		int normal = R.drawable.white;
		int press = R.drawable.tab_bg01;
		if (btnExes == null) {
			return;
		}
		for (int i = 0; i < btnExes.length; i++) {
			if (id == (BTN_COLOR + i)) {
				btnExes[i].setBackgroundResource(press);
				btnExes[i].setTextColor(text_color);
			} else {
				btnExes[i].setBackgroundResource(normal);
				btnExes[i].setTextColor(Color.BLACK);
			}
		}
	}

	private void setupView(View view) {
		btnBack = (ImageButton) view.findViewById(R.id.btn_examuser_favorite_back);
		layout_addbtn = (LinearLayout) view.findViewById(R.id.llayout_examuser_favorite_addbtn);
		lvQueFavorite = (ListView) view.findViewById(R.id.lv_examuser_favorite);
	}

	private void addListener() {
		btnBack.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				FragmentManager fragmentManager = getFragmentManager();
				FragmentTransaction fragmentTransaction = fragmentManager
						.beginTransaction();
				fragmentTransaction.remove(FragmentExeUserFavorite.this);
				fragmentTransaction.commit();
			}
		});

		lvQueFavorite.setOnItemClickListener(new OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				// Collapsing removes the following rows that are deeper than this one, stopping at
				// the first row at its level or above, which also drops grandchildren shown
				// beneath it.
				if (mPdfOutlinesCount.get(position).isMhasChild()) {
					if (mPdfOutlinesCount.get(position).isExpanded()) {
						mPdfOutlinesCount.get(position).setExpanded(false);
						QuestionCategory parentElement = mPdfOutlinesCount
								.get(position);
						ArrayList<QuestionCategory> bElements = new ArrayList<QuestionCategory>();
						for (int i = position + 1; i < mPdfOutlinesCount.size(); i++) {
							if (parentElement.getLevel() < mPdfOutlinesCount
									.get(i).getLevel()) {
								bElements.add(mPdfOutlinesCount.get(i));
							} else {
								break;
							}
						}
						mPdfOutlinesCount.removeAll(bElements);
					} else {
						// Expanding inserts right after the row, in mPdfOutlines order, every
						// category whose parent is this row's id, each one level deeper and
						// collapsed.
						mPdfOutlinesCount.get(position).setExpanded(true);
						// 若要展开时扫描所有，此处为mPdfOutlines
						int level = mPdfOutlinesCount.get(position).getLevel();
						int addPos = 1;
						for (QuestionCategory element : mPdfOutlines) {
							if (element.getParent().equals(mPdfOutlinesCount.get(
									position).getId())) {
								element.setLevel(level + 1);
								element.setExpanded(false);
								mPdfOutlinesCount.add(position + addPos,
										element);
								addPos++;
							}
						}
					}
					adapter.notifyDataSetChanged();
				} else {
					// A leaf opens the question list only when getAllKnowpoint counted at least
					// one favorite under it; otherwise the tap does nothing.
					if (mPdfOutlinesCount.get(position).getCategoryCount() != 0) {
						Intent intent = new Intent();
						intent.setClass(mContext,
								QuestionShowFavoriteActivity.class);
						Bundle bundle = new Bundle();
						bundle.putString("questionid",
								mPdfOutlinesCount.get(position).getId());
						bundle.putString("question_title",
								mPdfOutlinesCount.get(position)
										.getOutlineTitle());
						bundle.putInt("question_count", mPdfOutlinesCount.get(
								position).getCategoryCount());
						bundle.putSerializable("question_list",
								mPdfOutlinesCount.get(position)
										.getQuestions());
						intent.putExtras(bundle);
						mContext.startActivity(intent);
					}
				}

			}
		});
	}
}
