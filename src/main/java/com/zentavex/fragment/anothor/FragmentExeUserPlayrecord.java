/*
 * Shows the locally stored playback records in a grid with a thumbnail for each record, and lets
 * the user clear them all or close the screen. onCreateView inflates the layout and calls
 * initView, which finds the views, wires the listeners and then reads the records from the DAO. A
 * non-empty list gets an adapter, while a null or empty one shows a notice dialog instead. The
 * records list and the adapter are static, so the clear handler and the image callbacks reach them
 * through those fields and check each for null first.
 */
package com.zentavex.fragment.anothor;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.ImageButton;

import com.zentavex.adapter.QuestionPlayRecordAdapter;
import com.zentavex.database.QuestionPlayRecordDao;
import com.zentavex.entity.QuestionPlayRecord;
import com.zentavex.iaskuseniormath.R;
import com.zentavex.iaskuseniormath.WelcomeActivity;
import com.zentavex.manager.ContextManager;
import com.zentavex.service.AsyncImageLoader;

import java.util.ArrayList;

public class FragmentExeUserPlayrecord extends Fragment
{
	private ImageButton btnBack;//返回按钮
	private GridView gvPlayReord;//播放记录列表
	private ImageButton btnClear;//清除按钮
	
	private QuestionPlayRecordDao recordDao;//数据操作对象
	private Context mContext;//上下文对象
	
	/**
	 * Static so the image callbacks can refresh the grid; it stays null when no records were
	 * found, which is why every use checks it first.
	 */
	public static QuestionPlayRecordAdapter adapter;//适配器
	
	/**
	 * Rows behind the grid. The clear handler empties this same list in place, so the adapter sees
	 * the change when notified.
	 */
	public static ArrayList<QuestionPlayRecord> records;//本地播放记录
	
	/**
	 * 获得控件管理器
	 * 
	 * @param view
	 */
	private void setupView(View view)
	{
		btnBack = (ImageButton)view.findViewById(R.id.btn_examuser_playrecord_back);
		gvPlayReord = (GridView)view.findViewById(R.id.gv_examuser_playrecord);
		btnClear = (ImageButton)view.findViewById(R.id.btn_examuser_playrecord_clear);
	}
	
	/**
	 * 控件监听器
	 */
	private void addListener()
	{
		//返回按钮
		btnBack.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				// Removing this fragment through its manager closes the screen; no back stack
				// entry is added here.
				FragmentTransaction ft = getFragmentManager().beginTransaction();
				ft.remove(FragmentExeUserPlayrecord.this);
				ft.commit();
			}
		});
		
		//清空记录按钮
		btnClear.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
				builder.setTitle("提示");
				builder.setMessage("清除所有的播放记录?");
				builder.setPositiveButton("确定", new DialogInterface.OnClickListener()
				{
					@Override
					public void onClick(DialogInterface dialog, int which)
					{
						// Stored records are cleared first, then the in-memory list, and the grid
						// is refreshed only if an adapter was ever built.
						recordDao.clearRecords();
						//没有记录时列表和适配器可能尚未创建
						if(records != null)
						{
							records.clear();
						}
						if(adapter != null)
						{
							adapter.notifyDataSetChanged();
						}
					}
				});
				builder.setNegativeButton("取消", null);
				builder.create().show();
			}
		});
	}
	
	/**
	 * 显示没有记录的提示框
	 */
	private void showNoRecordDialog()
	{
		AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
		builder.setTitle("提示");
		builder.setMessage("没有播放记录");
		builder.setNegativeButton("确定", null);
		builder.create().show();
	}
	
	/**
	 * 初始化视图
	 * 
	 * @param view
	 */
	private void initView(View view)
	{
		// Context and activity come from the shared manager, not from the fragment's own host.
		mContext = ContextManager.getContextManager().getContext();
		recordDao = new QuestionPlayRecordDao(mContext);
		final Activity activity = ContextManager.getContextManager().getActivity();
		setupView(view);
		// Listeners are wired before the records load, so the clear button also responds when the
		// list is empty.
		addListener();
		
		records = recordDao.getPlayRecords();
		
		if(records != null && !records.isEmpty())
		{
			for(int i = 0; i < records.size(); i++)
			{
				// A new loader is made for each record. It saves into a "/playrecord/" folder and
				// scales images to half the screen width, e.g. 360 px on a 720 px wide screen.
				AsyncImageLoader loader = new AsyncImageLoader(activity);
				loader.setSaveDir("/playrecord/");
				loader.setNewBmpWidth(WelcomeActivity.screenWidth / 2);
				final QuestionPlayRecord qpr = records.get(i);
				// Thumbnail address is the record's question number with ".jpg" appended.
				String webimgpath = "http://www.edu.example/videoimg/" + qpr.getQuestionno() + ".jpg";
				System.out.println(webimgpath);
				// loadImage may return a bitmap at once. Otherwise the callback sets it later and
				// refreshes the grid, and it checks the adapter for null because the adapter is
				// assigned only after this loop.
				Bitmap bmp = loader.loadImage(webimgpath, new AsyncImageLoader.Callback()
				{
					@Override
					public void imageLoaded(String imgPath, Bitmap bitmap)
					{
						if(bitmap != null)
						{
							qpr.setBitmap(bitmap);
							if(adapter != null)
							{
								adapter.notifyDataSetChanged();
							}
						}
					}
				});
				
				if(bmp != null)
				{
					qpr.setBitmap(bmp);
				}
			}
			// Built after every record's load has started, so bitmaps returned immediately are
			// already on their records.
			adapter = new QuestionPlayRecordAdapter(mContext, records);
			gvPlayReord.setAdapter(adapter);
		}
		else
		{
			showNoRecordDialog();
		}
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		// Inflated with a null parent, so layout params from the container are not applied.
		View view = inflater.inflate(R.layout.fragment_examuser_playrecord, null);
		initView(view);
		return view;
	}
}
