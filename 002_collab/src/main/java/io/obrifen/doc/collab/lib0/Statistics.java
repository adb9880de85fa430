/*
 * Computes the median and the mean of double arrays. Both give NaN for an empty array, and median
 * sorts its argument in place.
 */
package io.obrifen.doc.collab.lib0;

import java.util.Arrays;

public class Statistics {
    private Statistics() {
    }

    public static double median(double[] arr) {
        if (arr.length == 0) {
            return Double.NaN;
        }

        Arrays.sort(arr);

        // Example: length 4 gives mid 1, so the result is the mean of arr[1] and arr[2]; length 5
        // gives mid 2, the middle element.
        int mid = (arr.length - 1) / 2;
        if (arr.length % 2 == 1) {
            return arr[mid];
        } else {
            return (arr[mid] + arr[mid + 1]) / 2.0;
        }
    }

    public static double average(double[] arr) {
        return Arrays.stream(arr).sum() / arr.length;
    }
}
