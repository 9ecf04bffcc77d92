/*
 * Pairs a language's shown name with its code; as a data class, equality compares both.
 */
package com.pelreno.lemuroid.app.mobile.components.language.utils

data class ELanguage(val name: String, val code: String)
