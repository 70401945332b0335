/*
 * Represents one knowledge-point node of a category tree: its id, title, count, depth, parent id,
 * flags for expansion and for having a child or parent, and the rows of questions under it. Nodes
 * sort by id as text. The question list does not exist until initQuestions is called.
 */
package com.zentavex.entity;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * 知识点分类（树的一个节点）及其下的试题
 */
public class QuestionCategory implements Comparable<QuestionCategory> {

	private String id;
	private String outlineTitle;
	private int categoryCount;
	private int level;
	private String parent;
	private boolean expanded;
	private boolean mhasChild;
	private boolean mhasParent;
	private int textSize;
	private ArrayList<HashMap<String, String>> questions;

	public String getId() {
		return id;
	}
	public void setId(String id) {
		this.id = id;
	}
	public String getOutlineTitle() {
		return outlineTitle;
	}
	public void setOutlineTitle(String outlineTitle) {
		this.outlineTitle = outlineTitle;
	}
	public int getCategoryCount() {
		return categoryCount;
	}
	public void setCategoryCount(int categoryCount) {
		this.categoryCount = categoryCount;
	}
	public int getLevel() {
		return level;
	}
	public void setLevel(int level) {
		this.level = level;
	}
	public String getParent() {
		return parent;
	}
	public void setParent(String parent) {
		this.parent = parent;
	}
	public boolean isExpanded() {
		return expanded;
	}
	public void setExpanded(boolean expanded) {
		this.expanded = expanded;
	}
	public boolean isMhasChild() {
		return mhasChild;
	}
	public void setMhasChild(boolean mhasChild) {
		this.mhasChild = mhasChild;
	}
	public boolean isMhasParent() {
		return mhasParent;
	}
	public void setMhasParent(boolean mhasParent) {
		this.mhasParent = mhasParent;
	}
	public int getTextSize() {
		return textSize;
	}
	public void setTextSize(int textSize) {
		this.textSize = textSize;
	}
	public void initQuestions() {
		// Calling this again replaces the list and drops any questions added before.
		questions = new ArrayList<HashMap<String, String>>();
	}
	public void addQuestion(HashMap<String, String> question) {
		// Before initQuestions the list is null, so this throws NullPointerException.
		questions.add(question);
	}
	public ArrayList<HashMap<String, String>> getQuestions() {
		return questions;
	}

	@Override
	public int compareTo(QuestionCategory another) {
		// Text order, not numeric: "10" sorts before "9", while ids of equal length such as "111"
		// and "121" sort as the numbers would.
		return id.compareTo(another.id);
	}
}
