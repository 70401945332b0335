/*
 * Turns server responses into entity lists for the screens: provinces, banners, price cards, home
 * videos, user info, question lists, category trees and exam papers. Most methods strip known
 * XML-like tags with chained String.replace calls, turning record ends and field ends into
 * separator characters. They then split the text and read fields by position, so field order in
 * the response decides which value lands where. Some methods also attach bitmaps, from bundled
 * assets or through an AsyncImageLoader whose callback can fill the bitmap into an already
 * returned map or object. Banner parsing writes Constants.BANNER_HEIGHT, and several methods read
 * WelcomeActivity.screenWidth, which must be set before they are called.
 */
package com.zentavex.manager;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.widget.Toast;

import com.zentavex.constant.Constants;
import com.zentavex.database.QuestionErrorDao;
import com.zentavex.entity.AppPrice;
import com.zentavex.entity.ExamPaper;
import com.zentavex.entity.ExamPaperProvince;
import com.zentavex.entity.ExamQuestion;
import com.zentavex.entity.Question;
import com.zentavex.entity.QuestionCategory;
import com.zentavex.entity.QuestionHomeVideo;
import com.zentavex.entity.QuestionVideoItem;
import com.zentavex.entity.UserInfo;
import com.zentavex.iaskuseniormath.WelcomeActivity;
import com.zentavex.service.AsyncImageLoader;
import com.zentavex.util.ZentavexUtil;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import net.sourceforge.pinyin4j.PinyinHelper;

public class ZentavexManager {
	// 定义了视频导航界面需要显示的视频数量
	private static int VIDEO_NUM = 6;
	/**
	 * Font sizes for the three category tree levels: TEXT_SIZE1 for level 0, TEXT_SIZE2 for level
	 * 1, TEXT_SIZE3 for level 2, used by both category parsers.
	 */
	private static final int TEXT_SIZE1 = 14;
	private static final int TEXT_SIZE2 = 13;
	private static final int TEXT_SIZE3 = 12;

	/**
	 * 由字符串（可能含有非拼音汉字）获得他的汉字拼音首字母，如果是拼音，则调用的方法返回null，不作处理
	 */
	public static String getPinYinHeadChar(String word) {
		// Builds the result one character at a time: for a Chinese character pinyin4j returns its
		// readings, and the first letter of the first reading is kept. Any character with no
		// reading (null array) is copied as is, so "北京a" gives "bja"; word must not be null.
		String convert = "";
		for (int j = 0; j < word.length(); j++) {
			char word2 = word.charAt(j);
			String[] pinyinArray = PinyinHelper.toHanyuPinyinStringArray(word2);
			if (pinyinArray != null) {
				convert += pinyinArray[0].charAt(0);
			} else {
				convert += word2;
			}
		}
		return convert;
	}

	/**
	 * Input is "total,province|total,province|..."; every entry must contain a comma or a[1]
	 * throws ArrayIndexOutOfBoundsException.
	 */
	public static ArrayList<ExamPaperProvince> getAllExamByProvice(String result) {
		ArrayList<ExamPaperProvince> examlistByProvice = new ArrayList<ExamPaperProvince>();
		String temp[] = result.split("\\|");
		for (int i = 0; i < temp.length; i++) {
			String a[] = temp[i].split(",");
			if (!"其他".equals(a[1])) {
				ExamPaperProvince examPaperProvince = new ExamPaperProvince();
				examPaperProvince.setTotal(a[0]);
				examPaperProvince.setProvince(a[1]);
				examPaperProvince.setFirstLetter(getPinYinHeadChar(a[1]));
				examlistByProvice.add(examPaperProvince);
			}
		}
		// Sorting uses ExamPaperProvince's natural ordering and runs before the second pass, so
		// "其他" entries skip the sort and always end up last, in input order.
		Collections.sort(examlistByProvice);
		for (int i = 0; i < temp.length; i++) {
			String a[] = temp[i].split(",");
			if ("其他".equals(a[1])) {
				ExamPaperProvince examPaperProvince = new ExamPaperProvince();
				examPaperProvince.setTotal(a[0]);
				examPaperProvince.setProvince(a[1]);
				examPaperProvince.setFirstLetter(getPinYinHeadChar(a[1]));
				examlistByProvice.add(examPaperProvince);
			}
		}
		return examlistByProvice;
	}

