/*
 * Immutable channel value holding an id, a name and a count.
 */
package ru.torvatra.homespeak

data class Channel(val id: String, val name: String, val count: Int)
