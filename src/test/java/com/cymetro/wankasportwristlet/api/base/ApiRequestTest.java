/*
 * Checks the HTTP request layer when the connection to the configured server fails: how
 * RequestParams builds its query string, the HttpException each request type raises, and that such
 * failures leave the WeChat and QQ bindings stored in AppSettings. codeOf() runs a request on the
 * test thread and returns its exception's code. The async test sends the same failure through
 * AsyncRequestTask to onError. Phone.newProcess() after each test drops the settings the tests
 * wrote.
 */
package com.cymetro.wankasportwristlet.api.base;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.cymetro.wankasportwristlet.App;
import com.cymetro.wankasportwristlet.AppConfig;
import com.cymetro.wankasportwristlet.Phone;
import com.cymetro.wankasportwristlet.api.a.StepUploadRequest;
import com.cymetro.wankasportwristlet.api.b.a.SubscribeStateRequest;
import com.cymetro.wankasportwristlet.api.qq.QQException;
import com.cymetro.wankasportwristlet.api.qq.report.QqReportRequest;
import com.cymetro.wankasportwristlet.util.AppSettings;

import java.util.concurrent.Executor;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The HTTP requests' parameters and their error path when nothing listens on 127.0.0.1. */
@RunWith(RobolectricTestRunner.class)
public class ApiRequestTest {

    @After
    public void forgetSettings() {
        Phone.newProcess();
    }

    @Test
    public void paramsKeepTheirOrderEncodeValuesAndDropEmptyKeysAndNulls() {
        // Keys keep insertion order; the empty key and the null value are left out, so the 7 never
        // reaches the string.
        RequestParams params = new RequestParams().put("step", 1234).put("unionid", "a b&c=d/é")
                .put("", 7).put("target", null);
        // Form encoding: a space becomes '+', '&', '=' and '/' are percent-encoded, and é goes as
        // its two UTF-8 bytes.
        assertEquals("step=1234&unionid=a+b%26c%3Dd%2F%C3%A9", params.toQueryString());
        assertNull(params.get("target"));
    }

    private static int codeOf(ApiRequest request) {
        // execute() must throw; a QQException would mean QQ's own error path was taken, which a
        // failed connection must not reach. The return 0 is never reached, since fail() throws an
        // AssertionError that this catch does not take.
        try {
            request.execute();
            fail("nothing listens on " + request.url);
        } catch (HttpException e) {
            assertFalse(e instanceof QQException);
            return e.getCode();
        }
        return 0;
    }

    @Test
    public void refusedServerGivesAnIoErrorAndKeepsTheBindings() {
        AppSettings.getInstance().setWeChatUnionId("union");
        AppSettings.getInstance().setQqHealthLoginInfo("{}");
        // WeChat step push: GET on the backend server
        StepUploadRequest steps = new StepUploadRequest(1700000000, 1234, "union");
        assertEquals("https://127.0.0.1:8443/WeiXinService/wx/step", steps.url);
        // The WeChat push and the QQ report both fail with the same code.
        assertEquals(1234561, codeOf(steps));
        // QQ Health report: POST to the QQ open API setting
        assertEquals(1234561, codeOf(new QqReportRequest(AppConfig.getQqOpenApiUrl() + "/v3/health/report_steps")));
        // Runs any main-looper work the failures posted, so a binding change they queued would
        // have happened before the checks.
        shadowOf(Looper.getMainLooper()).idle();
        // only the servers' own refusals (WeChat code 3, QQ ret -23) drop a binding
        assertEquals("union", AppSettings.getInstance().getWeChatUnionId());
        assertEquals("{}", AppSettings.getInstance().getQqHealthLoginInfo());
        // getErrorMessage() appends the code to the unknow_error text.
        HttpException refused = new HttpException(new java.io.IOException("refused"), 1234561);
        assertEquals(App.getInstance().getString(com.cymetro.wankasportwristlet.R.string.unknow_error) + 1234561,
                refused.getErrorMessage());
    }

    @Test
    public void asyncRequestHandsTheErrorToOnError() {
        final HttpException[] seen = new HttpException[1];
        AsyncRequestTask<String> task = new AsyncRequestTask<String>() {
            @Override
            public String run() throws HttpException {
                return new SubscribeStateRequest("union").execute();
            }

            @Override
            public void onError(HttpException exception, String ret) {
                seen[0] = exception;
            }
        };
        // A direct executor runs the work on the test thread, so the request has failed before
        // executeOnExecutor returns; the main looper still has to be idled before onError is
        // called.
        task.executeOnExecutor(new Executor() {
            @Override
            public void execute(Runnable command) {
                command.run();
            }
        });
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1234561, seen[0].getCode());
    }
}
