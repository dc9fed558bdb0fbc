/*
 * Snapshot of a banner being drawn, with its item list and active item.
 */
package com.pririrex.sdk.ui

import com.pririrex.sdk.model.Banner
import com.pririrex.sdk.model.BannerItem

internal data class BannerRenderState(
    val banner: Banner,
    val bannerIndex: Int,
    val items: List<BannerItem>,
    val activeItemIndex: Int,
    val item: BannerItem
)
