package com.obtero.istibdel.activity

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.support.v7.app.AppCompatActivity
import android.view.View
import android.widget.Button
import com.obtero.istibdel.R
import com.parse.ParseUser
import uk.co.chrisjenx.calligraphy.CalligraphyContextWrapper

/**
 * Asks for an upgrade from the store. Unless the upgrade is mandatory, "later" goes on to the
 * screen the splash would have opened.
 */
class UpgradeActivity : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_upgrade)
        findViewById<Button>(R.id.btn_upgrade).setOnClickListener {
            startActivity(Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=$packageName")))
        }
        val btnLater = findViewById<Button>(R.id.btn_later)
        btnLater.visibility = if (intent.getBooleanExtra("android_upgrade_mandatory", false)) View.GONE else View.VISIBLE
        btnLater.setOnClickListener {
            // With no logged-in Parse user, later goes to WelcomeActivity; otherwise it goes to
            // MainActivity. finish then takes this screen off the back stack.
            if (ParseUser.getCurrentUser() == null) {
                startActivity(Intent(this, WelcomeActivity::class.java))
            } else {
                startActivity(Intent(this, MainActivity::class.java))
            }
            finish()
        }
    }

    override fun attachBaseContext(newBase: Context) {
        super.attachBaseContext(CalligraphyContextWrapper.wrap(newBase))
    }
}
