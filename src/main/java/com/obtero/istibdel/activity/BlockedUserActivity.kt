/*
 * Shows a blocked user two ways forward: log out, or pay the outstanding credit through PayPal.
 * Logging out clears the user from the Parse installation and restarts at the login screen. Paying
 * needs IstibdelApplication.tableConfiguration to be loaded, because it supplies both the dialog's
 * transfer text and the currency rate that getThingToBuy uses to build the PayPal amount. When
 * PaymentActivity returns a confirmation, onActivityResult sets credit to zero, clears the blocked
 * flag and saves the user. Only after that save succeeds does it store a Payment record and open
 * SplashScreenActivity.
 */
package com.obtero.istibdel.activity

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.support.v7.app.AlertDialog
import android.support.v7.app.AppCompatActivity
import android.util.Log
import android.view.View
import android.webkit.WebView
import android.widget.TextView
import android.widget.Toast
import com.obtero.istibdel.IstibdelApplication
import com.obtero.istibdel.R
import com.obtero.istibdel.dialog.LoaderDialog
import com.obtero.istibdel.fragment.ProfileFragment
import com.obtero.istibdel.model.User
import com.parse.ParseException
import com.parse.ParseInstallation
import com.parse.ParseObject
import com.parse.ParseUser
import com.parse.SaveCallback
import com.paypal.android.sdk.payments.PayPalConfiguration
import com.paypal.android.sdk.payments.PayPalPayment
import com.paypal.android.sdk.payments.PaymentConfirmation
import com.paypal.android.sdk.payments.PaymentActivity
import java.math.BigDecimal
import org.json.JSONException
import uk.co.chrisjenx.calligraphy.CalligraphyContextWrapper

class BlockedUserActivity : AppCompatActivity() {

