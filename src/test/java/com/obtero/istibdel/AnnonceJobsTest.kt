/*
 * Robolectric tests that drive the annonce screens against a Parse server on the local host. They
 * seed rows through the rest helpers, act on real views and dialogs, then read the stored rows
 * back to check what the app saved. Each test uses a nanoTime suffix so names and tags from
 * earlier runs don't match. Since Parse callbacks arrive asynchronously, checks poll through until
 * and wait. Two shadows fix geocoding and bitmap decoding so that addresses and photo sizes are
 * predictable.
 */
package com.obtero.istibdel

import android.app.*
import android.content.DialogInterface.BUTTON_NEGATIVE
import android.content.DialogInterface.BUTTON_POSITIVE
import android.content.ContentResolver
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.location.*
import android.net.Uri
import android.provider.MediaStore
import android.support.v4.app.Fragment
import android.support.v4.app.FragmentManager
import android.support.v7.widget.RecyclerView
import android.view.*
import android.view.inputmethod.EditorInfo
import android.widget.*
import com.google.android.gms.location.places.Place
import com.google.android.gms.maps.model.LatLng
import com.obtero.istibdel.activity.*
import com.obtero.istibdel.dialog.*
import com.obtero.istibdel.fragment.*
import com.obtero.istibdel.model.*
import com.parse.*
import nl.dionsegijn.steppertouch.StepperTouch
import org.json.*
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.*
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.*
import org.robolectric.shadows.*
import java.awt.image.BufferedImage
import java.io.File
import java.net.URL
import java.net.URLEncoder
import java.util.Locale
import javax.imageio.ImageIO

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [AnnonceJobsTest.GeocoderShadow::class, AnnonceJobsTest.MediaShadow::class])
class AnnonceJobsTest {
    /** The host's geocoder answer for any picked place. */
    @Implements(Geocoder::class)
    class GeocoderShadow {
        /**
         * Every coordinate resolves to the same address, so posted annonces carry country SA and
         * locality Riyadh, as postAnnonce asserts.
         */
        @Implementation
        fun getFromLocation(lat: Double, lng: Double, max: Int) = listOf(Address(Locale.ENGLISH).apply { countryName = "SA"; locality = "Riyadh" })
    }
    /** The host's media store decodes the picked file itself (Robolectric's hands back a fixed square). */
    @Implements(MediaStore.Images.Media::class)
    class MediaShadow {
        companion object {
            /**
             * Decodes the real temp file named by the Uri path, so the app sees the exact size
             * photo() wrote, such as 40x30 or 30x40.
             */
            @JvmStatic @Implementation
            fun getBitmap(cr: ContentResolver, url: Uri): Bitmap = BitmapFactory.decodeFile(url.path)!!
        }
    }

    /**
     * JUnit creates a new instance for each test, so each test gets its own suffix.
     */
    private val u = "" + System.nanoTime()
    /**
     * The image URL stored in seeded annonces; the edit tests compare stored images with it and
     * with its ?2 variant.
     */
    private val img = "http://127.0.0.1:1337/parse/none.jpg"

