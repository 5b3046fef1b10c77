/*
 * Implements a search box made of an EditText and a cancel label that filters a bound list as the
 * user types. attach or bind locates the view, stores the data list and sets the callback. Focus
 * or a click opens a search session, and cancel or close ends it. Each text change runs search,
 * which lowercases and trims the text, keeps the items whose matches accepts it, and passes the
 * result to the callback. The searching flag makes open and close do nothing when repeated.
 */
package com.cymetro.wankasportwristlet.view;

import android.app.Activity;
import android.content.Context;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.cymetro.wankasportwristlet.R;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * 搜索框：输入时在绑定的列表中逐项匹配（{@link Searchable#matches(String)}），结果交给
 * {@link SearchCallback}；点输入框开始搜索，点“取消”或 {@link #close()} 结束搜索。
 * 布局中以 id search_view 放置，{@link #attach} / {@link #bind} 按这个 id 找到它。
 */
public class SearchView extends LinearLayout {

    /**
     * 可被搜索的条目。query 已去掉首尾空白并转为小写。
     */
    public interface Searchable {
        /**
         * Receives an already normalised, non-empty query; empty input never reaches matches.
         */
        boolean matches(String query);
    }

    /**
     * 宿主（通常是 Activity）对搜索的监听。
     */
    public interface SearchListener {
        void onQueryChanged(String query);

        /**
         * The list type is raw, so the element type is not checked here.
         */
        void onSearchResults(List results, String query);

        void onSearchOpened(SearchView searchView);

        void onSearchClosed(SearchView searchView);
    }

    /**
     * 搜索回调。各方法默认转给构造时传入的 SearchListener（可为 null），子类覆写后调用 super 即保持转发。
     */
    public static class SearchCallback<T extends Searchable> {
        private final SearchListener listener;

        public SearchCallback(SearchListener listener) {
            this.listener = listener;
        }

        /**
         * 提交搜索（软键盘的搜索键），key 为输入的原文。
         */
        public void onSearch(String key) {
            // Forwards the submitted text to onQueryChanged unchanged; the two method names differ
            // but carry the same string.
            if (listener != null) {
                listener.onQueryChanged(key);
            }
        }

        /**
         * 输入变化后的匹配结果（ArrayList），输入为空时为整个列表。
         */
        public void onSearchResult(List<T> result, String query) {
            if (listener != null) {
                listener.onSearchResults(result, query);
            }
        }

        public void onSearchStart(SearchView view) {
            if (listener != null) {
                listener.onSearchOpened(view);
            }
        }

        public void onSearchEnd(SearchView view) {
            if (listener != null) {
                listener.onSearchClosed(view);
            }
        }
    }

    private EditText editText;
    private TextView cancelView;
    /**
     * Guards open and close so their callbacks fire once per session.
     */
    private boolean searching = false;
    /**
     * attach/bind 时给出的列表
     */
    private List<? extends Searchable> dataList;
    /**
     * 当前被搜索的列表，为 null 时搜索 dataList
     */
    private List<? extends Searchable> searchList;
    @SuppressWarnings("rawtypes")
    private SearchCallback callback;

    public SearchView(Context context) {
        this(context, null);
    }

    public SearchView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(HORIZONTAL);
        setGravity(Gravity.CENTER_VERTICAL);

        editText = new EditText(context);
        editText.setSingleLine(true);
        editText.setImeOptions(EditorInfo.IME_ACTION_SEARCH);
        // Weight 1 with zero width lets the input fill whatever space the cancel label leaves.
        addView(editText, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1));

        cancelView = new TextView(context);
        cancelView.setText(android.R.string.cancel);
        cancelView.setGravity(Gravity.CENTER);
        int padding = (int) (8 * getResources().getDisplayMetrics().density);
        cancelView.setPadding(padding, padding, padding, padding);
        // The cancel label stays GONE until open shows it.
        cancelView.setVisibility(GONE);
        addView(cancelView, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
        cancelView.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                close();
            }
        });

        editText.setOnFocusChangeListener(new OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (hasFocus) {
                    open();
                }
            }
        });
        // A click on a field that already has focus fires no focus change, so clicks also call
        // open.
        editText.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                open();
            }
        });
        editText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // Every edit reruns the filter, including the clearing done by close.
                search();
            }
        });
        editText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // Accepts either the IME search action or a hardware Enter key-down. Returning
                // true consumes the event, so the keyboard does not act on it further.
                if (actionId == EditorInfo.IME_ACTION_SEARCH
                        || (event != null && event.getKeyCode() == KeyEvent.KEYCODE_ENTER
                        && event.getAction() == KeyEvent.ACTION_DOWN)) {
                    hideKeyboard();
                    if (callback != null) {
                        // The submitted text is the raw input, not trimmed or lowercased.
                        callback.onSearch(getText());
                    }
                    return true;
                }
                return false;
            }
        });
    }

    /**
     * 找到 activity 中的搜索框并绑定列表与回调。
     */
    public static <T extends Searchable> SearchView attach(Activity activity, List<T> data, SearchCallback<T> callback) {
        // The activity's layout must contain a SearchView with id search_view; otherwise the
        // overload below fails on a null or wrongly typed view.
        return attach(activity.findViewById(R.id.search_view), data, callback);
    }

    /**
     * 找到 root 中（或 root 本身）的搜索框并绑定列表与回调。
     */
    public static <T extends Searchable> SearchView attach(View root, List<T> data, SearchCallback<T> callback) {
        // If root is itself a SearchView it is used directly, even when its id differs.
        SearchView searchView = root instanceof SearchView ? (SearchView) root
                : (SearchView) root.findViewById(R.id.search_view);
        searchView.dataList = data;
        // Clears any earlier setSearchList override, so a new attach searches the new data.
        searchView.searchList = null;
        searchView.setSearchCallback(callback);
        return searchView;
    }

    /**
     * 同 {@link #attach(View, List, SearchCallback)}。
     */
    public static <T extends Searchable> SearchView bind(View root, List<T> data, SearchCallback<T> callback) {
        return attach(root, data, callback);
    }

    /**
     * 任一字段（忽略大小写）包含关键字即匹配；null 字段跳过。
     */
    public static boolean matchKeyword(String keyword, String... fields) {
        // A null keyword matches nothing. An empty keyword matches any non-null field, because
        // every string contains "".
        if (keyword == null) {
            return false;
        }
        // Lowercases with the default locale, the same one search uses for its query.
        String key = keyword.toLowerCase(Locale.getDefault());
        for (String field : fields) {
            if (field != null && field.toLowerCase(Locale.getDefault()).contains(key)) {
                return true;
            }
        }
        return false;
    }

    /**
     * 同 {@link #matchKeyword(String, String...)}。
     */
    public static boolean matchesAny(String keyword, String... fields) {
        return matchKeyword(keyword, fields);
    }

    /**
     * The stored callback's type parameter is dropped, so results are passed to it unchecked.
     */
    public void setSearchCallback(SearchCallback<? extends Searchable> callback) {
        this.callback = callback;
    }

    public void setSearchHint(String hint) {
        editText.setHint(hint);
    }

    /**
     * 输入框中的原文（未去空白）。
     */
    public String getText() {
        return editText.getText().toString();
    }

    /**
     * 设置被搜索的列表，null 表示搜索 attach 时给出的列表。
     */
    public void setSearchList(List<? extends Searchable> list) {
        // The new list is used from the next text change on; it does not rerun the current search.
        this.searchList = list;
    }

    public boolean isSearching() {
        return searching;
    }

    private void open() {
        if (searching) {
            return;
        }
        searching = true;
        cancelView.setVisibility(VISIBLE);
        if (callback != null) {
            callback.onSearchStart(this);
        }
    }

    /**
     * 结束搜索：清空输入（结果恢复为整个列表），收起键盘，通知 onSearchEnd。
     */
    public void close() {
        if (!searching) {
            return;
        }
        // Clearing the text triggers search while searching is still true, so onSearchResult
        // receives the whole list before onSearchEnd.
        editText.setText("");
        editText.clearFocus();
        hideKeyboard();
        cancelView.setVisibility(GONE);
        searching = false;
        if (callback != null) {
            callback.onSearchEnd(this);
        }
    }

    @SuppressWarnings("unchecked")
    private void search() {
        // With no callback, nothing is filtered, since no one would receive the result.
        if (callback == null) {
            return;
        }
        String text = getText();
        // For example, "  Ab " becomes the query "ab", but the callback receives the untouched
        // text.
        String query = text.trim().toLowerCase(Locale.getDefault());
        // searchList overrides dataList when set. If both are null, the result is an empty list.
        List<? extends Searchable> source = searchList != null ? searchList : dataList;
        ArrayList<Searchable> result = new ArrayList<Searchable>();
        if (source != null) {
            for (Searchable item : source) {
                // An empty query keeps every item in source order, restoring the full list.
                if (query.length() == 0 || item.matches(query)) {
                    result.add(item);
                }
            }
        }
        callback.onSearchResult(result, text);
    }

    private void hideKeyboard() {
        InputMethodManager imm = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        if (imm != null) {
            // Uses the input field's window token to close the keyboard it opened.
            imm.hideSoftInputFromWindow(editText.getWindowToken(), 0);
        }
    }
}