	public static ArrayList<Map<String, Object>> getHomeBanner(String re,
			Activity context) {
		ArrayList<Map<String, Object>> list = new ArrayList<Map<String, Object>>();
		// After stripping, each record reads "type:knwpoint:describe:picurl;" because field ends
		// become ':' and the last ":;" collapses to ";". Values must not contain ':' or ';', or
		// the positional reads shift.
		re = re.replace("<records>", "").replace("</records>", "")
				.replace("<record>", "").replace("</record>", ";")
				.replace("<field name=\"type\">", "").replace("</field>", ":")
				.replace("<field name=\"knwpoint\">", "")
				.replace("<field name=\"describe\">", "")
				.replace("<field name=\"picurl\">", "").replace(":;", ";");
		String records[] = re.split(";");
		for (int i = 0; i < records.length; i++) {
			final String fields[] = records[i].split(":");
			final Map<String, Object> map = new HashMap<String, Object>();
			map.put("type", fields[0]);
			map.put("knowpoint", fields[1]);
			map.put("describe", fields[2]);
			map.put("picurl", fields[3]);
			// Each record gets its own loader, saving under "/banner/" with the full screen width
			// as the target bitmap width.
			AsyncImageLoader asyncImageLoader = new AsyncImageLoader(context);
			asyncImageLoader.setSaveDir("/banner/");
			asyncImageLoader
					.setNewBmpWidth(WelcomeActivity.screenWidth);
			String imgurl = "http://media.example:88/img/banner/"
					+ fields[3];
			// A non-null return is used at once; otherwise the callback may put "bitmap" into the
			// map after the list has been returned, so readers must allow the key to be missing at
			// first. BANNER_HEIGHT ends up as the height of whichever banner loaded last.
			Bitmap bm = asyncImageLoader.loadImage(imgurl,
					new AsyncImageLoader.Callback() {
						public void imageLoaded(String bitmapUrl, Bitmap bm) {
							if (bm != null) {
								Constants.BANNER_HEIGHT=getBannerHeight(bm);
								map.put("bitmap", bm);
							}
						}
					});
			if (bm != null) {
				Constants.BANNER_HEIGHT=getBannerHeight(bm);
				map.put("bitmap", bm);
			}
			list.add(map);
		} 
		return list;
	}

	public static ArrayList<AppPrice> getAppPrice(String re, Context context) {
		ArrayList<AppPrice> list = new ArrayList<AppPrice>();
		// All field ends become ':', so the text is a flat run of describe/price values such as "1
		// month:10:3 months:25:".
		re = re.replace("<records>", "").replace("</records>", "")
				.replace("<record>", "").replace("</record>", "")
				.replace("<field name=\"describe1\">", "")
				.replace("<field name=\"describe2\">", "")
				.replace("<field name=\"describe3\">", "")
				.replace("<field name=\"price1\">", "")
				.replace("<field name=\"price2\">", "")
				.replace("<field name=\"price3\">", "")
				.replace("</field>", ":");
		// An empty response shows a short toast and returns an empty list.
		if ("".equals(re)) {
			Toast.makeText(context, "数据获取失败", Toast.LENGTH_SHORT).show();
		} else {
			// The trailing ':' is dropped and values are taken in pairs: records[2i] is the use
			// time and records[2i+1] the price. An odd final value is ignored by the integer
			// division, so the example above gives two AppPrice items.
			String records[] = re.substring(0, re.length() - 1).split(":");
			for (int i = 0; i < (records.length / 2); i++) {
				AppPrice ap = new AppPrice();
				ap.setUseTime(records[i * 2]);
				ap.setPrice(records[i * 2 + 1]);
				try {
					// The card image is chosen by index: i=0 opens "buyimg/card00.png", i=1
					// "card01.png". If the asset is missing, the IOException is logged and the
					// item is still added without an image.
					InputStream card = context.getAssets().open("buyimg/card0" + i + ".png");
					Bitmap bitmap=BitmapFactory.decodeStream(card);
					card.close();
					if(bitmap!=null){
					 ap.setBuyImg(ZentavexUtil.getScaledBitmap(bitmap,
								WelcomeActivity.screenWidth));
					}
				} catch (IOException e) {
					e.printStackTrace();
				}
				list.add(ap);
			}
		}
		return list;
	}

