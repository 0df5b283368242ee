/*
 * Robolectric tests drive the notification centre against the backend: each test seeds users,
 * categories, annonces, offers, purchases or exchanges over `rest`, logs in as one user and opens
 * `NotifActivity` with a `type` extra. The first test maps the types to pager pages: "Exchange" to
 * 0, "Purchase" to 1, "Buy" to 2, and null to 3, which lists requests. The REST helpers (`find`,
 * `new`, `get`, `set`) sit under builders such as `annonce`, `offer` and `purchase`. The view
 * helpers `page`, `row` and `items` poll pager fragments until they exist. After each UI action
 * the tests poll backend rows until quantities, category counts and link fields reach the expected
 * values.
 */
package com.obtero.istibdel

import android.Manifest
import android.content.DialogInterface
import android.content.Intent
import android.preference.PreferenceManager
import android.support.v4.view.ViewPager
import android.support.v4.widget.SwipeRefreshLayout
import android.support.v7.app.AlertDialog
import android.support.v7.widget.RecyclerView
import android.view.View
import android.widget.TextView
import com.obtero.istibdel.activity.AnnonceDetailsActivity
import com.obtero.istibdel.activity.NotifActivity
import com.obtero.istibdel.model.Annonce
import com.parse.ParseUser
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import java.net.URLEncoder

/**
 * The tall-screen qualifier gives the lists room to lay out more than one row, which `row(a, 3,
 * 1)` needs.
 */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "h1000dp")
class NotifJobsTest {
    /**
     * `phone` serves as both username and password in `open`, `id` is the backend objectId used in
     * pointers, and `name` is what rows show.
     */
    private class U(val phone: String, val id: String, val name: String)
    /**
     * `categs` holds the parent category id first and the child second, so `categs[0]` is the
     * parent.
     */
    private class A(val id: String, val categs: List<String>)

    /**
     * `newUser` returns the phone set as username, and the objectId is then found by querying
     * users on that username.
     */
    private fun user(name: String): U {
        val p = newUser(JSONObject().put("fullName", name))
        return U(p, find("users", JSONObject().put("username", p)).getJSONObject(0).getString("objectId"), name)
    }

    /**
     * The where clause is JSON, URL-encoded into the query string, and only the `results` array of
     * the reply is returned.
     */
    private fun find(path: String, where: JSONObject) =
        rest("GET", "$path?where=" + URLEncoder.encode(where.toString(), "UTF-8")).getJSONArray("results")

    private fun new(cls: String, o: JSONObject) = rest("POST", "classes/$cls", o).getString("objectId")
    private fun get(cls: String, id: String) = rest("GET", "classes/$cls/$id")
    /**
     * Reads the `annonceCount` that tests check after accepting (expecting 0) and after cancelling
     * (expecting 2).
     */
    private fun count(c: String) = get("Category", c).getInt("annonceCount")
    private fun left(a: A) = get("Annonce", a.id).getInt("remainingQuantity")
    /**
     * Builds an array of pointers of one class, as used for `exchangedAnnonce` and `purchases`.
     */
    private fun ptrs(cls: String, vararg ids: String) = JSONArray(ids.map { pointer(cls, it) })

    /** An annonce of u in a parent and a child category of its own (their counts start at 1). */
    private fun annonce(u: U, qty: Int, left: Int = qty, name: String = "a" + u.name): A {
        // Both counts are written as 0 here. Later expectations of 0 after a sale and 2 after a
        // cancel step from the 1 named in the doc comment.
        val p = new("Category", JSONObject().put("name", "p").put("annonceCount", 0))
        val c = new("Category", JSONObject().put("name", "c").put("parent", pointer("Category", p)).put("annonceCount", 0))
        // `left` defaults to `qty`. The returned `A` lists the parent category before the child.
        return A(new("Annonce", JSONObject().put("name", name).put("price", 100).put("quantity", qty).put("remainingQuantity", left)
            .put("images", JSONArray().put("file:///x.png")).put("author", pointer("_User", u.id))
            .put("category", pointer("Category", c)).put("categoryParent", pointer("Category", p))), listOf(p, c))
    }

    /**
     * A PUT sends only the given fields and leaves the rest of the annonce as it is.
     */
    private fun set(a: A, o: JSONObject) = rest("PUT", "classes/Annonce/${a.id}", o)
    /**
     * An offer is a Comment with `productPurchase` true. Its price 90 and quantity 2 are what the
     * accepted sale later stores and what lowers 5 remaining to 3.
     */
    private fun offer(b: U, a: A) = new("Comment", JSONObject().put("productPurchase", true).put("price", 90).put("quantity", 2)
        .put("content", "offre").put("author", pointer("_User", b.id)).put("annonce", pointer("Annonce", a.id)))
    private fun purchase(a: A, s: U, b: U, price: Int, qty: Int) = new("Purchase", JSONObject().put("annonce", pointer("Annonce", a.id))
        .put("vendor", pointer("_User", s.id)).put("purchaser", pointer("_User", b.id)).put("price", price).put("quantity", qty))

