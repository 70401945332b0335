/*
 * Robolectric tests of four DAOs as the activities use them: the error book, favourites, the saved
 * page per knowledge point, and video play records. TestSupport.reset runs before each test, so
 * every test starts from the state that reset gives.
 */
package com.zentavex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.zentavex.database.QuestionErrorDao;
import com.zentavex.database.QuestionFavoriteDao;
import com.zentavex.database.QuestionPlayRecordDao;
import com.zentavex.database.QuestionTypeDao;
import com.zentavex.entity.Question;
import com.zentavex.entity.QuestionPlayRecord;

import java.util.ArrayList;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The app's tables in zentavex.db, used as the activities use them. */
@RunWith(RobolectricTestRunner.class)
public class DaoTest {
	private final Context context = RuntimeEnvironment.getApplication();

	@Before
	public void setUp() {
		TestSupport.reset();
	}

	@Test
	public void errorBookKeepsOneMarkPerQuestion() {
		// The third insert argument is the mark, 1 meaning right: 1001 starts at 0 and is updated
		// to 1, so only 1003 is still wrong and getAllQues lists it alone with its video flag
		// text.
		QuestionErrorDao dao = new QuestionErrorDao(context);
		assertFalse(dao.isExistQuestion("1001"));
		dao.insertData("1001", "True", 0);
		dao.insertData("1003", "False", 0);
		dao.insertData("1003", "False", 1); // a second insert is refused: marks change through update
		assertTrue(dao.isExistQuestion("1001"));
		assertFalse(dao.isRight("1003"));
		dao.update("1001", 1);
		assertTrue(dao.isRight("1001"));
		// An unknown number counts as not right.
		assertFalse(dao.isRight("1005"));
		ArrayList<Question> wrong = dao.getAllQues();
		assertEquals(1, wrong.size());
		assertEquals("1003", wrong.get(0).getQuestionno());
		assertEquals("False", wrong.get(0).getIsHasVideo());
	}

	@Test
	public void favouritesAddListAndRemove() {
		QuestionFavoriteDao dao = new QuestionFavoriteDao(context);
		dao.addData("1006", "True");
		dao.addData("1005", "False");
		// Adding 1006 again leaves one row, so two favourites remain, listed in the order they
		// were first added.
		dao.addData("1006", "True");
		assertTrue(dao.isFavoriteQue("1006"));
		ArrayList<Question> list = dao.getQuestions();
		assertEquals(2, list.size());
		assertEquals("1005", list.get(1).getQuestionno());
		assertEquals("False", list.get(1).getIsHasVideo());
		dao.removeData("1006");
		assertFalse(dao.isFavoriteQue("1006"));
		assertEquals(1, dao.getQuestions().size());
	}

	@Test
	public void savedPagePerKnowledgePoint() {
		QuestionTypeDao dao = new QuestionTypeDao(context);
		// A point with no saved page reads as 0; updatePage then replaces 3 with 5 and leaves 121
		// alone.
		assertEquals(0, dao.getPage("111"));
		dao.addData("111", 3);
		dao.addData("121", 1);
		dao.updatePage("111", 5);
		assertEquals(5, dao.getPage("111"));
		assertEquals(1, dao.getPage("121"));
	}

	@Test
	public void playRecordsAddUpdateListAndClear() {
		QuestionPlayRecordDao dao = new QuestionPlayRecordDao(context);
		assertFalse(dao.isExistRecord("1001"));
		dao.addPlayRecord("1001", "http://web.example/que/videos/1001_7.mp4", 125900);
		dao.addPlayRecord("1006", "http://web.example/que/videos/1006_9.mp4", 4000);
		// updatetime changes an existing record only: 1001 moves from 125900 to 130000.
		dao.updatetime("1001", 130000);
		dao.updatetime("1002", 9000); // no record: none made
		assertTrue(dao.isExistRecord("1001"));
		assertEquals(130000, dao.getPlayTime("1001"));
		// A number with no record reads as 0.
		assertEquals(0, dao.getPlayTime("1002"));
		ArrayList<QuestionPlayRecord> records = dao.getPlayRecords();
		assertEquals(2, records.size());
		// Records come back in insertion order, so 1006 is second.
		assertEquals("http://web.example/que/videos/1006_9.mp4", records.get(1).getVideopath());
		assertEquals(4000, records.get(1).getPlaytime());
		dao.clearRecords();
		assertTrue(dao.getPlayRecords().isEmpty());
		assertFalse(dao.isExistRecord("1001"));
	}
}
