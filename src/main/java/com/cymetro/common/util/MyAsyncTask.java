package com.cymetro.common.util;

import android.os.AsyncTask;

import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

/**
 * AsyncTask whose executeLocal runs local work (database, files) on its own serial thread, so it
 * never waits behind network tasks started with execute.
 */
public abstract class MyAsyncTask<Params, Progress, Result> extends AsyncTask<Params, Progress, Result> {

    private static final Executor LOCAL_EXECUTOR = Executors.newSingleThreadExecutor();

    @SafeVarargs
    public final MyAsyncTask<Params, Progress, Result> executeLocal(Params... params) {
        executeOnExecutor(LOCAL_EXECUTOR, params);
        return this;
    }
}
