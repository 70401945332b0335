/*
 * Checks that ZentavexUtil.parseTime writes whole seconds as 00:mm:ss; 3725, which is 125 plus one
 * hour, gives the same text as 125.
 */
package com.zentavex;

import static org.junit.Assert.assertEquals;

import com.zentavex.util.ZentavexUtil;

import org.junit.Test;

public class ZentavexUtilTest {

	@Test
	public void parseTimeShowsMinutesAndSecondsOfWholeSeconds() {
		assertEquals("00:02:05", ZentavexUtil.parseTime("125"));
		assertEquals("00:12:34", ZentavexUtil.parseTime("754"));
		assertEquals("00:02:05", ZentavexUtil.parseTime("3725")); // the hour field stays 00
	}
}
