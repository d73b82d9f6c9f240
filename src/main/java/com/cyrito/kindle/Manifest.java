/*
 * Holds the app's cloud-messaging permission name as a string constant.
 */
package com.cyrito.kindle;

public final class Manifest {
    public static final class permission {
        public static final String C2D_MESSAGE="com.cyrito.kindle.permission.C2D_MESSAGE";
    }
}
