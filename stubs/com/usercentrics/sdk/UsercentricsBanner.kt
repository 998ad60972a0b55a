// Stand-in for the Usercentrics consent SDK's banner (the SDK is not served here): a plain view
// that names the layer and has an accept and a deny button; a click stores the decision, takes the
// view away and hands the service consents to the callback.
package com.usercentrics.sdk

import android.content.Context
import android.view.ViewGroup
import android.widget.Button
import android.widget.LinearLayout
import android.widget.TextView

class UsercentricsBanner(private val context: Context) {
    /**
     * The SDK's banner shows a dialog and answers a user response; this one fills parent instead.
     */
    fun showFirstLayer(parent: ViewGroup, callback: (List<UsercentricsServiceConsent>) -> Unit) =
        show(parent, "First layer", callback)

    fun showSecondLayer(parent: ViewGroup, callback: (List<UsercentricsServiceConsent>) -> Unit) =
        show(parent, "Second layer", callback)

    private fun show(parent: ViewGroup, layer: String, callback: (List<UsercentricsServiceConsent>) -> Unit) {
        val view = LinearLayout(context).apply { orientation = LinearLayout.VERTICAL }
        fun button(label: String, decide: () -> List<UsercentricsServiceConsent>) = Button(context).apply {
            text = label
            setOnClickListener {
                parent.removeView(view)
                callback(decide())
            }
        }
        view.addView(TextView(context).apply { text = layer })
        view.addView(button("Accept all") { Usercentrics.instance.acceptAll() })
        view.addView(button("Deny all") { Usercentrics.instance.denyAll() })
        parent.removeAllViews()
        parent.addView(view)
    }
}
