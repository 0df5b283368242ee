/*
 * Welcome screen with two ways forward: the phone card opens LoginActivity, and the
 * login_without_phone text opens MainActivity without logging in. Both finish this screen, so
 * pressing back does not return here.
 */
package com.obtero.istibdel.activity

import android.app.Activity
import android.content.Intent
import android.graphics.Typeface
import android.os.Bundle
import android.support.v7.widget.CardView
import android.widget.TextView
import com.obtero.istibdel.R

class WelcomeActivity: Activity() {

    lateinit var type: Typeface

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_welcome)
        // Loaded in onCreate before the two text views use it; as a lateinit field it would throw
        // if read earlier.
        type = Typeface.createFromAsset(applicationContext?.assets,"fonts/agcregular.ttf")
        findViewById<TextView>(R.id.register).typeface = type
        findViewById<TextView>(R.id.login_without_phone).typeface = type


        findViewById<CardView>(R.id.go_to_phone).setOnClickListener {
            val intent = Intent(this,LoginActivity::class.java)
            startActivity(intent)
            finish()
        }


        findViewById<TextView>(R.id.login_without_phone).setOnClickListener {
            val intent = Intent(this,MainActivity::class.java)
            startActivity(intent)
            finish()
        }




    }
}
