/*
 * Serves a word bank per language by reading a JSON array of strings from the app assets, once per
 * language, and caching the result. An unknown code falls back to Spanish in fromCode, and so does
 * a language marked unavailable in words. pickRandom draws from that cached list and prefers words
 * outside an exclusion set.
 */
package com.daltavio.server

import android.content.Context
import org.json.JSONArray
import java.io.BufferedReader
import java.io.InputStreamReader

/**
 * Centraliza el banco de palabras. Soporta varios idiomas cargando un JSON
 * desde assets según el código de lengua.
 */
object WordList {

    enum class Lang(val code: String, val displayName: String, val available: Boolean) {
        SPANISH("es", "Español", true),
        ENGLISH("en", "English", false),
        PORTUGUESE("pt", "Português", false);

        companion object {
            fun fromCode(code: String): Lang = values().firstOrNull { it.code == code } ?: SPANISH
        }
    }

    private val cache = HashMap<String, List<String>>()

    fun words(context: Context, lang: Lang): List<String> {
        // ENGLISH and PORTUGUESE are unavailable, so they resolve to Spanish and share its cache
        // entry.
        val effective = if (lang.available) lang else Lang.SPANISH
        return cache.getOrPut(effective.code) {
            load(context, effective)
        }
    }

    private fun load(context: Context, lang: Lang): List<String> {
        val filename = "words/${lang.code}.json"
        // Any failure opening or parsing yields the built-in five-word list, and getOrPut caches
        // it like a loaded one.
        return try {
            context.assets.open(filename).use { input ->
                BufferedReader(InputStreamReader(input, Charsets.UTF_8)).use { reader ->
                    val json = reader.readText()
                    val arr = JSONArray(json)
                    val out = ArrayList<String>(arr.length())
                    for (i in 0 until arr.length()) {
                        // Entries that are not strings, or are blank after trimming, are skipped.
                        val w = arr.optString(i, "").trim()
                        if (w.isNotEmpty()) out.add(w)
                    }
                    out
                }
            }
        } catch (t: Throwable) {
            // fallback minimal
            listOf("gato", "casa", "sol", "perro", "árbol")
        }
    }

    fun pickRandom(context: Context, lang: Lang, exclude: Set<String> = emptySet()): String {
        val list = words(context, lang)
        // The match ignores case, so excluding "Gato" removes "gato".
        val pool = list.filter { it.lowercase() !in exclude.map { e -> e.lowercase() } }
        // If every word is excluded, the exclusion is ignored rather than returning nothing.
        return if (pool.isEmpty()) list.random() else pool.random()
    }
}
