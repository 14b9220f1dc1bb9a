/*
 * Immutable value holding an optional version number, optional error text and a note that defaults
 * to empty.
 */
package com.dalsaren.activation

data class IssueVersion(
    val version: Int?,
    val error: String? = null,
    val note: String = ""
)
