/*
 * Three banner kinds; every Banner must be given one, as the field has no default.
 */
package com.pririrex.sdk.model

enum class BannerType {
    STATIC,
    CAROUSEL,
    STORY
}
