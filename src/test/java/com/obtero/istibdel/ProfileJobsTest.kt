/*
 * Robolectric tests cover the profile screens: the own profile inside `MainActivity`, another
 * user's profile, ratings, profile editing, settings, contact and the PayPal payout of credit.
 * Each test seeds backend rows over `rest` or the Parse SDK, logs in through `login` or
 * `ParseUser.logIn`, starts activities with `start` and taps views through `View` extension
 * helpers. Results are awaited by polling, with `until` on views and `onlyRow` on backend rows, or
 * by `settle` when there is no condition to watch. Payment results are fed back with
 * `receiveResult` using SDK parcelables built by reflection in `make`.
 */
package com.obtero.istibdel

import android.Manifest
import android.app.Activity
import android.content.*
import android.graphics.Bitmap
import android.net.Uri
import android.os.Looper
import android.os.Parcelable
import android.provider.MediaStore
import android.support.v4.view.ViewPager
import android.support.v7.widget.RecyclerView
import android.view.View
import android.webkit.WebView
import android.widget.*
import com.obtero.istibdel.activity.*
import com.obtero.istibdel.activity.LoginActivity
import com.obtero.istibdel.fragment.*
import com.obtero.istibdel.model.Annonce
import com.obtero.istibdel.model.User
import com.parse.*
import com.paypal.android.sdk.payments.*
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.*
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.*
import java.io.File
import java.math.BigDecimal
import java.net.URLEncoder
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class ProfileJobsTest {
    private val app get() = RuntimeEnvironment.getApplication()
    /**
     * The decor view lets the `View` helpers below search a whole activity.
     */
    private val Activity.v: View get() = window.decorView
    private fun View.text(id: Int) = findViewById<TextView>(id).text.toString()
    private fun View.click(id: Int) = findViewById<View>(id).performClick()
    private fun View.type(id: Int, t: String) = findViewById<EditText>(id).setText(t)
    private fun View.shown(id: Int) = findViewById<View>(id).visibility == View.VISIBLE
    /**
     * Looks up ids `<prefix>1` to `<prefix>5` by name and counts stars whose drawable was created
     * from the `activ` resource. A user rated 3 gives 3.
     */
    private fun View.lit(prefix: String) = (1..5).count {
        val star = findViewById<ImageView>(resources.getIdentifier("$prefix$it", "id", context.packageName))
        shadowOf(star.drawable).createdFromResId == R.drawable.activ
    }
    /**
     * `toMap` keeps the last value of a repeated key, which `annonce` relies on to let extra pairs
     * override its defaults.
     */
    private fun json(vararg kv: Pair<String, Any>) = JSONObject(kv.toMap())
    /**
     * Every pair becomes an equality in the where clause, and the `results` array is returned.
     */
    private fun find(cls: String, vararg where: Pair<String, Any>) =
            rest("GET", "classes/$cls?where=" + URLEncoder.encode(json(*where).toString(), "UTF-8")).getJSONArray("results")
    private fun post(cls: String, vararg kv: Pair<String, Any>) = rest("POST", "classes/$cls", json(*kv)).getString("objectId")
    /**
     * Queries through the Parse SDK with the current session, unlike `find`, which goes through
     * `rest`.
     */
    private fun idOf(phone: String) = ParseUser.getQuery().whereEqualTo("username", phone).first.objectId
    private fun user(id: String) = pointer("_User", id)
    /**
     * `newUser` returns the phone used as username, which serves as the password too. The cast
     * relies on `User` being the user class the SDK returns.
     */
    private fun login(vararg kv: Pair<String, Any>) = newUser(json(*kv)).let { ParseUser.logIn(it, it) as User }
    /**
     * Defaults come first in `json`, so a later pair such as `"remainingQuantity" to 0` replaces
     * the default 1.
     */
    private fun annonce(author: String, vararg kv: Pair<String, Any>) = post("Annonce", "name" to "a", "price" to 10,
            "remainingQuantity" to 1, "annonceDescription" to "d", "author" to user(author),
            "images" to JSONArray().put("http://127.0.0.1:9/a.png"), *kv)
    /**
     * `setup()` runs the activity through create, start and resume before it is returned.
     */
    private inline fun <reified T : Activity> start(i: Intent = Intent(app, T::class.java)) = Robolectric.buildActivity(T::class.java, i).setup()
    private fun main() = start<MainActivity>(Intent(app, MainActivity::class.java).putExtra("position", 0)).get()
    /**
     * The `User` is fetched when the intent is built, so a later delete of that user leaves the
     * intent holding the earlier copy.
     */
    private fun profile(id: String) = Intent(app, OtherProfileActivity::class.java)
            .putExtra("profile", ParseQuery.getQuery(User::class.java).get(id))
    /**
     * Returns only after the loader dialog has closed, so the rating views are filled.
     */
    private fun rating(userId: String) = start<RatingActivity>(Intent(app, RatingActivity::class.java).putExtra("userId", userId)).get()
            .also { r -> until { !r.loader.isShowing } }
    /**
     * Uses declared constructors, which include non-public ones, and takes the first whose
     * parameter count matches `args`.
     */
    private fun make(c: Class<*>, vararg args: Any) =
            c.declaredConstructors.first { it.parameterCount == args.size }.apply { isAccessible = true }.newInstance(*args) as Parcelable
    private fun opens(from: Activity, cls: Class<*>) = nextStarted(from).also { assertEquals(cls.name, it.component!!.className) }
    private fun userRow(id: String) = rest("GET", "users/$id")
    private fun ratingsOf(id: String) = find("Rating", "user_id_to" to user(id))
    /**
     * Advances the main looper 40 times by 50 ms, sleeping 25 ms between steps, so background
     * callbacks can land when there is nothing to poll.
     */
    private fun settle() = repeat(40) { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50)); Thread.sleep(25) }
    /**
     * Polls until exactly one row exists and `ok` accepts it. Extra or missing rows keep it
     * waiting.
     */
    private fun onlyRow(rows: () -> JSONArray, ok: (JSONObject) -> Boolean = { true }): JSONObject {
        var a = JSONArray()
        until { a = rows(); a.length() == 1 && ok(a.getJSONObject(0)) }
        return a.getJSONObject(0)
    }

    @Test
    fun myProfileShowsHeaderAndPagesAndAGuestSeesTheMask() {
        login("fullName" to "Salim", "adresse" to "Jeddah", "credit" to 12)
        val main = main()
        val v = main.profileFragment.view!!
        val pager = v.findViewById<ViewPager>(R.id.pager)
        // The header name comes from the logged-in user, and the pager opens on page 2.
        until { v.text(R.id.tv_user_name) == "Salim" && pager.currentItem == 2 }
        assertEquals(listOf("Jeddah", "12"), listOf(R.id.tv_user_country, R.id.tv_credit).map { v.text(it) })
        val pages = main.profileFragment.childFragmentManager.fragments
        assertTrue(pages.any { it is SettingFragment } && pages.any { it is ListFavoriteFragment } && pages.any { it is MyAnnonceFragment })
        v.click(R.id.iv_profile)
        assertEquals(0, pager.currentItem)
        v.click(R.id.iv_favorite)
        assertEquals(1, pager.currentItem)

        ParseUser.logOut()
        val guest = main()
        val g = guest.profileFragment.view!!
        // Logged out, only the mask and the register link show, and the pager, header and actions
        // stay hidden.
        assertTrue(g.shown(R.id.mask_profile) && g.shown(R.id.tv_register_profile))
        assertFalse(g.shown(R.id.pager) || g.shown(R.id.ll_header) || g.shown(R.id.ll_profile_action))
        g.click(R.id.tv_register_profile)
        opens(guest, WelcomeActivity::class.java)
    }

    @Test
    fun creditIsPaidOutByPayPalAndACancelShowsItsToast() {
        val me = login("credit" to 100)
        // The payout dialog reads `tableConfiguration`, so the test waits for it to load.
        until { IstibdelApplication.tableConfiguration != null }
        val conf = IstibdelApplication.tableConfiguration
        val main = main()
        fun pay(): Intent {
            main.profileFragment.view!!.click(R.id.ll_credit)
            val d = ShadowDialog.getLatestDialog()
            val html = shadowOf(d.findViewById<WebView>(R.id.webView)).lastLoadDataWithBaseURL
            // The dialog's web view shows the configured `transferInformation` as HTML.
            assertEquals(listOf(conf.getString("transferInformation"), "text/html", "utf-8"), listOf(html.data, html.mimeType, html.encoding))
            assertEquals(" إستخلاص 100 ريال ", d.findViewById<TextView>(R.id.tv_pay).text.toString())
            d.findViewById<View>(R.id.tv_pay).performClick()
            return opens(main, PaymentActivity::class.java)
        }
        // A cancelled PayPal result only shows a toast and stores no payment.
        shadowOf(main).receiveResult(pay(), Activity.RESULT_CANCELED, null)
        assertEquals("تم إلغاء عملية الدفع", ShadowToast.getTextOfLatestToast())

        val request = pay()
        val payment = request.getParcelableExtra<PayPalPayment>(PaymentActivity.EXTRA_PAYMENT)!!
        // The requested amount is credit × `currencyConverter`. `compareTo` ignores scale, so for
        // example 27.00 and 27 count as equal.
        val expected = BigDecimal(100).multiply(BigDecimal(conf.getNumber("currencyConverter").toString()))
        assertEquals(0, BigDecimal(payment.toJSONObject().getString("amount")).compareTo(expected))
        // The proof carries the transaction id `PAY-<objectId>`, which must be stored on the
        // Payment row.
        val proof = make(ProofOfPayment::class.java, "approved", "PAY-${me.objectId}", "now", "sale", "T1")
        val confirm = make(PaymentConfirmation::class.java, "live", payment, proof)
        shadowOf(main).receiveResult(request, Activity.RESULT_OK, Intent().putExtra(PaymentActivity.EXTRA_RESULT_CONFIRMATION, confirm))
        val row = onlyRow({ find("Payment", "user" to user(me.objectId)) })
        assertEquals(listOf("PAY-${me.objectId}", 100), listOf(row.getString("transactionId"), row.getInt("credit")))
        // After a confirmed payout the user's credit is reset to 0.
        assertEquals(0, userRow(me.objectId).getInt("credit"))
    }

    @Test
    fun myStarsOpenTheRatingsIReceived() {
        val other = newUser()
        val me = login()
        // A rating from the other user to me must appear under my stars.
        post("Rating", "user_id" to user(idOf(other)), "user_id_to" to user(me.objectId), "rate" to 4, "review" to "good")
        val main = main()
        main.profileFragment.view!!.click(R.id.myll_rate)
        val r = start<RatingActivity>(nextStarted(main)).get()
        val rv = r.findViewById<RecyclerView>(R.id.rv_reviews)
        until { r.v.text(R.id.nbRating) == "1تقييم" && rv.childCount == 1 }
        assertFalse(r.v.shown(R.id.ll_top))
        val row = rv.getChildAt(0)
        // The reviewer is shown by the pseudo "p" plus their phone.
        assertEquals(listOf("p$other", "good", "4"), listOf(R.id.tv_reviewer_name, R.id.tv_review, R.id.tv_nb_rate).map { row.text(it) })
    }

    @Test
    fun anAuthorsAvatarOpensTheirProfileWhoseAnnoncesOpenDetails() {
        // A rate of 3 should light 3 stars on the author's profile.
        val b = newUser(json("adresse" to "Riyadh", "rate" to 3))
        val aId = annonce(idOf(b))
        login()
        val a = ParseQuery.getQuery(Annonce::class.java).include("author").get(aId)
        val d = start<AnnonceDetailsActivity>(Intent(app, AnnonceDetailsActivity::class.java).putExtra("annonce", a)).get()
        d.v.click(R.id.iv_author_avatar)
        val o = start<OtherProfileActivity>(opens(d, OtherProfileActivity::class.java)).get()
        assertEquals(listOf("p$b", "Riyadh"), listOf(R.id.tv_user_name, R.id.tv_user_country).map { o.v.text(it) })
        val rv = o.findViewById<RecyclerView>(R.id.rv_annonce_others)
        until { o.v.lit("star") == 3 && o.v.text(R.id.tv_nb_annonce) == "1" && rv.childCount == 1 }
        rv.getChildAt(0).click(R.id.iv_shadow)
        assertEquals(aId, opens(o, AnnonceDetailsActivity::class.java).getParcelableExtra<Annonce>("annonce")!!.objectId)
    }

    @Test
    fun rateAnotherUserFromTheirProfileAndTheirStarsFollow() {
        val b = newUser()
        val bId = idOf(b)
        val me = login()
        // The controller is kept so the profile can be paused and resumed later to reload stars.
        val oc = Robolectric.buildActivity(OtherProfileActivity::class.java, profile(bId)).setup()
        oc.get().v.click(R.id.ll_rate)
        val r = start<RatingActivity>(nextStarted(oc.get())).get()
        val et = r.findViewById<EditText>(R.id.v2_et_review)
        // The hint names the rated user, which shows their profile has loaded.
        until { !r.loader.isShowing && et.hint.toString() == "شارك رأيك بـ p$b" }
        r.v.click(R.id.tv_add_rating)
        r.v.click(R.id.v2_star4)
        et.setText("fair")
        r.v.click(R.id.v2_tv_submit)
        val row = onlyRow({ ratingsOf(bId) })
        assertEquals(listOf(me.objectId, 4, "fair"), listOf(row.getJSONObject("user_id").getString("objectId"), row.getInt("rate"), row.getString("review")))
        until { r.v.shown(R.id.tv_edit_rating) }
        // With this single rating of 4, the user's stored `rate` becomes 4.
        until { userRow(bId).optInt("rate") == 4 }
        // Pausing and resuming makes the profile fetch the user again and show the new rate.
        oc.pause().resume()
        until { oc.get().v.lit("star") == 4 }
    }

    @Test
    fun editMyProfileSavesNamePseudoAddressAndAvatarThenCloses() {
        val me = login("fullName" to "Old")
        val e = start<EditProfileActivity>().get()
        until { e.v.text(R.id.tv_sign_in) == "تحديث" }
        e.v.click(R.id.iv_user_avatar)
        ShadowDialog.getLatestDialog().findViewById<View>(R.id.tv_camera).performClick()
        val perms = arrayOf(Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE)
        shadowOf(app).grantPermissions(*perms)
        // The permission result is delivered by hand with the request code actually used. Grant
        // results of 0 are `PERMISSION_GRANTED`.
        e.onRequestPermissionsResult(shadowOf(e).lastRequestedPermission.requestCode, perms, intArrayOf(0, 0))
        val camera = shadowOf(e).nextStartedActivityForResult
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.intent.action)
        // The camera intent must carry an output URI for the photo.
        assertNotNull(camera.intent.getParcelableExtra<Uri>(MediaStore.EXTRA_OUTPUT))
        e.v.click(R.id.iv_user_avatar)
        ShadowDialog.getLatestDialog().findViewById<View>(R.id.tv_gallery).performClick()
        val f = File(e.cacheDir, "a.jpg")
        // Writes a small real JPEG so the gallery result points at a readable image.
        f.outputStream().use { Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 80, it) }
        shadowOf(e).receiveResult(nextStarted(e), Activity.RESULT_OK, Intent().setData(Uri.fromFile(f)))
        e.v.type(R.id.et_user_first_name, "New")
        e.v.type(R.id.et_user_pseudo, "n${me.objectId}")
        e.v.type(R.id.et_user_adresse, "Dammam")
        e.v.click(R.id.tv_sign_in)
        until { e.isFinishing }
        val saved = userRow(me.objectId)
        assertEquals(listOf("New", "n${me.objectId}", "Dammam"), listOf("fullName", "pseudo", "adresse").map { saved.getString(it) })
        // The chosen avatar is uploaded and saved as an http URL.
        assertTrue(saved.getString("avatar").startsWith("http"))
    }

    @Test
    fun settingsKeepPushOpenTheirScreensAndLogOut() {
        login()
        until { IstibdelApplication.tableConfiguration != null }
        val main = main()
        main.profileFragment.view!!.click(R.id.iv_profile)
        val s = main.profileFragment.childFragmentManager.fragments.filterIsInstance<SettingFragment>()[0].view!!
        val push = s.findViewById<Switch>(R.id.switch_notif)
        // Push starts off, and a click must save `pushActivated` on the current installation.
        assertFalse(push.isChecked)
        push.performClick()
        val inst = ParseInstallation.getCurrentInstallation()
        until { inst.objectId != null && rest("GET", "installations/${inst.objectId}").optBoolean("pushActivated") }

        s.click(R.id.rl_term_of_use)
        val term = start<TermOfUseActivity>(nextStarted(main)).get()
        val html = shadowOf(term.findViewById<WebView>(R.id.webView)).lastLoadDataWithBaseURL
        // The terms screen loads the configured `conditionUse` text as HTML.
        assertEquals(listOf(IstibdelApplication.tableConfiguration.getString("conditionUse"), "text/html", "utf-8"),
                listOf(html.data, html.mimeType, html.encoding))
        s.click(R.id.rl_about_us)
        opens(main, AboutUsActivity::class.java)
        s.click(R.id.rl_contact_us)
        opens(main, ContactUsActivity::class.java)
        s.click(R.id.rl_edit_profile)
        opens(main, EditProfileActivity::class.java)

        s.click(R.id.tv_log_out)
        val ask = ShadowAlertDialog.getLatestAlertDialog()
        assertEquals("هل تود الخروج؟", shadowOf(ask).message.toString())
        ask.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        opens(main, LoginActivity::class.java)
        assertNull(ParseUser.getCurrentUser())
        // Confirming logout clears the current user, opens the login screen and finishes
        // `MainActivity`.
        assertTrue(main.isFinishing)
    }

    @Test
    fun countsLeaveArchivedOutAndStarsFollowRateOnBothProfiles() {
        val phone = newUser(json("rate" to 3))
        val id = idOf(phone)
        annonce(id)
        // One annonce is exchanged with nothing left, one purchased, one archived and one plain.
        annonce(id, "exchange" to pointer("Exchange", post("Exchange")), "remainingQuantity" to 0)
        annonce(id, "purchase" to pointer("Purchase", post("Purchase")))
        annonce(id, "isArchived" to true)
        ParseUser.logIn(phone, phone)
        val v = main().profileFragment.view!!
        // The own profile counts 3 annonces, leaving the archived one out.
        until { v.text(R.id.tv_nb_annonce) == "3" }
        assertEquals(listOf("1", "1", "0.00"), listOf(R.id.tv_nb_favorite, R.id.tv_nb_purchase, R.id.tv_credit).map { v.text(it) })
        assertEquals(3, v.lit("mystar"))

        val o = start<OtherProfileActivity>(profile(id)).get()
        val rv = o.findViewById<RecyclerView>(R.id.rv_annonce_others)
        // The other profile also counts 3 but lists only 2 rows.
        until { o.v.text(R.id.tv_nb_annonce) == "3" && rv.adapter?.itemCount == 2 && o.v.lit("star") == 3 }
        assertEquals(listOf("1", "1"), listOf(R.id.tv_nb_exchange, R.id.tv_nb_purchase).map { o.v.text(it) })
    }

    @Test
    fun aTakenPseudoIsRefusedAndMyOwnIsKept() {
        val other = newUser()
        val me = login("fullName" to "A", "adresse" to "B")
        val e = start<EditProfileActivity>().get()
        until { e.v.text(R.id.tv_sign_in) == "تحديث" }
        val pseudo = e.findViewById<EditText>(R.id.et_user_pseudo)
        // The pseudo field starts as "p" plus my username.
        assertEquals("p${me.username}", pseudo.text.toString())
        pseudo.setText("p$other")
        e.v.click(R.id.tv_sign_in)
        // A pseudo held by another user sets the field error and keeps the screen open.
        until { pseudo.error?.toString() == "اسم المستخدم غير متوفر" }
        assertFalse(e.isFinishing)

        pseudo.setText("p${me.username}")
        e.v.type(R.id.et_user_first_name, "C")
        e.v.click(R.id.tv_sign_in)
        until { e.isFinishing && userRow(me.objectId).getString("fullName") == "C" }
        // Resubmitting my own pseudo is accepted and it stays unchanged.
        assertEquals("p${me.username}", userRow(me.objectId).getString("pseudo"))
    }

    @Test
    fun contactNeedsSubjectAndContentThenMailsTheConfiguredAddress() {
        val c = start<ContactUsActivity>().get()
        c.v.click(R.id.tv_send)
        // Subject is checked before content, and no mail intent starts until both are filled.
        assertEquals("أضف موضوع", ShadowToast.getTextOfLatestToast())
        c.v.type(R.id.et_subject, "Hi")
        c.v.click(R.id.tv_send)
        assertEquals("أضف ملاحظات", ShadowToast.getTextOfLatestToast())
        assertNull(shadowOf(c).nextStartedActivity)
        c.v.type(R.id.et_content, "Body")
        c.v.click(R.id.tv_send)
        // The send intent is wrapped in a chooser and sits under `EXTRA_INTENT`.
        val mail = nextStarted(c).getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        assertEquals(listOf(Intent.ACTION_SEND, "text/plain", "Hi", "Body"),
                listOf(mail.action, mail.type, mail.getStringExtra(Intent.EXTRA_SUBJECT), mail.getStringExtra(Intent.EXTRA_TEXT)))
        // The recipient comes from the `contacts.email` field of the Configuration row.
        val email = ParseQuery.getQuery<ParseObject>("Configuration").find()[0].getJSONObject("contacts").getString("email")
        assertArrayEquals(arrayOf(email), mail.getStringArrayExtra(Intent.EXTRA_EMAIL))
    }

    @Test
    fun aRatingNeedsAStarAndAnEarlierRatingIsEditedInPlace() {
        val bId = idOf(newUser())
        val me = login()
        var r = rating(bId)
        assertTrue(r.v.shown(R.id.tv_no_reviews) && r.v.shown(R.id.tv_add_rating) && !r.v.shown(R.id.tv_edit_rating))
        r.v.click(R.id.tv_add_rating)
        r.v.click(R.id.v2_tv_submit)
        // Submitting with no star starts an animation on the star row and saves nothing.
        assertNotNull(r.findViewById<View>(R.id.v2_ll_rate).animation)
        assertEquals(0, ratingsOf(bId).length())

        val id = post("Rating", "user_id" to user(me.objectId), "user_id_to" to user(bId), "rate" to 2, "review" to "old")
        r = rating(bId)
        // With an earlier rating, edit replaces add, and the old review and 2 stars are shown.
        assertTrue(r.v.shown(R.id.tv_edit_rating) && !r.v.shown(R.id.tv_add_rating))
        assertEquals("old", r.v.text(R.id.v2_et_review))
        assertEquals(2, r.v.lit("star"))
        r.v.click(R.id.tv_edit_rating)
        r.v.click(R.id.v2_star5)
        r.v.type(R.id.v2_et_review, "better")
        r.v.click(R.id.v2_tv_submit)
        val row = onlyRow({ ratingsOf(bId) }) { it.getInt("rate") == 5 }
        // The edit updates the same Rating row, keeping its objectId.
        assertEquals(listOf(id, "better"), listOf(row.getString("objectId"), row.getString("review")))
    }

    @Test
    fun aFailedCreditResetAfterPaymentIsTold() {
        val me = login("credit" to 100)
        until { IstibdelApplication.tableConfiguration != null }
        val main = main()
        main.profileFragment.view!!.click(R.id.ll_credit)
        ShadowDialog.getLatestDialog().findViewById<View>(R.id.tv_pay).performClick()
        val request = nextStarted(main)
        // Deleting the user before the confirmation arrives makes the credit reset fail, which
        // must show the connection error.
        rest("DELETE", "users/${me.objectId}")
        val payment = request.getParcelableExtra<PayPalPayment>(PaymentActivity.EXTRA_PAYMENT)!!
        val proof = make(ProofOfPayment::class.java, "approved", "PAY-${me.objectId}", "now", "sale", "T1")
        val confirm = make(PaymentConfirmation::class.java, "live", payment, proof)
        shadowOf(main).receiveResult(request, Activity.RESULT_OK, Intent().putExtra(PaymentActivity.EXTRA_RESULT_CONFIRMATION, confirm))
        until { ShadowToast.getTextOfLatestToast() == app.getString(R.string.connectionError) }
    }

    @Test
    fun leavingDuringLogoutDoesNotCrash() {
        login()
        val mc = start<MainActivity>(Intent(app, MainActivity::class.java).putExtra("position", 0))
        mc.get().profileFragment.view!!.click(R.id.iv_profile)
        mc.get().profileFragment.childFragmentManager.fragments.filterIsInstance<SettingFragment>()[0].view!!.click(R.id.tv_log_out)
        // The looper is idled so the logout confirmation dialog is showing before its button is
        // pressed.
        shadowOf(Looper.getMainLooper()).idle()
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        // Runs one queued task so logout is underway when the activity is destroyed.
        shadowOf(Looper.getMainLooper()).runOneTask()
        mc.pause().stop().destroy()
        until { ParseUser.getCurrentUser() == null }
        settle()
        // After destruction, no activity may be started once logout finishes.
        assertNull(shadowOf(mc.get()).nextStartedActivity)
    }

    @Test
    fun anOtherProfileThatCannotBeFetchedKeepsItsStars() {
        val bId = idOf(newUser(json("rate" to 3)))
        login()
        val intent = profile(bId)
        // The user is deleted after the intent was built, so only the activity's own fetch fails.
        rest("DELETE", "users/$bId")
        val oc = Robolectric.buildActivity(OtherProfileActivity::class.java, intent).setup()
        settle()
        oc.pause().resume()
        settle()
        // After the failed loads and a resume, no star is lit.
        assertEquals(0, oc.get().v.lit("star"))
    }

    @Test
    fun aRatingWhoseUsersCannotBeLoadedEndsTheWaitAndRefusesSubmit() {
        val bId = idOf(newUser())
        login()
        // Started without a `userId` extra, the screen must still close its loader and show the
        // error toast.
        val r = start<RatingActivity>().get().also { r -> until { !r.loader.isShowing } }
        assertEquals("حصل خطأ، الرجاء إعادة المحاولة لاحقا", ShadowToast.getTextOfLatestToast())
        ShadowToast.reset()
        r.v.click(R.id.tv_add_rating)
        r.v.click(R.id.v2_star3)
        r.v.click(R.id.v2_tv_submit)
        assertEquals("حصل خطأ، الرجاء إعادة المحاولة لاحقا", ShadowToast.getTextOfLatestToast())

        // Deletes a freshly logged-in user before opening ratings, and the test expects `rating`
        // to return once the loader closes.
        rest("DELETE", "users/${login().objectId}")
        rating(bId)
    }
}
