/*
 * A dialog with no title bar whose text view shows message.
 */
package com.obtero.istibdel.dialog

import android.app.Dialog
import android.content.Context
import android.os.Bundle
import android.view.Window
import android.widget.TextView
import com.obtero.istibdel.R

/**
 * A progress dialog showing the given message.
 */
class LoaderDialog(context: Context?, var message: String = "") : Dialog(context) {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // requestWindowFeature has to run before setContentView, or Android throws.
        requestWindowFeature(Window.FEATURE_NO_TITLE)
        setContentView(R.layout.dialog_loader)
        // message is read only here, when the dialog is first created, so later changes to it are
        // not shown.
        findViewById<TextView>(R.id.tv_message).text = message
    }
}
