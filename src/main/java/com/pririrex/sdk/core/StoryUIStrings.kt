/*
 * Holds the display texts for story polls, quizzes and swipe prompts, and builds count labels that
 * pick a singular or plural word. DEFAULT is the English set.
 */
package com.pririrex.sdk.core

data class StoryUIStrings(
    val pollTitle: String,
    val quizTitle: String,
    val pollBadgeTitle: String,
    val quizBadgeTitle: String,
    val swipeBadgeTitle: String,
    val swipeUpHint: String,
    val voteSingular: String,
    val votePlural: String,
    val answerSingular: String,
    val answerPlural: String
) {
    /**
     * Only exactly 1 takes the singular: 1 gives "1 vote", while 0, 2 or a negative count takes
     * the plural, as in "0 votes".
     */
    fun voteCountText(count: Int): String =
        "$count ${if (count == 1) voteSingular else votePlural}"

    /**
     * Follows the same rule as voteCountText, so 3 gives "3 answers".
     */
    fun answerCountText(count: Int): String =
        "$count ${if (count == 1) answerSingular else answerPlural}"

    companion object {
        /**
         * StoryConfiguration uses this set when no strings are given.
         */
        val DEFAULT = StoryUIStrings(
            pollTitle = "Vote",
            quizTitle = "Quiz",
            pollBadgeTitle = "Poll",
            quizBadgeTitle = "Quiz",
            swipeBadgeTitle = "Swipe",
            swipeUpHint = "Swipe up",
            voteSingular = "vote",
            votePlural = "votes",
            answerSingular = "answer",
            answerPlural = "answers"
        )
    }
}
