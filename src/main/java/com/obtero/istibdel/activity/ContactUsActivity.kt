/*
 * Contact form that checks the subject and message are both non-empty. It then reads the contact
 * email from the first Parse Configuration object and hands everything to a mail app through an
 * ACTION_SEND chooser. A loader dialog covers the query, and any query or parsing failure ends in
 * a connection-error toast.
 */
package com.obtero.istibdel.activity

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.support.v7.app.AppCompatActivity
import android.util.Log
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView
import android.widget.Toast
import com.obtero.istibdel.R
import com.obtero.istibdel.dialog.LoaderDialog
import com.parse.FindCallback
import com.parse.ParseException
import com.parse.ParseObject
import com.parse.ParseQuery
import uk.co.chrisjenx.calligraphy.CalligraphyContextWrapper

class ContactUsActivity : AppCompatActivity() {
    val TAG = "ContactUsActivity"

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_contact_us)
        findViewById<ImageView>(R.id.iv_back).setOnClickListener {
            finish()
        }
        findViewById<TextView>(R.id.tv_send).setOnClickListener {
            val et = findViewById<EditText>(R.id.et_subject)
            // Stops at the first empty field, checking the subject before the content, and shows a
            // toast naming what is missing.
            if(et.text.isEmpty()){
                Toast.makeText(this, "أضف موضوع", Toast.LENGTH_SHORT).show()
                return@setOnClickListener
            }
            val et2 = findViewById<EditText>(R.id.et_content)
            if(et2.text.isEmpty()){
                Toast.makeText(this, "أضف ملاحظات", Toast.LENGTH_SHORT).show()
                return@setOnClickListener
            }
            val dialog = LoaderDialog(this)
            dialog.show()
            // The query fetches every Configuration object, but only the first is used.
            ParseQuery.getQuery<ParseObject>("Configuration").findInBackground(object :
                FindCallback<ParseObject>{
                override fun done(objects: MutableList<ParseObject>?, e: ParseException?) {
                    dialog.dismiss()
                    if(e == null){
                        try {
                            val i = Intent(Intent.ACTION_SEND)
                            i.type = "text/plain"
                            // An empty result list makes this throw. The catch turns that, or a
                            // missing contacts or email key, into a connection-error toast.
                            val contact = objects!![0].getJSONObject("contacts")
                            i.putExtra(Intent.EXTRA_EMAIL, arrayOf(contact.getString("email")))
                            // Both fields are read again when the callback runs, so edits made
                            // while the query was loading are included.
                            val et = findViewById<EditText>(R.id.et_subject)
                            i.putExtra(Intent.EXTRA_SUBJECT, et.text.toString())
                            val et2 = findViewById<EditText>(R.id.et_content)
                            i.putExtra(Intent.EXTRA_TEXT, et2.text.toString())
                            // A chooser lets the user pick the mail app, and EXTRA_EMAIL must be
                            // an array, which is why the address is wrapped.
                            startActivity(Intent.createChooser(i, "Send mail..."))
                        }catch (exception: Exception){
                            Log.e(TAG, exception.message)
                            Toast.makeText(this@ContactUsActivity, getString(R.string.connectionError), Toast.LENGTH_SHORT).show()
                            dialog.dismiss()
                        }
                    }
                    else{
                        Toast.makeText(this@ContactUsActivity, getString(R.string.connectionError), Toast.LENGTH_SHORT).show()
                    }
                }
            })

        }
    }

    /**
     * Wraps the context with Calligraphy so its font settings apply to this screen's views.
     */
    override fun attachBaseContext(newBase: Context) {
        super.attachBaseContext(CalligraphyContextWrapper.wrap(newBase))
    }
}
