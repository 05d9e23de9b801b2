/*
 * Base comparison, equality and hashing for a q_2 made of size() indexed int values. Each value is
 * tagged by h(index), which is the p() of whatever the subclass's f returns for that index and
 * g().
 */
package k8;

import j8.q_2;

import n8.h_2;

public abstract class c_2 implements q_2, Comparable<q_2> {
    protected abstract j8.c_2 f(int index, j8.a_2 chronology);

    protected c_2() {
        super();
    }

    public int compareTo(q_2 partial) {
        int i = 0;
        if (this == partial) {
            return 0;
        }
        // Sizes and each index's h value must match by reference, otherwise a ClassCastException
        // is thrown before any value is read, so partials with different field sets are never
        // ordered.
        if (size() != partial.size()) {
            throw new ClassCastException("ReadablePartial objects must have matching field types");
        }
        int j = 0;
        int size = size();
        while (j < size) {
            if (h(j) != partial.h(j)) {
                throw new ClassCastException("ReadablePartial objects must have matching field types");
            }
            j++;
        }
        size = size();
        // Values compare lexicographically from index 0: for [5, 12] against [5, 30], index 0 ties
        // and index 1 gives -1. Unlike equals, g() is not consulted.
        while (i < size) {
            if (getValue(i) > partial.getValue(i)) {
                return 1;
            }
            if (getValue(i) < partial.getValue(i)) {
                return -1;
            }
            i++;
        }
        return 0;
    }

    @Override
    public boolean equals(Object partial) {
        if (this == partial) {
            return true;
        }
        if (!(partial instanceof q_2)) {
            return false;
        }
        q_2 other = (q_2) partial;
        if (size() != other.size()) {
            return false;
        }
        int size = size();
        for (int i = 0; i < size; i++) {
            // Here mismatched sizes or tags just give false instead of throwing.
            if (getValue(i) != other.getValue(i) || h(i) != other.h(i)) {
                return false;
            }
        }
        return h_2.a(g(), other.g());
    }

    @Override
    public j8.d_2 h(int index) {
        return f(index, g()).p();
    }

    @Override
    public int hashCode() {
        int size = size();
        int hash = 157;
        // Starts at 157 and mixes each value and tag with factor 23, so the same values in another
        // order hash differently; g()'s hash is added last.
        for (int i = 0; i < size; i++) {
            hash = (hash * 23) + getValue(i);
            hash = (hash * 23) + h(i).hashCode();
        }
        return hash + g().hashCode();
    }
}
