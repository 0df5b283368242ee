/*
 * Signs a user in by phone: it verifies the number through Firebase phone authentication, then
 * logs into Parse using the full international number as both username and password. The country
 * list comes from a JSON asset loaded off the UI thread. The default dial code and flag come from
 * the SIM country, else the device locale. The user can switch country through a dialog backed by
 * FlagAdapter. enterPhoneNumberClick starts verification, and mCallbacks.onCodeSent stores the
 * verification id and slides to the code page, which must happen before validateCode can build a
 * credential. Both the automatic and the manual verification paths send existing users to the main
 * or blocked screen and unknown numbers to registration, using tvCountryCode plus etNumber as the
 * number and selectedCountry as the country.
 */
package com.obtero.istibdel.activity

import android.app.Activity
import android.app.ProgressDialog
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.graphics.Typeface
import android.net.ConnectivityManager
import android.os.AsyncTask
import android.os.Bundle
import android.preference.PreferenceManager
import android.support.v7.app.AlertDialog
import android.support.v7.widget.CardView
import android.telephony.TelephonyManager
import android.util.Log
import android.view.KeyEvent
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.animation.AnimationUtils
import android.view.inputmethod.InputMethodManager
import android.widget.ArrayAdapter
import android.widget.EditText
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ListView
import android.widget.TextView
import android.widget.Toast
import android.widget.ViewSwitcher

import com.google.android.gms.tasks.OnCompleteListener
import com.google.android.gms.tasks.Task
import com.google.firebase.FirebaseException
import com.google.firebase.FirebaseTooManyRequestsException
import com.google.firebase.auth.AuthResult
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.auth.FirebaseAuthInvalidCredentialsException
import com.google.firebase.auth.PhoneAuthCredential
import com.google.firebase.auth.PhoneAuthProvider
import com.obtero.istibdel.R
import com.obtero.istibdel.dialog.LoaderDialog
import com.obtero.istibdel.model.CountryModel
import com.obtero.istibdel.model.User
import com.parse.LogInCallback
import com.parse.ParseException
import com.parse.ParseInstallation
import com.parse.ParseUser

import java.io.IOException
import java.io.InputStream
import java.util.Collections
import java.util.concurrent.TimeUnit

import org.json.JSONArray
import org.json.JSONException

import uk.co.chrisjenx.calligraphy.CalligraphyContextWrapper

class LoginActivity : Activity() {

    /**
     * Recreated on every showDialog call. FlagAdapter row clicks dismiss countryDialog, so it is
     * set whenever the list is on screen.
     */
    private var builder: AlertDialog.Builder? = null
    private var countryDialog: AlertDialog? = null


    lateinit var mContext: Context

    /**
     * ISO country codes from the SIM and the locale; CountryAsyncTask upper-cases both before
     * comparing them with codeISO2l.
     */
    lateinit var operatorCountryCode: String
    lateinit var originCountryCode: String
    /**
     * Assigned only when a JSON row matches the SIM or locale country; onPostExecute reads each
     * one only after its matching flag id is non-zero, so it is never read unset.
     */
    lateinit var operatoCodeISD: String
    lateinit var originCodeISD: String
    /**
     * Wraps mCountriesList itself, so filling that list and calling notifyDataSetChanged updates
     * any open country dialog.
     */
    private var flagadapter: FlagAdapter? = null


    /**
     * Empty until CountryAsyncTask finishes; a dialog opened earlier shows no rows until then.
     */
    var mCountriesList = ArrayList<CountryModel>()


    lateinit var ivFlag: ImageView
    lateinit var tvCountryCode: TextView
    private var llNumberContent: LinearLayout? = null


    lateinit var etNumber: EditText

    private var tvNumber: TextView? = null
    lateinit var type: Typeface
    private var prefs: SharedPreferences? = null
    private var editor: SharedPreferences.Editor? = null
    var dialogLoader: LoaderDialog? = null
    private var dialog: ProgressDialog? = null


    private var viewSwitcher: ViewSwitcher? = null
    private var etCode: EditText? = null

    private var cm: ConnectivityManager? = null

    private var mAuth = FirebaseAuth.getInstance()

