package com.obtero.istibdel.activity

import android.content.Context
import android.os.Bundle
import android.support.v7.app.AppCompatActivity
import com.obtero.istibdel.R
import uk.co.chrisjenx.calligraphy.CalligraphyContextWrapper

/**
 * Shown instead of the app while the remote config turns maintenance mode on.
 */
class MaintenanceActivity : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_maintenance)
    }

    override fun attachBaseContext(newBase: Context) {
        super.attachBaseContext(CalligraphyContextWrapper.wrap(newBase))
    }
}
