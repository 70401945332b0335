/*
 * Shows the user's stored wrong questions as a tree of knowledge-point categories, with one tab
 * per question bank. initView reads the questions from QuestionErrorDao and starts one MyThread
 * per question. Each thread asks a SOAP service for that question's knowledge points and posts
 * back to mHandler. Once every reply is in, the bank list is fetched or reused and addBtn builds
 * the tabs. Selecting a tab fetches or reuses the category list, and setAdapter files each
 * question under its category. The static fields keep these results across fragment instances, so
 * reopening with the same wrong questions skips the per-question calls.
 */
package com.zentavex.fragment;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Toast;

import com.zentavex.adapter.TreeViewAdapter2;
import com.zentavex.database.QuestionErrorDao;
import com.zentavex.entity.Question;
import com.zentavex.entity.QuestionCategory;
import com.zentavex.iaskuseniormath.QuestionSearchActivity;
import com.zentavex.iaskuseniormath.QuestionShowErrorActivity;
import com.zentavex.iaskuseniormath.R;
import com.zentavex.iaskuseniormath.WelcomeActivity;
import com.zentavex.manager.ContextManager;
import com.zentavex.manager.ZentavexManager;
import com.zentavex.util.SoapUtil;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;

import org.ksoap2.serialization.SoapObject;

public class FragmentExeError extends Fragment{
	