    /**
     * Set only in onCodeSent; validateCode reads it, so a code can only be checked after an SMS
     * was requested in this activity instance.
     */
    private lateinit var mVerificationId: String



    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_login)
        mContext = this@LoginActivity
        type = Typeface.createFromAsset(applicationContext?.assets, "fonts/agcregular.ttf")
        this.prefs = PreferenceManager.getDefaultSharedPreferences(mContext)
        cm = getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        this.editor = this.prefs!!.edit()
        // Get country of operator from SIM
        var manager = getSystemService(Context.TELEPHONY_SERVICE) as TelephonyManager
        // getSimCountryIso gives a lower-case ISO code, or an empty string without a SIM, which
        // then matches no country row.
        operatorCountryCode = manager.getSimCountryIso()

        // Get country of the device locale
        originCountryCode = mContext.resources.configuration.locale.country


        //Initialize Object
        tvNumber = findViewById(R.id.tv_number)
        ivFlag = findViewById(R.id.iv_flag)
        tvCountryCode = findViewById(R.id.tv_country_code)
        llNumberContent = findViewById(R.id.ll_number_content)
        etNumber = findViewById(R.id.et_number)

        viewSwitcher = findViewById(R.id.viewSwitcher)
        etCode = findViewById(R.id.et_code)


        // The adapter is created before the loader starts, so onPostExecute always has an adapter
        // to notify.
        flagadapter = FlagAdapter(mContext, mCountriesList)

        var countryAsyncTask = CountryAsyncTask(mContext)
        // doInBackground runs on a worker thread; onPostExecute runs on the UI thread and is the
        // only place that touches views or mCountriesList.
        countryAsyncTask.execute()

        val tvOne = findViewById<TextView>(R.id.tv_one)
        tvOne.typeface = type
        // This local shadows the etNumber field but finds the same view, so only the typeface is
        // set here.
        val etNumber = findViewById<EditText>(R.id.et_number)
        etNumber.typeface = type
        val btnGetCode = findViewById<TextView>(R.id.btn_get_code)
        btnGetCode.typeface = type
        val enterCode = findViewById<TextView>(R.id.enter_code)
        enterCode.typeface = type
        val etCode = findViewById<EditText>(R.id.et_code)
        etCode.typeface = type
        val joinIstebdel = findViewById<TextView>(R.id.join_istebdel)
        joinIstebdel.typeface = type
        val tvResend = findViewById<TextView>(R.id.tv_resend)
        tvResend.typeface = type

        initAction()
    }

    /**
     * Wraps the context so Calligraphy can apply the custom fonts to inflated views.
     */
    override fun attachBaseContext(newBase: Context) {
        super.attachBaseContext(CalligraphyContextWrapper.wrap(newBase))
    }


    private fun initAction() {
        // Forward slide animations used when onCodeSent calls showNext; onBackPressed swaps in the
        // reverse pair.
        var animation = AnimationUtils.loadAnimation(this, R.anim.slide_in_right);
        viewSwitcher!!.setInAnimation(animation);
        var animation1 = AnimationUtils.loadAnimation(this, R.anim.slide_out_left);
        viewSwitcher!!.setOutAnimation(animation1);


        ivFlag.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                Log.d("ivFlag", "click")
                showDialog()
            }
        })

        val tvClick: TextView = findViewById(R.id.tv_resend)
        // Goes back to phone entry so the user can request a new SMS code through
        // enterPhoneNumberClick.
        tvClick.setOnClickListener {
            viewSwitcher!!.showPrevious()
        }

        etNumber.setOnKeyListener(object : View.OnKeyListener {
            override fun onKey(v: View?, keyCode: Int, event: KeyEvent?): Boolean {
                // Key listeners fire for both key down and key up; acting only on ACTION_DOWN
                // submits once per Enter press.
                if ((event!!.getAction() == KeyEvent.ACTION_DOWN) &&
                        (keyCode == KeyEvent.KEYCODE_ENTER)) {
                    enterPhoneNumberClick()
                    return true
                }
                return false
            }
        })

        etCode!!.setOnKeyListener(object : View.OnKeyListener {
            override fun onKey(v: View?, keyCode: Int, event: KeyEvent?): Boolean {
                // Enter submits only when at least four characters were typed; returning false
                // lets the EditText handle the key itself.
                if (etCode!!.text.length >= 4) {
                    if ((event!!.getAction() == KeyEvent.ACTION_DOWN) &&
                            (keyCode == KeyEvent.KEYCODE_ENTER)) {
                        validateCode()
                        return true
                    }
                }
                return false
            }
        })

        val phoneClick = findViewById<CardView>(R.id.phone_action)
        phoneClick.setOnClickListener {
            enterPhoneNumberClick()
        }

        val codeClick = findViewById<CardView>(R.id.code_action)
        codeClick.setOnClickListener {
            validateCode()
        }


    }


    /**
     * Reads the whole countries asset into a buffer sized by available() and decodes it as UTF-8.
     * It returns null when the asset cannot be opened or read.
     */
    fun loadJSONFromAsset(context: Context): String? {

        val input: InputStream
        try {
            input = context.assets.open("countries-flags.json")
            val size = input.available()
            val buffer = ByteArray(size)
            input.read(buffer)
            input.close()

            val json = String(buffer, Charsets.UTF_8)
            return json
        } catch (e: IOException) {
            e.printStackTrace()
            return null
        }
    }

    // Loads the country list and picks the default flag from the SIM country, else the locale country
    protected inner class CountryAsyncTask(private val context: Context) : AsyncTask<Void, Void, List<CountryModel>>() {

        /**
         * A flag id of 0 means no row matched, because getIdentifier returns 0 for an unknown
         * resource name.
         */
        private var flagResOperator: Int = 0
        private var flagResOrigin: Int = 0
        private var countryOperator = ""
        private var countryOrigin = ""
        /**
         * Builds a CountryModel per JSON row and, in the same pass, records the flag drawable,
         * dial code and Arabic name for the SIM and the locale countries. The drawable name is
         * flag_128 with ".png" removed and lower-cased, so a value "SA.png" would look up drawable
         * "sa".
         */
        override fun doInBackground(vararg params: Void?): List<CountryModel> {
            val countries = ArrayList<CountryModel>()
            try {
                // Uses the activity's mContext rather than the task's own context field.
                val jsonArray = JSONArray(loadJSONFromAsset(mContext))
                var flagCode_128: String?
                for (index in 0..(jsonArray.length() - 1)) {
                    val jsonobject = jsonArray.getJSONObject(index)
                    val id = jsonobject.getString("id")
                    val name_ar = jsonobject.getString("name_ar")
                    val name_en = jsonobject.getString("name_en")
                    val flag_32 = jsonobject.getString("flag_32")
                    flagCode_128 = jsonobject.getString("flag_128")
                    val codeISO2l = jsonobject.getString("codeISO2l")
                    val codeISO3l = jsonobject.getString("codeISO3l")
                    val codeISD = jsonobject.getString("codeISD")

                    val countryModel = CountryModel(id, name_ar, name_en, flag_32, flagCode_128, codeISO2l, codeISO3l, codeISD)
                    countries.add(countryModel)
                    if (codeISO2l == operatorCountryCode.toUpperCase()) {
                        flagResOperator = mContext.getResources().getIdentifier(flagCode_128!!.replace(".png", "").toLowerCase(), "drawable", mContext.getApplicationContext().packageName);
                        operatoCodeISD = codeISD;
                        countryOperator = name_ar
                    }
                    if (codeISO2l == originCountryCode.toUpperCase()) {
                        flagResOrigin = mContext.getResources().getIdentifier(flagCode_128!!.replace(".png", "").toLowerCase(), "drawable", mContext.getApplicationContext().packageName);
                        originCodeISD = codeISD;
                        countryOrigin = name_ar
                    }

                }
                // Orders rows by nameAR using plain String.compareTo, which compares UTF-16 code
                // units rather than locale-aware collation; a null nameAR would throw.
                Collections.sort(countries, { x, y -> x.nameAR?.compareTo(y.nameAR!!)!! })

            } catch (e: JSONException) {
                e.printStackTrace()
            }


            return countries
        }


        /**
         * A SIM country match takes precedence over the locale match. If neither matched, the flag
         * and code keep their layout defaults and selectedCountry stays empty.
         */
        override fun onPostExecute(result: List<CountryModel>) {
            mCountriesList.addAll(result)
            flagadapter?.notifyDataSetChanged()
            if (flagResOperator != 0) {
                ivFlag.setImageResource(flagResOperator);
                tvCountryCode.setText("+" + operatoCodeISD)
                selectedCountry = countryOperator
            } else if (flagResOrigin != 0) {
                ivFlag.setImageResource(flagResOrigin);
                tvCountryCode.setText("+" + originCodeISD)
                selectedCountry = countryOrigin
            }

        }
    }


    /**
     * Binds each country row with flag, "+ISD" code and Arabic name. Tapping a row copies that
     * country into the login form and closes the dialog.
     */
    inner class FlagAdapter(context: Context, private var data: ArrayList<CountryModel>) : ArrayAdapter<CountryModel>(context, R.layout.country_item, data) {

        override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {

            // Reuses a recycled row view when the list provides one, inflating a new row only
            // otherwise.
            val convertView = convertView ?: LayoutInflater.from(getContext()).inflate(R.layout.country_item, parent, false)
            val model = getItem(position)!!
            var flag_iv = convertView.findViewById(R.id.iv_flag_image) as ImageView
            var tv_country_code = convertView.findViewById(R.id.tv_country_code) as TextView
            var tv_country_name = convertView.findViewById(R.id.tv_country_name) as TextView

            flag_iv.setImageResource(mContext.resources.getIdentifier(model.flag_128?.replace(".png", "")?.toLowerCase(), "drawable", mContext.getApplicationContext().packageName))
            tv_country_code.text = "+" + model.codeISD
            tv_country_name.text = model.nameAR
            // The listener is replaced on every bind, so a recycled row always selects the country
            // it currently shows.
            convertView.setOnClickListener(object : View.OnClickListener {
                override fun onClick(v: View?) {
                    selectedCountry = model.nameAR!!
                    tvCountryCode.text = "+" + model.codeISD;
                    ivFlag.setImageResource(mContext.resources.getIdentifier(model.flag_128?.replace(".png", "")?.toLowerCase(), "drawable", mContext.getApplicationContext().packageName));
                    countryDialog!!.dismiss()
                }
            })

            return convertView
        }
    }

    /**
     * Builds a new dialog on each call but reuses the single flagadapter. Tapping the custom title
     * or outside the dialog closes it.
     */
    fun showDialog() {
        builder = AlertDialog.Builder(mContext)
        val viewDialog = View.inflate(mContext, R.layout.dialog_country, null)
        builder!!.setView(viewDialog)
        countryDialog = builder!!.create()
        var dialogTitle = View.inflate(mContext, R.layout.cutom_dialog_title, null)
        val tvDialogTitle = dialogTitle.findViewById<TextView>(R.id.tv_dialog_title)
        tvDialogTitle.text = resources.getString(R.string.chooseCountry)
        tvDialogTitle.setOnClickListener(object : View.OnClickListener {
            override fun onClick(p0: View?) {
                countryDialog!!.dismiss()
            }
        })
        countryDialog!!.setCustomTitle(dialogTitle)
        countryDialog!!.setCanceledOnTouchOutside(true)
        countryDialog!!.show()
        var listCountry = viewDialog.findViewById<ListView>(R.id.list_country)

        listCountry.adapter = flagadapter

    }


    /**
     * Only hides the keyboard when some view has focus, since the token comes from that view.
     */
    internal fun hideKeyBoard() {
        val view = this.currentFocus
        if (view != null) {
            val imm = this.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
            imm.hideSoftInputFromWindow(view.windowToken, 0)
        }
    }

    /**
     * toggleSoftInput with SHOW_FORCED flips the keyboard state instead of only showing it.
     */
    private fun showKeyBoard() {
        val imm = this.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
        imm.toggleSoftInput(InputMethodManager.SHOW_FORCED, 0);
    }


    /**
     * A ViewSwitcher has two children and nextView is the hidden one. When the hidden child is not
     * ll_code, Back slides to the previous child with reversed animations; otherwise the activity
     * handles Back normally.
     */
    override fun onBackPressed() {
        Log.d("onBackPressed", "back")
        if (viewSwitcher!!.nextView.id != R.id.ll_code) {
            var animation = AnimationUtils.loadAnimation(mContext, android.R.anim.slide_in_left)
            viewSwitcher!!.setInAnimation(animation)
            var animation1 = AnimationUtils.loadAnimation(mContext, android.R.anim.slide_out_right)
            viewSwitcher!!.setOutAnimation(animation1)
            viewSwitcher!!.showPrevious()
        } else {
            super.onBackPressed()
        }
    }


    /**
     * Firebase phone verification callbacks, passed to verifyPhoneNumber by enterPhoneNumberClick.
     */
    var mCallbacks: PhoneAuthProvider.OnVerificationStateChangedCallbacks = object : PhoneAuthProvider.OnVerificationStateChangedCallbacks() {
        // Called when Firebase verifies the number without the user typing a code. It goes
        // straight to the Parse login with the same outcomes as validateCode, but without the
        // network check.
        override fun onVerificationCompleted(phoneAuthCredential: PhoneAuthCredential) {

            val phoneNumber = tvCountryCode.text.toString() + etNumber.text.toString()
            Log.d("test Login number", phoneNumber)
            // The full number, e.g. "+966" + "501234567" = "+966501234567", is both the Parse
            // username and the password.
            ParseUser.logInInBackground(phoneNumber, phoneNumber, object : LogInCallback {
                override fun done(user: ParseUser?, e: ParseException?) {
                    dialogLoader?.dismiss()
                    if (e == null) {
                        // Links this device's installation to the user for push; the save runs in
                        // the background and is not awaited.
                        val installation = ParseInstallation.getCurrentInstallation()
                        installation.put("userId", user?.objectId)
                        installation.put("pushActivated", true)
                        installation.saveInBackground()
                        hideKeyBoard()
                        // Both branches call finish, so Back from the next screen does not return
                        // to login.
                        if ((user as User).isBlocked) {
                            startActivity(Intent(mContext, BlockedUserActivity::class.java))
                        } else {
                            val i = Intent(mContext, MainActivity::class.java)
                            startActivity(i)
                        }
                        finish()
                    } else if (e.code == ParseException.OBJECT_NOT_FOUND) {
                        val i = Intent(mContext, RegisterActivity::class.java)
                        i.putExtra("FullPhoneNumber", phoneNumber)
                        i.putExtra("Country", selectedCountry)
                        startActivity(i)
                        this@LoginActivity.overridePendingTransition(R.anim.slide_left, R.anim.slide_0);
                    } else {
                        Toast.makeText(mContext, resources.getString(R.string.connectionError), Toast.LENGTH_SHORT).show()
                    }
                }
            })
        }

        // Only invalid-number and too-many-requests errors show a message; any other failure just
        // logs and closes the loader.
        override fun onVerificationFailed(e: FirebaseException) {
            Log.w(TAG, "onVerificationFailed", e)
            dialogLoader?.dismiss()
            if (e is FirebaseAuthInvalidCredentialsException) {
                Toast.makeText(mContext, resources.getString(R.string.wrongNumber), Toast.LENGTH_LONG).show()
            } else if (e is FirebaseTooManyRequestsException) {

                Toast.makeText(mContext, resources.getString(R.string.connectionError), Toast.LENGTH_LONG).show()
            }
        }

        // Stores the id validateCode needs and slides from phone entry to code entry.
        override fun onCodeSent(verificationId: String, forceResendingToken: PhoneAuthProvider.ForceResendingToken) {
            Log.d(TAG, "onCodeSent:" + verificationId)
            // The loader is hidden, not dismissed; the next LoaderDialog replaces the reference.
            dialogLoader?.hide()
            viewSwitcher!!.showNext()
            mVerificationId = verificationId
        }
    }

    /**
     * Requires more than five characters in the number field, so at least six. It concatenates the
     * displayed "+code" with the digits and starts verification. The timeout is 60 seconds, and
     * the activity argument scopes the callbacks to this activity.
     */
    fun enterPhoneNumberClick() {
        if (etNumber.length() > 5) {
            val phoneNumber = tvCountryCode.text.toString() + etNumber.text.toString()

            Log.d(LoginActivity.TAG, "phoneNumber= $phoneNumber")
            dialogLoader = LoaderDialog(mContext, resources.getString(R.string.pleaseWait))
            dialogLoader?.show()

            PhoneAuthProvider.getInstance().verifyPhoneNumber(phoneNumber, 60, TimeUnit.SECONDS, this, mCallbacks)
        } else {
            Toast.makeText(mContext, resources.getString(R.string.wrongNumber), Toast.LENGTH_SHORT).show()
        }
    }


    /**
     * Arabic name of the chosen country, sent to registration as "Country"; empty until a country
     * is set.
     */
    private var selectedCountry: String = ""

    /**
     * Turns the typed SMS code and mVerificationId into a Firebase credential and signs in. After
     * Firebase succeeds it checks connectivity, then logs into Parse with the same routing as
     * onVerificationCompleted. Any failure before the Parse login clears the code field.
     */
    fun validateCode() {

        val code = etCode!!.text.toString()
        if (code.length == 0) {
            Toast.makeText(mContext, resources.getString(R.string.wrongCode), Toast.LENGTH_SHORT).show()
            return
        }
        dialogLoader = LoaderDialog(mContext, resources.getString(R.string.pleaseWait))
        // Non-cancelable so the user cannot start a second submission while sign-in is running.
        dialogLoader?.setCancelable(false)
        dialogLoader?.show()
        val credential = PhoneAuthProvider.getCredential(mVerificationId, code)
        mAuth.signInWithCredential(credential).addOnCompleteListener(object : OnCompleteListener<AuthResult> {
            override fun onComplete(task: Task<AuthResult>) {
                if (task.isSuccessful) {

                    // A null activeNetworkInfo counts as offline, because the comparison with true
                    // fails.
                    if (cm?.activeNetworkInfo?.isConnected == true) {
                        val phoneNumber = tvCountryCode.text.toString() + etNumber.text.toString()
                        Log.d("test Login number", phoneNumber)
                        ParseUser.logInInBackground(phoneNumber, phoneNumber, object : LogInCallback {
                            override fun done(user: ParseUser?, e: ParseException?) {
                                dialogLoader?.dismiss()
                                if (e == null) {
                                    Log.d(TAG, "logInInBackground success user.objectId=" + user?.objectId)
                                    val installation = ParseInstallation.getCurrentInstallation()
                                    installation.put("userId", user?.objectId)
                                    installation.put("pushActivated", true)
                                    installation.saveInBackground()

                                    hideKeyBoard()
                                    if ((user as User).isBlocked) {

                                        startActivity(Intent(mContext, BlockedUserActivity::class.java))

                                    } else {
                                        val i = Intent(mContext, MainActivity::class.java)
                                        startActivity(i)
                                    }
                                    finish()
                                } else if (e.code == ParseException.OBJECT_NOT_FOUND) {
                                    Log.e(TAG, "login error" + e.message)
                                    val i = Intent(mContext, RegisterActivity::class.java)
                                    i.putExtra("FullPhoneNumber", phoneNumber)
                                    i.putExtra("Country", selectedCountry)
                                    startActivity(i)
                                    this@LoginActivity.overridePendingTransition(R.anim.slide_left, R.anim.slide_0);
                                } else {
                                    Toast.makeText(mContext, resources.getString(R.string.connectionError), Toast.LENGTH_SHORT).show()
                                }
                            }
                        })
                    } else {
                        // Firebase accepted the code but there is no network, so the loader closes
                        // and the field is cleared for another try.
                        dialogLoader?.dismiss()
                        etCode?.text?.clear()
                        Toast.makeText(mContext, resources.getString(R.string.connectionError), Toast.LENGTH_SHORT).show()
                    }

                } else {
                    // Firebase rejected the credential, for example a wrong or expired code.
                    dialogLoader?.dismiss()
                    etCode?.text?.clear()
                    Log.w(TAG, "signInWithCredential:failure", task.exception)
                    Toast.makeText(mContext, resources.getString(R.string.wrongCode), Toast.LENGTH_SHORT).show()
                }

            }

        })

    }


    companion object {
        /**
         * Log tag shared by the activity and its callbacks.
         */
        private val TAG = "LoginActivity"
    }
}
