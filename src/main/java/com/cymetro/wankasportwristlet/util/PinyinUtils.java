/*
 * Derives an uppercase index letter from the first character of a text, and tests whether a string
 * is a single ASCII letter.
 */
package com.cymetro.wankasportwristlet.util;

import android.text.TextUtils;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.sourceforge.pinyin4j.PinyinHelper;

public class PinyinUtils {
	/**
	 * For a character that pinyin4j can read, uses the first letter of its first reading;
	 * otherwise uses the character itself. An empty text throws from charAt.
	 */
	public static String getPinyinInitial(String text) {
		String pinyin = "";
		char c = text.charAt(0);
		String[] pinyinArray = PinyinHelper.toHanyuPinyinStringArray(c);
		if (pinyinArray != null) {
			pinyin += pinyinArray[0].charAt(0);
		} else {
			pinyin += c;
		}
		pinyin = pinyin.toUpperCase();
		return pinyin;
	}

	/**
	 * matches requires the whole string to be one ASCII letter, so "a" passes while "ab" and "1"
	 * fail.
	 */
	public static boolean isAlphabetic(String pinyin) {
		if (TextUtils.isEmpty(pinyin)) {
			return false;
		}
		Pattern pattern = Pattern.compile("[a-zA-Z]");
		Matcher matcher = pattern.matcher(pinyin);
		return matcher.matches();
	}

}
