package com.melrilio.wbs;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class Manifest {
    public static final class permission {
        /**
         * Push-message permission, prefixed with the app package so only this app receives its
         * messages.
         */
        public static final String C2D_MESSAGE="com.melrilio.wbs.permission.C2D_MESSAGE";
    }
}
