package com.zentavex.constant;

import android.graphics.Bitmap;

/**
 * 答题板共用的屏幕尺寸与试题截图
 */
public class QuestionShow {
	// 屏幕宽度
	public static int wwidth;
	// 屏幕高度
	public static int hheight;
	// 试题截图的高度
	public static int h_minute;
	// 答题板开始时的试题截图
	public static Bitmap questionbt;
}
