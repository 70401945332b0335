/*
 * Holds the paper count for one province, kept as text, with an order by the province's first
 * letter so a list can be sorted alphabetically.
 */
package com.zentavex.entity;

/**
 * 按省份分组的试卷数量，按省份拼音首字母排序
 */
public class ExamPaperProvince implements Comparable<ExamPaperProvince> {

	private String total;
	private String province;
	private String firstLetter;

	public String getTotal() {
		return total;
	}
	public void setTotal(String total) {
		this.total = total;
	}
	public String getProvince() {
		return province;
	}
	public void setProvince(String province) {
		this.province = province;
	}
	public String getFirstLetter() {
		return firstLetter;
	}
	public void setFirstLetter(String firstLetter) {
		this.firstLetter = firstLetter;
	}

	@Override
	public int compareTo(ExamPaperProvince another) {
		// String order goes by char code, so "B" comes before "a"; a null firstLetter on either
		// side throws NullPointerException.
		return firstLetter.compareTo(another.firstLetter);
	}
}
