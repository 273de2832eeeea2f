package com.cyderix.hybrid;

/**
 * Holds the app's permission name so code can refer to it as a constant, matching the package
 * prefix.
 */
public final class Manifest {
    public static final class permission {
        /**
         * Used internally to ensure that only the system can send push notifications
         * to your app. Make sure to keep this protected so other apps can't pretend
         * to send push notifications to your app.
         */
        public static final java.lang.String C2D_MESSAGE = "com.cyderix.hybrid.permission.C2D_MESSAGE";
    }
}