	public static ArrayList<QuestionHomeVideo> getAllHomeVideos(String result,
			Activity context) {
		ArrayList<QuestionHomeVideo> list = new ArrayList<QuestionHomeVideo>();
		// Record fields are read in response order: questionno, qname, purl, describe, maker,
		// duration, clickno, evaluationno, evaluation at indexes 0 to 8. That order differs from
		// the order of these replace calls.
		result = result.replace("<records>", "").replace("</records>", "")
				.replace("<record>", "").replace("</record>", ";")
				.replace("<field name=\"questionno\">", "")
				.replace("</field>", ":")
				.replace("<field name=\"qname\">", "")
				.replace("<field name=\"maker\">", "")
				.replace("<field name=\"purl\">", "")
				.replace("<field name=\"describe\">", "")
				.replace("<field name=\"duration\">", "")
				.replace("<field name=\"clickno\">", "")
				.replace("<field name=\"evaluationno\">", "")
				.replace("<field name=\"evaluation\">", "").replace(":;", ";");
		// The trailing ';' is dropped before splitting, and at most VIDEO_NUM records are kept.
		String records[] = result.substring(0, result.length() - 1).split(";");
		int videoNum = 0;
		if (records.length < VIDEO_NUM)
			videoNum = records.length;
		else
			videoNum = VIDEO_NUM;
		for (int i = 0; i < videoNum; i++) {
			String fields[] = records[i].split(":");
			final QuestionHomeVideo qhv = new QuestionHomeVideo();
			qhv.setQuestionno(fields[0]);
			qhv.setQname(fields[1]);
			qhv.setPurl(fields[2]);
			// The thumbnail name is the part of purl after the last '/', for example
			// "video/img/a.jpg" gives "a.jpg", which is looked up under assets "homeimg/".
			String imgName = fields[2].substring(fields[2].lastIndexOf("/") + 1);
			try {
				final InputStream in = context.getAssets().open("homeimg/"+imgName);
				final Bitmap bitmap = BitmapFactory
						.decodeStream(in);
				in.close();
				// A local asset is scaled to half the screen width through getBitmap, which
				// recycles the decoded original.
				qhv.setBmp(getBitmap(bitmap));
			} catch (IOException e) {
				// 本地没有缩略图时从网络加载
				AsyncImageLoader asyncImageLoader = new AsyncImageLoader(context);
				asyncImageLoader.setSaveDir("/iaskuexe/icon/");
				asyncImageLoader
						.setNewBmpWidth(WelcomeActivity.screenWidth / 2);
				String imgurl = "http://media.example:88/" + fields[2];
				Bitmap bm = asyncImageLoader.loadImage(imgurl,
						new AsyncImageLoader.Callback() {
							public void imageLoaded(String bitmapUrl, Bitmap bm) {
								if (bm != null) {
									qhv.setBmp(bm);
								}
							}
						});
				if (bm != null) {
					qhv.setBmp(bm);
				}
			}
			qhv.setDescribe(fields[3]);
			qhv.setMaker(fields[4]);
			qhv.setDuration(fields[5]);
			qhv.setClickno(fields[6]);
			qhv.setEvaluationno(fields[7]);
			qhv.setEvaluation(fields[8]);
			list.add(qhv);
		}
		return list;
	}

