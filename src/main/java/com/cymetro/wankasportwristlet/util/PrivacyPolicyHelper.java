/*
 * Picks the privacy-policy HTML page in the app's assets that best matches the default locale. An
 * exact language-and-region file wins, then a language-only file, then en.html.
 */
package com.cymetro.wankasportwristlet.util;

import android.content.Context;
import android.content.res.AssetManager;
import android.text.TextUtils;

import java.io.IOException;
import java.util.Arrays;
import java.util.Locale;

public class PrivacyPolicyHelper {


    public static String getPrivacyPolicyUrl(Context context) {
        Locale locale = Locale.getDefault();
        String language = locale.getLanguage();
        String country = locale.getCountry();

        // Spanish with any non-empty country outside ES, IC, EA, PH and GQ is mapped to MX. For
        // example, es-AR looks for es-rMX.html.
        if (language.equals("es")) {
            if (isValidCountry(country)) {
                country = "MX";
            }
        }

        if (language.equals("nb")) {
            language = "no";
        }


        String privacyPolicyUrl = "file:///android_asset/privacy_policy/en.html";

        String privacyPolicyUrl_lc = "file:///android_asset/privacy_policy/" + language + ".html";
        String privacyPolicyUrl_lcr = "file:///android_asset/privacy_policy/" + language + "-r" + country + ".html";

        AssetManager assetManager = context.getAssets();
        try {
            // A language-and-region match ends the scan at once. A language-only match is
            // remembered, but scanning continues in case a region file follows. If listing fails,
            // the result stays en.html.
            for (String item : assetManager.list("privacy_policy")) {
                String privacyPolicyUrlItem = "file:///android_asset/privacy_policy/" + item;
                if (privacyPolicyUrlItem.equals(privacyPolicyUrl_lcr)) {
                    privacyPolicyUrl = privacyPolicyUrl_lcr;
                    break;
                } else if (privacyPolicyUrlItem.contains(privacyPolicyUrl_lc)) {
                    privacyPolicyUrl = privacyPolicyUrl_lc;
                }
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
        return privacyPolicyUrl;
    }


    private static boolean isValidCountry(String countryCode) {
        return !TextUtils.isEmpty(countryCode) && !Arrays.asList("ES", "IC", "EA", "PH", "GQ").contains(countryCode);
    }
}
