// Stand-in for the Usercentrics SDK's session data (the SDK is not served here): the user's consent
// decisions as JSON, from which the Usercentrics script of a web page restores the session.
package com.usercentrics.sdk.v2

import com.usercentrics.sdk.Usercentrics
import org.json.JSONArray
import org.json.JSONObject

class SessionDataProvider private constructor() {

    /**
     * The name in dataProcessor is sent as templateId, which this consent does not have.
     */
    fun getUserSessionData(): String = JSONObject().put("consents", JSONArray(Usercentrics.instance.getConsents().map {
        JSONObject().put("templateId", it.dataProcessor).put("status", it.status)
    })).toString()

    companion object {
        @JvmStatic
        val instance = SessionDataProvider()
    }
}