	/**
	 * The banner height is the loaded bitmap's pixel height, unscaled by this method.
	 */
	private static int getBannerHeight(Bitmap bitmap) {
		return bitmap.getHeight();
	}
	/**
	 * 将传入的图片按半个屏幕宽度等比缩放
	 */
	private static Bitmap getBitmap(Bitmap bmp) {
		// Keeps the aspect ratio at half the screen width: a 400x300 image with screenWidth 1080
		// gives rate 0.75 and becomes 540x405. The source is recycled, so callers must not use bmp
		// afterwards.
		int w = bmp.getWidth();
		int h = bmp.getHeight();
		float rate = h / ((float) w);
		int newwidth = WelcomeActivity.screenWidth / 2;
		int newheight = (int) (newwidth * rate);
		Bitmap thumb_bm = Bitmap
				.createScaledBitmap(bmp, newwidth, newheight, false);
		bmp.recycle();
		return thumb_bm;
	}

	/**
	 * 获得简单的用户信息
	 */
	public static UserInfo getUserInfo(String re, SharedPreferences.Editor editor) {
		UserInfo userinfo = new UserInfo();
		// After stripping, the text reads "truename&tel&email&intime&validate". String.split drops
		// trailing empty strings, so an empty validate value leaves four elements and fields[4]
		// throws.
		re = re.replace("<records>", "").replace("</records>", "")
				.replace("<record>", "").replace("</record>", "")
				.replace("<truename>", "").replace("</truename>", "&")
				.replace("<tel>", "").replace("</tel>", "&")
				.replace("<email>", "").replace("</email>", "&")
				.replace("<intime>", "").replace("</intime>", "&")
				.replace("<validate>", "").replace("</validate>", "");
		String fields[] = re.split("&");
		userinfo.setTruename(fields[0]);
		userinfo.setTel(fields[1]);
		userinfo.setEmail(fields[2]);
		userinfo.setRegist_time(fields[3]);
		userinfo.setValidate_time(fields[4]);

		// The same values are stored under these preference keys. Only the editor is filled here;
		// nothing is committed.
		editor.putString("truename", fields[0]);
		editor.putString("telphone", fields[1]);
		editor.putString("email", fields[2]);
		editor.putString("start_time", fields[3]);
		editor.putString("end_time", fields[4]);
		return userinfo;
	}

	/**
	 * 请求得到默认试题ID列表
	 */
	public static ArrayList<Question> getDefaultQuestions(String re,
			Handler handler) {
		// These tags carry a space before '>' and match only in that exact form. Each record
		// becomes "id:type:...;" and only the first two fields are read.
		re = re.replace("<records>", "").replace("</records>", "")
				.replace("<record>", "").replace("</record>", ";")
				.replace("<field name=\"试题id\">", "").replace("</field>", ":")
				.replace("<field name=\"题目类型\" >", "")
				.replace("<field name=\"视频解答\" >", "")
				.replace("<field name=\"附件\" >", "").replace(":;", ";");
		// Drops the trailing ';'. An empty string here would make substring throw.
		re = re.substring(0, re.length() - 1);
		ArrayList<Question> questionIds = new ArrayList<Question>();
		String records[] = re.split(";");
		for (int i = 0; i < records.length; i++) {
			String fields[] = records[i].split(":");
			Question que = new Question();
			que.setQuestionno(fields[0]);
			que.setQuestiontype(fields[1]);
			questionIds.add(que);
		}
		return questionIds;
	}

