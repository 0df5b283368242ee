/*
 * Drives MainActivity's search tab against a live Parse Server and checks what it suggests, lists
 * and remembers. Rows are created over REST with the random suffix s in their names, so queries
 * match only this run's rows. go types a query and clicks search, list builds ListAnnonceActivity
 * from the intent that click started, and ids reads its loaded objectIds. Every wait runs the main
 * looper through until and fails after a timeout.
 */
package com.obtero.istibdel

import android.app.Activity
import android.content.Intent
import android.location.Address
import android.location.Geocoder
import android.os.Looper
import android.view.View
import android.widget.EditText
import android.widget.SeekBar
import android.widget.TextView
import android.support.v7.widget.RecyclerView
import com.google.android.gms.location.places.Place
import com.google.android.gms.maps.model.LatLng
import com.obtero.istibdel.activity.AdvancedSearchActivity
import com.obtero.istibdel.activity.ListAnnonceActivity
import com.obtero.istibdel.activity.MainActivity
import com.obtero.istibdel.dialog.CategParentDialog
import com.obtero.istibdel.fragment.SearchFragment
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowDialog
import java.util.Locale

/** The host's geocoder answer for the picked place; notes whether it was asked on the main thread. */
@Implements(Geocoder::class)
class PlaceGeocoder {
    /**
     * Robolectric sends Geocoder.getFromLocation here only in tests that list this class in their
     * shadows.
     */
    @Implementation
    fun getFromLocation(lat: Double, lng: Double, max: Int): List<Address> {
        // The advanced-search test expects false, meaning the lookup ran off the main thread.
        onMain = Looper.myLooper() == Looper.getMainLooper()
        // The coordinates and max are ignored, so every lookup gives Rabat, Morocco.
        return listOf(Address(Locale.ENGLISH).apply { countryName = "Morocco"; locality = "Rabat" })
    }
    companion object { var onMain: Boolean? = null }
}

/**
 * A tall screen lets each RecyclerView attach enough rows, since texts reads only attached
 * children.
 */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "h2000dp")
class SearchJobsTest {
    /**
     * Keeps this run's names apart from rows that other runs left on the server.
     */
    private val s = "" + (Math.random() * 1e9).toLong()

    /**
     * An error reply has no objectId, so getString throws there.
     */
    private fun make(cls: String, vararg f: Pair<String, Any>) = rest("POST", "classes/$cls", JSONObject(mapOf(*f))).getString("objectId")
    /**
     * The extra pairs come last, and mapOf keeps the last value of a key, so "remainingQuantity"
     * to 0 overrides the default 1.
     */
    private fun annonce(name: String, price: Int, vararg f: Pair<String, Any>) =
        make("Annonce", "name" to name, "price" to price, "remainingQuantity" to 1, *f)

    private lateinit var tab: ActivityController<MainActivity>

    private fun searchTab(): SearchFragment {
        // The tests rely on the position extra 3 bringing up the SearchFragment.
        tab = Robolectric.buildActivity(MainActivity::class.java, Intent().putExtra("position", 3)).setup()
        val main = tab.get()
        until { main.supportFragmentManager.fragments.any { it is SearchFragment && it.view != null } }
        return main.searchFragment
    }

    private fun <T : View> SearchFragment.v(id: Int) = view!!.findViewById<T>(id)
    private fun texts(rv: RecyclerView) = (0 until rv.childCount).map { (rv.getChildAt(it) as TextView).text.toString() }
    private fun suggests(f: SearchFragment, text: String, vararg names: String) {
        f.v<EditText>(R.id.et_search).setText(text)
        until { texts(f.v(R.id.rv_auto_conplite)).toSet() == names.toSet() }
    }
    private fun go(f: SearchFragment, text: String): Intent {
        f.v<EditText>(R.id.et_search).setText(text)
        f.v<View>(R.id.iv_search).performClick()
        return nextStarted(f.activity!!)
    }
    private fun search(f: SearchFragment, text: String) = list(go(f, text))
    private fun list(i: Intent) = Robolectric.buildActivity(ListAnnonceActivity::class.java, i).setup().get()
    private fun ids(l: ListAnnonceActivity): Set<String> {
        // Waits for a non-empty list, so an expected empty result would time out; the empty case
        // checks tv_empty instead.
        until { l.listAnnonce.isNotEmpty() }
        return l.listAnnonce.map { it.objectId }.toSet()
    }

