/*
 * Gathers a giveaway's kind, language, text, attachments and conditions, which nest the dates and
 * prize.
 */
package com.solvonex.memasik.api.request

import com.solvonex.memasik.api.response.PostNRequestAttachments

data class GiveawayRequestBody(
    var kind: String,
    var language: String,
    var attachments: List<PostNRequestAttachments>,
    var conditions: GiveawayConditions,
    var text: String
)
