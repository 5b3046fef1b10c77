/*
 * Carries an error code with an optional server message and turns them into text for display.
 * getErrorMessage asks resolveMessage, which subclasses may extend, and falls back to the
 * unknown-error string with the code appended. The base resolveMessage uses the stored message or,
 * if that is empty, a string resource found by name through lookupString.
 */
package com.cymetro.wankasportwristlet.api.base;

import android.content.res.Resources;
import android.text.TextUtils;

import com.cymetro.wankasportwristlet.App;
import com.cymetro.wankasportwristlet.R;

public class HttpException extends Exception {
    private int code;
    private String message;

    public HttpException(Throwable e, int code) {
        super(e);
        this.code = code;
    }

    public HttpException(int code, String message) {
        this.code = code;
        this.message = message;
    }

    public int getCode() {
        return code;
    }

    public final String getErrorMessage() {
        String message = resolveMessage();
        if (TextUtils.isEmpty(message)) {
            message = App.getInstance().getString(R.string.unknow_error);
            message += getCode();
            return message;
        } else {
            return message;
        }
    }

    protected String resolveMessage() {
        String s;
        if (TextUtils.isEmpty(message)) {
            s = lookupString("code_base");
            return s;
        } else {
            return message;
        }
    }

    protected final String lookupString(String prefix) {
        String text = null;
        App app = App.getInstance();
        // For prefix "code_base" and code 404 the name is "code_baseconnect404"; a negative code
        // adds an "n" before the number, which keeps its minus sign. An unknown name gives id 0,
        // whose lookup throws NotFoundException, leaving text null.
        String tag = prefix + "connect" + (getCode() < 0 ? "n" : "") + getCode();
        int id = app.getResources().getIdentifier(tag, "string", app.getPackageName());
        try {
            text = app.getResources().getString(id);
        } catch (Resources.NotFoundException e) {
            e.printStackTrace();
        }
        return text;
    }

    @Override
    public String toString() {
        String s = super.toString();
        return getCode() + ":" + getErrorMessage() + "\n" + s;
    }
}