	/**
	 * BTN_ID + i is the view id of tab i, and BTN_COLOR + i is the code setBtnBackground takes to
	 * highlight tab i.
	 */
	private static final int BTN_COLOR=2201;
	private static final int BTN_ID=2101;
	/**
	 * KEY1 to KEY3 name the fields of the Bundles that MyThread posts. KEY2 and KEY3 also name the
	 * fields of each question map handed to QuestionShowErrorActivity.
	 */
	private static final String KEY1="qbanks";
	private static final String KEY2="questionno";
	private static final String KEY3="ishasvideo";
	/**
	 * Bank type of the selected tab. setAdapter filters on it, and getAllKnownpoint1 sends it from
	 * its worker thread.
	 */
	public static String TYPE;
	private Context mContext;
	private ProgressDialog pd;
	private ImageButton btnSearch;
	private LinearLayout layout_addbtn;
	/**
	 * Holds one entry per knowledge point per wrong question, in the form
	 * type:pointId:questionNo:hasVideo. It is cleared only when the set of wrong questions
	 * changes.
	 */
	private static ArrayList<String> banks=new ArrayList<String>();
	private TreeViewAdapter2 adapter;
	public static ListView lvQueErr;
	/**
	 * mPdfOutlinesCount holds the rows the list shows, starting with the level-0 roots.
	 * mPdfOutlines holds every parsed category, and expanded children are taken from it.
	 */
	private static ArrayList<QuestionCategory> mPdfOutlinesCount = new ArrayList<QuestionCategory>();
	public static ArrayList<QuestionCategory> mPdfOutlines = new ArrayList<QuestionCategory>();
	/**
	 * Counts the MyThread replies handled so far, failures included. It is reset to 0 in initView.
	 */
	private int index;
	/**
	 * Cached service results. A null or empty Knowpoint_String makes setSubKnownpoint fetch again.
	 */
	private static String Qbank_String,Knowpoint_String;
	/**
	 * The numbers of the wrong questions last loaded, null before any load and after a failed
	 * look-up. When they equal the stored ones and Qbank_String is loaded, the cached banks and
	 * Qbank_String are reused without any network call.
	 */
	private static String ErrorQue_Nos; //上次错题
	/**
	 * Index of the tab chosen last, or -1 before any. When the default tab in addBtn has this
	 * index, the cached category string is reused.
	 */
	private static int ERROR_STATE=-1;
	private int  text_color;  //字体颜色
	private LinearLayout.LayoutParams params; //按钮参数
	private Button[] btnExes;
	private String[] types;
	/**
	 * The wrong questions read from the database. Their count is the number of replies
	 * getKnowpointByQueno waits for.
	 */
	private ArrayList<Question> errorQues;
	private QuestionErrorDao dao;
	/**
	 * Worker threads post here with what 1 (banks), 2 (knowledge points), 3 (one question's
	 * knowledge points) or 4 (a call failed), so the UI is only touched on this handler's thread.
	 */
	private Handler mHandler=new Handler(){
		public void handleMessage(Message msg){
			switch (msg.what) {
			case 1:
				getAppQbank(msg);
				break;
			case 2:
				getAllKnowpoint(msg);
				break;
			case 3:
				getKnowpointByQueno(msg);
				break;
			case 4: // 获取失败
				pd.dismiss();
				Toast.makeText(mContext, "数据获取失败", Toast.LENGTH_SHORT).show();
				break;
			default:
				break;
			}
		}
	};
	private void initDialog(){
		pd=new ProgressDialog(mContext);
		pd.setMessage("正在加载...");
	}
	public Handler getHandler(){
		return mHandler;
	}
	/**
	 * Handles one reply to MyThread and appends that question's knowledge points to banks. Because
	 * replies arrive one by one on the handler thread, the last one to arrive goes on to build the
	 * tabs.
	 */
	private void getKnowpointByQueno(Message msg) {
		Bundle data=(Bundle)msg.obj;
		String value=data.getString(KEY1);
		String questionno=data.getString(KEY2);
		String ishasvideo=data.getString(KEY3);
		index++;
		// Each ";" entry must hold exactly one ":". For example, "A:1234" with question Q9 and
		// video flag 1 is stored as "A:1234:Q9:1", which setAdapter splits back into four fields.
		// A failed look-up (null) adds nothing, and the book is built again next time.
		String[] arr=value==null?new String[0]:value.split(";");
		if(value==null){
			ErrorQue_Nos=null;
		}
		for(int i=0;i<arr.length;i++){
			banks.add(arr[i]+":"+questionno+":"+ishasvideo);
		}
		// Runs once all the replies are in. With three wrong questions, the tabs are built on the
		// third reply, whatever order the threads finish in.
		if(index==errorQues.size()){
			if(Qbank_String!=null&&!"".equals(Qbank_String)){
				addBtn(Qbank_String);
			}
			else{
				new Thread(getAppQbank).start();
			}
				
		}
		
	}
	private void getAllKnowpoint(Message msg) {
		pd.dismiss();
		Knowpoint_String = msg.obj.toString();
		setAdapter(Knowpoint_String);
		
	}
	/**
	 * Parses the category list and attaches each matching bank entry to every non-root category.
	 * Then it puts the level-0 categories into the visible list. Callers must clear
	 * mPdfOutlinesCount first, or the roots are added twice.
	 */
	private void setAdapter(String value){
		mPdfOutlines=ZentavexManager.getQueCategories2(value);
		int c=0;
		for(int i = 0;i < mPdfOutlines.size();i ++){
			QuestionCategory qc=mPdfOutlines.get(i);
			qc.initQuestions();
			if(qc.getLevel()!=0){
				String id=qc.getId();
				for(int j=0;j<banks.size();j++){
					// Matching works like this: with TYPE "A", the entry "A:1234:Q9:1" gives s2
					// "120" and s3 "1234". So it lands in category "120" and in category "1234",
					// each with questionno Q9 and ishasvideo 1.
					String[] arr=banks.get(j).split(":");
					String s1=arr[0];
					String s2=arr[1].substring(0,2)+"0";
					String s3=arr[1];
					if(s1.equals(TYPE)&&(s2.equals(id)||s3.equals(id))){
						HashMap<String, String> map=new HashMap<String, String>();
						map.put(KEY2, arr[2]);
						map.put(KEY3, arr[3]);
						qc.addQuestion(map);
						c++;
					}
					
				}
				// Only categories of level 1 and above get a count. Roots keep whatever count they
				// already had.
				qc.setCategoryCount(c);
				c=0;
				}
			}
		for(int i=0;i<mPdfOutlines.size();i++){
			if(mPdfOutlines.get(i).getLevel()==0){
				mPdfOutlinesCount.add(mPdfOutlines.get(i));
			}
		}
		// Sorting the full list sets the order in which the item click inserts children under an
		// expanded row. The roots were already collected in parsed order.
		Collections.sort(mPdfOutlines);
		adapter=new TreeViewAdapter2(mContext, mPdfOutlinesCount);
		lvQueErr.setAdapter(adapter);
	}
	/**
	 * One thread per question, so the requests run in parallel and reply in any order.
	 */
	private void addErrorQuestion() {
		for(int i=0;i<errorQues.size();i++){
			new MyThread(errorQues.get(i)).start();
		}
		
	}
	private void getAppQbank(Message msg) {
		Qbank_String=msg.obj.toString();
		addBtn(Qbank_String);
	}
	private void showNoErrorDialog(){
		AlertDialog.Builder builder=new AlertDialog.Builder(mContext);
		builder.setTitle("提示");
		builder.setMessage("没有做错的题目");
		builder.setNegativeButton("确定",null);
		builder.create().show();
	}
	/**
	 * Builds one tab per ";" entry of the bank string. Each entry has the form type:label. The tab
	 * whose label matches the fixed string is selected by default and loads its categories.
	 */
	private void addBtn(String Qbank_String){
		String [] arr=Qbank_String.split(";");
		btnExes=new Button[arr.length];
		types=new String[arr.length];
		// The width is split evenly, e.g. a screen width of 720 with 3 banks gives each tab 240,
		// and weight 1 shares out any remainder.
		params=new LinearLayout.LayoutParams(WelcomeActivity.screenWidth/arr.length, LinearLayout.LayoutParams.WRAP_CONTENT);
		params.weight=1;
		for(int i=0;i<arr.length;i++){
			final Button btn=new Button(mContext);
			String[] arr2=arr[i].split(":");
			types[i]=arr2[0];
			btn.setText(arr2[1]);
			btn.setTextSize(16);
			btn.setTextColor(Color.BLACK);
			btn.setLayoutParams(params);
			btn.setBackgroundResource(R.drawable.white);
			btn.setId(BTN_ID+i);
			layout_addbtn.addView(btn);
			btnExes[i]=btn;
			if("高考题".equals(arr2[1])){
				btn.setTextColor(text_color);
				btn.setBackgroundResource(R.drawable.tab_bg01);
				TYPE=arr2[0];
				// If this tab was also the one chosen last time, the cached category string is
				// kept. Otherwise it is blanked so that setSubKnownpoint fetches the list for this
				// TYPE.
				if(ERROR_STATE==i){
					setSubKnownpoint();
				}
				else{
					Knowpoint_String="";
					setSubKnownpoint();
					
				}
				ERROR_STATE=i;
			}
			
			// The button's id gives its tab index. The lists and cached categories are reset, so
			// every click fetches that bank's categories again.
			btn.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					for(int i=0;i<btnExes.length;i++){
						if(btn.getId()==BTN_ID+i){
							setBtnBackground(BTN_COLOR+i);
							TYPE=types[i];
							mPdfOutlinesCount.clear();
							mPdfOutlines.clear();
							Knowpoint_String="";
							ERROR_STATE=i;
							setSubKnownpoint();
							break;
						}
						}
					
				}
			});
		}
		
	}
	/**
	 * Highlights the tab whose BTN_COLOR offset equals color and resets all the others. Any code
	 * outside BTN_COLOR to BTN_COLOR + length - 1 clears every tab.
	 */
	private void setBtnBackground(int color){
		int res1=R.drawable.white;
		int res2=R.drawable.tab_bg01;
		if(btnExes!=null){
			for(int i=0;i<btnExes.length;i++){
				if(color==BTN_COLOR+i){
					btnExes[i].setBackgroundResource(res2);
					btnExes[i].setTextColor(text_color);
				}
				else{
					btnExes[i].setBackgroundResource(res1);
					btnExes[i].setTextColor(Color.BLACK);
				}
			}
		}
			
	}
	private void setupView(View view) {
		btnSearch=(ImageButton)view.findViewById(R.id.btn_examerror_search);
		layout_addbtn=(LinearLayout)view.findViewById(R.id.llayout_examerror_addbtn);
		lvQueErr=(ListView)view.findViewById(R.id.lv_exemerror_category);
		
	}

	private void addListener() {

		btnSearch.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				Intent intent=new Intent();
				intent.setClass(mContext, QuestionSearchActivity.class);
				mContext.startActivity(intent);
			}
		});
		lvQueErr.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			
			@Override
			public void onItemClick(AdapterView<?> parent, View v, int position,
					long id) {
				// A row with children toggles its subtree. A leaf opens its questions, but only
				// when at least one question was filed under it.
				if(mPdfOutlinesCount.get(position).isMhasChild()){
					if (mPdfOutlinesCount.get(position).isExpanded()) {
						// 该分类已展开，点击后需要进行分类的折叠
						mPdfOutlinesCount.get(position).setExpanded(false);
						QuestionCategory pdfOutlineElement = mPdfOutlinesCount
								.get(position);
						// 获取子分类元素
						ArrayList<QuestionCategory> temp = new ArrayList<QuestionCategory>();
						// Collects the rows right after this one that are deeper than it, which is
						// every visible descendant. For example, the rows at level 1, 2 and 1
						// after a level-0 row go up to the next level-0 row.
						for (int i = position + 1; i < mPdfOutlinesCount.size()
								&& (pdfOutlineElement.getLevel() < mPdfOutlinesCount
										.get(i).getLevel()); i++) {
							temp.add(mPdfOutlinesCount.get(i));
						}
						// 将该分类下的子分类移除
						mPdfOutlinesCount.removeAll(temp);
						adapter.notifyDataSetChanged();
						return;
					}
					
					// 点击后的分类尚未展开，需要进行展开,并显示子分类
					mPdfOutlinesCount.get(position).setExpanded(true);
					int level = mPdfOutlinesCount.get(position).getLevel();
					int next = level + 1;
					int i = position;
					// Inserts only the direct children, as collapsed rows, right after the clicked
					// row and in the sorted order of mPdfOutlines.
					for (QuestionCategory e : mPdfOutlines) {
						if (e.getParent().equals(mPdfOutlinesCount.get(position).getId())) {
							e.setLevel(next);
							e.setExpanded(false);
							mPdfOutlinesCount.add(++i, e);
						}
					}
					adapter.notifyDataSetChanged();
				}
				else{
					if(mPdfOutlinesCount.get(position).getCategoryCount()!=0){
						Intent intent=new Intent();
						intent.setClass(mContext, QuestionShowErrorActivity.class);
						Bundle bundle=new Bundle();
						bundle.putString("questionid", mPdfOutlinesCount.get(position).getId());
						bundle.putString("question_title", mPdfOutlinesCount.get(position).getOutlineTitle());
						bundle.putInt("question_count", mPdfOutlinesCount.get(position).getCategoryCount());
						bundle.putSerializable("question_list",mPdfOutlinesCount.get(position).getQuestions());
						intent.putExtras(bundle);
						mContext.startActivity(intent);
					}
				}
			}
		});
		
	}
	
	/**
	 * Resets the per-instance state and loads the wrong questions. If they match the last load and
	 * the bank string is cached, the tabs are built at once. Otherwise banks is rebuilt through
	 * one network call per question.
	 */
	private void initView(View view) {
		index=0;
		mContext=ContextManager.getContextManager().getContext();
		dao=new QuestionErrorDao(mContext);
		setupView(view);
		addListener();
		initDialog();
		text_color=mContext.getResources().getColor(R.color.welcome_load);
		// The static lists would otherwise keep rows from an earlier instance, and setAdapter only
		// appends to the visible list.
		mPdfOutlines.clear();
		mPdfOutlinesCount.clear();
		errorQues=dao.getAllQues();
		if(errorQues==null||errorQues.isEmpty()){
			showNoErrorDialog();
		}
		else{
			// Builds the cache key from the question numbers, e.g. questions 12 and 15 give
			// "12;15;". A different order or set of questions counts as a change.
			String nos="";
			for(Question q:errorQues){
				nos+=q.getQuestionno()+";";
			}
			if(nos.equals(ErrorQue_Nos)&&Qbank_String!=null){
				addBtn(Qbank_String);
			}
			else{
				ErrorQue_Nos=nos;
				banks.clear();
				addErrorQuestion();
			}
		}
		
	}
	/**
	 * Worker thread that fetches the knowledge points of one question. It always posts exactly one
	 * message 3, so the reply count in getKnowpointByQueno can reach the question count.
	 */
	private class MyThread extends Thread {
			private Question question;
		public MyThread(Question question){
			this.question=question;
		}
		public void run() {
			String questionno=question.getQuestionno();
			String methodname = "GetKnowpointByQno";
			String soapAction = "http://203.0.113.1/" + methodname;
			String Result = methodname + "Result";
			SoapObject request = new SoapObject("http://203.0.113.1/",
					methodname);
			request.addProperty("questionno", questionno);
			SoapObject result = SoapUtil
					.callWebService(request,
							"http://video1.example:881/service1.asmx",
							soapAction);
			// 网络请求失败：仍然回复（没有知识点），回复数才能达到错题数
			if (result == null) {
				// The Bundle is empty, so getString returns null for KEY1. getKnowpointByQueno
				// then adds no entries and clears ErrorQue_Nos.
				mHandler.obtainMessage(3, new Bundle()).sendToTarget();
				return;
			}
			Message msg=Message.obtain();
			msg.what=3;
			Bundle data=new Bundle();
			data.putString(KEY1, result.getProperty(Result).toString());
			data.putString(KEY2, questionno);
			data.putString(KEY3, question.getIsHasVideo());
			msg.obj=data;
			mHandler.sendMessage(msg);
				
			}
		}
		/**
		 * Reuses a non-empty cached category string. Otherwise it shows the progress dialog and
		 * fetches the list for the current TYPE, which arrives as message 2.
		 */
		private void setSubKnownpoint() {
			if(Knowpoint_String!=null&&!"".equals(Knowpoint_String))
				setAdapter(Knowpoint_String);
			else{
				pd.show();
				new Thread(getAllKnownpoint1).start();
			}
		}
		/**
		 * Fetches the bank list for the fixed class and subject. The result string is handled as
		 * message 1 and becomes the tabs.
		 */
		private Runnable getAppQbank = new Runnable() {
			
			@Override
			public void run() {
				String methodname = "GetAppQbank";
				String soapAction = "http://203.0.113.1/" + methodname;
				String Result = methodname + "Result";
				SoapObject request = new SoapObject("http://203.0.113.1/",
						methodname);
				request.addProperty("classname", "高中");
				request.addProperty("subjectname", "数学");
				SoapObject result = SoapUtil
						.callWebService(request,
								"http://video1.example:881/service1.asmx",
								soapAction);
				// On failure message 4 is posted.
				if (result != null) {
					Message msg = Message.obtain();
					msg.what = 1;
					msg.obj = result.getProperty(Result);
					mHandler.sendMessage(msg);
				} else {
					mHandler.sendEmptyMessage(4);
				}
				
			}
		};
		/**
		 * Reads TYPE when it runs, so it fetches the categories of the tab selected at that
		 * moment.
		 */
		private Runnable getAllKnownpoint1 = new Runnable() {
			
			@Override
			public void run() {
				String methodname = "GetAllKnownpoint1";
				String soapAction = "http://203.0.113.1/" + methodname;
				String Result = methodname + "Result";
				SoapObject request = new SoapObject("http://203.0.113.1/",
						methodname);
				request.addProperty("type", TYPE);
				SoapObject result = SoapUtil
						.callWebService(request,
								"http://video1.example:881/service1.asmx",
								soapAction);
				if (result != null) {
					Message msg = Message.obtain();
					msg.what = 2;
					msg.obj = result.getProperty(Result);
					mHandler.sendMessage(msg);
				} else {
					mHandler.sendEmptyMessage(4);
				}
			}
		};
		/**
		 * The layout is inflated without a parent. initView then starts either the loads or the
		 * cached path.
		 */
		@Override
		public View onCreateView(LayoutInflater inflater, ViewGroup container,
				Bundle savedInstanceState) {
			View view=inflater.inflate(R.layout.fragment_examerror, null);
			initView(view);
			return view;
		}
}
