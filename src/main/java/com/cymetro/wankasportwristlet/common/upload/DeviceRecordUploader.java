/*
 * Uploads SportSection rows as type 2. UploadService loads up to ten unsent rows through
 * loadPendingItems, RemoteUploadTask posts the JSON array from buildPayload, and on success
 * markUploaded flags those same held rows.
 */
package com.cymetro.wankasportwristlet.common.upload;

import com.cymetro.wankasportwristlet.model.SportSection;
import com.cymetro.wankasportwristlet.sql.dao.SportSectionDao;

import java.util.List;

import org.json.JSONException;

public class DeviceRecordUploader extends RemoteUploadTask<SportSection> {
    protected DeviceRecordUploader() {
        // Type 2 is also this task's key in UploadService.uploaders, so the service runs another
        // pass whenever a batch holds exactly ten rows.
        super(2, 10);
    }

    @Override
    protected String buildPayload() throws JSONException {
        return SportSectionDao.toJsonArray(getItems()).toString();
    }

    @Override
    List<SportSection> loadPendingItems() {
        return SportSectionDao.listUnuploaded(getLimit());
    }

    @Override
    void markUploaded(long time) {
        SportSectionDao.markUploaded(getItems());
    }
}
