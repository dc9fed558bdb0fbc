/*
 * Identifies one banner and an item within it by their indexes.
 */
package com.pririrex.sdk.ui

internal data class BannerNavigationTarget(
    val bannerIndex: Int,
    val itemIndex: Int
)
