package com.pririrex.sdk.model

/**
 * Interactive widget types.
 */
enum class WidgetType {
    /**
     * Ordinals follow declaration order, so reordering entries changes every ordinal value.
     */
    NONE,
    POLL,
    QUIZ,
    SWIPE
}
