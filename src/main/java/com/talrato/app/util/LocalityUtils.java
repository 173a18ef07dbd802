/*
 * Derives a lowercase region code and a language tag for the device. getCountry prefers the SIM's
 * ISO country, then the network's on phones that are not CDMA, and only then the default Locale.
 * getLocaleLanguage maps legacy language codes to current ones and adds a region suffix for
 * Chinese.
 */
package com.talrato.app.util;

import android.content.Context;
import android.telephony.TelephonyManager;
import android.text.TextUtils;

import java.util.Locale;

public class LocalityUtils {

    public static final String DEFAULT_LANG = "en";
    
    /**
     * Returns "" when neither source gives exactly two characters, and getCountry reads that as
     * "no telephony answer".
     */
    private static String getSimOrNetworkCountry(Context context) {
        TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        String country = tm.getSimCountryIso();
        // Network country is only used on non-CDMA phones
        if (country != null && country.length() == 2)
            return country.toLowerCase(Locale.US);
        else if (tm.getPhoneType() != TelephonyManager.PHONE_TYPE_CDMA) {
            country = tm.getNetworkCountryIso();
            if (country != null && country.length() == 2)
                return country.toLowerCase(Locale.US);
        }
        return "";
    }
    
    public static String getCountry(Context context) {
        // SIM or network based country
        String country = getSimOrNetworkCountry(context);
        if (!TextUtils.isEmpty(country)) return country.toLowerCase();
        
        // locale-based country
        country = Locale.getDefault().getCountry();
        // The default Locale may have no country, in which case the result is "".
        return country.toLowerCase();
    }
    
    public static String getLocaleLanguage() {
        String lang = Locale.getDefault().getLanguage();
        String country = Locale.getDefault().getCountry();
        final String zhTW = "TW", zhCN = "CN";
        // Java's Locale reports Hebrew, Indonesian and Yiddish with the old codes iw, in and ji,
        // so they are mapped to he, id and yi.
        if (lang.equalsIgnoreCase("IW")) return "he";
        if (lang.equalsIgnoreCase("IN")) return "id";
        if (lang.equalsIgnoreCase("JI")) return "yi";
        // Every Chinese locale whose country is not CN is tagged TW, so a zh-HK locale yields
        // "zh_tw" and zh-CN yields "zh_cn".
        if (lang.equalsIgnoreCase("ZH")) lang += "_" + (country.equalsIgnoreCase("CN") ? zhCN : zhTW);
        return lang.toLowerCase();
    }
}
