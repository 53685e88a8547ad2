/*
 * Holds the three definition codes, ordered highest to lowest in DEFNS, and helpers that map any
 * string onto that order. normalize, indexOf, shift and fallbackChain all treat unknown or null
 * input as the first entry, FHD, so no caller gets an out-of-range index.
 */
package com.lanronia.tv;

/** The user-selectable stream definitions, highest first. */
public final class Quality {
    public static final String FHD = "fhd";
    public static final String SHD = "shd";
    public static final String HD = "hd";
    public static final String DEFAULT = FHD;
    public static final String[] DEFNS = {FHD, SHD, HD};

    private Quality() { }

    /** Returns the definition itself if it is known, otherwise {@link #DEFAULT}. */
    public static String normalize(String defn) {
        for (String candidate : DEFNS) {
            if (candidate.equals(defn)) return candidate;
        }
        return DEFAULT;
    }

    /** Human label for a definition code. */
    public static String label(String defn) {
        if (SHD.equals(defn)) return "标清 720p";
        if (HD.equals(defn)) return "流畅 540p";
        // Anything other than SHD or HD, including null, gets the 1080p label.
        return "高清 1080p";
    }

    public static String shortLabel(String defn) {
        if (SHD.equals(defn)) return "标清";
        if (HD.equals(defn)) return "流畅";
        return "高清";
    }

    /** Cycle upward/downward through {@link #DEFNS}. */
    public static String shift(String current, int delta) {
        int index = indexOf(normalize(current));
        // Wraps around: "hd" (index 2) with +1 gives 0, "fhd"; "fhd" with -1 gives -1, which the
        // next line turns into 2, "hd", since Java's % keeps the sign.
        int next = (index + delta) % DEFNS.length;
        if (next < 0) next += DEFNS.length;
        return DEFNS[next];
    }

    public static int indexOf(String defn) {
        for (int i = 0; i < DEFNS.length; i++) {
            if (DEFNS[i].equals(defn)) return i;
        }
        // Unknown codes map to index 0 rather than -1.
        return 0;
    }

    /** The preferred definition followed by every lower one. */
    public static String[] fallbackChain(String preferred) {
        int start = indexOf(normalize(preferred));
        // "shd" starts at 1 and yields {shd, hd}; an unknown value yields all three.
        String[] chain = new String[DEFNS.length - start];
        System.arraycopy(DEFNS, start, chain, 0, chain.length);
        return chain;
    }
}
