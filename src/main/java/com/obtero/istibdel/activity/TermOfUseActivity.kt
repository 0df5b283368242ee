/*
 * Shows the terms of use as HTML in a WebView, taken from the "conditionUse" entry of the
 * application-wide tableConfiguration. The back icon only finishes the screen.
 */
package com.obtero.istibdel.activity

import android.content.Context
import android.os.Bundle
import android.support.v7.app.AppCompatActivity
import android.view.View
import android.webkit.WebView
import android.widget.ImageView
import com.obtero.istibdel.IstibdelApplication
import com.obtero.istibdel.R
import uk.co.chrisjenx.calligraphy.CalligraphyContextWrapper

class TermOfUseActivity : AppCompatActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_term_of_use)
        val webView=findViewById<View>(R.id.webView) as WebView
        val tableConfiguration = IstibdelApplication.tableConfiguration
        // term is null when tableConfiguration is null.
        val term = tableConfiguration?.getString("conditionUse")
        webView.loadDataWithBaseURL(null, term, "text/html", "utf-8", null)
        val ivBack: ImageView = findViewById(R.id.iv_back)
        ivBack.setOnClickListener {
            finish()
        }


    }

    /**
     * Wraps the base context so Calligraphy can apply its fonts to the inflated views.
     */
    override fun attachBaseContext(newBase: Context) {
        super.attachBaseContext(CalligraphyContextWrapper.wrap(newBase))
    }
}
