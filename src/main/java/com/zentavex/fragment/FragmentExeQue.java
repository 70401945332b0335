/*
 * Builds a row of question-bank tabs from a server string and, below it, a collapsible tree of
 * knowledge points for the selected bank, fetching both over SOAP on worker threads and delivering
 * them through mHandler. The bank string is cached in static Qbank_String and parsed by addBtn,
 * which creates one button per entry and selects a starting tab; selecting a tab sets TYPE and
 * loads that bank's points through setSubKnownpoint1. queCategories holds every point of the bank,
 * while queCategoriesCount holds the rows currently visible, starting with the level-0 points. Row
 * taps expand or collapse nodes by inserting or removing rows, and leaves that have questions open
 * QuestionShowActivity.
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
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Toast;

import com.zentavex.adapter.TreeViewAdapter;
import com.zentavex.entity.QuestionCategory;
import com.zentavex.iaskuseniormath.QuestionSearchActivity;
import com.zentavex.iaskuseniormath.QuestionShowActivity;
import com.zentavex.iaskuseniormath.R;
import com.zentavex.iaskuseniormath.WelcomeActivity;
import com.zentavex.manager.ContextManager;
import com.zentavex.manager.ZentavexManager;
import com.zentavex.util.SoapUtil;

import java.util.ArrayList;
import java.util.Collections;

import org.ksoap2.serialization.SoapObject;

public class FragmentExeQue extends Fragment {
	
	/**
	 * Button i gets id 1101 + i and highlight code 1201 + i, so the
	 * two ranges stay apart while there are fewer than 100 buttons.
	 */
	private static final int BTN_ID = 1101;
	private static final int BTN_COLOR = 1201;
	
	/**
	 * Parallel arrays indexed by tab position: btnExes[i] is the button and types[i] the bank code
	 * sent as TYPE when that tab is chosen.
	 */
	private Button[]btnExes;
	private String[] types;
	
	/**
	 * Static caches of the last raw server strings; a non-empty value skips the matching web call
	 * when the view is rebuilt.
	 */
	private static String Qbank_String;
	private static String KnowPoint_String;
	
	private Context mContext;
	private LinearLayout layoutAddBtn;
	private ListView lvQueCategory;
	private ImageButton btnSearch;
	private TreeViewAdapter adapter;

    private LinearLayout.LayoutParams params;
    private int text_color;

    private ProgressDialog pd;
    
    /**
     * queCategoriesCount is the visible, flattened tree that the adapter draws, and queCategories
     * is the full list it expands from; both are cleared in initView and on each tab click.
     */
    private static ArrayList<QuestionCategory> queCategoriesCount = new ArrayList<QuestionCategory>();
    private static ArrayList<QuestionCategory> queCategories = new ArrayList<QuestionCategory>();
    
    /**
     * Bank code of the selected tab, sent as the type parameter by getAllKnownpoint1 and passed on
     * to QuestionShowActivity.
     */
    public static String TYPE;
    
    /**
     * Index of the selected tab, -1 until one has been chosen; static so a rebuilt view reselects
     * the same tab.
     */
    private static int QUE_STATE = -1;

    private Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
				case 1:
                    getAppQbank(msg);
					break;
				case 2:
                    getAllKnowpoint(msg);
					break;
				case 3: // 获取失败
					pd.dismiss();
					Toast.makeText(mContext, "数据获取失败", Toast.LENGTH_SHORT).show();
					break;
			}
		}
	};
	
	private void initDialog() {
		pd = new ProgressDialog(mContext);
		pd.setMessage("正在加载...");
	}
	
	/**
	 * Parses the whole bank into queCategories and appends only the level-0 entries to the visible
	 * list, so the tree opens fully collapsed; callers clear the visible list first.
	 */
	private void setAdapter(String value) {
		queCategories = ZentavexManager.getQueCategories(value);
		for(int i = 0; i < queCategories.size(); i++) {
			if(queCategories.get(i).getLevel() == 0) {
				queCategoriesCount.add(queCategories.get(i));
			}
		}
		// Sorting happens after the roots are copied, so root rows keep the parsed order, while
		// children inserted on expand follow the sorted order.
		Collections.sort(queCategories);
		adapter = new TreeViewAdapter(mContext, queCategoriesCount);
		lvQueCategory.setAdapter(adapter);
	}
	
	private void getAllKnowpoint(Message msg) {
		pd.dismiss();
		// Cached so that a rebuilt view can rebuild the tree from this string without calling the
		// service again.
		KnowPoint_String = msg.obj.toString();
		setAdapter(KnowPoint_String);
	}
	
	private Runnable getAllKnownpoint1 = new Runnable() {
        @SuppressWarnings("deprecation")
		@Override
		public void run() {
			String methodname =  "GetAllKnownpoint1";
			String soapAction =  "http://203.0.113.10/" + methodname;
			String resultLog = methodname + "Result";
			String url = "http://video1.exam.example:881/service1.asmx";
			SoapObject req = new SoapObject("http://203.0.113.10/", methodname);
			req.addProperty("type", TYPE);
			SoapObject res = SoapUtil.callWebService(req, url, soapAction);
			if(res!=null) {
				Message msg = Message.obtain();
				msg.what = 2;
				msg.obj = res.getProperty(resultLog);
				mHandler.sendMessage(msg);
			} else {
				mHandler.sendEmptyMessage(3);
			}
		}
	};
	
	/**
	 * Leaves the dialog up; it is dismissed when the knowledge-point result or a failure message
	 * arrives.
	 */
	private void getAppQbank(Message msg) {
		Qbank_String = msg.obj.toString();
		addBtn(Qbank_String);
	}
	
	private void addBtn(String Qbank_String) {
		// Expects entries separated by ';', each written as code:label; e.g. "a:X;b:Y" gives two
		// tabs with types a and b and labels X and Y. An entry without ':' throws
		// ArrayIndexOutOfBoundsException at arr2[1].
		String[] arr = Qbank_String.split(";");
		// Each tab gets an equal share of the screen width, e.g. 720 px over 3 entries is 240 px
		// each, and weight 1 lets the tabs stretch to fill the row.
		params = new LinearLayout.LayoutParams(WelcomeActivity.screenWidth/arr.length, LinearLayout.LayoutParams.WRAP_CONTENT);
		params.weight = 1;
		btnExes = new Button[arr.length];
		types = new String[arr.length];
		for(int i = 0; i < arr.length; i++) {
			final Button btn = new Button(mContext);
			String[] arr2 = arr[i].split(":");
			types[i] = arr2[0];
			btn.setText(arr2[1]);
			btn.setTextSize(16);
			btn.setTextColor(Color.BLACK);
			btn.setLayoutParams(params);
			btn.setBackgroundResource(R.drawable.white);
			// The id 1101 + i lets the click listener recover the tab index from the view.
			btn.setId(i+BTN_ID);
			layoutAddBtn.addView(btn);
			btnExes[i] = btn;
			// On first display the tab whose label equals 高考题 is chosen; after that the stored
			// index is used. The chosen tab is highlighted and its points are loaded immediately.
			if (QUE_STATE == -1) {
				if("高考题".equals(arr2[1])) {
					btn.setTextColor(text_color);
					btn.setBackgroundResource(R.drawable.tab_bg01);
					TYPE = arr2[0];
					setSubKnownpoint1();
					QUE_STATE = i;
				}
			} else {
				if(i == QUE_STATE) {
					btn.setTextColor(text_color);
					btn.setBackgroundResource(R.drawable.tab_bg01);
					TYPE = arr2[0];
					setSubKnownpoint1();
					QUE_STATE = i;
				}
			}
			
			
			// Finds this button's index by matching ids, then clears the cached point string and
			// both lists so that setSubKnownpoint1 has to fetch again for the new TYPE.
			btn.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					for (int i = 0; i < btnExes.length; i++) {
						if(btn.getId() == i+BTN_ID) {
							QUE_STATE = i;
							setBtnBackground(i+BTN_COLOR);
							TYPE = types[i];
							pd.show();
							KnowPoint_String = "";
							queCategoriesCount.clear();
							queCategories.clear();
							setSubKnownpoint1();
							break;
						}
					}
				}
			});
		}
	}
	
	/**
	 * Fetches only when no point string is cached; otherwise it rebuilds the tree from the cached
	 * string.
	 */
	private void setSubKnownpoint1() {
		if(KnowPoint_String == null || "".equals(KnowPoint_String)) {
			pd.show();
			new Thread(getAllKnownpoint1).start();
		} else {
			setAdapter(KnowPoint_String);
		}
	}
	
	/**
	 * Highlights the tab whose code equals i + 1201 and resets all the others; e.g. code 1202
	 * highlights btnExes[1]. The null check matters because the tabs exist only after addBtn has
	 * run.
	 */
	private void setBtnBackground(int color) {
		int res1 = R.drawable.white;
		int res2 = R.drawable.tab_bg01;
		
		if (btnExes != null) {
			for(int i = 0; i < btnExes.length; i++) {
				if(color == i + BTN_COLOR) {
					btnExes[i].setBackgroundResource(res2);
					btnExes[i].setTextColor(text_color);
				} else {
					btnExes[i].setBackgroundResource(res1);
					btnExes[i].setTextColor(Color.BLACK);
				}
			}
		}
	}
	
	/**
	 * Requests the bank list; the raw result reaches addBtn through message 1.
	 */
	private Runnable getAppQbank = new Runnable() {
        @Override
		public void run() {
			String METHOD_NAME="GetAppQbank";
			String SOAP_ACTION = "http://203.0.113.10/" + METHOD_NAME;
			String RESULT_LOG = "GetAppQbankResult";
			SoapObject req = new SoapObject("http://203.0.113.10/", METHOD_NAME);
			req.addProperty("classname","高中");
			req.addProperty("subjectname","数学");
			SoapObject res = SoapUtil.callWebService(req, "http://video1.exam.example:881/service1.asmx", SOAP_ACTION);
			if(res != null) {
				Message msg = Message.obtain();
				msg.what = 1;
				msg.obj = res.getProperty(RESULT_LOG);
				mHandler.sendMessage(msg);
			} else {
				mHandler.sendEmptyMessage(3);
			}
		}
	};

	private void setupView(View view){
		layoutAddBtn = (LinearLayout) view.findViewById(R.id.layout_examque_addbtn);
		lvQueCategory = (ListView) view.findViewById(R.id.lv_exeque_category);
        btnSearch = (ImageButton) view.findViewById(R.id.btn_examque_search);
	}
	
	private void addListener() {
        btnSearch.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent();
                intent.setClass(mContext, QuestionSearchActivity.class);
                mContext.startActivity(intent);
            }
        });
		lvQueCategory.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				// Only rows flagged as having children toggle; other rows are treated as leaves.
				if(queCategoriesCount.get(position).isMhasChild()) {
					if(queCategoriesCount.get(position).isExpanded()) {
						// collapse: drop all deeper entries that follow this node
						queCategoriesCount.get(position).setExpanded(false);
						QuestionCategory pdfOutlineElement = queCategoriesCount.get(position);
						ArrayList<QuestionCategory> temp = new ArrayList<QuestionCategory>();
						int i = position + 1;
						// Stops at the first row at the same or a shallower level, so exactly this
						// node's visible subtree is collected; e.g. a level-0 node followed by
						// rows at levels 1, 2, 1, 0 collects the three deeper rows.
						while(i < queCategoriesCount.size() && pdfOutlineElement.getLevel() < queCategoriesCount.get(i).getLevel()) {
							temp.add(queCategoriesCount.get(i));
							i++;
						}
						queCategoriesCount.removeAll(temp);
						adapter.notifyDataSetChanged();
						return;
					} else {
						// expand: insert direct children right after this node
						queCategoriesCount.get(position).setExpanded(true);
						int level = queCategoriesCount.get(position).getLevel();
						int i = 1;
						level = level + 1;
						for(QuestionCategory pdfOutlineElement : queCategories) {
							// Children are matched by parent id while scanning the full list in
							// sorted order; each one is given level + 1, marked collapsed and
							// inserted right after the previous one, so they keep that order
							// beneath the node.
							if(pdfOutlineElement.getParent().equals(queCategoriesCount.get(position).getId())) {
								pdfOutlineElement.setLevel(level);
								pdfOutlineElement.setExpanded(false);
								queCategoriesCount.add(position+i, pdfOutlineElement);
								i++;
							}
						}
						adapter.notifyDataSetChanged();
					}
				} else {
					// Leaves with a zero count do nothing; the others pass the bank code, point
					// id, title and count to QuestionShowActivity.
					if(queCategoriesCount.get(position).getCategoryCount() != 0) {
						Intent intent = new Intent();
						intent.setClass(mContext, QuestionShowActivity.class);
						Bundle bundle = new Bundle();
						bundle.putString("question_bank", TYPE);
						bundle.putString("question_kpoint", queCategoriesCount.get(position).getId());
						bundle.putString("question_title", queCategoriesCount.get(position).getOutlineTitle());
						bundle.putInt("question_count", queCategoriesCount.get(position).getCategoryCount());
						intent.putExtras(bundle);
						mContext.startActivity(intent);
					}
				}
			}
		});
	}

	private void initView(View view){
		mContext = ContextManager.getContextManager().getContext();
		text_color = mContext.getResources().getColor(R.color.welcome_load);
		setupView(view);
        addListener();
		initDialog();
		// Cleared before any load, so the visible tree is rebuilt from the roots of the selected
		// bank.
		queCategories.clear();
		queCategoriesCount.clear();
		
        // A cached bank string builds the tabs immediately; otherwise the fetch posts message 1
        // and addBtn runs from the handler.
        if(Qbank_String == null || "".equals(Qbank_String)) {
        	pd.show();
            new Thread(getAppQbank).start();
        } else {
        	addBtn(Qbank_String);
        }
        
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_examque, null);
		
		initView(view);
		return view;
	}

}
