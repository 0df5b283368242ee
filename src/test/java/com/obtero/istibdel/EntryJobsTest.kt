/*
 * Robolectric tests for the entry screens: splash routing, welcome, phone login, registration, and
 * the blocked-user payment screen, all run against the Parse backend. Each test sets up its
 * situation directly: it creates users with newUser, logs in or out with ParseUser, writes a
 * cached config file or removes the network. It then starts an activity, acts on its views, and
 * asserts which activity started next, which toast or dialog appeared, and which rows the server
 * now holds. login() must run before enter(), because enter expects the country code to be chosen
 * already and the number or code page to be showing.
 */
package com.obtero.istibdel

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.net.ConnectivityManager
import android.net.Uri
import android.provider.MediaStore
import android.view.View
import android.webkit.WebView
import android.widget.CheckBox
import android.widget.EditText
import android.widget.ImageView
import android.widget.ListView
import android.widget.TextView
import android.widget.ViewSwitcher
import com.obtero.istibdel.activity.BlockedUserActivity
import com.obtero.istibdel.activity.LoginActivity
import com.obtero.istibdel.activity.MainActivity
import com.obtero.istibdel.activity.MaintenanceActivity
import com.obtero.istibdel.activity.RegisterActivity
import com.obtero.istibdel.activity.SplashScreenActivity
import com.obtero.istibdel.activity.UpgradeActivity
import com.obtero.istibdel.activity.WelcomeActivity
import com.obtero.istibdel.dialog.ConditionOfUseDialog
import com.obtero.istibdel.model.CountryModel
import com.parse.ParseConfig
import com.parse.ParseInstallation
import com.parse.ParseUser
import com.paypal.android.sdk.payments.PayPalPayment
import com.paypal.android.sdk.payments.PaymentConfirmation
import com.paypal.android.sdk.payments.ProofOfPayment
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import java.io.File
import java.math.BigDecimal
import java.net.URL
import java.net.URLEncoder

@RunWith(RobolectricTestRunner::class)
class EntryJobsTest {
    /**
     * Read on each use, so it returns the application Robolectric set up for the running test.
     */
    private val app get() = RuntimeEnvironment.getApplication()

    /**
     * setup() takes the activity through create, start, resume and visible before the instance is
     * returned; a null intent leaves Robolectric to supply its default.
     */
    private fun <T : Activity> start(cls: Class<T>, intent: Intent? = null): T = Robolectric.buildActivity(cls, intent).setup().get()
    private fun opened(activity: Activity) = nextStarted(activity).component!!.className
    /**
     * Fails the test if the view is missing, since !! throws, or if performClick reports that no
     * click listener ran.
     */
    private fun click(v: View?) = assertTrue(v!!.performClick())
    private fun text(a: Activity, id: Int, s: String) = a.findViewById<EditText>(id).setText(s)
    private fun where(cls: String, q: JSONObject) = rest("GET", "$cls?where=" + URLEncoder.encode(q.toString(), "UTF-8")).getJSONArray("results")
    /**
     * A random Saudi number: +966, the given digit, then eight digits from 10000000 to 99999998;
     * e.g. phone(4) might give +966412345678.
     */
    private fun phone(first: Int) = "+966$first" + (10000000 + (Math.random() * 89999999).toLong())
    /**
     * A new user saved as blocked with the given credit; the phone newUser returns also serves as
     * the password for logIn.
     */
    private fun blocked(credit: Int) = newUser(JSONObject().put("blocked", true).put("credit", credit))

    /** Writes the config the SDK caches on the device and makes the SDK read that file again. */
    private fun cacheConfig(params: JSONObject) {
        // The file goes in the app's Parse directory, with params wrapped under a params key.
        File(app.getDir("Parse", 0), "currentConfig").writeText(JSONObject().put("params", params).toString())
        // isAccessible lets these reflective calls reach the SDK's methods. The loop feeds each
        // result into the next call: from the config controller to its current-config controller,
        // on which the clear call then runs.
        var c: Any? = ParseConfig::class.java.getDeclaredMethod("getConfigController").apply { isAccessible = true }.invoke(null)
        for (m in listOf("getCurrentConfigController", "clearCurrentConfigForTesting"))
            c = c!!.javaClass.getDeclaredMethod(m).apply { isAccessible = true }.invoke(c)
    }

