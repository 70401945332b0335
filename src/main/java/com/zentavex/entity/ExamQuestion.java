/*
 * Describes one exam section: its type label, the score per question as a string, the question
 * numbers in the section and the current position. toString builds a tab-separated summary line
 * from these fields.
 */
package com.zentavex.entity;

import java.io.Serializable;

public class ExamQuestion implements Serializable {

	private String questionType;
	private String questionValue;
	private String[] questionnos;
	/**
	 * 当前题目的题号
	 */
	private int pageno;
	
	public String getQuestionType() {
		return questionType;
	}
	public void setQuestionType(String questionType) {
		this.questionType = questionType;
	}
	public String getQuestionValue() {
		return questionValue;
	}
	public void setQuestionValue(String questionValue) {
		this.questionValue = questionValue;
	}
	public String[] getQuestionnos() {
		return questionnos;
	}
	public void setQuestionnos(String[] questionnos) {
		this.questionnos = questionnos;
	}
	public int getPageno() {
		return pageno;
	}
	public void setPageno(int pageno) {
		this.pageno = pageno;
	}
	/**
	 * The section size is the length of questionnos, which must be set before this method or
	 * toString is called.
	 */
	public int getPagesize() {
		return questionnos.length;
	}
	@Override
	public String toString() {
		// questionValue must parse as an integer. For example, five question numbers and a value
		// of "2" give 共5题, a total of 10 分 and 2 分 per question.
		int score=Integer.parseInt(questionValue);
		StringBuffer buf=new StringBuffer();
		buf.append(questionType).append("\t")
			.append("共").append(getPagesize()).append("题").append("\t")
			.append("当前第").append(pageno).append("题").append("\t")
			.append("共").append(getPagesize()*score).append("分").append("\t")
			.append("每题").append(score).append("分");
		return buf.toString();
	}
	
	
}