    /**
     * Passed as an extra to PaymentActivity so the PayPal SDK uses the environment and client id
     * from the companion object.
     */
    private val payPalConfig = PayPalConfiguration()
        .environment(CONFIG_ENVIRONMENT)
        .clientId(CONFIG_CLIENT_ID)
        .merchantName("Istibdel")
        .merchantPrivacyPolicyUri(Uri.parse("https://www.example.com/privacy"))
        .merchantUserAgreementUri(Uri.parse("https://www.example.com/legal"))

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_blocked_user)
        findViewById<View>(R.id.tv_logout).setOnClickListener {
            // Removes userId from this device's installation before logging out, so the
            // installation no longer refers to the departing user.
            val installation = ParseInstallation.getCurrentInstallation()
            installation.remove("userId")
            installation.saveInBackground()
            ParseUser.logOutInBackground()
            startActivity(Intent(this, LoginActivity::class.java))
            // finishAffinity clears this task's activity stack, so Back from the login screen
            // cannot return to this screen.
            finishAffinity()
        }

        findViewById<View>(R.id.tv_pay).setOnClickListener {
            val user = ParseUser.getCurrentUser() as User

            // Nothing happens until the configuration has loaded, since the dialog text and
            // getThingToBuy's rate both come from it.
            if(IstibdelApplication.tableConfiguration == null)
                return@setOnClickListener

            val user1 = ParseUser.getCurrentUser() as User
            user1.credit

            val builder = AlertDialog.Builder(this)
            val dialogView = layoutInflater.inflate(R.layout.dialog_credit, null)
            val webView: WebView = dialogView.findViewById(R.id.webView)
            val payTextView: TextView = dialogView.findViewById(R.id.tv_pay)
            val credit = user.credit
            // A null or zero credit hides the pay button, so PayPal is never launched for an empty
            // amount.
            if(user.credit == null || user.credit == 0){
                payTextView.visibility = View.GONE
            }
            else {
                payTextView.visibility = View.VISIBLE
                payTextView.text = " إستخلاص " + credit.toString() + " ريال "
            }
            // The transferInformation value is rendered as HTML with no MIME type and UTF-8
            // encoding.
            webView.loadData(IstibdelApplication.tableConfiguration?.getString("transferInformation"), null, "utf-8")

            builder.setView(dialogView)
            builder.setCancelable(true)

            val alertDialog = builder.create()
            alertDialog.show()
            // Closes the dialog first, and the PayPal result comes back to onActivityResult.
            payTextView.setOnClickListener {
                alertDialog.dismiss()
                val intent = Intent(this, PaymentActivity::class.java)
                intent.putExtra("com.paypal.android.sdk.paypalConfiguration", payPalConfig)
                intent.putExtra("com.paypal.android.sdk.payment", getThingToBuy("sale"))
                startActivityForResult(intent, ProfileFragment.REQUEST_CODE_PAYMENT)
            }
        }
    }

    /**
     * Builds the PayPal charge in USD as credit multiplied by currencyConverter. For example, a
     * credit of 100 and a rate of 0.27 give 27.00. Going through strings into BigDecimal keeps the
     * multiplication exact in decimal. This throws if the configuration is null, which the pay
     * listener's check rules out.
     */
    internal fun getThingToBuy(paymentIntent: String): PayPalPayment {
        val user = ParseUser.getCurrentUser() as User
        val credit = user.credit
        val number = IstibdelApplication.tableConfiguration!!.getNumber("currencyConverter")
        val price = BigDecimal(credit.toString()) * BigDecimal(number.toString())
        return PayPalPayment(BigDecimal(price.toString()), "USD", "Istibdel",
            paymentIntent)
    }


    /**
     * Only the result code is checked, not requestCode. Every failure branch shows the same
     * cancellation toast.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        if (resultCode == Activity.RESULT_OK) {
            val confirm = data?.getParcelableExtra<PaymentConfirmation>("com.paypal.android.sdk.paymentConfirmation")
            if (confirm != null) {
                try {
                    Log.i(TAG, confirm.toJSONObject().toString(4))
                    Log.i(TAG, confirm.getPayment().toJSONObject().toString(4))

                    // The transaction id is read from response.id in the confirmation JSON. If it
                    // is missing, a JSONException drops to the catch below.
                    val transactionId = confirm.toJSONObject().getJSONObject("response").getString("id")
                    val user = ParseUser.getCurrentUser() as User
                    // The credit is captured before it is set to zero, so the Payment record keeps
                    // the amount that was actually paid.
                    val normalUserCredit = user.credit

                    val user1 = ParseUser.getCurrentUser() as User
                    user1.credit = 0

                    val user2 = ParseUser.getCurrentUser() as User
                    user2.blocked = false

                    val dialog = LoaderDialog(this)
                    dialog.show()
                    // Saves the zeroed credit and cleared blocked flag together. The Payment
                    // record is written only if this save succeeds. On failure the stack trace is
                    // printed and the user stays on this screen.
                    ParseUser.getCurrentUser().saveInBackground(object : SaveCallback {
                        override fun done(e: ParseException?) {
                            dialog.dismiss()
                            if (e == null) {
                                val payment = ParseObject.create("Payment")
                                payment.put("transactionId", transactionId)
                                payment.put("credit", normalUserCredit)
                                payment.put("user", ParseUser.getCurrentUser())
                                payment.saveInBackground(object : SaveCallback {
                                    override fun done(e: ParseException?) {
                                        if (e == null) {
                                            // This activity is not finished here, so it stays
                                            // below the splash screen in the stack.
                                            startActivity(
                                                Intent(
                                                    this@BlockedUserActivity,
                                                    SplashScreenActivity::class.java
                                                )
                                            )
                                        } else {
                                            e.printStackTrace()
                                        }
                                    }
                                })
                            } else {
                                e.printStackTrace()
                            }
                        }
                    })

                } catch (e: JSONException) {
                    Log.e(TAG, "an extremely unlikely failure occurred: ", e)
                    Toast.makeText(this, "تم إلغاء عملية الدفع", Toast.LENGTH_SHORT).show()

                }

            }
        } else if (resultCode == Activity.RESULT_CANCELED) {
            Log.i(TAG, "The user canceled.")
            Toast.makeText(this, "تم إلغاء عملية الدفع", Toast.LENGTH_SHORT).show()

        } else if (resultCode == 2) {
            Log.i(TAG, "An invalid Payment or PayPalConfiguration was submitted. Please see the docs.")
            Toast.makeText(this, "تم إلغاء عملية الدفع", Toast.LENGTH_SHORT).show()

        }
    }

    /**
     * Wraps the context with Calligraphy so its font settings apply to this screen's views.
     */
    override fun attachBaseContext(newBase: Context) {
        super.attachBaseContext(CalligraphyContextWrapper.wrap(newBase))
    }

    companion object {

        /**
         * Selects PayPal's sandbox environment for both configurations.
         */
        private val CONFIG_ENVIRONMENT = "sandbox"

        private val CONFIG_CLIENT_ID = "YOUR_PAYPAL_CLIENT_ID"

        val REQUEST_CODE_PAYMENT = 1
        private val REQUEST_CODE_FUTURE_PAYMENT = 2
        private val REQUEST_CODE_PROFILE_SHARING = 3

        private val config = PayPalConfiguration()
            .environment(CONFIG_ENVIRONMENT)
            .clientId(CONFIG_CLIENT_ID)
            .merchantName("Istibdel")
            .merchantPrivacyPolicyUri(Uri.parse("https://www.example.com/privacy"))
            .merchantUserAgreementUri(Uri.parse("https://www.example.com/legal"))

        private val TAG = "ProfileFragment"
    }
}
