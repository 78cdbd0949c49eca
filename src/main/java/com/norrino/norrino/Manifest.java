/*
 * Holds custom permission name strings as constants, grouped in a nested permission class for
 * reference from code.
 */
package com.norrino.norrino;

public final class Manifest {
    public static final class permission {
        public static final String C2D_MESSAGE = "com.norrino.norrino.permission.C2D_MESSAGE";
        public static final String MAPS_RECEIVE = "com.norrino.norrino.permission.MAPS_RECEIVE";
    }
}
