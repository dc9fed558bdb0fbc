/*
 * Kinds of action a banner item can carry; NONE is BannerItem's default.
 */
package com.pririrex.sdk.model

enum class BannerCtaType {
    EXTERNAL_URL,
    DEEP_LINK,
    INTERNAL_ROUTE,
    CUSTOM_EVENT,
    NONE
}
