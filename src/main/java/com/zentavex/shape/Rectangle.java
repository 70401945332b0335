package com.zentavex.shape;

/**
 * <pre>
 * 坐标区域的长宽定义类
 * </pre>
 */
public class Rectangle {
	/**
	 * X坐标值（左）。
	 */
	public int X;
	/**
	 * Y坐标值（上）。
	 */
	public int Y;
	/**
	 * 宽度。
	 */
	public int Width;
	/**
	 * 高度。
	 */
	public int Height;
}
