package com.example.data.source.paging

import java.util.Locale

/**
 * True when [searchTerm] occurs in this string with no letter or digit directly before or after it.
 * An empty term always matches.
 */
internal fun String.containsAsWholeWord(searchTerm: String): Boolean {
    val term = searchTerm.trim().lowercase()
    if (term.isEmpty()) return true
    // Match positions from the lowercased copy are checked against the original string's
    // characters, so "cat" fails inside "concat" but matches in "cat's".
    val text = this.lowercase(Locale.ROOT)
    var index = text.indexOf(term)
    while (index >= 0) {
        val prevOk = index == 0 || !this[index - 1].isLetterOrDigit()
        val end = index + term.length
        val nextOk = end >= length || !this[end].isLetterOrDigit()
        if (prevOk && nextOk) return true
        // Stepping by one keeps overlapping matches, so "aa" is still found in "aaa".
        index = text.indexOf(term, index + 1)
    }
    return false
}

private fun String.startsWithWholeWord(searchTerm: String): Boolean {
    val term = searchTerm.trim().lowercase()
    if (term.isEmpty()) return true
    val s = this.lowercase(Locale.ROOT)
    if (!s.startsWith(term)) return false
    // A term at least as long as the string has nothing after it to check.
    return term.length >= length || !this[term.length].isLetterOrDigit()
}

/** Strips zero-width characters and soft hyphens, lowercases and collapses whitespace. */
private fun String.normalizeForSearch(): String =
    replace(Regex("[\u200B-\u200D\uFEFF\u00AD]"), "")
        .trim()
        .lowercase(Locale.ROOT)
        .replace(Regex("\\s+"), " ")
        .trim()

/**
 * Search ranking: 0 for an exact title match (or a title whose only letter word is the term),
 * 1 when the first letter word equals the term, otherwise 2.
 */
internal fun String.searchPriority(searchTerm: String): Int {
    val term = searchTerm.normalizeForSearch()
    if (term.isEmpty()) return 0
    val t = this.normalizeForSearch()
    // A term with several words can only match here, because split words never contain spaces.
    if (t == term) return 0
    val words = t.split(Regex("[^\\p{L}\\p{N}]+")).filter { it.isNotBlank() }
    // Digit-only words are ignored, so "2012 Alien" has first letter word "alien" and ranks 1 for
    // the term "alien".
    val letterWords = words.filter { w -> w.any { ch -> ch.isLetter() } }
    if (letterWords.isEmpty()) return 2
    val first = letterWords.first()
    if (letterWords.size == 1 && first == term) return 0
    return if (first == term) 1 else 2
}

/**
 * Number of words in the title (split on non letter/number characters)
 * that contain at least one letter.
 */
internal fun String.contentWordCount(): Int {
    val norm = trim().lowercase(Locale.ROOT)
    return norm.split(Regex("[^\\p{L}\\p{N}]+")).filter { it.isNotBlank() }
        .count { w -> w.any { ch -> ch.isLetter() } }
}
