/*
 * The owner sets pickImageInterface and then shows the dialog. A tap on either row calls the
 * matching method and dismisses the dialog.
 */
package com.obtero.istibdel.dialog

import android.app.Dialog
import android.content.Context
import android.os.Bundle
import android.view.Window
import android.widget.TextView
import com.obtero.istibdel.R

/**
 * Asks whether the picture comes from the camera or the gallery and reports the choice through
 * pickImageInterface.
 */
class PictureDialog(context: Context) : Dialog(context) {
    /**
     * While this is null, a tap only dismisses the dialog, so the owner must set it before the
     * user taps.
     */
    var pickImageInterface: PickImageInterface? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        requestWindowFeature(Window.FEATURE_NO_TITLE)
        setContentView(R.layout.dialog_picture)
        // The callback runs before dismiss, so the owner starts its camera or gallery flow while
        // the dialog is still up.
        findViewById<TextView>(R.id.tv_camera).setOnClickListener {
            pickImageInterface?.pickImageFromCamera()
            dismiss()
        }
        findViewById<TextView>(R.id.tv_gallery).setOnClickListener {
            pickImageInterface?.pickImageFromGallery()
            dismiss()
        }
    }

    interface PickImageInterface {
        fun pickImageFromGallery()
        fun pickImageFromCamera()
    }
}
