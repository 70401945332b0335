package com.zentavex.constant;

/**
 * 全局标志与常量
 */
public class Constants {
	// 用户是否已登录
	public static boolean USER_ISLOGIN = false;
	// 用户是否为会员（有效期未过）
	public static boolean USER_IS_VIP = false;
	// 用户是否为首次登录（刚注册）
	public static boolean USER_LOGIN_FIRST = false;
	// 是否已支付成功
	public static boolean PAY_OFF = false;
	// 视频是否从播放记录打开
	public static boolean IS_PLAYRECORD = false;
	// 是否由用户手动检查更新
	public static boolean isNeedCheckUpdate = false;
	// 首页广告栏高度，图片加载后改为图片高度
	public static int BANNER_HEIGHT = 200;
	// 搜索的题型列表
	public static String[] questionType = { "全部题型", "单选题", "多选题", "填空题", "解答题" };
}
