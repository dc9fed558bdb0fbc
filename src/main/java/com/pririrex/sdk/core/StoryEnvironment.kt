/*
 * Maps each environment to a base URL and a string name, and parses such a name back to an
 * environment, falling back to staging.
 */
package com.pririrex.sdk.core

enum class StoryEnvironment(
    val baseUrl: String,
    val apiValue: String
) {
    STAGING(
        baseUrl = "https://stories-service.example",
        apiValue = "STAGING"
    ),
    PRODUCTION(
        baseUrl = "https://stories-service.example",
        apiValue = "PRODUCTION"
    );

    companion object {
        /**
         * Trims and uppercases before matching, so " production " yields PRODUCTION, while null,
         * blank or unknown values yield STAGING.
         */
        internal fun fromApiValue(value: String?): StoryEnvironment =
            when (value?.trim()?.uppercase()) {
                "STAGING" -> STAGING
                "PRODUCTION" -> PRODUCTION
                else -> STAGING
            }
    }
}
