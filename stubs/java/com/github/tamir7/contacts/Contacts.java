// Stand-in for the contacts library, which no registry here serves: where its queries start.
package com.github.tamir7.contacts;

import android.content.Context;

public class Contacts {
    private static Context context;

    public static void initialize(Context ctx) {
        context = ctx.getApplicationContext();
    }

    public static Query getQuery() {
        return new Query(context.getContentResolver());
    }
}
