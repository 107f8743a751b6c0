/*
 * Counts how many times it has been called using two boolean flags in a private preferences store
 * named "check". On later calls it shows a long toast whose text is a Base64 string decoded at
 * runtime, with one of two strings picked by the device's country code. Only showLaunchToast reads
 * or writes the flags, and it calls the decode and country helpers.
 */
package com.galvedex;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Base64;
import android.widget.Toast;

import java.util.Locale;

public class GalveDexHelper {
    // The first two calls only set flags; from the third call on the toast is shown.
    public static void showLaunchToast(Context context) {
        SharedPreferences preferences = context
                .getSharedPreferences("check",
                        Context.MODE_PRIVATE);
        // A missing key reads as false, so the first call on a fresh store takes the outer else
        // branch and sets only the first flag.
        boolean launchedOnce = preferences
                .getBoolean("checke_cOqcJhMeTdDZstNwunoZTpbnFZGIkVzJuxKP1",
                        false);
        if (launchedOnce) {
            boolean launchedTwice = context
                    .getSharedPreferences("check",
                            Context.MODE_PRIVATE)
                    .getBoolean("checke_cOqcJhMeTdDZstNwunoZTpbnFZGIkVzJuxKP2",
                            false);
            if (launchedTwice) {
                String encodedText;
                // The choice goes by the country code, not the language code.
                if (isRuOrUaLocale()) {
                    encodedText = "0KHQumHRh9Cw0L3QviDRgSB3d3cu0LBuZHLQvtC10LVkLnJ1Lg";
                } else {
                    encodedText = "RG93bmxvYWRlZCBmcm9tINCwbmRy0L7QtdC1ZC5zdG9yZQ";
                }
                String decodedText = decodeBase64(encodedText);
                Toast.makeText(context, decodedText,
                        Toast.LENGTH_LONG).show();
            } else {
                // This is the second call: it sets the second flag and shows no toast.
                context
                        .getSharedPreferences("check",
                                Context.MODE_PRIVATE)
                        .edit()
                        .putBoolean("checke_cOqcJhMeTdDZstNwunoZTpbnFZGIkVzJuxKP2",
                                true)
                        .apply();
            }
        } else {
            context
                    .getSharedPreferences("check",
                            Context.MODE_PRIVATE)
                    .edit()
                    .putBoolean("checke_cOqcJhMeTdDZstNwunoZTpbnFZGIkVzJuxKP1",
                            true)
                    .apply();
        }
    }
    public static String decodeBase64(String encodedText) {
        // Malformed input makes decode throw IllegalArgumentException, which escapes to the
        // caller.
        byte[] data = Base64.decode(encodedText.getBytes(),
                Base64.DEFAULT);
        return new String(data);
    }
    private static boolean isRuOrUaLocale() {
        String country = Locale.getDefault().getCountry();
        // equalsIgnoreCase lets the lowercase literals match the uppercase codes that getCountry
        // returns, such as RU. An empty country matches neither literal.
        return "ru".equalsIgnoreCase(country) || "ua".equalsIgnoreCase(country);
    }
}
