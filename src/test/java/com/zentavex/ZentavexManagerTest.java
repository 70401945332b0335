/*
 * Feeds ZentavexManager's static parsers replies built in the test and checks the objects they
 * return. XML-style replies are assembled by record and points; the province, question-list and
 * user-info replies are written inline in their own forms. Several parsers reach Android state:
 * getAppPrice loads pictures and toasts on an empty reply, getUserInfo writes into the editor it
 * is given, getQuestionById reads QuestionErrorDao rows inserted first, and getAllHomeVideos saves
 * a thumbnail under the activity's cache directory. tree and numbers flatten a result list into
 * one string so a whole list is compared in one assertion.
 */
package com.zentavex;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.zentavex.database.QuestionErrorDao;
import com.zentavex.entity.AppPrice;
import com.zentavex.entity.ExamPaper;
import com.zentavex.entity.ExamPaperProvince;
import com.zentavex.entity.ExamQuestion;
import com.zentavex.entity.Question;
import com.zentavex.entity.QuestionCategory;
import com.zentavex.entity.QuestionHomeVideo;
import com.zentavex.entity.UserInfo;
import com.zentavex.manager.ZentavexManager;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

/** The parsers of the service's replies, on replies shaped as the stub server sends them. */
@RunWith(RobolectricTestRunner.class)
public class ZentavexManagerTest {

	@Before
	public void setUp() {
		TestSupport.reset();
	}

	/** A record as the service writes it: name/value fields in the given quote. */
	private static String record(char q, String... kv) {
		// kv alternates field name and value, so record('"', "eid", "3001") gives <record><field
		// name="eid">3001</field></record>; an odd count throws ArrayIndexOutOfBoundsException at
		// kv[i + 1].
		StringBuilder b = new StringBuilder("<record>");
		for (int i = 0; i < kv.length; i += 2) {
			b.append("<field name=").append(q).append(kv[i]).append(q).append('>').append(kv[i + 1]).append("</field>");
		}
		return b.append("</record>").toString();
	}

	/**
	 * Takes id, title and question-count triples and writes each as one double-quoted record with
	 * the 编号, 内容 and 试题数量 fields.
	 */
	private static String points(String... idTitleCount) {
		StringBuilder b = new StringBuilder("<records>");
		for (int i = 0; i < idTitleCount.length; i += 3) {
			b.append(record('"', "编号", idTitleCount[i], "内容", idTitleCount[i + 1], "试题数量", idTitleCount[i + 2]));
		}
		return b.append("</records>").toString();
	}

	private static String tree(List<QuestionCategory> list) {
		StringBuilder b = new StringBuilder();
		for (QuestionCategory c : list) {
			// Each entry is id/level/parent/ then c or - for has-child and p or - for has-parent;
			// the expected strings need a root's parent to be empty, since a null would append
			// null.
			b.append(c.getId()).append('/').append(c.getLevel()).append('/').append(c.getParent()).append('/')
					.append(c.isMhasChild() ? 'c' : '-').append(c.isMhasParent() ? 'p' : '-').append(' ');
		}
		return b.toString().trim();
	}

	@Test
	public void knowledgePointTreesTakeLevelsParentsAndChildrenFromIds() {
		// 120 is a section with no point under it; the list ends on a point.
		String reply = points("100", "集合与函数", "4", "110", "集合", "2", "111", "集合的运算", "2",
				"120", "函数的性质", "0", "200", "三角函数", "1", "210", "解三角形", "1", "211", "正弦定理", "1");
		// The expected tree reads the level off each id: 100 is level 0, 110 level 1 under 100,
		// 111 level 2 under 110; 120 has no child because the next id, 200, starts a new root.
		String expected = "100/0//c- 110/1/100/cp 111/2/110/-p 120/1/100/-p 200/0//c- 210/1/200/cp 211/2/210/-p";
		ArrayList<QuestionCategory> que = ZentavexManager.getQueCategories(reply);
		assertEquals(expected, tree(que));
		// Index 2 is 111, whose title is the point's name; index 0 keeps the count 4 from its
		// record.
		assertEquals("集合的运算", que.get(2).getOutlineTitle());
		assertEquals(4, que.get(0).getCategoryCount());
		// The error book and favourites build their tree from the same reply and need every point.
		assertEquals(expected, tree(ZentavexManager.getQueCategories2(reply)));
		// A list ending on a section: that section has no child.
		String endsOnSection = points("300", "数列", "0", "310", "等差数列", "0");
		// 310 is last, so nothing follows it to make it a parent.
		assertEquals("300/0//c- 310/1/300/-p", tree(ZentavexManager.getQueCategories(endsOnSection)));
		assertEquals("300/0//c- 310/1/300/-p", tree(ZentavexManager.getQueCategories2(endsOnSection)));
		assertTrue(ZentavexManager.getQueCategories("<records></records>").isEmpty());
	}

