/*
 * Shows a modal dialog where the signed-in user types a reason for reporting an Annonce, then
 * stores a Report and links it to that Annonce. Confirm checks the text, hides the form behind a
 * rotating loader and saves the Report with saveEventually. Only inside that save's callback is
 * the Report attached to the Annonce's "reports" array and the Annonce saved. Success shows the
 * done label and closes the dialog two seconds later; any failure restores the form, closes the
 * dialog and shows a long toast. Views are looked up by id on each use, so every id used here must
 * exist in diag_report_annonce.
 */
package com.obtero.istibdel.dialog

import android.annotation.SuppressLint
import android.app.Dialog
import android.content.Context
import android.graphics.Color
import android.graphics.Typeface
import android.graphics.drawable.ColorDrawable
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.util.Log
import android.view.View
import android.view.Window
import android.view.animation.Animation
import android.view.animation.AnimationUtils
import android.widget.EditText
import android.widget.TextView
import android.widget.Toast
import com.obtero.istibdel.R
import com.obtero.istibdel.model.Annonce
import com.obtero.istibdel.model.Report
import com.obtero.istibdel.model.User
import com.parse.ParseException
import com.parse.ParseUser
import com.parse.SaveCallback
import com.victor.loading.rotate.RotateLoading
import java.util.ArrayList

/**
 * The Annonce passed in is the one being reported; init copies it into the data property,
 * replacing the empty Annonce that property starts with.
 */
class ReportAnnonceDialog(context: Context, data: Annonce) : Dialog(context){