	/**
	 * 获得试题分类列表
	 */
	public static ArrayList<QuestionCategory> getQueCategories(String re) {
		ArrayList<QuestionCategory> list = new ArrayList<QuestionCategory>();
		// Records become "id:title:count;" after stripping. An empty result returns an empty list.
		re = re.replace("<records>", "").replace("</records>", "")
				.replace("<record>", "").replace("</record>", ";")
				.replace("<field name=\"编号\">", "")
				.replace("<field name=\"试题数量\">", "").replace("</field>", ":")
				.replace("<field name=\"内容\">", "").replace(":;", ";");
		if (!"".equals(re)) {
			String records[] = re.substring(0, re.length() - 1).split(";");
			String cur = "";
			String par1 = "";
			String par2 = "";
			for (int i = 0; i < records.length; i++) {
				if (i + 1 <= records.length) {
					QuestionCategory mcategory = new QuestionCategory();
					String fields[] = records[i].split(":");
					mcategory.setId(fields[0]);
					mcategory.setOutlineTitle(fields[1]);
					// A count that is not an integer throws NumberFormatException.
					mcategory.setCategoryCount(Integer.parseInt(fields[2]));
					// Level comes from the id suffix: "0100" ends in "00" and is a root remembered
					// as par1. "0110" ends in "0" and is level 1 under par1, remembered as par2.
					// "0111" is level 2 under par2. This relies on the response listing each
					// parent before its children.
					if (fields[0].endsWith("00")) {
						mcategory.setLevel(0);
						cur = fields[0];
						par1 = cur;
						mcategory.setParent("");
						mcategory.setExpanded(false);
						mcategory.setMhasChild(true);
						mcategory.setMhasParent(false);
						mcategory.setTextSize(TEXT_SIZE1);
						list.add(mcategory);
					} else if (fields[0].endsWith("0")) {
						mcategory.setLevel(1);
						cur = fields[0];
						par2 = cur;
						mcategory.setParent(par1);
						mcategory.setExpanded(false);
						mcategory.setMhasChild(true);
						mcategory.setMhasParent(true);
						mcategory.setTextSize(TEXT_SIZE2);
						// 判断有没有子成员
						if (i + 1 >= records.length) {
							mcategory.setMhasChild(false);
						} else {
							String fields2[] = records[i + 1].split(":");
							if (!(fields[0].substring(0, 2).equals(fields2[0]
									.substring(0, 2)))) {
								mcategory.setMhasChild(false);
							}
						}
						list.add(mcategory);
					} else {
						mcategory.setLevel(2);
						cur = fields[0];
						mcategory.setParent(par2);
						mcategory.setExpanded(false);
						mcategory.setMhasChild(false);
						mcategory.setMhasParent(true);
						mcategory.setTextSize(TEXT_SIZE3);
						list.add(mcategory);
					}
				}
			}
		}
		return list;
	}

	/**
	 * 得到试题列表，已做对的试题排在后面
	 */
	public static ArrayList<Question> getQuestionById(Context context,
			String re) {
		ArrayList<Question> tempList = new ArrayList<Question>();
		// A response starting with "anyType" is treated as no data and yields an empty list.
		// Otherwise records are "id:type:hasVideo" separated by ';', and Que_Index keeps each
		// record's original position.
		if (!re.startsWith("anyType")) {
			String records[] = re.split(";");
			for (int i = 0; i < records.length; i++) {
				String fields[] = records[i].split(":");
				Question que = new Question();
				que.setQue_Index(i);
				que.setQuestionno(fields[0]);
				que.setQuestiontype(fields[1]);
				que.setIsHasVideo(fields[2]);
				tempList.add(que);
			}
			// Loops over a clone so that index i always refers to the original order. Each
			// correctly answered question is moved to the end, and a null is inserted at its old
			// slot so later indexes still line up. Example: [A,B,C] with B right gives [A,C,B]
			// then [A,null,C,B]; the nulls are filtered out below, leaving [A,C,B].
			ArrayList<Question> temp = (ArrayList<Question>) tempList.clone();
			for (int i = 0; i < temp.size(); i++) {
				if (isRight(temp.get(i).getQuestionno(), context)) {
					Question que = tempList.remove(i);
					tempList.add(que);
					tempList.add(i, null);
				}
			}
			ArrayList<Question> tempList2 = new ArrayList<Question>();
			for (int i = 0; i < tempList.size(); i++) {
				if(tempList.get(i)!=null){
					tempList2.add(tempList.get(i));
				}
			}
			return tempList2;
		}
		return tempList;
	}

	private static boolean isRight(String questionno, Context context) {
		// Opens a fresh QuestionErrorDao for each question checked.
		QuestionErrorDao dao = new QuestionErrorDao(context);
		return dao.isRight(questionno);
	}