    /**
     * Logs in with newUser's value as both username and password. It returns that user's objectId
     * and leaves that user current.
     */
    private fun login() = newUser().let { ParseUser.logIn(it, it).objectId }
    private fun post(cls: String, o: JSONObject) = rest("POST", "classes/$cls", o).getString("objectId")
    private fun get(cls: String, id: String) = rest("GET", "classes/$cls/$id")
    /**
     * The where constraint is sent as URL-encoded JSON, and the matching rows come back under
     * results.
     */
    private fun find(cls: String, where: JSONObject) =
        rest("GET", "classes/$cls?where=" + URLEncoder.encode(where.toString(), "UTF-8")).getJSONArray("results")
    private fun JSONObject.ptr(key: String) = getJSONObject(key).getString("objectId")
    /**
     * Maps each element to its objectId when it is an object, such as a pointer, and keeps plain
     * values such as URLs or tag titles as they are.
     */
    private fun JSONArray.all() = (0 until length()).map { get(it).let { o -> if (o is JSONObject) o.getString("objectId") else o } }
    private fun count(id: String) = get("Category", id).optInt("annonceCount")
    /**
     * Seeds an open annonce with price 100, exchange on, 3 in stock, one image and a fixed
     * location. The fixed fields are written into more after the caller's, so more can only add
     * fields. An images key in more, even JSON null, replaces the default image.
     */
    private fun annonce(author: String, more: JSONObject = JSONObject()) = post("Annonce", more.put("name", "a$u")
        .put("price", 100).put("isExchange", true).put("remainingQuantity", 3).put("author", pointer("_User", author))
        .put("annonceDescription", "d")
        .put("location", JSONObject().put("__type", "GeoPoint").put("latitude", 24.7).put("longitude", 46.7))
        .apply { if (!has("images")) put("images", JSONArray().put(img)) })
    private fun details(id: String) = Robolectric.buildActivity(AnnonceDetailsActivity::class.java, Intent()
        .putExtra("annonce", ParseQuery.getQuery(Annonce::class.java).include("author").get(id))).setup().get()
    private fun main(position: Int) =
        Robolectric.buildActivity(MainActivity::class.java, Intent().putExtra("position", position)).setup().get()
    /**
     * Calls f repeatedly through until and returns the first non-null value it yields.
     */
    private fun <T> wait(f: () -> T?): T {
        var r: T? = null
        until { r = f(); r != null }
        return r!!
    }
    /** The next started details screen, past the screens started for a result. */
    private fun openedDetails(a: Activity) =
        wait { shadowOf(a).nextStartedActivity?.takeIf { it.component?.className == AnnonceDetailsActivity::class.java.name } }
    private fun click(v: View, id: Int) = v.findViewById<View>(id).performClick()
    private fun set(v: View, id: Int, text: String) = v.findViewById<EditText>(id).setText(text)
    /**
     * Returns true when the view had an animation set, which the tests read as the form's shake on
     * a failed check. The animation is cleared so the next check starts fresh.
     */
    private fun shaken(v: View, id: Int) = v.findViewById<View>(id).let { val a = it.animation; it.clearAnimation(); a != null }
    private fun dialogView() = ShadowDialog.getLatestDialog().window!!.decorView
    /** Waits until the app closes its latest dialog (after its save's callback), so nothing of it runs in a later test. */
    private fun closed() = ShadowDialog.getLatestDialog().let { d -> until { !d.isShowing } }
    private fun alert(button: Int) = ShadowAlertDialog.getLatestAlertDialog().getButton(button).performClick()
    private fun row(rv: RecyclerView, i: Int): View {
        rv.scrollToPosition(i)
        // Scrolls first because RecyclerView binds only rows near the visible range, then waits
        // for the holder at i to be bound.
        return wait { rv.findViewHolderForAdapterPosition(i) }.itemView
    }
    private fun photo(w: Int = 40, h: Int = 30) = File.createTempFile("pic", ".jpg").let {
        // Writes a black JPEG of the given size, 40x30 landscape by default, which MediaShadow
        // later decodes back at that size.
        ImageIO.write(BufferedImage(w, h, BufferedImage.TYPE_INT_RGB), "jpg", it)
        "file://" + it.absolutePath
    }
    private fun answer(a: Activity, data: Intent) =
        shadowOf(a).receiveResult(shadowOf(a).nextStartedActivityForResult.intent, Activity.RESULT_OK, data)
    /** The camera hands back the given photos. */
    private fun camera(a: Activity, rv: RecyclerView, vararg paths: String) {
        // Row 0 of the picked-image list holds the add-picture button that starts the camera.
        click(row(rv, 0), R.id.iv_add_pic)
        answer(a, Intent().putStringArrayListExtra("com.sandrios.sandriosCamera.camera_video_file_path", arrayListOf(*paths)))
    }
    private fun place(a: Activity, v: View, name: String) {
        click(v, R.id.et_location)
        answer(a, Intent().putExtra("place", Place(name, name, LatLng(24.7, 46.7))))
    }
    /** Picks, in the two dialogs, a parent and child the form has loaded (its query reads 100 rows: the seeded ones). */
    private fun pickCategs(f: AddAnnonceFragment): List<Category> {
        // Pairs a loaded category with its loaded parent, skipping a parent named like the other
        // string. The pair is returned parent first, the order in which the two dialogs are
        // clicked.
        val pair = wait { f.listCateg.mapNotNull { c -> f.listCateg.find { it.objectId == c.parent?.objectId && it.name != f.getString(R.string.other) }?.let { listOf(it, c) } }.firstOrNull() }
        click(f.contentView, R.id.rl_categ)
        for (c in pair) {
            val d = ShadowDialog.getLatestDialog() as CategParentDialog
            click(row(d.rvCateg, d.listCateg.indexOfFirst { it.objectId == c.objectId }), R.id.iv_shadow_categ)
        }
        return pair
    }
    private fun oldTag() = post("Tag", JSONObject().put("title", "old$u"))
    private fun loadedTag(f: AddAnnonceFragment): String {
        until { f.listTags.isNotEmpty() }
        // Prefers the tag that oldTag seeded and falls back to the last loaded tag when the form
        // did not read that one.
        return f.listTags.firstOrNull { it == "old$u" } ?: f.listTags.last()
    }
    private fun tag(v: View, text: String) {
        set(v, R.id.et_add_tag, text)
        // Sends the keyboard's done action, which adds the typed text as a tag.
        v.findViewById<EditText>(R.id.et_add_tag).onEditorAction(EditorInfo.IME_ACTION_DONE)
    }
    private fun submit(m: MainActivity) {
        click(m.addAnnonceFragment.contentView, R.id.tv_submit)
        // My_btn is clicked in the dialog that tv_submit leaves on top.
        click(dialogView(), R.id.My_btn)
    }
    /** Fills the rest of the form with one more photo and posts it; returns the saved annonce. */
    private fun post(m: MainActivity): JSONObject {
        val v = m.addAnnonceFragment.contentView
        camera(m, m.addAnnonceFragment.rvImagePicked!!, photo())
        set(v, R.id.et_title, "t$u"); set(v, R.id.et_price, "150"); set(v, R.id.et_description, "desc")
        place(m, v, "Olaya")
        pickCategs(m.addAnnonceFragment)
        click(v, R.id.rl_state); shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0)
        submit(m)
        closed() // the loader stays up until the annonce is saved and its details open
        // Skips the activities started earlier, such as the camera and place picker, to reach the
        // details screen opened after saving. The saved row is then read again through rest.
        val opened = generateSequence { shadowOf(m).nextStartedActivity }.first { it.component?.className == AnnonceDetailsActivity::class.java.name }
        return get("Annonce", opened.getParcelableExtra<Annonce>("annonce")!!.objectId)
    }

    @Test
    fun postAnnonce() {
        ParseUser.logOut()
        var m = main(2)
        // While logged out, the add tab is covered by its mask, and the register link leads to
        // WelcomeActivity.
        assertEquals(View.VISIBLE, m.addAnnonceFragment.contentView.findViewById<View>(R.id.mask).visibility)
        click(m.addAnnonceFragment.contentView, R.id.tv_register)
        assertEquals(WelcomeActivity::class.java.name, nextStarted(m).component!!.className)

        val me = login()
        oldTag()
        m = main(2)
        val f = m.addAnnonceFragment
        val v = f.contentView
        val old = loadedTag(f)
        set(v, R.id.et_add_tag, old.toUpperCase())
        v.findViewById<ViewGroup>(R.id.fl_tags).let { fl -> (0 until fl.childCount).map { fl.getChildAt(it) as TextView } }.first { it.text == old }.performClick()
        tag(v, "new$u")
        // three photos; quick deletes of the first and second rows leave the third, a portrait
        val last = photo(30, 40)
        camera(m, f.rvImagePicked!!, photo(), photo(), last)
        listOf(row(f.rvImagePicked!!, 1), row(f.rvImagePicked!!, 2)).forEach { click(it, R.id.iv_delete) }
        // Only the portrait is left. Together with the one photo post(m) adds, the annonce is
        // saved with two images.
        assertEquals(listOf(last), f.listPickedImage)

        val categs = pickCategs(f)
        val a = post(m)
        // status is expected to be the first state item's text, and remainingQuantity the default
        // of 1. The typed price 150 is read back as a double.
        assertEquals("t$u true SA Riyadh Olaya جديد 1 150.0 $me", listOf("name", "isExchange", "country", "locality", "adresse",
            "status", "remainingQuantity").joinToString(" ") { a.getString(it) } + " ${a.getDouble("price")} " + a.ptr("author"))
        assertEquals(categs.map { it.objectId }, listOf(a.ptr("categoryParent"), a.ptr("category")))
        assertEquals(listOf(old, "new$u"), a.getJSONArray("tags").all())
        assertEquals(2, a.getJSONArray("images").length())
        // Each stored URL is downloaded and measured. The 40x30 and 30x40 sources are expected
        // back as 600x450 and 450x600, so scaling keeps the aspect ratio.
        assertEquals(setOf("600x450", "450x600"), a.getJSONArray("images").all().map { ImageIO.read(URL("$it")).let { i -> "${i.width}x${i.height}" } }.toSet())
        // The new tag must be stored as exactly one Tag row.
        assertEquals(1, find("Tag", JSONObject().put("title", "new$u")).length())
    }

    @Test
    fun submitChecksStopInTheirOrder() {
        login()
        oldTag()
        val m = main(2)
        val v = m.addAnnonceFragment.contentView
        // Adding a tag that is already loaded must be refused with the toast checked below.
        tag(v, loadedTag(m.addAnnonceFragment))
        assertEquals("هذا التاغ موجود", ShadowToast.getTextOfLatestToast())

        // Each submit must stop at the first missing input and shake it, in this order: photos,
        // title, price, description, location, category, state. Each step then fills only the
        // input just checked.
        submit(m); assertTrue(shaken(v, R.id.rv_image_picked))
        assertEquals(m.getString(R.string.pickPicture), ShadowToast.getTextOfLatestToast())
        camera(m, m.addAnnonceFragment.rvImagePicked!!, photo())
        submit(m); assertTrue(shaken(v, R.id.et_title)); set(v, R.id.et_title, "t")
        submit(m); assertTrue(shaken(v, R.id.rl_price)); set(v, R.id.et_price, "5")
        submit(m); assertTrue(shaken(v, R.id.et_description)); set(v, R.id.et_description, "d")
        submit(m); assertTrue(shaken(v, R.id.rl_location)); place(m, v, "Olaya")
        submit(m); assertTrue(shaken(v, R.id.rl_categ))
        assertEquals(m.getString(R.string.pickCateg), ShadowToast.getTextOfLatestToast())
        pickCategs(m.addAnnonceFragment)
        // With everything else filled, state is the only input still missing.
        submit(m); assertTrue(shaken(v, R.id.rl_state))
    }

    @Test
    fun quantityAboveOneForcesNoExchangeAndASecondPostInTheProcessIsSaved() {
        login()
        val first = main(2)
        val second = main(2)
        val v = first.addAnnonceFragment.contentView
        // One click on the stepper's child 2 raises the quantity from the default 1 to 2.
        v.findViewById<StepperTouch>(R.id.stepperTouch).getChildAt(2).performClick()
        // Above one, the purchase option stops being clickable and no-exchange is selected. The
        // save then stores isExchange false, with quantity and remainingQuantity both 2.
        assertFalse(v.findViewById<View>(R.id.tv_purshase).isClickable)
        assertTrue(v.findViewById<View>(R.id.tv_nopurshase).isSelected)
        assertEquals("false 2 2", post(first).let { "${it.getBoolean("isExchange")} ${it.getInt("quantity")} ${it.getInt("remainingQuantity")}" })
        // A second MainActivity built earlier in the same process still posts with the defaults:
        // exchange on and quantity 1.
        assertEquals("true 1", post(second).let { "${it.getBoolean("isExchange")} ${it.getInt("quantity")}" })
    }

    /**
     * Walks child fragment managers recursively so that a nested MyAnnonceFragment is also found.
     */
    private fun frags(fm: FragmentManager): List<Fragment> = fm.fragments.flatMap { listOf(it) + frags(it.childFragmentManager) }
    private fun myList(m: MainActivity) =
        wait { frags(m.supportFragmentManager).filterIsInstance<MyAnnonceFragment>().firstOrNull()?.mRvAnnonces?.takeIf { it.adapter != null } }

    @Test
    fun myAnnoncesDeleteAsksThenArchivesAndLowersCounts() {
        val me = login()
        val p = post("Category", JSONObject().put("name", "p$u"))
        val c = post("Category", JSONObject().put("name", "c$u").put("parent", pointer("Category", p)))
        val id = annonce(me, JSONObject().put("category", pointer("Category", c)).put("categoryParent", pointer("Category", p)))
        // Waits until both categories report an annonceCount of 1 before the delete.
        until { count(c) == 1 && count(p) == 1 }
        val rv = myList(main(0))
        assertEquals("a$u", row(rv, 0).findViewById<TextView>(R.id.tv_name).text.toString())
        click(row(rv, 0), R.id.iv_delete)
        assertEquals("هل تود حذف هذا الاعلان؟", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).message)
        // Cancelling must keep the row; only the positive button goes on to archive it.
        alert(BUTTON_NEGATIVE)
        click(row(rv, 0), R.id.iv_delete)
        alert(BUTTON_POSITIVE)
        // The delete is expected to set isArchived rather than remove the row, to bring both
        // counts back to 0 and to empty the list.
        until { get("Annonce", id).optBoolean("isArchived") && count(c) == 0 && count(p) == 0 }
        assertEquals(0, rv.adapter!!.itemCount)
    }

    @Test
    fun myAnnoncesResumeDropsOneArchivedElsewhere() {
        // images is sent as JSON null, so the row has no image array.
        val id = annonce(login(), JSONObject().put("images", JSONObject.NULL))
        val c = Robolectric.buildActivity(MainActivity::class.java, Intent().putExtra("position", 0)).setup()
        val rv = myList(c.get())
        assertEquals("a$u", row(rv, 0).findViewById<TextView>(R.id.tv_name).text.toString())
        // Archives the annonce outside the screen; pause and resume must then reload the list and
        // drop it.
        rest("PUT", "classes/Annonce/$id", JSONObject().put("isArchived", true))
        c.pause().resume()
        until { rv.adapter!!.itemCount == 0 }
    }

    @Test
    fun editWithAnUnreadablePhotoKeepsTheStoredImages() {
        val id = annonce(login(), JSONObject().put("adresse", "Olaya").put("images", JSONArray().put(img).put("$img?2")))
        val e = Robolectric.buildActivity(EditAnnonceActivity::class.java,
            Intent().putExtra("annonce", ParseQuery.getQuery(Annonce::class.java).get(id))).setup().get()
        val v = e.window.decorView
        // The camera returns a path with no file behind it, so the new photo can't be read.
        camera(e, v.findViewById(R.id.rv_image_picked), "file:///gone$u.jpg")
        click(v, R.id.tv_submit)
        closed()
        // The stored list must be unchanged: both seeded URLs, in their original order.
        assertEquals(listOf(img, "$img?2"), get("Annonce", id).getJSONArray("images").all())
    }

    @Test
    fun editAnnonceFromMyAnnoncesTwiceInTheProcess() {
        val id = annonce(login(), JSONObject().put("images", JSONArray().put(img).put("$img?2")))
        val m = main(0)
        click(row(myList(m), 0), R.id.iv_edit)
        // The same edit intent is replayed in both rounds.
        val intent = nextStarted(m)
        for (n in 1..2) {
            val e = Robolectric.buildActivity(EditAnnonceActivity::class.java, intent).setup().get()
            val v = e.window.decorView
            assertEquals("a$u", v.findViewById<EditText>(R.id.et_title).text.toString())
            val rv = v.findViewById<RecyclerView>(R.id.rv_image_picked)
            // Row 0 is the add button, so row 1 is the first stored image, img. Round 1 deletes it
            // and adds a photo; round 2 only adds one. Each round expects n + 1 http URLs, with
            // img?2 kept and img gone.
            if (n == 1) click(row(rv, 1), R.id.iv_delete)
            camera(e, rv, photo())
            place(e, v, "Malaz$n")
            click(v, R.id.tv_submit)
            openedDetails(e)
            val a = get("Annonce", id)
            assertEquals("Malaz$n", a.getString("adresse"))
            val images = a.getJSONArray("images").all().map { "$it" }
            assertTrue(images.size == n + 1 && "$img?2" in images && img !in images && images.all { it.startsWith("http") })
        }
    }

    @Test
    fun purchasePropositionFromDetails() {
        val id = annonce(login())
        val me = login()
        click(details(id).window.decorView, R.id.iv_send_purshase)
        val v = dialogView()
        // An empty or zero price must be refused with a shake of the unit price label.
        for (price in listOf("", "0")) {
            set(v, R.id.et_prop_price, price)
            click(v, R.id.tv_confirm_prop)
            assertTrue(shaken(v, R.id.tv_unit_price))
        }
        // After three clicks, a unit price of 250 must show a total of 750. The saved Comment then
        // holds quantity 3 and price 250.
        repeat(3) { v.findViewById<StepperTouch>(R.id.stepperTouchProp).getChildAt(2).performClick() }
        set(v, R.id.et_prop_price, "250")
        assertEquals("750ريال ", v.findViewById<TextView>(R.id.tv_total_rial).text.toString())
        click(v, R.id.tv_confirm_prop)
        closed()
        val comments = find("Comment", JSONObject().put("annonce", pointer("Annonce", id)))
        val c = comments.getJSONObject(0)
        // The proposal must be stored as exactly one Comment on the annonce, authored by the
        // second user, with productPurchase true.
        assertEquals("1 $me 3 250 true", "${comments.length()} ${c.ptr("author")} ${c.getInt("quantity")} ${c.getInt("price")} ${c.getBoolean("productPurchase")}")
    }

    /**
     * The set of annonce ids offered on id, or null while none is stored.
     */
    private fun offered(id: String) = get("Annonce", id).optJSONArray("exchangedAnnonce")?.all()?.toSet()
    /** Opens the target's details once my `left` annonces are listed; offers the first with `button`. */
    private fun offer(target: String, left: Int, button: Int): Pair<AnnonceDetailsActivity, String> {
        val d = details(target)
        // The test expects the count of my annonces that can be offered to drop by one after each
        // offer: 3, then 2, then 1.
        until { d.listAnnonceToExchange.size == left }
        click(d.window.decorView, R.id.tv_annonce_exchange)
        val x = ShadowDialog.getLatestDialog() as AnnonceToExchangeDialog
        val picked = x.data[0].objectId
        click(row(x.rvCateg, 0), R.id.tv_confirm_exchange)
        alert(button)
        // The positive button saves behind a LoaderDialog. With the negative button the offer is
        // not saved here; the test confirms it on the screen started for a result.
        if (button == BUTTON_POSITIVE) { wait { ShadowDialog.getLatestDialog() as? LoaderDialog }; closed() }
        return d to picked
    }

    @Test
    fun exchangeProposalConfirmedOrFromDetails() {
        val target = annonce(login())
        val me = login()
        repeat(3) { annonce(me) }
        val first = offer(target, 3, BUTTON_POSITIVE).second
        until { offered(target) == setOf(first) }
        // the details path, then a confirm, each add to a list that already holds an offer
        val (d, second) = offer(target, 2, BUTTON_NEGATIVE)
        // That screen, opened for confirmation, relabels its exchange button and must return
        // RESULT_OK when the button is clicked.
        val req = wait { shadowOf(d).nextStartedActivityForResult?.intent }
        val confirm = Robolectric.buildActivity(AnnonceDetailsActivity::class.java, req).setup().get()
        val button = confirm.findViewById<TextView>(R.id.tv_annonce_exchange)
        assertEquals("تأكيد الإستبدال", button.text.toString())
        button.performClick()
        assertEquals(Activity.RESULT_OK, shadowOf(confirm).resultCode)
        until { offered(target) == setOf(first, second) }
        val third = offer(target, 1, BUTTON_POSITIVE).second
        until { offered(target) == setOf(first, second, third) }

        // A fresh user with no annonces sees the empty state. Its add link opens MainActivity at
        // position 2, where main(2) finds the add form.
        login()
        val none = details(target)
        click(none.window.decorView, R.id.tv_annonce_exchange)
        assertEquals(View.VISIBLE, dialogView().findViewById<View>(R.id.tv_no_annonce).visibility)
        click(dialogView(), R.id.tv_add_annonce)
        assertEquals(2, nextStarted(none).getIntExtra("position", 0))
    }

    @Test
    fun reportAnnonceFromDetails() {
        val id = annonce(login())
        val me = login()
        click(details(id).window.decorView, R.id.ll_report)
        val v = dialogView()
        // An empty reason must be refused with a shake.
        click(v, R.id.tv_confirm_report)
        assertTrue(shaken(v, R.id.tv_report_reason))
        set(v, R.id.et_report_reason, "spam$u")
        click(v, R.id.tv_confirm_report)
        closed()
        // The report's id is read from the annonce's reports array, which must link to it.
        val r = get("Report", "" + get("Annonce", id).getJSONArray("reports").all()[0])
        assertEquals("spam$u $me $id", r.getString("message") + " " + r.ptr("user") + " " + r.ptr("annonce"))
    }
}
