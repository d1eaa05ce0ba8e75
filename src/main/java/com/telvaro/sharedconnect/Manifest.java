/*
 * Exposes the app's custom permission name as a compile-time string constant.
 */
package com.telvaro.sharedconnect;

public final class Manifest {
    public static final class permission {
        public static final String C2D_MESSAGE="com.telvaro.sharedconnect.permission.C2D_MESSAGE";
    }
}