	/**
	 * 得到选中的搜索试题id
	 */
	public static ArrayList<Question> getSearchQuestions(String re) {
		ArrayList<Question> searchQuestions = new ArrayList<Question>();
		// An "anyType" response or the empty-search message yields an empty list. Otherwise
		// records use the same "id:type:hasVideo" layout as getQuestionById.
		if(!re.startsWith("anyType")&&!re.startsWith("没有输入搜索内容")){
			String records[] = re.split(";");
			for (int i = 0; i < records.length; i++) {
				String fields[] = records[i].split(":");
				Question que = new Question();
				que.setQue_Index(i);
				que.setQuestionno(fields[0]);
				que.setQuestiontype(fields[1]);
				que.setIsHasVideo(fields[2]);
				searchQuestions.add(que);
			}
		}
		return searchQuestions;
	}

	/**
	 * 初始化所有的试卷，返回ID, 名称及各题型，题型包括(单选，多选，填空，解答)
	 */
	public static ArrayList<ExamPaper> getAllExam(String result) {
		ArrayList<ExamPaper> exams = new ArrayList<ExamPaper>();
		// Tags use single quotes here. Field ends become '&', and each question-type tag becomes
		// its type name plus ':'. ",&" strips a trailing comma from an id list. For example,
		// "<field name='单选题'>5:101,102,</field>" becomes "单选题:5:101,102&".
		result = result.replace("<records>", "").replace("</records>", "")
				.replace("<record>", "").replace("</record>", ";")
				.replace("<field name='eid'>", "").replace("</field>", "&")
				.replace("<field name='examname'>", "")
				.replace("<field name='questionno'>", "")
				.replace("<field name='单选题'>", "单选题:")
				.replace("<field name='多选题'>", "多选题:")
				.replace("<field name='填空题'>", "填空题:")
				.replace("<field name='解答题'>", "解答题:").replace(",&", "&")
				.replace("&;", ";");
		if (!"".equals(result)) {
			String records[] = result.split(";");
			for (int i = 0; i < records.length; i++) {
				ExamPaper exam = new ExamPaper();
				// fields[0] is the exam id and fields[1] its name. Each later field must split
				// into type, score and a comma-separated id list, or field1[2] throws.
				String fields[] = records[i].split("&");
				exam.setExamid(fields[0]);
				exam.setExamname(fields[1]);
				ArrayList<ExamQuestion> examQues = new ArrayList<ExamQuestion>();
				for (int j = 2; j < fields.length; j++) {
					ExamQuestion examQue = new ExamQuestion();
					// 题目类型:题目分数，试题id1，试题id2
					String[] field1 = fields[j].split(":");
					examQue.setQuestionType(field1[0]);
					examQue.setQuestionValue(field1[1]);
					String[] queArr = field1[2].split(",");
					examQue.setQuestionnos(queArr);
					examQues.add(examQue);
				}
				exam.setExamQuestions(examQues);
				exams.add(exam);
			}
		}
		return exams;
	}

	public static ArrayList<QuestionVideoItem> getVideoList(String re) {
		ArrayList<QuestionVideoItem> list=new ArrayList<QuestionVideoItem>();
		// "</result>" and "</record>" both become ';' and "</total>" becomes ':'. Records keep
		// producer, question id, thumbnail path and duration at indexes 0 to 3.
		re=re.replace("<records>", "").replace("</records>", "")
		  .replace("<record>", "")
		  .replace("</record>", ";")
		  .replace("<result>","").replace("</result>",";").replace("<field name=\"制作人\">", "")
		  .replace("<total>","").replace("</total>",":")
		  .replace("<field name=\"试题编号\">","")
		  .replace("<field name=\"缩略图链接\">","")
		  .replace("<field name=\"视频时长\">","")
		  .replace("<field name=\"点击次数\">","")
		  .replace("<field name=\"评价次数\">","")
		  .replace("<field name=\"评价总分\">","").replace("</field>", ":").replace(":;", ";");
		String records[] = re.split(";");
		// Starts at 1 because the first ';'-separated segment is whatever comes before the first
		// record end, not a video record.
		for(int i=1;i<records.length;i++){
			String[] fields=records[i].split(":");
			QuestionVideoItem qvi=new QuestionVideoItem();
			qvi.queVideoProducer=fields[0];
			qvi.queId=fields[1];
			qvi.queVideoImgPath=fields[2];
			try {
				// Downloads the thumbnail synchronously on the calling thread, so this method
				// cannot run on Android's main thread. Any failure, including a null decode passed
				// to createBitmap, is caught and logged, and the item is kept with no bitmap.
				URL bigPicurl = new URL("http://web.example"+fields[2]);
				URLConnection conn = bigPicurl.openConnection();
				InputStream in2 = conn.getInputStream();
				qvi.queVideoBm = Bitmap.createBitmap(BitmapFactory.decodeStream(in2));
				in2.close();
			} catch (Exception e) {
				e.printStackTrace();
			}
			qvi.queVideoTime= ZentavexUtil.parseTime(fields[3]);
			list.add(qvi);
		}
		return list;
	}

