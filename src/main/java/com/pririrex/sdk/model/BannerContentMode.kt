/*
 * Two modes, COVER and FIT, for how banner media is fitted; Banner defaults to COVER.
 */
package com.pririrex.sdk.model

enum class BannerContentMode {
    COVER,
    FIT
}
