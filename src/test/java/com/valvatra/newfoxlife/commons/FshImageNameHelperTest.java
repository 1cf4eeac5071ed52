/*
 * Generates 200 upload names, alternating two user ids, and checks that all of them are distinct.
 * Each name is put into an HttpUtils image URL, and the test checks through reflection that
 * HttpUtils' private isImageUrl accepts it.
 */
package com.valvatra.newfoxlife.commons;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.brasavel.HttpUtils.HttpUtils;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.HashSet;
import java.util.Set;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Upload names are unique per user and are image names HttpUtils loads as images. */
@RunWith(RobolectricTestRunner.class)
public class FshImageNameHelperTest {

	@Test
	public void namesAreUniquePerUserAndImageNames() throws Exception {
		// isImageUrl and urlString are private, so they are reached through reflection, and
		// setAccessible is needed before use.
		Method isImage = HttpUtils.class.getDeclaredMethod("isImageUrl");
		isImage.setAccessible(true);
		Field url = HttpUtils.class.getDeclaredField("urlString");
		url.setAccessible(true);
		Set<String> names = new HashSet<String>();
		for (int i = 0; i < 200; i++) {
			// Even rounds use user 12 and odd rounds user 13, giving 100 names for each.
			String name = FshImageNameHelper.createNewImgName(i % 2 == 0 ? 12 : 13);
			names.add(name);
			HttpUtils http = new HttpUtils();
			url.set(http, "http://localhost:8765/img/m/" + name);
			assertTrue(name, (Boolean) isImage.invoke(http));
		}
		// The set holds all 200 names only if no two names repeat, within one user's names or
		// across both users.
		assertEquals(200, names.size());
	}
}
