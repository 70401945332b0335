package com.zentavex.iaskuseniormath;

/**
 * 自动生成的apk设置檔
 * Automatic generated APK setting file
 *
 */
public final class BuildConfig
{
	public final static boolean DEBUG = true;
}
