package com.valvatra.newfoxlife.adpter;

import java.io.UnsupportedEncodingException;

/**
 * 汉字转拼音, as far as the friend list's sort letter needs: each Chinese character becomes the first
 * letter of its pinyin.
 *
 * GB2312 orders its level-1 characters (区 16 to 55, the 3755 common ones) by pinyin, so the first
 * letter follows from a character's 区位码 (zone * 100 + position) and the code of the first
 * character of each letter. Level-2 characters (ordered by radical) and characters outside GB2312
 * are kept as they are.
 */
public class CharacterParser {

	// The first level-1 character of each initial, in order (GB2312 has none for i, u, v).
	private static final String FIRST_CHARACTERS = "啊芭擦搭蛾发噶哈击喀垃妈拿哦啪期然撒塌挖昔压匝";
	private static final String INITIALS = "abcdefghjklmnopqrstwxyz";
	// 区位码 of 座, the last level-1 character.
	private static final int LAST_LEVEL_ONE_CODE = 5589;

	private static CharacterParser characterParser = new CharacterParser();

	private final int[] firstCodes;

	public static CharacterParser getInstance() {
		return characterParser;
	}

	private CharacterParser() {
		firstCodes = new int[FIRST_CHARACTERS.length()];
		for (int i = 0; i < firstCodes.length; i++) {
			firstCodes[i] = gbCode(FIRST_CHARACTERS.charAt(i));
		}
	}

	/**
	 * The text with each level-1 Chinese character replaced by the first letter of its pinyin
	 * (lower case); every other character stays. For example "张三abc" gives "zsabc".
	 */
	public String getSelling(String text) {
		StringBuilder buffer = new StringBuilder();
		for (int i = 0; i < text.length(); i++) {
			char c = text.charAt(i);
			int code = gbCode(c);
			if (code < firstCodes[0] || code > LAST_LEVEL_ONE_CODE) {
				buffer.append(c);
				continue;
			}
			int letter = firstCodes.length - 1;
			while (code < firstCodes[letter]) {
				letter--;
			}
			buffer.append(INITIALS.charAt(letter));
		}
		return buffer.toString();
	}

	/**
	 * 区位码 of c in GB2312, or -1 when GB2312 has no two-byte code for it.
	 */
	private static int gbCode(char c) {
		byte[] bytes;
		try {
			bytes = String.valueOf(c).getBytes("GB2312");
		} catch (UnsupportedEncodingException e) {
			return -1;
		}
		if (bytes.length != 2) {
			return -1;
		}
		return ((bytes[0] & 0xff) - 160) * 100 + ((bytes[1] & 0xff) - 160);
	}
}
