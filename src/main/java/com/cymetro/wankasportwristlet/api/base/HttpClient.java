/*
 * Sends one GET or POST with HttpURLConnection and returns the whole response body as a string.
 * request picks the opener for the method, then readResponse checks the status and readStream
 * decodes the body, gunzipping it when the server says so. The connection is closed in finally
 * whenever one was opened. Failures leave as HttpException: URL errors and other I/O errors get
 * fixed local codes, and a non-200 status carries that status and the server's error text.
 */
package com.cymetro.wankasportwristlet.api.base;

import com.cymetro.wankasportwristlet.util.LogHelper;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.zip.GZIPInputStream;

public class HttpClient {

    public String request(HttpMethod method, String url, RequestParams params) throws HttpException {
        LogHelper.pHttp(">>", method, url, params);
        HttpURLConnection conn = null;
        String page = "";
        try {
            switch (method) {
                case POST:
                    conn = openPostConnection(url, params);
                    break;
                case GET:
                    conn = openGetConnection(url, params);
                    break;
            }
            page = readResponse(conn);
            LogHelper.pHttp("<<"+page);
        } catch (MalformedURLException e) {
            throw new HttpException(e, 1234560);
        } catch (IOException e) {
            throw new HttpException(e, 1234561);
        } finally {
            if (conn != null) {
                conn.disconnect();
            }
        }
        return page;
    }

    private HttpURLConnection openPostConnection(String url, RequestParams params)
            throws IOException {
        URL serverUrl = null;
        serverUrl = new URL(url);
        HttpURLConnection connection = null;
        connection = (HttpURLConnection) serverUrl
                .openConnection();
        connection.setDoOutput(true);
        connection.setDoInput(true);
        connection.setRequestMethod("POST");
        connection.setUseCaches(false);
        connection.setReadTimeout(10000);
        connection.setConnectTimeout(10000);
        // Redirects are not followed, so a 3xx reply reaches readResponse and is thrown as an
        // error.
        connection.setInstanceFollowRedirects(false);
        connection.setRequestProperty("Connection", "Keep-Alive");
        connection.setRequestProperty("Charset", "UTF-8");
        // Asking for gzip is why readResponse must check Content-Encoding before reading either
        // stream.
        connection.setRequestProperty("Accept-Encoding", "gzip, deflate");
        connection.connect();

        DataOutputStream out = new DataOutputStream(
                connection.getOutputStream());
        // The body is the same key=value query string a GET would put in the URL, encoded with the
        // platform default charset.
        out.write(params.toQueryString().getBytes());
        out.close();
        return connection;
    }

    private HttpURLConnection openGetConnection(String url, RequestParams params)
            throws IOException {
        StringBuilder sb = new StringBuilder(url);
        // The '?' is added unconditionally, before whatever toQueryString returns.
        sb.append('?');
        sb.append(params.toQueryString());
        HttpURLConnection connection = null;
        URL url2 = new URL(sb.toString());
        connection = (HttpURLConnection) url2.openConnection();
        connection.setRequestMethod("GET");
        connection.setConnectTimeout(10000);
        connection.setReadTimeout(10000);
        connection.setDoOutput(false);
        connection.setRequestProperty("Connection", "Keep-Alive");
        connection.setRequestProperty("Charset", "UTF-8");
        connection.setRequestProperty("Accept-Encoding", "gzip, deflate");
        connection.connect();
        return connection;
    }
    public enum HttpMethod {
        GET, POST
    }

    private String readResponse(HttpURLConnection connection) throws HttpException, IOException {
        InputStream responseStream;
        int responseCode;
        responseCode = connection.getResponseCode();
        boolean isGzip = "gzip".equals(connection.getContentEncoding());
        LogHelper.pHttp("返回码："+responseCode);
        // Any status other than exactly 200, including 201 or 204, counts as failure. For example,
        // a 404 with body "not found" throws HttpException(404, "not found"), and the message
        // stays null when there is no error stream.
        if (responseCode != 200) {
            InputStream errorStream = connection.getErrorStream();
            String errorMessage = null;
            if (errorStream != null) {
                errorMessage = readStream(errorStream, isGzip);
            }
            throw new HttpException(responseCode, errorMessage);
        }
        responseStream = connection.getInputStream();
        return readStream(responseStream, isGzip);
    }

    private String readStream(InputStream rawResponseStream, boolean isGzip) throws IOException {
        // Lines are joined with no separator, so a body of two lines "a" and "b" comes back as
        // "ab". Bytes are decoded with the platform default charset.
        InputStream responseStream = isGzip ? new GZIPInputStream(rawResponseStream) : rawResponseStream;
        BufferedReader reader = new BufferedReader(new InputStreamReader(responseStream));
        StringBuilder rs = new StringBuilder();
        String line;
        while ((line = reader.readLine()) != null) {
            rs.append(line);
        }
        return rs.toString();
    }
}
