package com.ralnevan.android.sdk;

/**
 * Null-safe equality and similarity of the parts of a location payload.
 */
class Comparer {

    /**
     * Similar objects describe the same place or source, even where their readings differ.
     */
    interface Similar {
        boolean isSimilar(Object other);
    }

    static boolean equalsNullSafe(Object lhs, Object rhs) {
        return lhs == null ? rhs == null : lhs.equals(rhs);
    }

    static boolean matchesSimilar(Similar lhs, Similar rhs) {
        return lhs == null ? rhs == null : lhs.isSimilar(rhs);
    }
}
