package com.dormevex.common;

import static org.junit.Assert.*;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SmokeTest {
	@Test
	public void starts() {
		RomListActivity a = Robolectric.buildActivity(RomListActivity.class).setup().get();
		assertNotNull(a);
	}
}