    @Test
    fun searchSuggestsAndListsOpenAnnoncesAndReopensFromHistory() {
        make("Tag", "title" to "lamp $s tag")
        val open = annonce("Lamp $s", 50)
        annonce("lamp $s old", 50, "isArchived" to true)
        annonce("LAMP $s sold", 50, "remainingQuantity" to 0)
        annonce("L.mp $s", 50)
        val f = searchTab()
        // Case is ignored, and the sold-out annonce is still suggested while the archived one
        // isn't; "L.mp" isn't either, because its dot counts literally.
        suggests(f, "lamp $s", "Lamp $s", "LAMP $s sold")
        until { texts(f.v(R.id.rv_tags)) == listOf("lamp $s tag") }
        suggests(f, "l.mp $s", "L.mp $s")

        // Results keep only the open annonce and leave out the archived, sold-out and "L.mp" rows.
        assertEquals(setOf(open), ids(search(f, "lamp $s")))
        val none = search(f, "none $s")
        until { none.findViewById<View>(R.id.tv_empty).visibility == View.VISIBLE }

        val history = f.v<RecyclerView>(R.id.rv_search_history)
        until { texts(history) == listOf("none $s", "lamp $s") }
        // Child 1 is the older "lamp" query; clicking it reruns that query, passing it as the
        // title extra.
        history.getChildAt(1).performClick()
        val again = nextStarted(f.activity!!)
        assertEquals("lamp $s", again.getStringExtra("title"))
        assertEquals(setOf(open), ids(list(again)))
        until { texts(history) == listOf("lamp $s", "none $s") }
    }

    @Test
    @Config(shadows = [PlaceGeocoder::class])
    fun advancedSearchFiltersApplyToSuggestionsAndResults() {
        val f = searchTab()
        val main = f.activity as MainActivity
        f.v<View>(R.id.rl_advanced_search).performClick()
        val started = nextStarted(main)
        val adv = Robolectric.buildActivity(AdvancedSearchActivity::class.java, started).setup().get()
        until { adv.listCateg.isNotEmpty() }
        // Categories are shared with other tests: take a pickable sub-category the screen has loaded.
        val parent = adv.listCateg.first { p -> p.parent == null && p.name != adv.getString(R.string.other) && adv.listCateg.any { it.parent?.objectId == p.objectId } }
        val child = adv.listCateg.first { it.parent?.objectId == parent.objectId }
        val cat = "category" to pointer("Category", child.objectId)
        // hit meets every filter, and each other row misses one: it has no category, its city is
        // Fes, or its price of 500 lies above the range set below.
        val hit = annonce("vase $s", 50, cat, "country" to "Morocco", "locality" to "Rabat")
        annonce("vase $s any", 50, "country" to "Morocco", "locality" to "Rabat")
        annonce("vase $s fes", 50, cat, "country" to "Morocco", "locality" to "Fes")
        annonce("vase $s dear", 500, cat, "country" to "Morocco", "locality" to "Rabat")
        adv.findViewById<View>(R.id.rl_categ).performClick()
        pick(parent.objectId)
        pick(child.objectId)
        assertEquals("${parent.name} , ${child.name}", adv.findViewById<TextView>(R.id.tv_categ).text.toString())

        // tv_country starts the place picker; its answer is fed back by hand as RESULT_OK, with
        // the place under the "place" extra.
        fun place(p: Place, shown: String) {
            adv.findViewById<View>(R.id.tv_country).performClick()
            shadowOf(adv).receiveResult(nextStarted(adv), Activity.RESULT_OK, Intent().putExtra("place", p))
            until { adv.findViewById<TextView>(R.id.tv_country).text.toString() == shown }
        }
        val rabat = Place("Rabat", "Rabat, Morocco", LatLng(34.02, -6.83))
        place(rabat, "Rabat , Morocco")
        // A value of false rather than null means the geocoder was called, and called off the main
        // thread.
        assertEquals(false, PlaceGeocoder.onMain)
        // A place without a city clears the city of the earlier pick.
        place(Place("Morocco", "Morocco", LatLng(32.0, -6.0)), "Morocco")
        assertEquals("", adv.selectedCity)
        place(rabat, "Rabat , Morocco")
        // With a price of 500, "dear" must fall above the range that these two positions give.
        adv.findViewById<SeekBar>(R.id.sb_price_max).progress = 100
        adv.findViewById<SeekBar>(R.id.sb_price_min).progress = 10
        adv.findViewById<View>(R.id.iv_back).performClick()
        // Robolectric doesn't route the result by itself, so the result code and intent are handed
        // to MainActivity for the request it started.
        shadowOf(main).receiveResult(started, shadowOf(adv).resultCode, shadowOf(adv).resultIntent)

        // All four names start with "vase $s", yet only hit's name is suggested, so the filters
        // apply to suggestions as well.
        suggests(f, "vase $s", "vase $s")
        assertEquals(setOf(hit), ids(search(f, "vase $s")))
    }

