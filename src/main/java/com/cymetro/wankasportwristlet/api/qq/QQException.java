/*
 * HttpException for QQ calls whose message lookup adds one more fallback. After the stored message
 * and the code_base resource, it tries a resource under the code_qq prefix.
 */
package com.cymetro.wankasportwristlet.api.qq;

import android.text.TextUtils;

import com.cymetro.wankasportwristlet.api.base.HttpException;

public class QQException extends HttpException {
    public QQException(int code, String message) {
        super(code, message);
    }

    public QQException(Throwable e, int code) {
        super(e, code);
    }

    @Override
    protected String resolveMessage() {
        String result = super.resolveMessage();
        if (TextUtils.isEmpty(result)) {
            result = lookupString("code_qq");
        }
        return result;
    }
}
