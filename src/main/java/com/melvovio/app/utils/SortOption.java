package com.melvovio.app.utils;

/** One choice of an options dialog: the id the listener receives and the label shown. */
public class SortOption {
    public final int id;
    public final String label;

    public SortOption(int id, String label) {
        this.id = id;
        this.label = label;
    }
}