	@Test
	public void provincesSortByPinyinWithOtherLast() {
		// Entries are split on | and each on its comma into a count and a province name.
		ArrayList<ExamPaperProvince> list = ZentavexManager.getAllExamByProvice("1,上海|1,其他|2,北京|3,广东");
		StringBuilder b = new StringBuilder();
		for (ExamPaperProvince p : list) {
			b.append(p.getTotal()).append(p.getProvince()).append(p.getFirstLetter()).append(' ');
		}
		// Sorted by first letters bj, gd, sh, with 其他 (qt) placed last although q comes before s.
		assertEquals("2北京bj 3广东gd 1上海sh 1其他qt", b.toString().trim());
	}

	@Test
	public void examPapersKeepTheirSections() {
		// Single quotes here and double quotes elsewhere, so both attribute spellings are parsed.
		// Each field besides eid and examname is a section named by its question type, valued
		// score:numbers, so 5:1001,1002 gives value 5 and numbers 1001 and 1002.
		String reply = "<records>"
				+ record('\'', "eid", "3001", "examname", "2023年北京市高考数学模拟卷", "单选题", "5:1001,1002",
						"多选题", "5:1003", "解答题", "12:1006")
				+ record('\'', "eid", "3004", "examname", "高中数学综合练习卷", "单选题", "5:1001,1007") + "</records>";
		ArrayList<ExamPaper> exams = ZentavexManager.getAllExam(reply);
		assertEquals(2, exams.size());
		assertEquals("3001", exams.get(0).getExamid());
		assertEquals("2023年北京市高考数学模拟卷", exams.get(0).getExamname());
		ArrayList<ExamQuestion> sections = exams.get(0).getExamQuestions();
		assertEquals(3, sections.size());
		assertEquals("多选题", sections.get(1).getQuestionType());
		assertEquals("12", sections.get(2).getQuestionValue());
		assertArrayEquals(new String[] { "1001", "1002" }, sections.get(0).getQuestionnos());
		assertEquals("3004", exams.get(1).getExamid());
		assertArrayEquals(new String[] { "1001", "1007" }, exams.get(1).getExamQuestions().get(0).getQuestionnos());
	}

