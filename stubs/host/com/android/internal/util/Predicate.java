package com.android.internal.util;

/**
 * Stand-in for a hidden Android framework interface that ACRA 4.9.1 implements and that
 * Robolectric's android-all (SDK 35) no longer holds. On the test and start class path only.
 */
public interface Predicate<T> {
    boolean apply(T t);
}
