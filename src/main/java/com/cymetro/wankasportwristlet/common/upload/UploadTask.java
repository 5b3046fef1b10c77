/*
 * Base class for the batches UploadService runs. loadPendingItems fetches the rows, setItems
 * stores them, requestUpload sends them and markUploaded flags them, in that order. Each step
 * after the first reads the rows back from items.
 */
package com.cymetro.wankasportwristlet.common.upload;

import java.util.List;

import org.json.JSONException;

public abstract class UploadTask<T> {

    private int type;
    private int limit;
    /**
     * Null until the first setItems call, and then replaced on each run of the same instance.
     */
    private List<T> items;

    UploadTask(int type, int limit) {
        this.type = type;
        this.limit = limit;
    }

    public int getType() {
        return type;
    }

    public int getLimit() {
        return limit;
    }

    public List<T> getItems() {
        return items;
    }

    public void setItems(List<T> items) {
        this.items = items;
    }

    abstract List<T> loadPendingItems();

    abstract String requestUpload() throws JSONException;

    abstract void markUploaded(long time);
}
