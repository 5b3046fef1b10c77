/*
 * Combines an input field with a label showing how many more characters may be typed. initView
 * inflates the layout, reads an optional initial text and limit from XML attributes, appends a
 * length filter and registers itself as a TextWatcher. It then calls afterTextChanged once so the
 * label is right before any typing. After each edit the label is recomputed, and when none remain
 * its number is coloured red.
 */
package com.cymetro.wankasportwristlet.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.text.Editable;
import android.text.InputFilter;
import android.text.Spannable;
import android.text.TextWatcher;
import android.text.style.ForegroundColorSpan;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.cymetro.wankasportwristlet.R;
import com.cymetro.wankasportwristlet.util.ArrayUtils;
import com.cymetro.wankasportwristlet.util.HtmlFormatter;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class SizeLimitEditText extends RelativeLayout implements TextWatcher {
    private EditText inputView;
    private TextView countView;

    /**
     * Default limit when the attribute is absent; it must be settled before initView builds the
     * length filter.
     */
    private int maxLength = 10;

    public SizeLimitEditText(Context context) {
        super(context);
        initView(null);
    }

    public SizeLimitEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
        initView(attrs);
    }

    public SizeLimitEditText(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initView(attrs);
    }

    public void hideCountView(){
        if(countView != null){
            countView.setVisibility(GONE);
        }
    }

    private void initView(AttributeSet attrs) {
        LayoutInflater.from(getContext()).inflate(R.layout.view_size_limit_text, this);
        inputView = (EditText) findViewById(R.id.slet_et_input);
        countView = (TextView) findViewById(R.id.slet_tv_can_input);
        if(attrs != null) {
            TypedArray ta = getContext().obtainStyledAttributes(attrs, R.styleable.SizeLimitEditText);
            final int size = ta.getIndexCount();
            for (int i = 0; i < size; i++) {
                int index = ta.getIndex(i);
                switch (index) {
                    // Indices are positions in the SizeLimitEditText styleable: the first sets the
                    // initial text, the second sets the limit, and any others are ignored.
                    case 0:
                        inputView.setText(ta.getText(index));
                        break;

                    case 1:
                        maxLength = ta.getInt(index,10);
                        break;
                }
            }
            ta.recycle();
        }


        // Appends the length filter to the filters already on the field rather than replacing
        // them.
        InputFilter[] inputFilters = inputView.getFilters();
        InputFilter[] newFilters = ArrayUtils.concat(InputFilter.class,inputFilters,new InputFilter[]{
                new InputFilter.LengthFilter(maxLength)
        });
        inputView.setFilters(newFilters);
        inputView.addTextChangedListener(this);
        // Called once by hand so the label shows the remaining count for the initial text.
        afterTextChanged(inputView.getText());
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {

    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {

    }

    @Override
    public void afterTextChanged(Editable s) {
        int charCount = s.toString().length();

        // Example: maxLength 10 and text "abc" give 7 remaining.
        charCount = maxLength - charCount;
        countView.setText(HtmlFormatter.formatHtml(R.string.slet_you_can_input,charCount));
        if (charCount == 0) {
            // Relies on the formatted label text being a Spannable, or the cast throws; the first
            // run of digits is then coloured red, highlighting the 0.
            Spannable spannable = (Spannable) countView.getText();
            String string = spannable.toString();
            Pattern p = Pattern.compile("\\d+");
            Matcher matcher = p.matcher(string);
            if (matcher.find()) {
                int start = matcher.start();
                int end = matcher.end();
                spannable.setSpan(new ForegroundColorSpan(getResources().getColor(R.color.red)),start,end,Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            }
        }
    }

    public String getText(){
       // Trims surrounding whitespace, so the returned string can be shorter than the length the
       // counter used.
       return inputView.getText().toString().trim();
    }
}
