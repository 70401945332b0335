/*
 * Backs a list of recommended apps, where each row shows an item's image resource, its app name,
 * and a description built from that same name plus a fixed suffix. getView inflates a row layout
 * only when the list offers no recycled view. It caches the three child views in a ViewHolder
 * stored as the row's tag, then rebinds all three on every call, so a reused row never keeps an
 * earlier item's icon or text.
 */
package com.zentavex.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.zentavex.entity.AppRecommend;
import com.zentavex.iaskuseniormath.R;

import java.util.ArrayList;

public class AppRecommendAdapter extends BaseAdapter {
	
	
	private LayoutInflater infalter;
	
	/**
	 * This is the caller's list itself, read again by getCount and getView on each call, so its
	 * size must match what the list view was last told.
	 */
	private ArrayList<AppRecommend> data;
	
	public AppRecommendAdapter(Context context,ArrayList<AppRecommend> data){
		infalter=LayoutInflater.from(context);
		
		this.data=data;
	}
	
	

	@Override
	public int getCount() {

		return data.size();
	}

	@Override
	public Object getItem(int position) {

		return data.get(position);
	}

	@Override
	public long getItemId(int position) {

		// The row index doubles as the id, so an item's id changes if the list is reordered.
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder=null;
		
		if(convertView==null){
			convertView=infalter.inflate(R.layout.apprecommend_item, null);
			
			holder=new ViewHolder();
			holder.icon=(ImageView) convertView.findViewById(R.id.iv_apprecommend_icon);
			holder.textName=(TextView) convertView.findViewById(R.id.tv_apprecommend_name);
			holder.textDescribe=(TextView) convertView.findViewById(R.id.tv_apprecommend_describe);
			
			// The tag lets the else branch get the cached views back without calling findViewById
			// again on a reused row.
			convertView.setTag(holder);
		}else{
			holder=(ViewHolder) convertView.getTag();
		}
		AppRecommend ar=data.get(position);
		holder.icon.setImageResource(ar.getImgResId());
		holder.textName.setText(ar.getAppname());
		holder.textDescribe.setText(ar.getAppname()+"客户端");
		
		return convertView;
	}
	
	
	private class ViewHolder{
		ImageView icon;
		TextView textName;
		TextView textDescribe;
	}

}
