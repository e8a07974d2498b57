/*
 * Stand-in for the support library's ArraySet: a plain Set (java.util.HashSet), which the framework
 * has on every API level.
 */
package android.support.v4.util;

import java.util.HashSet;

public final class ArraySet<E> extends HashSet<E> {
}
