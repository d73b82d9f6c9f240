/*
 * Checks that getGrade returns 4 for this build, using Robolectric's application context and no
 * server.
 */
package com.cyrito.kindle;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ContentManagerPlayTest {

	@Test
	public void beginnerBuildIsGradeFour() {
		assertEquals(4, ContentManager.getInstance(RuntimeEnvironment.getApplication()).getGrade());
	}
}
