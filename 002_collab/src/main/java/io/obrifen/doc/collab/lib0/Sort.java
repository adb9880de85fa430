/*
 * Sorts object arrays in place with a caller-supplied comparator. Quicksort partitions each range
 * around its middle element and recurses on both sides, handing any range with fewer than 43 slots
 * to insertion sort.
 */
package io.obrifen.doc.collab.lib0;

import java.util.Comparator;

public class Sort {
    private Sort() {
    }

    private static <T> void insertionSort(T[] arr, int left, int right, Comparator<T> compare) {
        for (int i = left + 1; i <= right; i++) {
            // Moves arr[i] left by adjacent swaps until its left neighbour is not greater, so
            // equal elements keep their relative order within the range.
            for (int j = i; j > left && compare.compare(arr[j - 1], arr[j]) > 0; j--) {
                T tmp = arr[j];
                arr[j] = arr[j - 1];
                arr[j - 1] = tmp;
            }
        }
    }

    /**
     * An empty array gives right = -1, so the outer loop never runs.
     */
    public static <T> void insertionSort(T[] arr, Comparator<T> compare) {
        insertionSort(arr, 0, arr.length - 1, compare);
    }

    private static <T> void quickSort(T[] arr, int left, int right, Comparator<T> compare) {
        // small ranges are handled by insertion sort
        if (right - left >= 42) {
            T pivot = arr[(left + right) / 2];
            int i = left;
            int j = right;
            while (true) {
                while (compare.compare(pivot, arr[i]) > 0) {
                    i++;
                }
                while (compare.compare(arr[j], pivot) > 0) {
                    j--;
                }
                // Swaps the out-of-place pair and steps both cursors past it. Once they meet or
                // cross, j marks the split, and left..j and j+1..right are sorted separately.
                if (i < j) {
                    T tmp = arr[i];
                    arr[i++] = arr[j];
                    arr[j--] = tmp;
                } else {
                    break;
                }
            }
            quickSort(arr, left, j, compare);
            quickSort(arr, j + 1, right, compare);
        } else {
            insertionSort(arr, left, right, compare);
        }
    }

    public static <T> void quicksort(T[] arr, Comparator<T> compare) {
        quickSort(arr, 0, arr.length - 1, compare);
    }
}
