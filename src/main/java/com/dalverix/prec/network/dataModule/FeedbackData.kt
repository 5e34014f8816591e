/*
 * Bundles feedback text with a language and a version string.
 */
package com.dalverix.prec.network.dataModule

data class FeedbackData(
    //意見回饋
    val feedbackVal: String,
    val language: String,
    val ver: String
)