	@Test
	public void pricesPairUseTimeWithPriceAndCardPicture() {
		// describeN and priceN with the same N form one price, N running from 1 to 3.
		String reply = "<records>" + record('"', "describe1", "1个月", "price1", "30", "describe2", "3个月", "price2", "80",
				"describe3", "12个月", "price3", "240") + "</records>";
		ArrayList<AppPrice> prices = ZentavexManager.getAppPrice(reply, RuntimeEnvironment.getApplication());
		assertEquals(3, prices.size());
		assertEquals("3个月", prices.get(1).getUseTime());
		assertEquals("80", prices.get(1).getPrice());
		assertEquals("240", prices.get(2).getPrice());
		// buyimg/card02.png is 120x72, scaled to the screen width keeping its shape.
		assertEquals(480, prices.get(2).getBuyImg().getWidth());
		// 120 to 480 is a factor of 4, so the height 72 becomes 288.
		assertEquals(288, prices.get(2).getBuyImg().getHeight());
		assertTrue(ZentavexManager.getAppPrice("<records></records>", RuntimeEnvironment.getApplication()).isEmpty());
		assertEquals("数据获取失败", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void userInfoFillsThePreferences() {
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
		// getUserInfo only puts into the editor; the preferences read below see the values once it
		// is committed.
		SharedPreferences.Editor editor = prefs.edit();
		UserInfo info = ZentavexManager.getUserInfo("<records><record><truename>李同学</truename><tel>13800000002</tel>"
				+ "<email></email><intime>1728316800</intime><validate>1730995200</validate></record></records>", editor);
		editor.commit();
		assertEquals("李同学", info.getTruename());
		assertEquals("", info.getEmail());
		assertEquals("1730995200", info.getValidate_time());
		assertEquals("13800000002", prefs.getString("telphone", null));
		assertEquals("1728316800", prefs.getString("start_time", null));
		// intime and validate land as start_time and end_time, and tel as telphone.
		assertEquals("1730995200", prefs.getString("end_time", null));
	}

	private static String numbers(List<Question> list) {
		StringBuilder b = new StringBuilder();
		for (Question q : list) {
			b.append(q.getQuestionno()).append(':').append(q.getQue_Index()).append(' ');
		}
		return b.toString().trim();
	}

	@Test
	public void questionListsPutQuestionsAnsweredRightLast() {
		// Each question is questionno:type:has-video, and questions are separated by semicolons.
		String reply = "1001:单选题:True;1002:单选题:True;1004:填空题:True;1007:单选题:False;1009:解答题:False";
		QuestionErrorDao dao = new QuestionErrorDao(RuntimeEnvironment.getApplication());
		// Only 1001 and 1007, the rows inserted with 1 as last argument, move to the end; 1004,
		// inserted with 0, keeps its place whatever the second argument says.
		dao.insertData("1001", "True", 1);
		dao.insertData("1004", "True", 0);
		dao.insertData("1007", "False", 1);
		ArrayList<Question> list = ZentavexManager.getQuestionById(RuntimeEnvironment.getApplication(), reply);
		// Indexes stay the reply positions 0 to 4 after reordering: 1001 keeps 0 though it comes
		// fourth.
		assertEquals("1002:1 1004:2 1009:4 1001:0 1007:3", numbers(list));
		assertEquals("填空题", list.get(1).getQuestiontype());
		assertEquals("False", list.get(2).getIsHasVideo());
		assertTrue(ZentavexManager.getQuestionById(RuntimeEnvironment.getApplication(), "anyType{}").isEmpty());
		// The search list keeps the reply's order.
		ArrayList<Question> found = ZentavexManager.getSearchQuestions(reply);
		assertEquals("1001:0 1002:1 1004:2 1007:3 1009:4", numbers(found));
		assertEquals("解答题", found.get(4).getQuestiontype());
		assertEquals("False", found.get(4).getIsHasVideo());
		// A reply equal to this message also gives no questions.
		assertTrue(ZentavexManager.getSearchQuestions("没有输入搜索内容").isEmpty());
		assertTrue(ZentavexManager.getSearchQuestions("anyType{}").isEmpty());
	}

	@Test
	public void homeVideosTakeSixAndLoadMissingThumbnails() {
		StringBuilder reply = new StringBuilder("<records>");
		// Seven records, 1001 to 1007, each value ending in its i, so the second video reads 1002,
		// 242, 132, 52 and 4.2.
		for (int i = 1; i <= 7; i++) {
			reply.append(record('"', "questionno", "100" + i, "qname", "视频" + i, "purl", "img/hot/thumb.png",
					"describe", "说明" + i, "maker", "7", "duration", "24" + i, "clickno", "13" + i, "evaluationno", "5" + i,
					"evaluation", "4." + i));
		}
		reply.append("</records>");
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		ArrayList<QuestionHomeVideo> videos = ZentavexManager.getAllHomeVideos(reply.toString(), activity);
		// Only the first six records become videos.
		assertEquals(6, videos.size());
		QuestionHomeVideo v = videos.get(1);
		assertEquals("1002 视频2 img/hot/thumb.png 说明2 7 242 132 52 4.2", v.getQuestionno() + " " + v.getQname() + " "
				+ v.getPurl() + " " + v.getDescribe() + " " + v.getMaker() + " " + v.getDuration() + " "
				+ v.getClickno() + " " + v.getEvaluationno() + " " + v.getEvaluation());
		// Not in assets/homeimg: a placeholder at once, the picture fetched from the media host.
		assertEquals(240, v.getBmp().getWidth());
		// The picture is stored under the cache directory's iaskuexe/icon by the file name of
		// purl; the save happens later, hence the wait.
		File saved = new File(activity.getCacheDir(), "iaskuexe/icon/thumb.png");
		TestSupport.waitFor("the thumbnail saved", saved::isFile);
	}
}
