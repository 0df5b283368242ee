/*
 * A static screen that only inflates its layout. Wrapping the base context with Calligraphy gives
 * its text the default font set up in IstibdelApplication.
 */
package com.obtero.istibdel.activity

import android.content.Context
import android.os.Bundle
import android.support.v7.app.AppCompatActivity
import com.obtero.istibdel.R
import uk.co.chrisjenx.calligraphy.CalligraphyContextWrapper

class AboutUsActivity : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_about_us)
    }

    override fun attachBaseContext(newBase: Context) {
        super.attachBaseContext(CalligraphyContextWrapper.wrap(newBase))
    }
}
