/*
 * Builds styled text for durations and other labels, either as HTML strings carrying size and
 * color tags or as Spanned text. formatBigSmallText, formatSpText and formatColoredSpText all go
 * through formatWithBuilder. It splits the minutes into an hour part and a minute part and feeds
 * number and label pairs to a TextBuilder. The chosen builder decides whether each piece is
 * wrapped in big or small tags, in custom sp tags, or in real spans. Strings that carry sp tags
 * only gain their sizes when formatHtml parses them later, where SizeTagHandler turns each sp tag
 * pair into an AbsoluteSizeSpan.
 */
package com.cymetro.wankasportwristlet.util;

import android.content.Context;
import android.content.res.Resources;
import android.text.Editable;
import android.text.Html;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.style.AbsoluteSizeSpan;
import android.text.style.ForegroundColorSpan;
import android.util.TypedValue;

import com.cymetro.wankasportwristlet.App;
import com.cymetro.wankasportwristlet.R;

import java.util.regex.Pattern;

import org.xml.sax.XMLReader;

@SuppressWarnings("deprecation")
public class HtmlFormatter {

	/**
	 * The resource string is filled with String.format first and only then parsed as HTML, so sp
	 * tags from wrapSpAndColor, whether in args or in the resource, become size spans.
	 */
	public static Spanned formatHtml(int textFormatResId, Object... args) {
		Context context = App.getInstance();
		Resources resources = context.getResources();
		String sourceString = resources.getString(textFormatResId);
		return Html.fromHtml(String.format(sourceString, args), null, new SizeTagHandler(context));
	}

	public static String formatBigSmallText(int totalMinute,
			int bigValue, String bigColor,
			int smallValue, String smallColor) {
		return (String) formatWithBuilder(totalMinute, bigValue, bigColor, smallValue, smallColor, new SizeStringBuilder());
	}

	public static String formatSpText(int totalMinute,
			float bigValue, String bigColor,
			float smallValue, String smallColor) {
		return (String) formatWithBuilder(totalMinute, bigValue, bigColor, smallValue, smallColor, new SpStringBuilder());
	}

	public static Spanned formatColoredSpText(int totalMinute,
											  float bigValue, int bigColor,
											  float smallValue, int smallColor) {
		return (Spanned) formatWithBuilder(totalMinute, bigValue, bigColor, smallValue, smallColor, new SpanBuilder());
	}


	/**
	 * Each value is appended with bigValue and bigStyle, and each label with smallValue and
	 * smallStyle. The builder's append2 reads them as args[0] text, args[1] size and args[2]
	 * color.
	 */
	private static <PN, PC, Result, SB extends TextBuilder<Result>> Result formatWithBuilder(
			int totalMinute,
			PN bigValue, PC bigStyle,
			PN smallValue, PC smallStyle,
			SB builder) {
		int[] time = DateUtils.splitHms(totalMinute);
		Resources resources = App.getInstance().getResources();
		// A positive total under 60 has its minute figure forced to 1, so such a total never shows
		// as zero minutes.
		if (totalMinute > 0 && totalMinute < 60) {
			time[1] = 1;
		}
		// The hour part and its label are emitted only when the hour is nonzero. The minute label
		// is R.string.fen after an hour and R.string.minutes when it stands alone.
		boolean hasHour = time[0] != 0;
		String minuteName = hasHour ?
				resources.getString(R.string.fen) : resources.getString(R.string.minutes);

		if (hasHour) {
			builder
					// 小时
					.append2(time[0], bigValue, bigStyle)
					.append2(
							resources.getString(R.string.hour),
							smallValue, smallStyle);
		}

		builder
				// 分钟
				.append2(time[1], bigValue, bigStyle)
				.append2(minuteName, smallValue, smallStyle);

		return builder.build();
	}

	/**
	 * A positive bigSmall nests the text in that many big tags, a negative one in that many small
	 * tags, and zero adds none. Text 5, color "#f00" and -2 give <small><small><font
	 * color="#f00">5</font></small></small>.
	 */
	public static String wrapBigSmall(Object text, int bigSmall, String color) {
		StringBuilder sb = new StringBuilder();
		if (!TextUtils.isEmpty(color)) {
			sb.append("<font color=\"").append(color).append("\">").append(text).append("</font>");
		} else {
			sb.append(text);
		}

		String head = bigSmall > 0 ? "<big>" : "<small>";
		String foot = bigSmall > 0 ? "</big>" : "</small>";

		for (int x = Math.abs(bigSmall); x > 0; x--) {
			sb.insert(0, head);
			sb.append(foot);
		}

		return sb.toString();
	}