    /**
     * Logging in before the activity is built means it loads that user's notifications. The `type`
     * extra chooses the starting page.
     */
    private fun open(u: U, type: String?): NotifActivity {
        ParseUser.logIn(u.phone, u.phone)
        return Robolectric.buildActivity(NotifActivity::class.java, Intent().putExtra("type", type)).setup().get()
    }

    /**
     * Pager fragments are tagged "android:switcher:<pager id>:<position>". The loop waits because
     * a page's fragment and view are created only once the pager reaches it.
     */
    private fun page(a: NotifActivity, i: Int): View {
        var v: View? = null
        until { v = a.supportFragmentManager.findFragmentByTag("android:switcher:${R.id.pager}:$i")?.view; v != null }
        return v!!
    }

    private fun items(a: NotifActivity, i: Int) = page(a, i).findViewById<RecyclerView>(R.id.rv_notif).adapter!!.itemCount

    /** The row at position n of page i, once it is laid out. */
    private fun row(a: NotifActivity, i: Int, n: Int = 0): View {
        // View holders exist only after layout, so this polls until position `n` is bound.
        val rv = page(a, i).findViewById<RecyclerView>(R.id.rv_notif)
        until { rv.findViewHolderForAdapterPosition(n) != null }
        return rv.findViewHolderForAdapterPosition(n)!!.itemView
    }

    /**
     * Reads the private `mListener` field of `SwipeRefreshLayout` by reflection and calls
     * `onRefresh` directly, as a finished swipe would, without any gesture.
     */
    private fun refresh(page: View) = (SwipeRefreshLayout::class.java.getDeclaredField("mListener").apply { isAccessible = true }
        .get(page.findViewById(R.id.swip_refresh)) as SwipeRefreshLayout.OnRefreshListener).onRefresh()

    private fun text(v: View, id: Int) = v.findViewById<TextView>(id).text.toString()

    /**
     * Casts to `AlertDialog`, so the latest dialog must be one, as it is after `accept`'s second
     * click.
     */
    private fun confirm() = (ShadowDialog.getLatestDialog() as AlertDialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick()

    /**
     * Each click opens the next dialog: `ll_accept` opens a dialog, its `My_btn` opens a
     * confirming `AlertDialog`, and `confirm` presses its positive button. Changing the order
     * would click a stale dialog.
     */
    private fun accept(row: View) {
        row.findViewById<View>(R.id.ll_accept).performClick()
        ShadowDialog.getLatestDialog().findViewById<View>(R.id.My_btn).performClick()
        confirm()
    }

    @Test
    fun centreOpensTheTabOfItsTypeClearsTheBadgeShowsEmptyAndRefreshes() {
        val s = user("s")
        val prefs = PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication())
        // The flag is set first so the final assertion shows that opening the centre cleared it.
        prefs.edit().putBoolean("notif", true).commit()
        for ((type, i) in listOf("Exchange" to 0, "Purchase" to 1, "Buy" to 2, null to 3))
            assertEquals(i, open(s, type).findViewById<ViewPager>(R.id.pager).currentItem)
        assertFalse(prefs.getBoolean("notif", true))

        // Opens with a type not in the page mapping above and then works on the requests page.
        val a = open(s, "Annonce")
        val empty = page(a, 3).findViewById<TextView>(R.id.tv_empty)
        until { empty.visibility == View.VISIBLE }
        assertEquals(a.getString(R.string.emptyList), empty.text.toString())
        // The offer is created after the list has loaded empty, so it can only appear through the
        // refresh on the next line.
        offer(user("b"), annonce(s, 3))
        refresh(page(a, 3))
        until { items(a, 3) == 1 && empty.visibility == View.GONE }
    }

