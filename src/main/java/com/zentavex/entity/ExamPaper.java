/*
 * Holds one exam paper's id, name and question list. Being Serializable, it can be put whole into
 * an Intent or Bundle, and serializing it also writes the list, so each ExamQuestion in it must be
 * serializable too.
 */
package com.zentavex.entity;

import java.io.Serializable;
import java.util.ArrayList;

/**
 * 试卷：编号、名称及各题型的试题
 */
public class ExamPaper implements Serializable {

	private String examid;
	private String examname;
	private ArrayList<ExamQuestion> examQuestions;

	public String getExamid() {
		return examid;
	}
	public void setExamid(String examid) {
		this.examid = examid;
	}
	public String getExamname() {
		return examname;
	}
	public void setExamname(String examname) {
		this.examname = examname;
	}
	public ArrayList<ExamQuestion> getExamQuestions() {
		return examQuestions;
	}
	public void setExamQuestions(ArrayList<ExamQuestion> examQuestions) {
		this.examQuestions = examQuestions;
	}
}
