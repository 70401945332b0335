/*
 * Shows a fixed list of twelve recommended apps and offers to download the one tapped. initApps
 * builds AppRecommend entries from three parallel static arrays, and addListener gives them to
 * AppRecommendAdapter. A row tap looks the entry up by position and opens a confirm dialog.
 * Confirming sends an ACTION_VIEW intent for a download address that ends in that app's apk file
 * name. Back removes this fragment.
 */
package com.zentavex.fragment.anothor;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageButton;
import android.widget.ListView;

import com.zentavex.adapter.AppRecommendAdapter;
import com.zentavex.entity.AppRecommend;
import com.zentavex.iaskuseniormath.R;
import com.zentavex.manager.ContextManager;

import java.util.ArrayList;

public class FragmentExeUserApprecommend extends Fragment {

	private ImageButton btnBack;
	private ListView lvAppRecommend;
	private Context mContext;
	private ArrayList<AppRecommend> apps = new ArrayList<AppRecommend>();
	/**
	 * resIds, appnames and apkNames are matched by index, so entry i in each array describes the
	 * same app; reordering one array without the others mismatches icon, name and file.
	 */
	private static final int[] resIds = {
		R.drawable.gaozhongwuli, R.drawable.gaozhonghuaxue, R.drawable.gaozhongshengwu,
		R.drawable.gaozhonglishi, R.drawable.gaozhongdili, R.drawable.gaozhongzhengzhi,
		R.drawable.chuzhongshuxue, R.drawable.chuzhongwuli, R.drawable.chuzhonghuaxue,
		R.drawable.chuzhongkexue, R.drawable.xiaoxueshuxue, R.drawable.xiaoxueyuwen
	};
	
	private static final String[] appnames = {
		"学友高中物理", "学友高中化学", "学友高中生物",
		"学友高中历史", "学友高中地理", "学友高中政治",
		"学友初中数学", "学友初中物理", "学友初中化学",
		"学友初中科学", "学友小学奥数", "学友小学语文"
	};
	
	private static final String[] apkNames = {
		"wkgzwl.apk", "wkgzhx.apk", "wkgzsw.apk",
		"wkgzls.apk", "wkgzdl.apk", "wkgzzz.apk",
		"wkczsx.apk", "wkczwl.apk", "wkczhx.apk",
		"wkczkx.apk", "wkxxas.apk", "wkxxyw.apk"
	};
	
	/**
	 * The loop is bounded by resIds alone, so appnames or apkNames being shorter would throw
	 * ArrayIndexOutOfBoundsException. Index 0, for example, yields the gaozhongwuli icon with apk
	 * name "wkgzwl.apk".
	 */
	private void initApps() {
		for (int i = 0; i < resIds.length; i++) {
			AppRecommend ar = new AppRecommend();
			ar.setImgResId(resIds[i]);
			ar.setAppname(appnames[i]);
			ar.setApkname(apkNames[i]);
			apps.add(ar);
		}
	}
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_examuser_apprecommend, 
				null);
		initView(view);
		return view;
	}
	
	private void setupView(View view) {
		btnBack = (ImageButton) view.findViewById(R.id.btn_examuser_apprecommend_back);
		lvAppRecommend = (ListView) view.findViewById(R.id.lv_examuser_apprecommend);
	}
	
	private void initView(View view) {
		mContext = ContextManager.getContextManager().getContext();
		// initApps runs before addListener so the adapter receives the filled list.
		initApps();
		setupView(view);
		addListener();
	}
	
	private void addListener() {
		btnBack.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				FragmentTransaction ft = getFragmentManager().beginTransaction();
				ft.remove(FragmentExeUserApprecommend.this);
				ft.commit();
			}
		});
		
		lvAppRecommend.setAdapter(new AppRecommendAdapter(mContext, apps));
		
		lvAppRecommend.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int pos, long id) {
				// Gives the tapped row a new background before the dialog appears.
				view.setBackgroundResource(R.drawable.login_bg);
				final AppRecommend ar = apps.get(pos);
				showDownLoadDilaog(ar);
			}
		});
	}
	
	private void showDownLoadDilaog(final AppRecommend ar) {
		AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
		builder.setMessage("开始下载应用\"" + ar.getAppname() + "\"?");
		builder.setPositiveButton("确定", new DialogInterface.OnClickListener() {
			
			@Override
			public void onClick(DialogInterface dialog, int which) {
				Intent intent = new Intent();         
                intent.setAction("android.intent.action.VIEW");  
                // The apk name is appended to a fixed update path, so index 0 produces an address
                // ending in "/update/wkgzwl.apk"; the system then opens it in whatever activity
                // handles VIEW for that address.
                Uri content_url = Uri.parse("http://video.service.example"
                		+ ":189/update/" + ar.getApkname());   
                intent.setData(content_url);  
                startActivity(intent);  
			}
		});
		// A null listener means Cancel just closes the dialog, as AlertDialog buttons do by
		// default.
		builder.setNegativeButton("取消", null);
		builder.create().show();
	}

}