	/**
	 * The size goes into the tag name itself: 12f becomes <sp12.0>...</sp12.0>, which the pattern
	 * in SizeTagHandler accepts.
	 */
	public static String wrapSpAndColor(Object text, float textSize, String color) {
		StringBuilder sb = new StringBuilder();
		if (!TextUtils.isEmpty(color)) {
			sb.append("<font color=\"").append(color).append("\">").append(text).append("</font>");
		} else {
			sb.append(text);
		}

		String head = "<sp" + textSize + ">";
		String foot = "</sp" + textSize + ">";

		return sb.insert(0, head).append(foot).toString();
	}


	/**
	 * Html.fromHtml hands unknown tags to this handler. It keeps only one pending start offset and
	 * size, so sp tags must not be nested.
	 */
	static class SizeTagHandler implements Html.TagHandler{

		private Context context;

		SizeTagHandler(Context context) {
			this.context = context;
		}

		Pattern sizePattern = Pattern.compile("sp(-?\\d+)(\\.\\d+)?", Pattern.CASE_INSENSITIVE);

		private int startOffset;
		private int textSize;

		@Override
		public void handleTag(boolean opening, String tag, Editable output, XMLReader xmlReader) {
			if (sizePattern.matcher(tag).matches()) {
				if (opening) {
					startOffset = output.length();

					// Drops the "sp" prefix, reads the rest as a size in sp units, and converts it
					// to pixels for the current display.
					Float size = Float.valueOf(tag.substring(2));
					
					textSize = (int) TypedValue.applyDimension(
							TypedValue.COMPLEX_UNIT_SP,
							size,
							context.getResources().getDisplayMetrics()
					);
				} else {
					// The closing tag spans from the remembered start offset to the current end of
					// output.
					output.setSpan(new AbsoluteSizeSpan(textSize), startOffset, output.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
				}
			}
		}
	}

	public static class SpanTextBuilder {

		private Context context;
		private SpannableStringBuilder builder = new SpannableStringBuilder();

		public SpanTextBuilder(Context context) {
			this.context = context;
		}

		/**
		 * Both spans use exclusive bounds, so text appended afterwards does not inherit this
		 * piece's color or size.
		 */
		public SpanTextBuilder append3(String text, float size, int color) {
			int s = builder.length();
			builder.append(text);
			int e = builder.length();

			builder.setSpan( new ForegroundColorSpan(color), s, e, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
			builder.setSpan(
					new AbsoluteSizeSpan(
							(int)TypedValue.applyDimension(
									TypedValue.COMPLEX_UNIT_SP,
									size,
									context.getResources().getDisplayMetrics()
							)
					),
					s, e,
					Spannable.SPAN_EXCLUSIVE_EXCLUSIVE
			);
			return this;
		}

		public SpannableStringBuilder build() {
			return builder;
		}
	}


	/**
	 * Reads the size argument as a big/small nesting count through intValue, which truncates any
	 * fraction.
	 */
	private static class SizeStringBuilder extends SpStringBuilder {
		@Override
		SizeStringBuilder appendSp(Object... args) {
			return appendBigSmall(args);
		}

		@Override
		TextBuilder append2(Object... args) {
			return appendBigSmall(args);
		}

		SizeStringBuilder appendBigSmall(Object... args) {
			super.builder.append(wrapBigSmall(args[0], ((Number)args[1]).intValue(), (String) args[2]));
			return this;
		}
	}

	private static class SpStringBuilder extends TextBuilder {
		protected StringBuilder builder = new StringBuilder();

		SpStringBuilder appendSp(Object... args) {
			builder.append(wrapSpAndColor(args[0], ((Number) args[1]).floatValue(), (String) args[2]));
			return this;
		}

		String buildString() {
			return builder.toString();
		}

		@Override
		Object build() {
			return buildString();
		}

		@Override
		TextBuilder append2(Object... args) {
			return appendSp(args);
		}
	}


	/**
	 * Produces real spans rather than markup, so its color argument is an int color and its result
	 * is a Spanned.
	 */
	private static class SpanBuilder extends TextBuilder {
		private SpanTextBuilder builder = new SpanTextBuilder(App.getInstance());

		SpanBuilder appendSpan(Object... args) {
			builder.append3(args[0].toString(), ((Number)args[1]).floatValue(), ((Number)args[2]).intValue());
			return this;
		}

		Spanned buildSpanned() {
			return builder.build();
		}


		@Override
		Object build() {
			return buildSpanned();
		}

		@Override
		TextBuilder append2(Object... args) {
			return appendSpan(args);
		}
	}


	private static abstract class TextBuilder<Result> {
		abstract TextBuilder append2(Object ...args);
		abstract Result build();
	}

}
