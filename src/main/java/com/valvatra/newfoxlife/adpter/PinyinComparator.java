package com.valvatra.newfoxlife.adpter;

import java.util.Comparator;

/**
 * Orders friends by sort letter, A to Z, with "#" (names that start with no letter) last.
 */
public class PinyinComparator implements Comparator<SortModel> {

	@Override
	public int compare(SortModel o1, SortModel o2) {
		boolean isOther1 = o1.getSortLetters().equals("#");
		boolean isOther2 = o2.getSortLetters().equals("#");
		if (isOther1 != isOther2) {
			return isOther1 ? 1 : -1;
		}
		return o1.getSortLetters().compareTo(o2.getSortLetters());
	}
}
