/*
 * Models an OPC UA IndexRange as one of three shapes: the whole array, which has start and end
 * both -1 and no sub-ranges; one index or an inclusive start:end span in a single dimension; or a
 * list of per-dimension ranges. Invalid single-dimension input is rejected, by an exception from
 * the factories and parse or by an empty Optional from tryParse. For single-dimension values,
 * toString writes text that parse turns back into an equal value.
 */
package com.calnovex.opcua;

import java.util.Arrays;
import java.util.Optional;

/**
 * OPC UA IndexRange expressed as a typed value rather than a string.
 * Use {@link #all()}, {@link #span(int, int)}, {@link #single(int)} or
 * {@link #multi(NumericRange...)} to construct; {@link #toString()} yields
 * canonical IndexRange syntax.
 *
 * <p>The single-dimension factories validate their arguments at construction time.
 */
public final class NumericRange {

    private final int start;
    private final int end;
    private final NumericRange[] subRanges;

    private NumericRange(int start, int end, NumericRange[] subRanges) {
        this.start = start;
        this.end = end;
        this.subRanges = subRanges;
    }

    public int start() { return start; }
    public int end() { return end; }

    /** Sub-ranges for multi-dim arrays; empty for single-dim ranges. */
    public NumericRange[] subRanges() {
        // Returns a copy, so edits by the caller cannot change this range. The null stored by the
        // single-dimension factories is reported as an empty array.
        return subRanges == null ? new NumericRange[0] : subRanges.clone();
    }

    public boolean isAll() {
        // Ranges from multi also carry -1 bounds, but count as whole-array only when they hold no
        // sub-ranges, as multi() called with no arguments does.
        return start == -1 && end == -1 && (subRanges == null || subRanges.length == 0);
    }

    // ---- Factories --------------------------------------------------------

    public static NumericRange all() { return new NumericRange(-1, -1, null); }

    public static NumericRange single(int index) {
        if (index < 0) throw new IllegalArgumentException("index < 0");
        return new NumericRange(index, index, null);
    }

    /**
     * The bounds are inclusive. span(3,3) is accepted and equals single(3).
     */
    public static NumericRange span(int start, int end) {
        if (start < 0 || end < start) throw new IllegalArgumentException("invalid span");
        return new NumericRange(start, end, null);
    }

    public static NumericRange multi(NumericRange... dims) {
        // The varargs array is copied, so later edits to the caller's array do not leak in.
        return new NumericRange(-1, -1, dims == null ? new NumericRange[0] : dims.clone());
    }

    // ---- Canonical string form --------------------------------------------

    @Override
    public String toString() {
        if (subRanges != null && subRanges.length > 0) {
            StringBuilder sb = new StringBuilder();
            for (int i = 0; i < subRanges.length; i++) {
                if (i > 0) sb.append(',');
                sb.append(subRanges[i].toString());
            }
            return sb.toString();
        }
        if (isAll()) return "";
        // For example, single(4) gives "4" and span(2,5) gives "2:5".
        if (start == end) return Integer.toString(start);
        return start + ":" + end;
    }

    // ---- Parsing -----------------------------------------------------------

    /** Parse IndexRange string. Throws on invalid input. Empty/null is {@link #all()}. */
    public static NumericRange parse(String s) {
        return tryParse(s).orElseThrow(() ->
                new IllegalArgumentException("Invalid NumericRange: '" + s + "'"));
    }

    /** Non-throwing variant of {@link #parse(String)}. */
    public static Optional<NumericRange> tryParse(String s) {
        // Both null and blank text map to the whole-array range.
        if (s == null) return Optional.of(all());
        String t = s.trim();
        if (t.isEmpty()) return Optional.of(all());
        if (t.indexOf(',') >= 0) {
            // The -1 limit keeps empty trailing parts, so "1," yields an empty part that parseDim
            // rejects.
            String[] parts = t.split(",", -1);
            NumericRange[] dims = new NumericRange[parts.length];
            for (int i = 0; i < parts.length; i++) {
                Optional<NumericRange> d = parseDim(parts[i].trim());
                if (d.isEmpty()) return Optional.empty();
                dims[i] = d.get();
            }
            return Optional.of(new NumericRange(-1, -1, dims));
        }
        return parseDim(t);
    }

    private static Optional<NumericRange> parseDim(String t) {
        if (t == null || t.isEmpty()) return Optional.empty();
        int colon = t.indexOf(':');
        if (colon < 0) {
            try {
                // parseInt accepts a leading sign, so "+3" gives single(3). Overflowing input
                // throws and ends as an empty result.
                int idx = Integer.parseInt(t);
                if (idx < 0) return Optional.empty();
                return Optional.of(single(idx));
            } catch (NumberFormatException ex) {
                return Optional.empty();
            }
        }
        try {
            // The halves are not trimmed, so "1 :3" fails. "1:2:3" also fails, because "2:3" is
            // not a number.
            int s = Integer.parseInt(t.substring(0, colon));
            int e = Integer.parseInt(t.substring(colon + 1));
            if (s < 0 || e < s) return Optional.empty();
            return Optional.of(span(s, e));
        } catch (NumberFormatException ex) {
            return Optional.empty();
        }
    }

    // ---- equals / hashCode ------------------------------------------------

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof NumericRange r)) return false;
        return start == r.start && end == r.end && Arrays.equals(subRanges, r.subRanges);
    }

    @Override
    public int hashCode() {
        // Combines the same three parts that equals compares.
        int h = start;
        h = 31 * h + end;
        h = 31 * h + Arrays.hashCode(subRanges);
        return h;
    }
}