    var data = Annonce()
    var isParent = true
    /**
     * Loaded in onCreate and applied to every text view; being lateinit, reading it before
     * onCreate throws UninitializedPropertyAccessException.
     */
    lateinit var type : Typeface
    init {
        this.data = data
        Log.d("oncreate","oncreate")
    }
    @SuppressLint("MissingSuperCall")
    override fun onCreate(savedInstanceState: Bundle?){
        if (savedInstanceState != null) {
            super.onCreate(savedInstanceState);
        }
        // Must run before setContentView, since Android rejects window feature requests once
        // content has been added.
        requestWindowFeature(Window.FEATURE_NO_TITLE)
        // The path is relative to the app's assets folder, and the font is loaded again on every
        // onCreate.
        type = Typeface.createFromAsset(context?.assets, "fonts/agcregular.ttf")
        // A fully transparent colour, so only the layout's own background shows around the content.
        window!!.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        setContentView(R.layout.diag_report_annonce)
        val reason = findViewById<TextView>(R.id.tv_report_reason)
            reason.typeface = type

        val reason_et = findViewById<EditText>(R.id.et_report_reason)
            reason_et.typeface = type

        val confirm = findViewById<TextView>(R.id.tv_confirm_report)
            confirm.typeface = type

        val cancel = findViewById<TextView>(R.id.tv_cancel_report)
            cancel.typeface = type

        val done = findViewById<TextView>(R.id.tv_report_done)
            done.typeface = type

        // Cancel only dismisses; nothing is created or saved.
        findViewById<TextView>(R.id.tv_cancel_report).setOnClickListener { dismiss() }

        findViewById<TextView>(R.id.tv_confirm_report).setOnClickListener {
            val et_reason = findViewById<EditText>(R.id.et_report_reason)
            // Only an empty string is rejected, so a reason of a single space (length 1) passes
            // and is saved as is.
            if (et_reason.text.toString().isEmpty())
            {

                    // Empty reason: the label shakes and the field takes focus, and the return
                    // leaves the form visible with nothing saved.
                    val animShake: Animation = AnimationUtils.loadAnimation(context, R.anim.shake)
                    findViewById<TextView>(R.id.tv_report_reason).startAnimation(animShake)
                    findViewById<EditText>(R.id.et_report_reason).requestFocus()


                return@setOnClickListener

            }
            val report = Report()
            // A Report is only built when a user is signed in; otherwise the else branch shows a
            // toast and the dialog stays open.
            if(ParseUser.getCurrentUser()!= null && this.data!=null)
            {
                // The cast requires the current ParseUser to be an instance of the User subclass,
                // else it throws ClassCastException.
                report.user = (ParseUser.getCurrentUser() as User)
                report.annonce = (this.data!!)
                report.message = findViewById<EditText>(R.id.et_report_reason).text.toString()

                // Hiding the form while the loader spins keeps confirm from being tapped again
                // during the save.
                findViewById<EditText>(R.id.et_report_reason).visibility = View.GONE
                findViewById<TextView>(R.id.tv_report_reason).visibility = View.GONE
                findViewById<TextView>(R.id.tv_confirm_report).visibility = View.GONE
                findViewById<TextView>(R.id.tv_cancel_report).visibility = View.GONE
                findViewById<RotateLoading>(R.id.rotateloading).visibility = View.VISIBLE
                findViewById<RotateLoading>(R.id.rotateloading).start()
                // With saveEventually, Parse queues the save when offline, so this callback, and
                // the loader stopping, may come only once the save finally completes.
                report.saveEventually(object : SaveCallback{
                    override fun done(e: ParseException?) {
                        if(e==null) {
                            // If the Annonce already has a "reports" field, addUnique appends the
                            // Report unless that same object is already in the array, and the
                            // Annonce is saved with saveEventually.
                            if(data!!.has("reports")) {
                                data!!.addUnique("reports",report)
                                data!!.saveEventually(object : SaveCallback {
                                override fun done(e: ParseException?) {
                                    if (e == null) {
                                        findViewById<RotateLoading>(R.id.rotateloading).stop()
                                        findViewById<TextView>(R.id.tv_report_done).visibility=
                                        View.VISIBLE

                                        // Posted on the main looper, so the done label stays
                                        // visible for 2000 ms before the dialog closes.
                                        Handler(Looper.getMainLooper()).postDelayed(Runnable { dismiss()}, 2000)


                                    } else {
                                        // The Report is already saved here but the Annonce is not;
                                        // the form is restored and the dialog then closed.
                                        findViewById<RotateLoading>(R.id.rotateloading).stop()
                                        findViewById<EditText>(R.id.et_report_reason).visibility = View.VISIBLE
                                        findViewById<TextView>(R.id.tv_report_reason).visibility = View.VISIBLE
                                        findViewById<TextView>(R.id.tv_confirm_report).visibility = View.VISIBLE
                                        findViewById<TextView>(R.id.tv_cancel_report).visibility = View.VISIBLE
                                        findViewById<RotateLoading>(R.id.rotateloading).visibility = View.GONE
                                        findViewById<TextView>(R.id.tv_report_done).visibility=
                                        View.GONE
                                        dismiss()
                                        Toast.makeText(context, "هناك شئ غير صحيح", Toast.LENGTH_LONG).show()
                                    }
                                }
                        })
                            } else {
                              // No "reports" field yet: a new list holding only this Report is
                              // set, and the Annonce is saved with saveInBackground, which, unlike
                              // saveEventually, does not queue the save for later.
                              data!!.reports = (ArrayList<Report>())
                                data!!.reports!!.add(report)
                                data!!.saveInBackground(object : SaveCallback {
                                    override fun done(e: ParseException?) {
                                        if (e == null) {
                                            findViewById<RotateLoading>(R.id.rotateloading).stop()
                                            findViewById<TextView>(R.id.tv_report_done).visibility=
                                                View.VISIBLE

                                            // Same two-second delay as the other success path
                                            // before the dialog closes.
                                            Handler(Looper.getMainLooper()).postDelayed(Runnable { dismiss()}, 2000)


                                        } else {
                                            findViewById<RotateLoading>(R.id.rotateloading).stop()
                                            findViewById<EditText>(R.id.et_report_reason).visibility = View.VISIBLE
                                            findViewById<TextView>(R.id.tv_report_reason).visibility = View.VISIBLE
                                            findViewById<TextView>(R.id.tv_confirm_report).visibility = View.VISIBLE
                                            findViewById<TextView>(R.id.tv_cancel_report).visibility = View.VISIBLE
                                            findViewById<RotateLoading>(R.id.rotateloading).visibility = View.GONE
                                            findViewById<TextView>(R.id.tv_report_done).visibility=
                                                View.GONE
                                            dismiss()
                                            Toast.makeText(context, "هناك شئ غير صحيح", Toast.LENGTH_LONG).show()
                                        }
                                    }
                                })

                            }

                        } else {
                            // The Report itself failed to save, so the Annonce was never changed.
                            findViewById<RotateLoading>(R.id.rotateloading).stop()
                            findViewById<EditText>(R.id.et_report_reason).visibility = View.VISIBLE
                            findViewById<TextView>(R.id.tv_report_reason).visibility = View.VISIBLE
                            findViewById<TextView>(R.id.tv_confirm_report).visibility = View.VISIBLE
                            findViewById<TextView>(R.id.tv_cancel_report).visibility = View.VISIBLE
                            findViewById<RotateLoading>(R.id.rotateloading).visibility = View.GONE
                            findViewById<TextView>(R.id.tv_report_done).visibility=
                            View.GONE
                            dismiss()
                            Toast.makeText(context, "هناك شئ غير صحيح", Toast.LENGTH_LONG).show()
                        }
                    }
                })

            }
            else
            {
                // No signed-in user: only this toast is shown, and the form remains as it was.
                Toast.makeText(context, "هناك شئ غير صحيح", Toast.LENGTH_LONG).show()
            }
        }
    }

}
