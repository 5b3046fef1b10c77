/*
 * Builds and caches Hessian proxies for the user and record services, which HessianThreadHelper's
 * callbacks use for every remote call. Each getter rebuilds the https URL from AppConfig's host,
 * port and directory, and creates a new proxy only when none exists or the URL differs from the
 * cached one. Before creating a proxy it installs HttpsUtil's socket factory and hostname verifier
 * as process-wide defaults for HttpsURLConnection.
 */
package com.cymetro.wankasportwristlet.wankahessian;

import android.util.Log;

import com.caucho.hessian.client.HessianProxyFactory;
import com.cymetro.wankasportwristlet.AppConfig;

import java.net.MalformedURLException;

import javax.net.ssl.HttpsURLConnection;

public class HessianUtil {

    private static UService uservice;
    private static RService rservice;
    /**
     * Read from AppConfig on each call; a proxy made for an older address is made again.
     */
    private static String userServiceURL;
    private static String recordServiceURL;
    /**
     * One factory serves both services; both getters are static synchronized, so calls to either
     * run one at a time and cannot rebuild a proxy at once.
     */
    private static HessianProxyFactory factory = new HessianProxyFactory();

    public static synchronized UService getUService() {
        String url = "https://" +  AppConfig.getHost()+":"+AppConfig.getHessianPort() + "/" + AppConfig.getSportServiceDir() + "/spsservice/uservice";
        if (uservice == null || !url.equals(userServiceURL)) {
            userServiceURL = url;
            // Clearing first means a failed creation returns null rather than a proxy for the old
            // address; the callback's method then throws on the null, and run reports a null
            // result to onFail.
            uservice = null;
            try {
                HttpsUtil httpsUtil = new HttpsUtil();

                // Both defaults are installed on every rebuild, before the proxy is created.
                HttpsUtil.trustAllHttpsCertificates();
                HttpsURLConnection.setDefaultHostnameVerifier(httpsUtil.hostnameVerifier);
                uservice = (UService) factory.create(UService.class,
                        userServiceURL,
                        UService.class.getClassLoader());
            } catch (MalformedURLException e) {
                e.printStackTrace();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        Log.d("luo", "url_luo = " + userServiceURL);
        return uservice;
    }


    public static synchronized RService getRService() {
        String url = "https://" + AppConfig.getHost()+":"+AppConfig.getHessianPort() + "/" + AppConfig.getSportServiceDir() + "/spsservice/rservice";
        // Same rule as getUService: the proxy is reused while the URL is unchanged and rebuilt
        // after AppConfig changes host, port or directory.
        if (rservice == null || !url.equals(recordServiceURL)) {
            recordServiceURL = url;
            rservice = null;
            try {
                HttpsUtil httpsUtil = new HttpsUtil();

                HttpsUtil.trustAllHttpsCertificates();
                HttpsURLConnection.setDefaultHostnameVerifier(httpsUtil.hostnameVerifier);

                rservice = (RService) factory.create(RService.class,
                        recordServiceURL,
                        RService.class.getClassLoader());
            } catch (MalformedURLException e) {
                e.printStackTrace();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        Log.d("luo", "url_luo = " + recordServiceURL);
        return rservice;
    }

}