	/**
	 * 热门推荐试题
	 */
	public static ArrayList<Question> getHotQuestions(String result) {
		ArrayList<Question> hotQues = new ArrayList<Question>();
		// 格式：题目类型:试题id;题目类型:试题id;
		String records[] = result.split(";");
		for (int i = 0; i < records.length; i++) {
			String fields[] = records[i].split(":");
			Question qu = new Question();
			qu.setQuestionno(fields[1]);
			qu.setQuestiontype(fields[0]);
			hotQues.add(qu);
		}
		return hotQues;
	}
	
	/**
	 * 获得试题分类列表
	 */
	public static ArrayList<QuestionCategory> getQueCategories2(String re) {
		ArrayList<QuestionCategory> list = new ArrayList<QuestionCategory>();
		// Builds the same three-level tree as getQueCategories, but reads only id and title and
		// never sets the category count.
		re = re.replace("<records>", "").replace("</records>", "")
				.replace("<record>", "").replace("</record>", ";")
				.replace("<field name=\"编号\">", "")
				.replace("<field name=\"试题数量\">", "").replace("</field>", ":")
				.replace("<field name=\"内容\">", "").replace(":;", ";");
		if (!"".equals(re)) {
			String records[] = re.substring(0, re.length() - 1).split(";");
			String cur = "";
			String par1 = "";
			String par2 = "";
			for (int i = 0; i < records.length; i++) {
				if (i + 1 <= records.length) {
					QuestionCategory mcategory = new QuestionCategory();
					String fields[] = records[i].split(":");
					mcategory.setId(fields[0]);
					mcategory.setOutlineTitle(fields[1]);
					// Uses the same suffix rules as getQueCategories: ids ending in "00" are
					// roots, ids ending in one "0" are level 1 under the latest root, and all
					// others are level 2 under the latest level-1 id.
					if (fields[0].endsWith("00")) {
						mcategory.setLevel(0);
						cur = fields[0];
						par1 = cur;
						mcategory.setParent("");
						mcategory.setExpanded(false);
						mcategory.setMhasChild(true);
						mcategory.setMhasParent(false);
						mcategory.setTextSize(TEXT_SIZE1);
						list.add(mcategory);
					} else if (fields[0].endsWith("0")) {
						mcategory.setLevel(1);
						cur = fields[0];
						par2 = cur;
						mcategory.setParent(par1);
						mcategory.setExpanded(false);
						mcategory.setMhasChild(true);
						mcategory.setMhasParent(true);
						mcategory.setTextSize(TEXT_SIZE2);
						// 判断有没有子成员
						if (i + 1 >= records.length) {
							mcategory.setMhasChild(false);
						} else {
						String fields2[] = records[i + 1].split(":");
						if (!(fields[0].substring(0, 2).equals(fields2[0]
								.substring(0, 2)))) {
							mcategory.setMhasChild(false);
						}
						}
						list.add(mcategory);
					} else {
						mcategory.setLevel(2);
						cur = fields[0];
						mcategory.setParent(par2);
						mcategory.setExpanded(false);
						mcategory.setMhasChild(false);
						mcategory.setMhasParent(true);
						mcategory.setTextSize(TEXT_SIZE3);
						list.add(mcategory);
					}
				}
			}
		}
		return list;
	}
	
}
