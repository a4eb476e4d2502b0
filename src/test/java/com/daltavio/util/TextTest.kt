/*
 * Checks the matching helpers: normalizing drops accents and case and collapses spaces, and
 * levenshtein counts single-character edits.
 */
package com.daltavio.util

import org.junit.Assert.assertEquals
import org.junit.Test

class TextTest {
    @Test
    fun accentsCaseAndSpacesDoNotCount() {
        assertEquals("arbol de navidad", normalizeForMatch("  Árbol   de NAVIDAD "))
        assertEquals(normalizeForMatch("pinguino"), normalizeForMatch("Pingüino"))
    }

    @Test
    fun levenshteinCountsEdits() {
        assertEquals(0, levenshtein("gato", "gato"))
        assertEquals(1, levenshtein("gato", "pato"))
        // casa to cosas takes two edits: a becomes o, and an s is added.
        assertEquals(2, levenshtein("casa", "cosas"))
        assertEquals(3, levenshtein("", "sol"))
    }
}
