/*
 * Word-bank models: a Word with its example sentences split around the highlighted word, a page of
 * words with the total that matches the filter, the strength and category values, and the bodies
 * of known-word and time-on-task reports.
 */
package com.fennotra.news.model

import kotlinx.serialization.Serializable
import kotlinx.serialization.Transient

@Serializable
data class Word(
    val id: Int = 0,
    val stringKey: String = "",
    val word: String = "",
    val definition: String = "",
    val strength: String = "",
    val views: Int = 0,
    val category: String = "",
    val example: String = "",
    val audioUrl: String = "",
    var favorite: Boolean = false,
    val exposures: List<Exposure> = emptyList()
) : java.io.Serializable {
    @Transient
    var isExpanded = false

    @Transient
    var isKnown: Boolean? = null
}

@Serializable
data class Exposure(
    val firstHalf: String = "",
    val wordToHighlight: String = "",
    val secondHalf: String = "",
    val imageUrl: String = ""
) : java.io.Serializable

@Serializable
data class Words(val words: List<Word> = emptyList(), val totalInFilter: Int = 0)

enum class Strength { WEAK, GOOD, STRONG, EXCELLENT }

enum class Category { ADJECTIVE, ADVERB, NOUN, OTHER, VERB }

@Serializable
data class WordKnownObject(
    val offset: Int,
    val time: Float,
    val secondaryTime: Float,
    val timeZone: Int,
    val knowledge: Map<String, Int>
)

@Serializable
data class TimeOnTaskObject(val time: Int)