    private fun pick(id: String) {
        val d = ShadowDialog.getLatestDialog() as CategParentDialog
        // An id absent from the list gives -1, and the wait below then times out.
        val i = d.listCateg.indexOfFirst { it.objectId == id }
        // Scrolling only requests a layout; the row's holder exists once the looper has run it,
        // hence the wait.
        d.rvCateg.scrollToPosition(i)
        var h: RecyclerView.ViewHolder? = null
        until { h = d.rvCateg.findViewHolderForAdapterPosition(i); h != null }
        h!!.itemView.findViewById<View>(R.id.iv_shadow_categ).performClick()
    }

    @Test
    fun tagChipListsOpenAnnoncesWithThatTag() {
        val tag = "tag$s"
        make("Tag", "title" to tag)
        val hit = annonce("with $s", 50, "tags" to JSONArray(listOf("x", tag)))
        annonce("archived $s", 50, "tags" to JSONArray(listOf(tag)), "isArchived" to true)
        annonce("without $s", 50, "tags" to JSONArray(listOf("x$s")))
        val f = searchTab()
        f.v<EditText>(R.id.et_search).setText(tag)
        val tags = f.v<RecyclerView>(R.id.rv_tags)
        until { texts(tags) == listOf(tag) }
        tags.getChildAt(0).performClick()
        val l = list(nextStarted(f.activity!!))
        assertEquals(tag, l.findViewById<TextView>(R.id.tv_title).text.toString())
        assertEquals(setOf(hit), ids(l))
    }

    @Test
    fun eachFilterNarrowsTheResults() {
        val r = rest("GET", "classes/Category?order=createdAt&limit=2").getJSONArray("results")
        val (cat, other) = List(2) { r.getJSONObject(it).getString("objectId") }
        // Each row below differs from base in one field, and all of them share the tag "ITEM $s".
        fun a(n: String, price: Int, c: String = cat, country: String = "Morocco", city: String = "Rabat") =
            annonce("item $s $n", price, "category" to pointer("Category", c), "country" to country, "locality" to city, "tags" to JSONArray(listOf("ITEM $s")))
        val c = a("c", 50, c = other)
        val k = a("k", 50, country = "Tunisia")
        val t = a("t", 50, city = "Fes")
        val max = a("max", 100)
        val min = a("min", 10)
        val all = setOf(a("base", 50), c, k, t, max, min)
        // Each filter is paired with the row it must drop; maxPrice 100 drops the row priced 100,
        // so the bounds are expected to be strict.
        val cases = listOf(
            Intent().putExtra("categ", cat) to c,
            Intent().putExtra("country", "Morocco") to k,
            Intent().putExtra("city", "Rabat") to t,
            Intent().putExtra("maxPrice", 100) to max,
            Intent().putExtra("minPrice", 10) to min)
        // For "search" the upper-case title must find the lower-case names, and for "tag" it must
        // find the shared tag; putExtra on the reused intent replaces the earlier type.
        for (type in listOf("search", "tag")) for ((i, gone) in cases) {
            assertEquals(all - gone, ids(list(i.putExtra("type", type).putExtra("title", "ITEM $s"))))
        }
    }

    @Test
    fun historyKeepsTheLastFiveMostRecentFirst() {
        var f = searchTab()
        for (n in 1..6) go(f, "h$n $s")
        // The lambda reads the variable f, so after f is reassigned it reads the new tab.
        val h = { texts(f.v(R.id.rv_search_history)) }
        until { h() == (6 downTo 2).map { "h$it $s" } }
        go(f, "h4 $s")
        val expected = listOf(4, 6, 5, 3, 2).map { "h$it $s" }
        until { h() == expected }
        // A fresh MainActivity must show the same history, so the history outlives the activity.
        tab.pause()
        f = searchTab()
        until { h() == expected }
    }
}
