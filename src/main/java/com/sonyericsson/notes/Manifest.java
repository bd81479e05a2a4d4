/*
 * Holds the string names of the note read and write permissions as constants.
 */
package com.sonyericsson.notes;

public final class Manifest {
    public static final class permission {
        public static final String READ_NOTE="com.sonymobile.permission.READ_NOTE";
        public static final String WRITE_NOTE="com.sonymobile.permission.WRITE_NOTE";
    }
}
