/*
 * A dialog lets the signed-in user propose buying some quantity of an Annonce at a unit price they
 * type, and saves that proposal as a Comment. The stepper limits the quantity to
 * 1..remainingQuantity. The stepper callback and the price watcher both recompute the total as
 * quantite × price. On confirm, the price is checked, a purchase Comment is built, and the form is
 * swapped for a spinner while it saves in the background. Success shows the done label and
 * dismisses two seconds later; failure restores the form and shows a toast.
 */
package com.obtero.istibdel.dialog

import android.app.Dialog
import android.content.Context
import android.graphics.Color
import android.graphics.Typeface
import android.graphics.drawable.ColorDrawable
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.text.Editable
import android.text.TextWatcher
import android.util.Log
import android.view.View
import android.view.Window
import android.view.animation.AnimationUtils
import android.widget.Toast

import com.obtero.istibdel.R
import com.obtero.istibdel.model.Annonce
import com.obtero.istibdel.model.Comment
import com.obtero.istibdel.model.User
import com.parse.ParseUser

import kotlinx.android.synthetic.main.diag_add_proposition.*

import nl.dionsegijn.steppertouch.OnStepCallback
import nl.dionsegijn.steppertouch.StepperTouch

class AddPropositionDialog(context: Context, var data: Annonce) : Dialog(context) {
    /**
     * Assigned in onCreate and applied to every text view, so it must not be read before onCreate
     * runs.
     */
    lateinit var type: Typeface
    var isParent = true
    /**
     * Tracks the stepper value and starts at 1 to match the stepper's initial value, so the total
     * and the saved quantity are right even if the stepper is never touched.
     */
    var quantite = 1

    init {
        Log.d("oncreate","oncreate")
    }

    public override fun onCreate(savedInstanceState: Bundle?) {
        savedInstanceState?.let { super.onCreate(savedInstanceState) }
        requestWindowFeature(Window.FEATURE_NO_TITLE)

        type = Typeface.createFromAsset(context?.assets, "fonts/agcregular.ttf")
        // Makes the window background transparent, so only what the layout draws is visible around
        // its content.
        window!!.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))

        // Must come before the synthetic view references below, which look views up in this
        // content layout.
        setContentView(R.layout.diag_add_proposition)
        tv_prop_done.typeface = type
        tv_prop_quantite.typeface = type
        tv_prop_rial.typeface = type
        et_prop_price.typeface = type
        tv_unit_price.typeface = type
        tv_total_rial.typeface = type
        tv_total_price.typeface = type
        tv_cancel_prop.typeface = type
        tv_confirm_prop.typeface = type


        val stepperTouch = findViewById<View>(R.id.stepperTouchProp) as StepperTouch
        stepperTouch.stepper.min = 1
        // Uses the annonce's remaining quantity as the upper bound, so a proposal cannot ask for
        // more than is left.
        stepperTouch.stepper.max = data.remainingQuantity
        stepperTouch.stepper.value = 1
        stepperTouch.enableSideTap(true)
        stepperTouch.stepper.addStepCallback(object : OnStepCallback {
            override fun onStep(value: Int, positive: Boolean) {
                // Stored so the price watcher and the confirm handler both use the latest step.
                quantite = value
                // Recomputes only when a price is present; for example, quantity 3 and price 250
                // show 750 followed by the currency suffix. If the field is cleared, the previous
                // total stays on screen.
                if (et_prop_price.text.toString().length != 0) {

                    tv_total_rial.text = (quantite * et_prop_price.text.toString().toInt()).toString() + "ريال "
                }

            }
        })


        et_prop_price.addTextChangedListener(object : TextWatcher {

            override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {}

            override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {
            }

            override fun afterTextChanged(s: Editable) {
                // Uses the same formula as the stepper callback, so a change to either input
                // refreshes the total.
                if (et_prop_price.text.toString().length != 0) {

                    tv_total_rial.text = (quantite * et_prop_price.text.toString().toInt()).toString() + "ريال "
                }
            }
        })


        tv_cancel_prop.setOnClickListener { dismiss() }
        tv_confirm_prop.setOnClickListener {
            // An empty price or a price of zero (leading zeros included) goes to the shake branch
            // instead of saving.
            if (et_prop_price.text.toString().length != 0 && et_prop_price.text.toString().toInt() != 0) {

                if (ParseUser.getCurrentUser() != null && data != null) {

                    val comment = Comment()

                    // The cast expects the current ParseUser to be an instance of the User
                    // subclass.
                    val user = ParseUser.getCurrentUser() as User?
                    comment.author = user!!
                    comment.quantity = quantite
                    comment.price = et_prop_price.text.toString().toInt()
                    // The readable text repeats the same quantity and unit price that are stored
                    // in the quantity and price fields.
                    comment.content = "عرض شراء عدد " +quantite.toString() + "  من المنتج بسعر "+et_prop_price.text.toString()+" ريال للوحدة"
                    comment.productPurchase = true
                    comment.annonce = data
                    // Hides every input and both buttons while saving, so values cannot change and
                    // the proposal cannot be sent twice during the save.
                    rotateloadingProp.visibility = View.VISIBLE
                    rotateloadingProp.start()
                    tv_prop_quantite.visibility = View.GONE
                    stepperTouchProp.visibility = View.GONE
                    tv_unit_price.visibility = View.GONE
                    et_prop_price.visibility = View.GONE
                    tv_prop_rial.visibility = View.GONE
                    tv_total_price.visibility = View.GONE
                    tv_total_rial.visibility = View.GONE
                    tv_confirm_prop.visibility = View.GONE
                    tv_cancel_prop.visibility = View.GONE
                    comment.saveInBackground { e ->
                        if (e == null) {
                            rotateloadingProp.stop()
                            tv_prop_done.visibility = View.VISIBLE
                            // The 2000 ms delay leaves the done label visible before the dialog
                            // closes.
                            Handler(Looper.getMainLooper()).postDelayed(Runnable {
                                dismiss()
                            }, 2000)



                        } else {
                            // Undoes each visibility change made before the save; the fields keep
                            // their values, so the user can retry straight away.
                            rotateloadingProp.stop()
                            rotateloadingProp.visibility = View.GONE

                            tv_prop_quantite.visibility = View.VISIBLE
                            stepperTouchProp.visibility = View.VISIBLE
                            tv_unit_price.visibility = View.VISIBLE
                            et_prop_price.visibility = View.VISIBLE
                            tv_prop_rial.visibility = View.VISIBLE
                            tv_total_price.visibility = View.VISIBLE
                            tv_total_rial.visibility = View.VISIBLE
                            tv_confirm_prop.visibility = View.VISIBLE
                            tv_cancel_prop.visibility = View.VISIBLE


                            Toast.makeText(
                                context,
                                "هناك شئ غير صحيح", Toast.LENGTH_LONG
                            ).show()
                        }

                    }

                } else {
                    // Reached when no user is signed in; nothing is saved.
                    Toast.makeText(
                        context,
                        "هناك شئ غير صحيح", Toast.LENGTH_LONG
                    ).show()
                }

            } else {

                // Empty or zero price: shake the label and focus the price field
                val animShake = AnimationUtils.loadAnimation(context, R.anim.shake)
                tv_unit_price.startAnimation(animShake)
                // Moves focus to the empty or zero price so the user can correct it.
                et_prop_price!!.requestFocus()
            }
        }



    }

}
