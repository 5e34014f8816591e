/*
 * Takes a server config result and opens HtmlMessageActivity with the agreement title and the two
 * agreement body parts joined into one "data" extra.
 */
package com.dalverix.prec.ui.activity.consumer

import android.content.Intent
import com.dalverix.prec.network.dataModule.ServerConfigResult
import com.dalverix.prec.ui.activity.HtmlMessageActivity

class ShowAgreementAction(private val activity: FavoriteActivity): (ServerConfigResult?) -> Unit {

    override fun invoke(result: ServerConfigResult?) {
        // Nothing happens when the result, its inner result or its params map is null.
        if (result != null && result.result != null) {
            result.result.params?.let {
                // A missing key yields an empty string, so the screen still opens with a blank
                // part.
                val dataTitle: String = ( it["OPENTIX_AGREEMENT_TITLE"] ?: "" ) as String
                val dataBody1: String = ( it["OPENTIX_AGREEMENT_BODY1"] ?: "" ) as String
                val dataBody2: String = ( it["OPENTIX_AGREEMENT_BODY2"] ?: "" ) as String
                // The bodies are joined with no separator, so "A" and "B" become "AB".
                val data = dataBody1 + dataBody2
                val intent = Intent(activity, HtmlMessageActivity::class.java)
                intent.putExtra("data", data)
                intent.putExtra("title", dataTitle)
                activity.startActivityAnimated(intent)
            }
        }
    }
}
