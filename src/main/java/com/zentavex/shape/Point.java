/*
 * A mutable pair of float coordinates, set by the constructor.
 */
package com.zentavex.shape;

/**
 * <pre>
 * 坐标点
 * </pre>
 */
public class Point {
	public float x;
	public float y;

	public Point(float x, float y) {
		this.x = x;
		this.y = y;
	}
}
