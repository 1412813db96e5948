/*
 * Exposes a single permission name as a nested constant so code can refer to it without repeating
 * the string.
 */
package com.raltatia.ui;

public final class Manifest {
    public static final class permission {
        public static final String C2D_MESSAGE = "tv.nkt.live.permission.C2D_MESSAGE";
    }
}
