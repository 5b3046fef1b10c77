/*
 * Runs a request off the main thread by calling run from doInBackground. An HttpException is
 * stored and the task cancelled, so that onCancelled can hand the stored exception to onError.
 */
package com.cymetro.wankasportwristlet.api.base;

import com.cymetro.common.util.MyAsyncTask;

public abstract class AsyncRequestTask<Result> extends MyAsyncTask<Void, Integer, Result> {
    private HttpException error;
    public abstract Result run() throws HttpException;

    @Override
    protected Result doInBackground(Void... params) {
        return executeTask(params);
    }

    protected final Result executeTask(Void... params) {
        Result result = null;
        try {
            result = run();
        } catch (final HttpException e) {
            error = e;
            this.cancel(true);
        }
        return result;
    }

    public void onError(HttpException exception, Result ret){
    }
    @Override
    protected final void onCancelled(Result ret) {
        super.onCancelled(ret);
        onError(error, ret);
    }
}
