package io.obrifen.doc.collab.lib0;

import java.util.List;
import java.util.function.BiPredicate;

import org.zkoss.lang.Objects;

/**
 * Utility module to work with sequences of strings.
 */
public class Diff {

    private Diff() {}

    /**
     * UTF-16 surrogate ranges, used to keep a diff boundary from splitting a character encoded as
     * a pair.
     */
    private static final String HIGH_SURROGATE_REGEX = "[\\uD800-\\uDBFF]";
    private static final String LOW_SURROGATE_REGEX = "[\\uDC00-\\uDFFF]";

    /**
     * Create a diff between two strings. This diff implementation is highly
     * efficient, but not very sophisticated.
     */
    public static SimpleDiff<String> simpleDiffString(String a, String b) {
        // Result: at index, remove that many chars of a and insert the given part of b. For a =
        // "abc", b = "axc": left 1, right 1, remove 1, insert "x".
        int left = 0; // number of same characters counting from left
        int right = 0; // number of same characters counting from right
        while (left < a.length() &&
                left < b.length() &&
                a.charAt(left) == b.charAt(left)) {
            left++;
        }

        // Prevent slicing a surrogate pair in half !!!
        if (left > 0 && a.substring(left - 1, left).matches(HIGH_SURROGATE_REGEX)) {
            left--;
        }

        // Bounding right + left by both lengths keeps prefix and suffix from overlapping. For a =
        // "aa", b = "aaa", left is 2 and right stays 0, so "a" is inserted at 2.
        while (right + left < a.length() &&
                right + left < b.length() &&
                a.charAt(a.length() - right - 1) == b.charAt(b.length() - right - 1)) {
            right++;
        }
        // Prevent slicing a surrogate pair in half !!!
        if (right > 0 && a.substring(a.length() - right, a.length() - right + 1).matches(LOW_SURROGATE_REGEX)) {
            right--;
        }

        return new SimpleDiff<>(
                left,
                a.length() - left - right,
                b.substring(left, b.length() - right)
        );
    }

    public static <T> SimpleDiff<T[]> simpleDiffArray(T[] a, T[] b) {
        return simpleDiffArray(a, b, null);
    }

    /**
     * Create a diff between two arrays. This diff implementation is highly
     * efficient, but not very sophisticated.
     */
    public static <T> SimpleDiff<T[]> simpleDiffArray(T[] a, T[] b, BiPredicate<T, T> compare) {
        SimpleDiff<List<T>> listSimpleDiff = simpleDiffList(java.util.Arrays.asList(a), java.util.Arrays.asList(b), compare);
        return new SimpleDiff<>(listSimpleDiff.getIndex(), listSimpleDiff.getRemove(), listSimpleDiff.getInsert().toArray(java.util.Arrays.copyOf(b, 0)));
    }

    /**
     * This is a basic equality function to compare if two elements are equivalent
     * according to {@link Objects#equals(Object, Object)}.
     * @param a First element to compare
     * @param b Second element to compare
     * @return true The a and b are equivalent.
     */
    public static boolean equalityStrict(Object a, Object b) {
        return Objects.equals(a, b);
    }

    private static <T> SimpleDiff<List<T>> simpleDiffList(List<T> a, List<T> b, BiPredicate<T, T> compare) {
        // A null compare falls back to equalityStrict.
        if (compare == null) {
            compare = Diff::equalityStrict;
        }

        int left = 0;
        int right = 0;
        while (left < a.size() && left < b.size() && compare.test(a.get(left), b.get(left))) {
            left++;
        }

        while (right + left < a.size() &&
                right + left < b.size() &&
                compare.test(a.get(a.size() - right - 1), b.get(b.size() - right - 1))
        ) {
            right++;
        }

        // The insert is a subList view backed by b, not a copy, so later changes to b show through
        // it.
        return new SimpleDiff<>(
                left,
                a.size() - left - right,
                b.subList(left, b.size() - right)
        );
    }

    /**
     * This function is very similar to {@link #simpleDiffString(String, String)}, but
     * takes the cursor position into account so it can anticipate
     * certain editing cases.
     * @param a The text before the change
     * @param b The text after the change
     * @param cursor The cursor location prior to the change
     */
    public static SimpleDiff<String> simpleDiffStringWithCursor(String a, String b, int cursor) {
        // The prefix scan first stops at the cursor and the suffix is taken next. Only then may
        // the prefix grow past the cursor into what the suffix left. For a = "aa", b = "aaa",
        // cursor 1: left 1, right 1, so "a" is inserted at index 1 rather than 2.
        int left = 0; // number of same characters counting from left
        int right = 0; // number of same characters counting from right

        while (left < a.length() &&
                left < b.length() &&
                a.charAt(left) == b.charAt(left) &&
                left < cursor
        ) {
            left++;
        }

        // Prevent slicing a surrogate pair in half !!!
        if (left > 0 && a.substring(left - 1, left).matches(HIGH_SURROGATE_REGEX)) {
            left--;
        }

        while (
                right + left < a.length() &&
                        right + left < b.length() &&
                        a.charAt(a.length() - right - 1) == b.charAt(b.length() - right - 1)) {
            right++;
        }

        // Prevent slicing a surrogate pair in half !!!
        if (right > 0 && a.substring(a.length() - right, a.length() - right + 1).matches(LOW_SURROGATE_REGEX)) {
            right--;
        }

        // Extends the prefix past the cursor only while it cannot overlap the suffix. The
        // surrogate check is repeated because left may have moved.
        while (
                right + left < a.length() &&
                        right + left < b.length() &&
                        a.charAt(left) == b.charAt(left)
        ) {
            left++;
        }

        // Prevent slicing a surrogate pair in half !!!
        if (left > 0 && a.substring(left - 1, left).matches(HIGH_SURROGATE_REGEX)) {
            left--;
        }

        return new SimpleDiff<>(
                left,
                a.length() - left - right,
                b.substring(left, b.length() - right)
        );
    }
}
