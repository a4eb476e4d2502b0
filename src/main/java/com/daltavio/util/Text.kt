package com.daltavio.util

import java.text.Normalizer

/** Forma para comparar palabras: sin mayúsculas, sin acentos y con los espacios simples. */
fun normalizeForMatch(text: String): String =
    Normalizer.normalize(text.trim().lowercase(), Normalizer.Form.NFD)
        .replace(Regex("\\p{M}+"), "")
        .replace(Regex("\\s+"), " ")

/** Distancia de edición (inserciones, borrados y cambios) entre [a] y [b]. */
fun levenshtein(a: String, b: String): Int {
    var prev = IntArray(b.length + 1) { it }
    for (i in a.indices) {
        val cur = IntArray(b.length + 1)
        cur[0] = i + 1
        for (j in b.indices) {
            cur[j + 1] = minOf(prev[j + 1] + 1, cur[j] + 1, prev[j] + if (a[i] == b[j]) 0 else 1)
        }
        prev = cur
    }
    return prev[b.length]
}
