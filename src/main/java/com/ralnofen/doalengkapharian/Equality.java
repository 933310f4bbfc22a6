/*
 * Treats identical references and two nulls as equal, and a null against a non-null as different.
 */
package com.ralnofen.doalengkapharian;

/**
 * Null-safe comparison: two nulls are equal.
 */
public final class Equality {

    private Equality() {
    }

    public static boolean equal(Object a, Object b) {
        return (a == b) || ((a != null) && a.equals(b));
    }
}
