/*
 * Three sizing modes for a banner; Banner defaults to AUTO.
 */
package com.pririrex.sdk.model

enum class BannerLayoutMode {
    AUTO,
    ASPECT_RATIO,
    FIXED_HEIGHT
}