    @Test
    fun splashChecksBlockedFirstOnlineAndMaintenanceVersionBlockedOffline() {
        // Online, with a blocked user logged in, the block check wins and the splash opens
        // BlockedUserActivity.
        val phone = blocked(10)
        ParseUser.logIn(phone, phone)
        assertEquals(BlockedUserActivity::class.java.name, opened(start(SplashScreenActivity::class.java)))

        // With no active network, the splash goes by the cached config: maintenance mode comes
        // first even though the user is still blocked.
        shadowOf(app.getSystemService(ConnectivityManager::class.java)).setActiveNetworkInfo(null)
        cacheConfig(JSONObject().put("android_maintenance_mode", true).put("android_latest_version", "9.0"))
        assertEquals(MaintenanceActivity::class.java.name, opened(start(SplashScreenActivity::class.java)))

        // Version 1.1.10 with the mandatory flag opens UpgradeActivity, and that activity, started
        // from the same intent, hides btn_later.
        cacheConfig(JSONObject().put("android_latest_version", "1.1.10").put("android_upgrade_mandatory", true))
        val upgrade = nextStarted(start(SplashScreenActivity::class.java))
        assertEquals(UpgradeActivity::class.java.name, upgrade.component!!.className)
        assertEquals(View.GONE, start(UpgradeActivity::class.java, upgrade).findViewById<View>(R.id.btn_later).visibility)

        // These versions must not trigger an upgrade while 1.1.10 did, which holds only if
        // versions are not compared as plain text, where 1.1.10 would sort below 1.1.7. The padded
        // value checks that surrounding spaces are ignored. With no upgrade due, the blocked check
        // applies last.
        for (latest in listOf(" 1.1.7 ", "1.1.6")) {
            cacheConfig(JSONObject().put("android_latest_version", latest))
            assertEquals(BlockedUserActivity::class.java.name, opened(start(SplashScreenActivity::class.java)))
        }
        ParseUser.logOut()
        // Once logged out, the splash sends the user to Login.
        assertEquals(LoginActivity::class.java.name, opened(start(SplashScreenActivity::class.java)))
    }

    @Test
    fun welcomeOpensLoginByPhoneOrMainAsAGuest() {
        ParseUser.logOut()
        var welcome = start(WelcomeActivity::class.java)
        click(welcome.findViewById(R.id.go_to_phone))
        assertEquals(LoginActivity::class.java.name, opened(welcome))
        welcome = start(WelcomeActivity::class.java)
        click(welcome.findViewById(R.id.login_without_phone))
        // The guest path opens Main without logging anyone in.
        assertEquals(MainActivity::class.java.name, opened(welcome))
        assertNull(ParseUser.getCurrentUser())
    }

    /** Opens Login and picks Saudi Arabia in the country dialog. */
    private fun login(): LoginActivity {
        ParseUser.logOut()
        val login = start(LoginActivity::class.java)
        // The country list loads asynchronously, and all six entries must be present before the
        // flag dialog opens.
        until { login.mCountriesList.size == 6 }
        click(login.findViewById(R.id.iv_flag))
        val dialog = ShadowDialog.getLatestDialog()
        val list = dialog.findViewById<ListView>(R.id.list_country)
        // Finds Saudi Arabia by its dialling code 966 rather than by position, then taps the row
        // view the adapter builds for it; the dialog must close and the code label must read +966.
        val saudi = (0 until list.adapter.count).first { (list.adapter.getItem(it) as CountryModel).codeISD == "966" }
        click(list.adapter.getView(saudi, null, list))
        assertFalse(dialog.isShowing)
        assertEquals("+966", login.tvCountryCode.text.toString())
        return login
    }

    /** From the number page: types the number, taps the phone action, sees the code page with nobody logged in yet, types [code] and taps the code action. */
    private fun enter(login: LoginActivity, phone: String, code: String = "123456") {
        val pages = login.findViewById<ViewSwitcher>(R.id.viewSwitcher)
        // On a second call the switcher still shows the code page, so tv_resend first takes it
        // back to the number page.
        if (pages.currentView.id == R.id.ll_code) click(login.findViewById(R.id.tv_resend))
        // The number field takes the digits without the country code, which the code label already
        // holds.
        login.etNumber.setText(phone.removePrefix("+966"))
        click(login.findViewById(R.id.phone_action))
        until { pages.currentView.id == R.id.ll_code }
        // Reaching the code page must not log anyone in; login happens only after the code action.
        assertNull(ParseUser.getCurrentUser())
        text(login, R.id.et_code, code)
        click(login.findViewById(R.id.code_action))
    }

