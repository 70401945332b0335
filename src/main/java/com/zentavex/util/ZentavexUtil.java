/*
 * Static helpers that share no state: a VIP payment prompt that opens the pay screen, an empty
 * EditText check, a shallow map copy, an installed-package check, Base64 decoding to GBK or UTF-8
 * text, URL encoding, seconds-to-clock formatting and width-based bitmap scaling.
 */
package com.zentavex.util;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.util.Base64;
import android.widget.EditText;

import com.zentavex.iaskuseniormath.MainTabActivity;
import com.zentavex.iaskuseniormath.UserOnlinePayActivity;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Map;

public class ZentavexUtil {

	/**
	 * 显示对话框，提示用户付费以读取
	 * @param context
	 */
	public static void showPayDialog(final Context context) {
		AlertDialog.Builder builder = new AlertDialog.Builder(context);
		builder.setTitle("提示");
		builder.setMessage("你的账户使用已经到期，想要继续使用需要购买VIP，是否支付?");
		builder.setPositiveButton("是", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				Intent intent = new Intent();
				intent.setClass(context, UserOnlinePayActivity.class);
				// The static MainTabActivity.username is read when the button is clicked, not when
				// the dialog is built.
				intent.putExtra("userid", MainTabActivity.username);
				context.startActivity(intent);
			}

		});
		// A null listener means "否" only dismisses the dialog.
		builder.setNegativeButton("否", null);
		builder.create().show();
	}

	

	/**
	 * 判断EditText控件内容是否为空
	 * @param et
	 * @return
	 */
	public static boolean isEmptyEt(EditText et){
		// Whitespace counts as content, so " " returns false.
		if(et == null || "".equals(et.getText().toString())){
			return true;
		}
		
		return false;
	}
	
	/**
	 * 复制MAP对象（浅复制）
	 * @param map
	 * @return
	 */
	public static Map<String,Object> cloneMap(Map<String,Object> map){
		Map<String,Object> map2 = new HashMap<String,Object>();
		for(Map.Entry<String,Object> obj : map.entrySet()){
			map2.put(obj.getKey(), obj.getValue());
		}
		return map2;
	}
	
	/**
	 * 判断是否安装应用
	 * @param context
	 * @param packageName
	 * @return
	 */
	public static boolean containsApp(Context context,String packageName){
		try {
			// A package that is not installed throws NameNotFoundException, which ends at return
			// false.
			PackageInfo pi = context.getPackageManager().getPackageInfo(packageName, PackageManager.GET_ACTIVITIES);
			if(pi != null){
				return true;
			}
		} catch (PackageManager.NameNotFoundException e) {
		}
		return false;
	}
	
	
	public static String decodeStringGBK(String message) {

		// Malformed input throws IllegalArgumentException; the fallback
		// covers only an unsupported charset.
		byte[] bytes = Base64.decode(message, Base64.DEFAULT);
		String str = null;
		try {
			str = new String(bytes, "gbk");
		} catch (UnsupportedEncodingException e) {
			str = message;
		}
		return str;

	}
	public static String encodeString(String message) {

		try {
			// URLEncoder turns spaces into "+". If the charset were unsupported, the input would
			// be returned unchanged.
			message = URLEncoder.encode(message, "utf-8");
		} catch (UnsupportedEncodingException e) {

		}
		return message;

	}
	public static String parseTime(String ss) {

		// A non-numeric string throws NumberFormatException. Hours are dropped and shown as "00":
		// 3725 seconds gives minute (62 % 60) = 2 and second 5, so the result is "00:02:05".
		int sss = Integer.parseInt(ss);
		int minute = (sss / 60) % 60;
		// 分钟位 分钟的个位数

		int second = (sss) % 60;
		// 秒钟位 秒钟个位数

		if (minute < 10) {
			ss = "0" + minute;
		} else {
			ss = minute + "";
		}
		ss = "00" + ":" + ss;
		if (second < 10) {
			ss += ":" + "0" + second;
		}

		else {
			ss += ":" + second;
		}
		return ss;

	}
	public static String decodeStringUTF8(String message) {

		// Base64.DEFAULT accepts input with line breaks; malformed input throws
		// IllegalArgumentException.
		byte[] bytes = Base64.decode(message, Base64.DEFAULT);
		String str = null;
		try {
			str = new String(bytes, "utf-8");
		} catch (UnsupportedEncodingException e) {
			str = message;
		}
		return str;

	}

	public static Bitmap getScaledBitmap(Bitmap oldBmp, int newWidth) {

		Bitmap newbitmap;
		int width = oldBmp.getWidth();
		int height = oldBmp.getHeight();
		float ratio = (float) height / width;
		// The height keeps the aspect ratio: 400x300 scaled to width 200 gives ratio 0.75 and
		// height 150.
		int newHeight = Math.round(newWidth * ratio);
		// filter false does no bilinear filtering, which is faster but rougher when shrinking.
		newbitmap = Bitmap.createScaledBitmap(oldBmp, newWidth, newHeight, false);
		// The input bitmap is recycled, so callers must not use it after this call.
		oldBmp.recycle();
		return newbitmap;
	}


}
