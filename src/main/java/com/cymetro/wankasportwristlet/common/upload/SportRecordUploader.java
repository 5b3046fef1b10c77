/*
 * Uploads SleepInfo rows as type 1. They are loaded with the batch limit, serialized by
 * SleepInfoTable.toUploadJson and posted through RemoteUploadTask.
 */
package com.cymetro.wankasportwristlet.common.upload;

import com.cymetro.wankasportwristlet.model.SleepInfo;
import com.cymetro.wankasportwristlet.sql.dao.SleepInfoTable;

import java.util.List;

import org.json.JSONException;

/**
 * Type 1 uploader that sends SleepInfo rows read from SleepInfoTable, at most 9999999 per batch.
 */
public class SportRecordUploader extends RemoteUploadTask<SleepInfo> {
    protected SportRecordUploader() {
        super(1, 9999999);
    }

    @Override
    protected String buildPayload() throws JSONException {
        return SleepInfoTable.toUploadJson(getItems()).toString();
    }

    @Override
    List<SleepInfo> loadPendingItems() {
        return SleepInfoTable.getUnuploadedSleepInfo(getLimit());
    }

    @Override
    void markUploaded(long time) {
        // Passes on the uploadTime read from the server reply, which stays 0 if parsing that reply
        // threw a JSONException.
        SleepInfoTable.markUploaded(getItems(), time);
    }
}
