/*
 * Holds the permission name string for cloud-to-device messages.
 */
package com.solnenor.abhayam;

public final class Manifest {
    public static final class permission {
        public static final String C2D_MESSAGE="com.solnenor.abhayam.permission.C2D_MESSAGE";
    }
}
