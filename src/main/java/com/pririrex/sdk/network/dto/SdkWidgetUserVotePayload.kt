/*
 * Converts the server's stored vote into a WidgetUserVote by lowercasing the option id and turning
 * the optional votedAt text into epoch milliseconds, using the current time when it is missing or
 * cannot be parsed.
 */
package com.pririrex.sdk.network.dto

import com.pririrex.sdk.model.WidgetUserVote
import java.time.Instant
import java.time.LocalDateTime
import java.time.ZoneOffset
import java.time.format.DateTimeFormatter
import kotlinx.serialization.Serializable

/**
 * Payload representing the current user's vote stored on the server.
 */
@Serializable
data class SdkWidgetUserVotePayload(
    val optionId: String,
    val votedAt: String? = null
) {
    fun toWidgetUserVote(): WidgetUserVote {
        val timestamp = if (votedAt != null) {
            parseIso8601(votedAt)
        } else {
            // A missing votedAt is stamped with the device clock at conversion time.
            System.currentTimeMillis()
        }
        // The client uses lowercase option ids
        return WidgetUserVote(optionId.lowercase(), timestamp)
    }
    
    private fun parseIso8601(iso: String): Long {
        return try {
            Instant.parse(iso).toEpochMilli()
        } catch (e: Exception) {
            try {
                val formatter = DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss")
                // Text without an offset is cut to its first 19 characters, which drops fractions
                // and zone suffixes, and is then read as UTC.
                LocalDateTime.parse(iso.take(19), formatter).toInstant(ZoneOffset.UTC).toEpochMilli()
            } catch (e2: Exception) {
                System.currentTimeMillis()
            }
        }
    }
}
