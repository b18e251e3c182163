package com.galtevik.app.testbluetooth;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class GalteVikUtilTest {

	@Test
	public void faresAreGroupedByThousands() {
		assertEquals("", GalteVikUtil.getChangeFare(""));
		assertEquals("999", GalteVikUtil.getChangeFare("999"));
		assertEquals("1,234,567", GalteVikUtil.getChangeFare("1234567"));
	}
}
