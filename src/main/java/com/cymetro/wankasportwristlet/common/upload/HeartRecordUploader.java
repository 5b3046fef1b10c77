/*
 * Uploads SportRecord rows from SportInfoDao as type 0 through RemoteUploadTask, at most 100 per
 * batch; markUploaded ignores the server time and flags the rows held in getItems().
 */
package com.cymetro.wankasportwristlet.common.upload;

import com.cymetro.wankasportwristlet.model.SportRecord;
import com.cymetro.wankasportwristlet.sql.dao.SportInfoDao;

import java.util.List;

import org.json.JSONException;

public class HeartRecordUploader extends RemoteUploadTask<SportRecord> {
    protected HeartRecordUploader() {
        // Type 0 is also the default "type" extra in UploadService, so an intent without a type
        // runs this task.
        super(0, 100);
    }

    @Override
    protected String buildPayload() throws JSONException {
        return SportInfoDao.toJsonArray(getItems()).toString();
    }

    @Override
    List<SportRecord> loadPendingItems() {
        return SportInfoDao.listUnuploaded(getLimit());
    }

    @Override
    void markUploaded(long time) {
        SportInfoDao.markUploaded(getItems());
    }
}