    @Test
    fun loginByPhoneOpensMainAndRecordsTheInstallation() {
        val phone = newUser()
        val login = login()
        // An empty code shows the wrong-code toast, starts nothing and logs nobody in; the same
        // LoginActivity is then reused with the default code.
        enter(login, phone, code = "")
        assertEquals(app.getString(R.string.wrongCode), ShadowToast.getTextOfLatestToast())
        assertNull(shadowOf(login).nextStartedActivity)
        assertNull(ParseUser.getCurrentUser())
        enter(login, phone)
        assertEquals(MainActivity::class.java.name, opened(login))
        val id = ParseUser.getCurrentUser().objectId
        // Logging in records an installation for the user with push turned on, and exactly one
        // such row is expected.
        until { where("installations", JSONObject().put("userId", id).put("pushActivated", true)).length() == 1 }
    }

    @Test
    fun loginSendsUnknownNumbersToRegisterRefusesShortOnesAndStopsBlockedUsers() {
        val login = login()
        // A number that no user has goes to RegisterActivity, with the full number, country code
        // included, as FullPhoneNumber.
        val unknown = phone(4)
        enter(login, unknown)
        val register = nextStarted(login)
        assertEquals(RegisterActivity::class.java.name, register.component!!.className)
        assertEquals(unknown, register.getStringExtra("FullPhoneNumber"))

        // Back on the number page, a five-digit number is refused with a toast, and the switcher
        // stays on its first child.
        click(login.findViewById(R.id.tv_resend))
        login.etNumber.setText("12345")
        click(login.findViewById(R.id.phone_action))
        assertEquals(app.getString(R.string.wrongNumber), ShadowToast.getTextOfLatestToast())
        assertEquals(0, login.findViewById<ViewSwitcher>(R.id.viewSwitcher).displayedChild)
        assertNull(shadowOf(login).nextStartedActivity)

        // A blocked user's number, once the code is entered, leads to BlockedUserActivity instead
        // of Main.
        enter(login, blocked(5))
        assertEquals(BlockedUserActivity::class.java.name, opened(login))
    }

    private fun register(phone: String): RegisterActivity {
        ParseUser.logOut()
        // Starts logged out, with the phone passed as FullPhoneNumber, the same extra the login
        // flow passes.
        return start(RegisterActivity::class.java, Intent(app, RegisterActivity::class.java).putExtra("FullPhoneNumber", phone))
    }

