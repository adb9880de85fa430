/*
 * Numeric limits and helpers: the integer range a double holds exactly, 32-bit bounds, a
 * whole-number test and a set-bit counter.
 */
package io.obrifen.doc.collab.lib0;

public class Number {
    /**
     * 2^53 - 1: every integer up to this fits a double exactly.
     */
    public static final long MAX_SAFE_INTEGER = (1l << 53l) - 1l;
    public static final long MIN_SAFE_INTEGER = (-(1l << 53l)) + 1l;
    public static final int LOWEST_INT31 = (1 << 31);
    public static final int HIGHEST_INT31 = (1 << 31) - 1;
    public static final long HIGHEST_UINT32 = 0xFFFFFFFFL;

    private Number(){

    }
    /**
     * Whether num is a finite whole number.
     */
    public static boolean isInteger(double num){
        // Infinity equals its own floor, so the finite check is needed.
        return num == Math.floor(num) && Double.isFinite(num);
    }

    public static boolean isNaN(double num){
        return Double.isNaN(num);
    }

    public static int parseInt(String str,int radix){
        return Integer.parseInt(str, radix);
    }

    /**
     * Get the count of all set bits in n
     */
    public static int countBits(int n) {
        n &= ~0L;
        int count=0;
        while(n!=0){
            // n & (n - 1) clears the lowest set bit, so 12 (1100) becomes 8, then 0, giving count
            // 2.
            n = n & (n- 1);
            count++;
        }
        return count;
    }
}
