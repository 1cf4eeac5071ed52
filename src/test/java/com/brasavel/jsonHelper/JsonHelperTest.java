/*
 * Checks that JsonHelper.jsonObjectToMap fills the map it is handed and returns that same map.
 * Nested objects come back as HashMaps, arrays as ArrayLists, and booleans, decimals and JSON null
 * as their text. One reply shaped like a server answer, with an object holding an array of two
 * objects, covers each of these cases.
 */
package com.brasavel.jsonHelper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.valvatra.newfoxlife.FoxTestSupport;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The conversion every screen reads server replies through. */
@RunWith(RobolectricTestRunner.class)
public class JsonHelperTest {

	@BeforeClass
	public static void backend() {
		FoxTestSupport.startBackend();
	}

	@Test
	@SuppressWarnings("unchecked")
	public void objectsBecomeMapsArraysListsAndValuesText() throws Exception {
		// The first group carries a decimal and an empty array; the second carries a boolean and a
		// JSON null, so each value kind is asserted once.
		JSONObject jo = new JSONObject("{\"hasValue\":true,\"data\":{\"groups\":[{\"id\":7,\"lng\":103.5,\"tags\":[]},"
				+ "{\"id\":8,\"isJoin\":false,\"logo\":null}]}}");
		Map<String, Object> into = new HashMap<String, Object>();
		Map<String, Object> map = JsonHelper.jsonObjectToMap(jo, into);

		// The result is the caller's own map, not a copy, so a caller may ignore the return value.
		assertSame(into, map);
		assertEquals("true", map.get("hasValue"));
		Map<String, Object> data = (Map<String, Object>) map.get("data");
		assertTrue(data instanceof HashMap);
		List<Map<String, Object>> groups = (List<Map<String, Object>>) data.get("groups");
		assertTrue(groups instanceof ArrayList);
		assertEquals(2, groups.size());
		// The id is read through toString and parsed, so the test holds whether the number comes
		// back as text or as an Integer.
		assertEquals(7, Integer.parseInt(groups.get(0).get("id").toString()));
		assertEquals("103.5", groups.get(0).get("lng"));
		assertEquals(new ArrayList<Object>(), groups.get(0).get("tags"));
		assertEquals("false", groups.get(1).get("isJoin"));
		// JSON null becomes the four-letter string "null", not Java null, so a get on this key
		// never returns null.
		assertEquals("null", groups.get(1).get("logo"));
	}
}
