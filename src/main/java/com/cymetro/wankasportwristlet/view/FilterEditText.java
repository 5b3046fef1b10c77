/*
 * An EditText that appends one extra input filter to whatever filters it already has, catching
 * typed or pasted text with characters in the pattern's ranges. The one-argument constructor goes
 * through the two-argument one, so the filter is added once.
 */
package com.cymetro.wankasportwristlet.view;

import android.content.Context;
import android.text.InputFilter;
import android.text.Spanned;
import android.util.AttributeSet;
import android.widget.EditText;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class FilterEditText extends EditText {
	public FilterEditText(Context context) {
		this(context,null);
	}
	
	public FilterEditText(Context context, AttributeSet attrs) {
		super(context, attrs);
		addEmojiFilter();
	}
	
	public FilterEditText(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		addEmojiFilter();
	}
	
	private void addEmojiFilter(){
		ArrayList<InputFilter> filterList = new ArrayList<InputFilter>(Arrays.asList(getFilters()));
		filterList.add(emojiFilter);
		setFilters(filterList.toArray(new InputFilter[0]));
	}
	
	InputFilter emojiFilter = new InputFilter() {
	    Pattern emojiPattern = Pattern.compile(
	            "[\uD83C\uDC00-\uD83C\uDFFF]|[\uD83D\uDC00-\uD83D\uDFFF]|[\u2600-\u27ff]|\uffff",
	            Pattern.UNICODE_CASE | Pattern.CASE_INSENSITIVE);

	    @Override
	    public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {
	        Matcher emojiMatcher = emojiPattern.matcher(source);
	        // If any character of the inserted text matches, the whole insertion becomes a single
	        // "?", so pasting a word holding one matching character yields just "?". Returning
	        // null keeps the input unchanged.
	        if (emojiMatcher.find()) {
	            return "?";
	        }
	        return null;
	    }
	};
}
