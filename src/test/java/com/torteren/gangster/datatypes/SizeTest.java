package com.torteren.gangster.datatypes;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class SizeTest {
	
	@Test
	public void cloneIsIndependentOfTheOriginal() {
		Size size = new Size();
		size.width = 480;
		size.height = 800;
		Size copy = size.clone();
		copy.width = 100;
		assertEquals(480, size.width);
		assertEquals(800, copy.height);
	}
	
}
