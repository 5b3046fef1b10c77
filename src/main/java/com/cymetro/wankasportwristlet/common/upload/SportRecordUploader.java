package com.cymetro.wankasportwristlet.common.upload;

import com.cymetro.wankasportwristlet.model.SleepRecord;
import com.cymetro.wankasportwristlet.sql.dao.SleepInfoTable;

import java.util.List;

import org.json.JSONException;

/**
 * Type 1 uploader that sends SleepRecord rows read from SleepInfoTable, at most 9999999 per batch.
 */
public class SportRecordUploader extends RemoteUploadTask<SleepRecord> {
    protected SportRecordUploader() {
        super(1, 9999999);
    }

    @Override
    protected String buildPayload() throws JSONException {
        return SleepInfoTable.toUploadJson(getItems()).toString();
    }

    @Override
    List<SleepRecord> loadPendingItems() {
        return SleepInfoTable.getUnuploadedSleepInfo(getLimit());
    }

    @Override
    void markUploaded(long time) {
        // The server's upload time is stored with the rows.
        SleepInfoTable.markUploaded(getItems(), time);
    }
}
