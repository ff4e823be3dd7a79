/*
 * Immutable person value; muted defaults to false when not given.
 */
package ru.torvatra.homespeak

data class Person(val id: String, val name: String, val muted: Boolean = false)
