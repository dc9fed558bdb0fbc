/*
 * Holds theme styling values decoded with kotlinx.serialization, where every field is nullable and
 * defaults to null.
 */
package com.pririrex.sdk.model

import kotlinx.serialization.Serializable

/**
 * The null defaults let decoding succeed when a key is absent from the input.
 */
@Serializable
data class ApiThemeResponse(
    val id: String? = null,
    val name: String? = null,
    val progressStyle: String? = null,
    val bubbleStyle: String? = null,
    val fontFamily: String? = null,
    val primaryColor: String? = null,
    val secondaryColor: String? = null,
    val ctaStyle: String? = null
)