    /**
     * Writes an 8 by 8 JPEG into f, creating its directory first, to stand for a picked or
     * captured photo; by default f is a new temp file.
     */
    private fun jpeg(f: File = File.createTempFile("avatar", ".jpg")) = f.apply {
        parentFile.mkdirs()
        outputStream().use { Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, it) }
    }

    @Test
    fun registerWithConditionsAndGalleryAvatarSignsUpAndOpensMain() {
        val phone = phone(3)
        val r = register(phone)
        text(r, R.id.et_user_first_name, "Sami")
        text(r, R.id.et_user_pseudo, "r$phone")
        text(r, R.id.et_user_adresse, "Riyadh")
        // The conditions dialog's web view must load the conditionUse text of the first
        // Configuration row as UTF-8 HTML; its button closes the dialog and ticks the checkbox.
        click(r.findViewById(R.id.ll_condition_of_use))
        val terms = ShadowDialog.getLatestDialog() as ConditionOfUseDialog
        val conditions = rest("GET", "classes/Configuration?limit=1").getJSONArray("results").getJSONObject(0).getString("conditionUse")
        until { shadowOf(terms.webView).lastLoadDataWithBaseURL?.run { data == conditions && mimeType == "text/html" && encoding == "utf-8" } == true }
        click(terms.findViewById(R.id.My_btn))
        assertTrue(r.findViewById<CheckBox>(R.id.cb_condition_of_use).isChecked)

        // The gallery option starts a GET_CONTENT pick, which is answered with a file URI pointing
        // to a real JPEG.
        click(r.findViewById(R.id.iv_user_avatar))
        click(ShadowDialog.getLatestDialog().findViewById(R.id.tv_gallery))
        val pick = shadowOf(r).nextStartedActivityForResult
        assertEquals(Intent.ACTION_GET_CONTENT, pick.intent.action)
        shadowOf(r).receiveResult(pick.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(jpeg())))
        // Clears the activities the pick left queued, so opened() below reads the one that sign-in
        // starts.
        shadowOf(r).clearNextStartedActivities()

        click(r.findViewById(R.id.tv_sign_in))
        assertEquals(MainActivity::class.java.name, opened(r))
        val user = where("users", JSONObject().put("username", phone)).getJSONObject(0)
        // The saved user must have the typed name, address and pseudo, and an avatar URL that
        // serves bytes, showing that the image was uploaded.
        assertEquals("Sami Riyadh r$phone", "${user["fullName"]} ${user["adresse"]} ${user["pseudo"]}")
        assertTrue(URL(user.getString("avatar")).readBytes().isNotEmpty())
        // Sign-up also records one installation for the new user.
        until { where("installations", JSONObject().put("userId", user["objectId"])).length() == 1 }
    }

    @Test
    fun registerShakesEachMissingFieldInOrderAndRefusesATakenPseudo() {
        val phone = phone(3)
        val r = register(phone)
        val rows = listOf(R.id.ll_first_name_content, R.id.ll_first_pseudo_content, R.id.ll_adresse_content, R.id.ll_condition_of_use)
        val fields = listOf(R.id.et_user_first_name, R.id.et_user_pseudo, R.id.et_user_adresse)
        // Each pass taps sign-in with one more field filled. In pass 0 everything is empty and
        // only the first-name row may shake. After the first name is filled, the pseudo row
        // shakes, then the address row, then the conditions row. The conditions row has no text
        // field, so the checkbox is ticked after the loop. Animations are cleared on each pass, so
        // the next check sees only the new shake.
        for ((i, row) in rows.withIndex()) {
            click(r.findViewById(R.id.tv_sign_in))
            rows.forEach { assertEquals(it == row, r.findViewById<View>(it).animation != null); r.findViewById<View>(it).clearAnimation() }
            if (i < fields.size) text(r, fields[i], "x")
        }
        r.findViewById<CheckBox>(R.id.cb_condition_of_use).isChecked = true
        // A pseudo built the way newUser builds one belongs to an existing user. Sign-up is
        // therefore refused with an error on that field, nothing starts, and no user is saved for
        // the number.
        text(r, R.id.et_user_pseudo, "p" + newUser())
        click(r.findViewById(R.id.tv_sign_in))
        until { r.findViewById<EditText>(R.id.et_user_pseudo).error == "اسم المستخدم غير متوفر" }
        assertNull(shadowOf(r).nextStartedActivity)
        assertEquals(0, where("users", JSONObject().put("username", phone)).length())
    }

    @Test
    fun registerCameraAvatarAfterBothPermissionRequests() {
        val r = register(phone(3))
        val avatar = r.findViewById<ImageView>(R.id.iv_user_avatar)
        val before = avatar.drawable
        click(avatar)
        click(ShadowDialog.getLatestDialog().findViewById(R.id.tv_camera))
        // The camera option asks for storage first and then camera; each request is answered as
        // granted, since zeros in the grant array equal PERMISSION_GRANTED.
        for (p in listOf(Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.CAMERA)) {
            val asked = shadowOf(r).lastRequestedPermission
            shadowOf(app).grantPermissions(p)
            r.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, IntArray(asked.requestedPermissions.size))
        }
        val capture = shadowOf(r).nextStartedActivityForResult
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, capture.intent.action)
        // The capture intent's EXTRA_OUTPUT URI is resolved to a file path through the DATA
        // column, and a JPEG is written there before the OK result comes back.
        val uri = capture.intent.getParcelableExtra<Uri>(MediaStore.EXTRA_OUTPUT)!!
        val path = r.contentResolver.query(uri, arrayOf(MediaStore.Images.Media.DATA), null, null, null)!!.use { it.moveToFirst(); it.getString(0) }
        jpeg(File(path))
        shadowOf(r).receiveResult(capture.intent, Activity.RESULT_OK, Intent())
        // This is an identity check: after the capture, the avatar must hold a different drawable
        // object.
        assertTrue(avatar.drawable !== before)
    }

    @Test
    fun blockedUserPaysTheCreditByPayPalAndIsUnblocked() {
        val phone = blocked(40)
        val user = ParseUser.logIn(phone, phone)
        // The configuration table loads asynchronously and supplies the transfer text and the
        // currency rate used below.
        until { IstibdelApplication.tableConfiguration != null }
        val config = IstibdelApplication.tableConfiguration
        val activity = start(BlockedUserActivity::class.java)
        click(activity.findViewById(R.id.tv_pay))
        val dialog = ShadowDialog.getLatestDialog()
        assertEquals(config.getString("transferInformation"), shadowOf(dialog.findViewById<WebView>(R.id.webView)).lastLoadData.data)
        val pay = dialog.findViewById<TextView>(R.id.tv_pay)
        // The dialog's pay label includes the user's credit of 40.
        assertEquals(" إستخلاص 40 ريال ", pay.text.toString())

        click(pay)
        var paypal = shadowOf(activity).nextStartedActivityForResult
        val payment = paypal.intent.getParcelableExtra<PayPalPayment>("com.paypal.android.sdk.payment")!!.toJSONObject()
        // The PayPal amount is the credit times currencyConverter, e.g. 40 × 0.27 = 10.8 if the
        // rate were 0.27, charged in USD with the sale intent.
        assertEquals(BigDecimal(40) * BigDecimal(config.getNumber("currencyConverter").toString()), BigDecimal(payment.getString("amount")))
        assertEquals("USD sale", payment.getString("currency_code") + " " + payment.getString("intent"))
        // A cancelled PayPal result shows the cancel toast.
        shadowOf(activity).receiveResult(paypal.intent, Activity.RESULT_CANCELED, null)
        assertEquals("تم إلغاء عملية الدفع", ShadowToast.getTextOfLatestToast())

        click(activity.findViewById(R.id.tv_pay))
        click(ShadowDialog.getLatestDialog().findViewById(R.id.tv_pay))
        paypal = shadowOf(activity).nextStartedActivityForResult
        // Clears the queued PayPal start, so opened() later reads the activity started after the
        // payment.
        shadowOf(activity).clearNextStartedActivities()
        // Reflection picks the 5-argument ProofOfPayment constructor and the 3-argument
        // PaymentConfirmation constructor to build an approved confirmation whose transaction id
        // is PAY followed by the phone.
        val proof = ProofOfPayment::class.java.declaredConstructors.first { it.parameterCount == 5 }.apply { isAccessible = true }
                .newInstance("approved", "PAY-$phone", "2024-01-01T00:00:00Z", "sale", "T$phone")
        val confirmation = PaymentConfirmation::class.java.declaredConstructors.first { it.parameterCount == 3 }.apply { isAccessible = true }.newInstance("sandbox", paypal.intent.getParcelableExtra("com.paypal.android.sdk.payment"), proof)
        shadowOf(activity).receiveResult(paypal.intent, Activity.RESULT_OK, Intent().putExtra("com.paypal.android.sdk.paymentConfirmation", confirmation as PaymentConfirmation))
        // An approved payment returns to the splash, sets the credit to 0, unblocks the user, and
        // saves a Payment row with the transaction id and the 40 paid.
        assertEquals(SplashScreenActivity::class.java.name, opened(activity))
        val saved = rest("GET", "users/${user.objectId}")
        assertEquals("0 false", "${saved["credit"]} ${saved["blocked"]}")
        val paid = where("classes/Payment", JSONObject().put("user", pointer("_User", user.objectId))).getJSONObject(0)
        assertEquals("PAY-$phone 40", "${paid["transactionId"]} ${paid["credit"]}")
    }

    @Test
    fun blockedUserWithoutCreditHasNoPayButtonAndLogsOut() {
        val phone = blocked(0)
        val user = ParseUser.logIn(phone, phone)
        // The installation is linked to the user before the screen opens, so the logout check
        // below can see userId removed.
        val installation = ParseInstallation.getCurrentInstallation()
        installation.put("userId", user.objectId)
        installation.save()
        until { IstibdelApplication.tableConfiguration != null }
        val activity = start(BlockedUserActivity::class.java)
        click(activity.findViewById(R.id.tv_pay))
        // With zero credit, the pay option in the dialog is hidden.
        assertEquals(View.GONE, ShadowDialog.getLatestDialog().findViewById<View>(R.id.tv_pay).visibility)

        // Logging out opens Login, clears the current user, and removes userId from the
        // installation on the server.
        click(activity.findViewById(R.id.tv_logout))
        assertEquals(LoginActivity::class.java.name, opened(activity))
        until { ParseUser.getCurrentUser() == null && !rest("GET", "installations/${installation.objectId}").has("userId") }
    }
}
