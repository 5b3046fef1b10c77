/*
 * Holds the request path for uploaders that use the addLoadData call. Subclasses only build the
 * JSON payload from their items, and the task's type and the login user id are sent along with it.
 */
package com.cymetro.wankasportwristlet.common.upload;

import com.cymetro.wankasportwristlet.App;
import com.cymetro.wankasportwristlet.wankahessian.HessianUtil;

import org.json.JSONException;

public abstract class RemoteUploadTask<T> extends UploadTask<T> {
    RemoteUploadTask(int type, int limit) {
        super(type, limit);
    }

    @Override
    String requestUpload() throws JSONException {
        return HessianUtil.getRService().addLoadData(getType(), buildPayload(), "10086", App.getLoginUserId());
    }

    protected abstract String buildPayload() throws JSONException;
}
