/*
 * Static helpers shared by the screens. They parse JSON, returning null instead of throwing, and
 * keep the signed-in user as JSON text under one key of private shared preferences. They also look
 * up contacts, parse phone numbers and give dialing codes for the device locale's region, and show
 * an alert with one OK button. A null from getLoggedinUserObj is the signed-out state MainActivity
 * checks.
 */
package com.telvaro.sharedconnect.helper;

import android.app.AlertDialog;
import android.content.Context;

import com.github.tamir7.contacts.Contact;
import com.github.tamir7.contacts.Contacts;
import com.google.i18n.phonenumbers.NumberParseException;
import com.google.i18n.phonenumbers.PhoneNumberUtil;
import com.google.i18n.phonenumbers.Phonenumber;

import java.util.List;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

public class Utils {
    private static final String PREFS_NAME = "shared_connect";
    private static final String KEY_USER = "user";

    // null when empty or not JSON
    public static JSONObject getJsonFromStr(String str) {
        if (str == null || str.isEmpty())
            return null;
        try {
            return new JSONObject(str);
        } catch (JSONException e) {
            return null;
        }
    }

    public static JSONObject getLoggedinUserObj(Context context) {
        // A missing key yields null, which getJsonFromStr also maps to null.
        return getJsonFromStr(context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).getString(KEY_USER, null));
    }

    public static void saveLoggedinUser(Context context, JSONObject user) {
        // apply writes to disk later, but the in-memory value changes at once, so a read right
        // after sees the new user.
        context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).edit().putString(KEY_USER, user.toString()).apply();
    }

    // the first number of the contact with that display name; "" when none
    public static String fetchPhoneNumber(String name) {
        List<Contact> contacts = Contacts.getQuery().whereEqualTo(Contact.Field.DisplayName, name.trim()).find();
        return contacts.isEmpty() ? "" : contacts.get(0).getPhoneNumbers().get(0);
    }

    // null when not a valid number of the device's region or with its own country code
    public static Phonenumber.PhoneNumber getPhoneNumberFrom(String number) {
        PhoneNumberUtil util = PhoneNumberUtil.getInstance();
        try {
            // With region "US", "(201) 555-0124" parses to country 1 and national number
            // 2015550124, and a number starting with + uses its own code; an empty region with no
            // + throws and returns null.
            Phonenumber.PhoneNumber pn = util.parse(number, Locale.getDefault().getCountry());
            return util.isValidNumber(pn) ? pn : null;
        } catch (NumberParseException e) {
            return null;
        }
    }

    public static void showSimpleAlertWith(Context context, String title, String message) {
        new AlertDialog.Builder(context)
                .setTitle(title)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, null)
                .show();
    }

    // the dialing code of the device's region
    public static int getCountryCode() {
        // Gives 1 for "US" and 0 for a region libphonenumber does not know.
        return PhoneNumberUtil.getInstance().getCountryCodeForRegion(Locale.getDefault().getCountry());
    }
}
