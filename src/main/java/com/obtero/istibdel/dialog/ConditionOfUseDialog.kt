/*
 * Shows the terms of use as HTML in a WebView inside an untitled dialog with a transparent
 * background, fetching that HTML from a Parse "Configuration" query in the background. The close
 * icon only dismisses the dialog. The accept button first calls acceptConditionOfUse and then
 * dismisses, so only acceptance reaches the caller. The query callback writes into webView after
 * the fetch, so it relies on webView having been taken from the layout earlier in onCreate.
 */
package com.obtero.istibdel.dialog

import android.annotation.SuppressLint
import android.app.Dialog
import android.content.Context
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.os.Bundle
import android.util.Log
import android.view.View
import android.view.Window
import android.webkit.WebView
import android.widget.Button
import android.widget.ImageView
import android.widget.Toast
import com.obtero.istibdel.R
import com.parse.FindCallback
import com.parse.ParseException
import com.parse.ParseObject
import com.parse.ParseQuery

class ConditionOfUseDialog(context: Context) : Dialog(context) {

    /**
     * When this is null, the accept button just closes the dialog.
     */
    var dialogActionInterface: DialogActionInterface? = null
    var webView: WebView? = null

    init {
        Log.d("oncreate", "oncreate")
    }

    interface DialogActionInterface {
        fun acceptConditionOfUse()
    }

    /**
     * Suppresses lint's ClickableViewAccessibility warning for this method.
     */
    @SuppressLint("ClickableViewAccessibility")
    override fun onCreate(saveInstate: Bundle?) {
        if (saveInstate != null) {
            super.onCreate(saveInstate)
        }

        this.requestWindowFeature(Window.FEATURE_NO_TITLE)
        this.window!!.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        setContentView(R.layout.dialog_condition_of_use)
        webView = findViewById(R.id.web_view)

        findViewById<ImageView>(R.id.iv_close_dialog).setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                this@ConditionOfUseDialog.dismiss()
            }

        })
        // The query runs on every onCreate. Only the first returned object's "conditionUse" string
        // is shown, as UTF-8 HTML taken as it is (not URL-encoded). On error a toast tells so and
        // the dialog closes.
        val config = ParseQuery.getQuery<ParseObject>("Configuration")
        config.findInBackground(object : FindCallback<ParseObject> {
            override fun done(list: MutableList<ParseObject>?, e: ParseException?) {
                if (e == null) {
                    // A null base URL makes the page load as about:blank, so relative links in the
                    // HTML do not resolve. An empty result list would make list!![0] throw.
                    webView?.loadDataWithBaseURL(null, list!![0].getString("conditionUse"), "text/html", "utf-8", null)
                } else {
                    Toast.makeText(context, context.getString(R.string.connectionError), Toast.LENGTH_SHORT).show()
                    dismiss()
                }
            }
        })

        findViewById<Button>(R.id.My_btn).setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                dialogActionInterface?.acceptConditionOfUse()
                dismiss()
            }
        })
    }

}