    @Test
    fun requestsListSalesAndExchangesTogetherAndAcceptingSavesThemAndLowersCounts() {
        val s = user("s"); val b = user("b")
        val p = annonce(s, 5); val q = annonce(s, 1); val x = annonce(b, 1, name = "x")
        offer(b, p)
        set(q, JSONObject().put("exchangedAnnonce", ptrs("Annonce", x.id)))
        val a = open(s, null)
        until { items(a, 3) == 2 }
        // The order of the two rows is not fixed, so the sale is picked as the row whose exchange
        // block is hidden.
        val sale = (0..1).map { row(a, 3, it) }.first { it.findViewById<View>(R.id.exchange_content).visibility == View.GONE }
        assertEquals("b", text(sale, R.id.tv_user_name))
        assertEquals("offre", text(sale, R.id.tv_prop_contenu))
        assertEquals("90 ريال", text(sale, R.id.pricenotif))

        accept(sale)
        until { find("classes/Purchase", JSONObject().put("annonce", pointer("Annonce", p.id))).length() == 1 }
        val bought = find("classes/Purchase", JSONObject().put("annonce", pointer("Annonce", p.id))).getJSONObject(0)
        assertEquals(listOf(2, 90, b.id, s.id), listOf(bought.getInt("quantity"), bought.getInt("price"),
            bought.getJSONObject("purchaser").getString("objectId"), bought.getJSONObject("vendor").getString("objectId")))
        // Remaining quantity should fall from 5 to 3 (minus the 2 offered), one purchase should be
        // linked, both category counts should reach 0, and only the exchange row should stay.
        until { left(p) == 3 && get("Annonce", p.id).getJSONArray("purchases").length() == 1 && p.categs.all { count(it) == 0 } && items(a, 3) == 1 }

        val ex = row(a, 3)
        assertEquals("x", text(ex, R.id.tv_annonce_name2))
        accept(ex)
        until { find("classes/Exchange", JSONObject().put("annonce", pointer("Annonce", q.id))).length() == 1 }
        // Both annonces should point at the new exchange with nothing left, and all four of their
        // categories should be at 0.
        until { listOf(q, x).all { get("Annonce", it.id).has("exchange") && left(it) == 0 } && (q.categs + x.categs).all { count(it) == 0 } }
        until { items(a, 3) == 0 }
    }

    @Test
    fun anAnnonceAlreadyExchangedIsRefused() {
        val s = user("s"); val b = user("b")
        val x = annonce(b, 1)
        val qs = listOf(annonce(s, 1, name = "q1"), annonce(s, 1, name = "q2"))
        // Both of s's annonces ask to exchange for the same `x`, so `x` can be taken only once.
        qs.forEach { set(it, JSONObject().put("exchangedAnnonce", ptrs("Annonce", x.id))) }
        val a = open(s, null)
        until { items(a, 3) == 2 }
        accept(row(a, 3, 0))
        until { items(a, 3) == 1 }
        accept(row(a, 3, 0))
        // The second accept targets an `x` already exchanged, so it should only show the refusal
        // toast and create no second Exchange row.
        until { ShadowToast.getTextOfLatestToast() == a.getString(R.string.isExchangedOrPurshased) }
        assertEquals(1, find("classes/Exchange", JSONObject().put("exchangeAnnonce", pointer("Annonce", x.id))).length())
        assertEquals(1, qs.count { get("Annonce", it.id).has("exchange") })
    }

    @Test
    fun cancellingAnExchangeDeletesItAndGivesBothAnnoncesAndCategoriesBack() {
        val s = user("s"); val b = user("b")
        // Both annonces start with 0 remaining, as after an exchange, so the cancel must bring
        // each back to 1.
        val q = annonce(s, 1, 0); val x = annonce(b, 1, 0)
        val e = new("Exchange", JSONObject().put("annonce", pointer("Annonce", q.id)).put("exchangeAnnonce", pointer("Annonce", x.id))
            .put("purchaser", pointer("_User", s.id)).put("vendor", pointer("_User", b.id)))
        listOf(q, x).forEach { set(it, JSONObject().put("exchange", pointer("Exchange", e))) }
        val a = open(s, "Exchange")
        until { items(a, 0) == 1 }
        assertEquals("تم استبدال المنتج", text(row(a, 0), R.id.tv_accept))
        row(a, 0).findViewById<View>(R.id.tv_cancel).performClick()
        confirm()
        until { items(a, 0) == 0 }
        // Reading the deleted Exchange returns Parse's object-not-found code 101 instead of a row.
        assertEquals(101, get("Exchange", e).getInt("code"))
        assertEquals("تم الحذف", ShadowToast.getTextOfLatestToast())
        for (it in listOf(q, x)) {
            assertFalse(get("Annonce", it.id).has("exchange"))
            assertEquals(1, left(it))
            // Each category goes from the starting 1 to 2, one step up per annonce given back.
            assertEquals(listOf(2, 2), it.categs.map { count(it) })
        }
    }

