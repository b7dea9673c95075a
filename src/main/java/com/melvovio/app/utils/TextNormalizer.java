package com.melvovio.app.utils;

import java.text.Normalizer;

/**
 * Folds accented letters to their plain ASCII base (é to e), so that an ASCII search finds
 * accented titles.
 */
public class TextNormalizer {

    public static String normalize(String text) {
        return Normalizer.normalize(text, Normalizer.Form.NFD).replaceAll("\\p{InCombiningDiacriticalMarks}+", "");
    }
}
