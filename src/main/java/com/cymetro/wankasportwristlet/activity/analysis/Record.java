/*
 * Contract for a dated record: chart values, merging another record into it, and an independent
 * copy. A nested source lists records and creates blank ones.
 */
package com.cymetro.wankasportwristlet.activity.analysis;

import java.util.Date;
import java.util.List;

/**
 * 数据的组成
 */
public interface Record<T extends Record> {
    Date getDate();

    void merge(T item);

    int[] getValues();

    /**
     * 拷贝一份独立的数据
     *
     * @return 新数据
     */
    T copy();

    public interface RecordSource<T extends Record> {
        List<T> getRecords();

        T createRecord(Date date);

        void clear();
    }
}