    @Test
    fun soldTabShowsAndCallsTheBuyerAndCancelGivesBackTheQuantityBought() {
        val s = user("s"); val b = user("b")
        // Quantity 5 with 3 left matches the purchase of 2 made on the next line.
        val p = annonce(s, 5, 3)
        val pb = purchase(p, s, b, 90, 2)
        set(p, JSONObject().put("purchases", ptrs("Purchase", pb)))
        val a = open(s, "Purchase")
        until { items(a, 1) == 1 }
        assertEquals("b", text(row(a, 1), R.id.tv_user_name))
        assertEquals("تم بيع عدد2 من المنتج ب90ريال", text(row(a, 1), R.id.tv_accept))
        shadowOf(a.application).grantPermissions(Manifest.permission.CALL_PHONE)
        row(a, 1).findViewById<View>(R.id.iv_call).performClick()
        // The call button starts an intent whose data is a `tel:` URI with the buyer's phone, here
        // after the permission was granted.
        assertEquals("tel:" + b.phone, nextStarted(a).data.toString())

        row(a, 1).findViewById<View>(R.id.tv_cancel).performClick()
        confirm()
        until { items(a, 1) == 0 }
        // Cancelling gives back the 2 bought: 3 + 2 = 5.
        assertEquals(5, left(p))
        assertEquals(0, get("Annonce", p.id).getJSONArray("purchases").length())
        assertEquals(101, get("Purchase", pb).getInt("code"))
        until { p.categs.all { count(it) == 2 } }
    }

    @Test
    fun aSaleWhoseCategoryCannotBeFetchedShowsAnErrorAndClosesTheLoader() {
        val s = user("s"); val b = user("b")
        val p = annonce(s, 5)
        // Deletes the parent category, so the category fetch made while accepting the sale fails.
        rest("DELETE", "classes/Category/${p.categs[0]}")
        offer(b, p)
        val a = open(s, null)
        until { items(a, 3) == 1 }
        accept(row(a, 3))
        until { ShadowToast.getTextOfLatestToast() == a.getString(R.string.connectionError) }
        // The error path must also dismiss the loading dialog, which is the latest dialog shown.
        assertFalse(ShadowDialog.getLatestDialog().isShowing)
    }

    @Test
    fun aListArrivingAfterItsPageWasLeftIsDropped() {
        val s = user("s")
        // pulled to refresh, then at once a far tab: the refreshed pages lose their views before their lists arrive
        for ((type, pages, far) in listOf(Triple("Buy", listOf(2, 3), 0), Triple("Purchase", listOf(1), 3))) {
            val a = open(s, type)
            pages.map { page(a, it) }.forEach { refresh(it) }
            a.findViewById<ViewPager>(R.id.pager).setCurrentItem(far, false)
            // There is no assertion: the test fails only if something throws while late lists
            // arrive during these 3 seconds of polling.
            val end = System.currentTimeMillis() + 3000
            until { System.currentTimeMillis() > end }
        }
    }

    @Test
    fun purchasesTabShowsMyOwnPurchaseOfTheAnnonce() {
        val s = user("s"); val b = user("b")
        val p = annonce(s, 5, 2)
        set(p, JSONObject().put("purchases", ptrs("Purchase", purchase(p, s, user("c"), 100, 1), purchase(p, s, b, 90, 2))))
        val a = open(b, "Buy")
        until { items(a, 2) == 1 }
        assertEquals("s", text(row(a, 2), R.id.tv_user_name))
        assertEquals("تم شراء عدد2 من المنتج ب90ريال", text(row(a, 2), R.id.tv_accept))
        // A buyer gets no cancel action on a purchase row.
        assertEquals(View.GONE, row(a, 2).findViewById<View>(R.id.tv_cancel).visibility)
    }

    @Test
    fun aRowOpensTheAnnonceOrTheOfferedOneAndCallsTheOtherParty() {
        val s = user("s"); val b = user("b")
        val q = annonce(s, 1); val x = annonce(b, 1)
        set(q, JSONObject().put("exchangedAnnonce", ptrs("Annonce", x.id)))
        val a = open(s, null)
        until { items(a, 3) == 1 }
        // `iv_annonce` opens s's own annonce and `iv_annonce1` opens the one offered in exchange,
        // each passed as an `Annonce` parcelable.
        for ((id, ann) in listOf(R.id.iv_annonce to q, R.id.iv_annonce1 to x)) {
            row(a, 3).findViewById<View>(id).performClick()
            val started = nextStarted(a)
            assertEquals(AnnonceDetailsActivity::class.java.name, started.component!!.className)
            assertEquals(ann.id, started.getParcelableExtra<Annonce>("annonce")!!.objectId)
        }
        shadowOf(a.application).grantPermissions(Manifest.permission.CALL_PHONE)
        row(a, 3).findViewById<View>(R.id.iv_call).performClick()
        assertEquals("tel:" + b.phone, nextStarted(a).data.toString())
    }
}
