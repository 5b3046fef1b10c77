/*
 * Sends unsent BodyFatRecord rows as type 10 through its own service method rather than
 * RemoteUploadTask. It wraps the rows in one object together with the login user id and the
 * current family uid. findUnuploaded takes no limit, and with a limit of Integer.MAX_VALUE a list
 * would need that many rows before UploadService would loop for another batch.
 */
package com.cymetro.wankasportwristlet.common.upload;

import com.cymetro.wankasportwristlet.App;
import com.cymetro.wankasportwristlet.model.BodyFatRecord;
import com.cymetro.wankasportwristlet.sql.dao.FamilyHelper;
import com.cymetro.wankasportwristlet.sql.dao.WeightDao;
import com.cymetro.wankasportwristlet.wankahessian.HessianUtil;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MeasureItemUploader extends UploadTask<BodyFatRecord> {
    MeasureItemUploader() {
        super(10, Integer.MAX_VALUE);
    }

    @Override
    List<BodyFatRecord> loadPendingItems() {
        return WeightDao.findUnuploaded();
    }

    @Override
    String requestUpload() throws JSONException {

        JSONObject jo = new JSONObject();

        jo.put("username", App.getLoginUserId());
        jo.put("family_id", FamilyHelper.getCurrentFamily().getUid());
        JSONArray array = new JSONArray();
        for (BodyFatRecord e : getItems()) {
            array.put(e.toJson());
        }
        jo.put("items", array);
        // UploadService checks the returned string against HessianThreadHelper.failStringMap and
        // then parses it for uploadTime.
        return HessianUtil.getUService().uploadMeasureItems(jo.toString());
    }

    @Override
    void markUploaded(long time) {
        // The time argument is not used here; the rows flagged are the ones UploadService stored
        // with setItems before requestUpload ran.
        WeightDao.markUploaded(getItems());
    }
}
