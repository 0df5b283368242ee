/*
 * Opens an untitled dialog from popoverview_layout with a transparent background and applies the
 * agcregular.ttf asset font to its three option labels. Each label's listener passes a fixed key
 * to onFilter and then dismisses, so a tap closes the dialog even when no callback is set. Nothing
 * is passed on if the dialog is closed another way.
 */
package com.obtero.istibdel.dialog

import android.app.Dialog
import android.content.Context
import android.graphics.Color
import android.graphics.Typeface
import android.graphics.drawable.ColorDrawable
import android.os.Bundle
import android.util.Log
import android.view.View
import android.view.Window
import android.widget.TextView
import com.obtero.istibdel.R

/**
 * Offers newest, best and nearest options in a custom font. A tap hands the choice to onFilter.
 */
class HomeFilterDialog(context: Context) : Dialog(context) {

    lateinit var type: Typeface
    lateinit var tvnewest: TextView
    lateinit var tvbest: TextView
    lateinit var tvnearest: TextView
    /**
     * Receives exactly "newest", "best" or "nearest", so the caller must match these literal
     * strings.
     */
    var onFilter: ((String) -> Unit)? = null


    var isParent = true

    init {
        Log.d("oncreate", "oncreate")
    }


    override fun onCreate(saveInstate: Bundle?) {
        if (saveInstate != null) {
            super.onCreate(saveInstate)
        }
        this.requestWindowFeature(Window.FEATURE_NO_TITLE)
        this.window!!.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        setContentView(R.layout.popoverview_layout)

        // The font is loaded again on every onCreate, and createFromAsset throws if
        // fonts/agcregular.ttf is missing from the assets.
        type = Typeface.createFromAsset(getContext()?.getAssets(),
                "fonts/agcregular.ttf");
        tvnewest = findViewById<View>(R.id.tv_newest) as TextView
        tvbest = findViewById<View>(R.id.tv_best) as TextView
        tvnearest = findViewById<View>(R.id.tv_nearest) as TextView
        tvnearest.setTypeface(type);
        tvbest.setTypeface(type);
        tvnewest.setTypeface(type);
        // The key is passed on before dismiss runs, so the caller handles the choice while the
        // dialog is still showing.
        tvnewest.setOnClickListener { onFilter?.invoke("newest"); dismiss() }
        tvbest.setOnClickListener { onFilter?.invoke("best"); dismiss() }
        tvnearest.setOnClickListener { onFilter?.invoke("nearest"); dismiss() }
    }


}
