/*
 * Wraps a set of integers in a single public field.
 */
package com.solvonex.memasik.data;

import java.util.Set;

public class IntSet {
    public Set<Integer> set;

    public IntSet(Set<Integer> set) {
        // Keeps the given set reference as is, without copying it.
        this.set = set;
    }
}
