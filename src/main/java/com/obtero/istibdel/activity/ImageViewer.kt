/*
 * Inflates the layout and hands the imageURL extra to the shared loader, which fills iv_image
 * asynchronously with default display options. The ?. call skips loading while
 * IstibdelApplication.imageLoader is null, and the context wrapper applies the default font.
 */
package com.obtero.istibdel.activity

import android.content.Context
import android.os.Bundle
import android.support.v7.app.AppCompatActivity
import android.widget.ImageView
import com.obtero.istibdel.IstibdelApplication
import com.obtero.istibdel.R
import uk.co.chrisjenx.calligraphy.CalligraphyContextWrapper

/**
 * Shows the image at the "imageURL" extra full screen.
 */
class ImageViewer : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_image_viewer)
        IstibdelApplication.imageLoader?.displayImage(intent.getStringExtra("imageURL"), findViewById<ImageView>(R.id.iv_image))
    }

    override fun attachBaseContext(newBase: Context) {
        super.attachBaseContext(CalligraphyContextWrapper.wrap(newBase))
    }
}
