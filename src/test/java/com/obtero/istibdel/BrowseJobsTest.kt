/*
 * Robolectric tests that drive the browsing screens against the Parse backend. Each test first
 * creates its own users, categories, annonces and comments through the REST helpers. It then
 * builds activities, uses until to wait for asynchronous loads, and checks lists, view texts,
 * started intents and the rows saved on the server. The helpers keep no state of their own. The
 * only state shared between tests is IstibdelApplication.listFavoriteObject, which the favourite
 * tests fill, clear and reload. Because other objects may already sit on the same server, results
 * are narrowed to a test's own object ids before they are compared.
 */
package com.obtero.istibdel

import android.Manifest.permission.ACCESS_FINE_LOCATION
import android.Manifest.permission.CALL_PHONE
import android.Manifest.permission.WRITE_EXTERNAL_STORAGE
import android.app.Activity
import android.content.Intent
import android.location.Location
import android.location.LocationManager
import android.net.Uri
import android.os.Parcelable
import android.provider.MediaStore
import android.support.v4.view.ViewPager
import android.support.v7.widget.RecyclerView
import android.view.MotionEvent
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import com.google.android.gms.maps.GoogleMap
import com.google.android.gms.maps.SupportMapFragment
import com.obtero.istibdel.activity.AnnonceDetailsActivity
import com.obtero.istibdel.activity.ImageViewer
import com.obtero.istibdel.activity.ListAnnonceByCategActivity
import com.obtero.istibdel.activity.MainActivity
import com.obtero.istibdel.activity.NotifActivity
import com.obtero.istibdel.fragment.CategFragment
import com.obtero.istibdel.fragment.HomeFragment
import com.obtero.istibdel.fragment.ListFavoriteFragment
import com.obtero.istibdel.model.Annonce
import com.obtero.istibdel.model.Category
import com.parse.ParseQuery
import com.parse.ParseUser
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import java.io.ByteArrayOutputStream
import java.net.URLEncoder

@RunWith(RobolectricTestRunner::class)
class BrowseJobsTest {
    /**
     * Runs a GET with the where clause URL-encoded as a query parameter and returns the results
     * array; the caller passes the where object as JSON text, such as a username match.
     */
    private fun find(path: String, where: String) = rest("GET", path + "?where=" + URLEncoder.encode(where, "UTF-8")).getJSONArray("results")
    /**
     * Looks up the user whose username is the phone that newUser returned; getJSONObject(0) throws
     * JSONException if no user matched.
     */
    private fun userId(phone: String) = find("users", "{\"username\":\"$phone\"}").getJSONObject(0).getString("objectId")
    /**
     * POSTs the fields as a new object of class cls and returns the objectId the server assigns.
     */
    private fun create(cls: String, fields: JSONObject) = rest("POST", "classes/$cls", fields).getString("objectId")
    /**
     * mapOf keeps the last value for a repeated key, so a later pair replaces an earlier one;
     * annonce relies on this to let its extra fields override the defaults, e.g.
     * "remainingQuantity" to 0 replaces the default 2.
     */
    private fun fields(vararg kv: Pair<String, Any>) = JSONObject(mapOf(*kv))

    /** An open annonce by the author, as the app would save it, with the given fields over the defaults. */
    private fun annonce(author: String, name: String, vararg more: Pair<String, Any>) = create("Annonce", fields(
            "name" to name, "author" to pointer("_User", author), "price" to 150, "remainingQuantity" to 2,
            "annonceDescription" to "d", "images" to JSONArray().put("http://127.0.0.1:9/$name.jpg"), *more))

    /**
     * Builds a GeoPoint pair with a fixed longitude, so two annonces differ in distance only by
     * latitude: with the device at -45.1, an annonce at -45.1 is nearer than one at -45.2.
     */
    private fun at(lat: Double) = "location" to JSONObject().put("__type", "GeoPoint").put("latitude", lat).put("longitude", 170.4)
    /**
     * Fetches the annonce with its author included and passes it to the details screen as the
     * annonce extra, the way a list row would; it returns the controller so tests can also pause
     * and stop the activity.
     */
    private fun details(id: String) = Robolectric.buildActivity(AnnonceDetailsActivity::class.java, Intent()
            .putExtra("annonce", ParseQuery.getQuery(Annonce::class.java).include("author").get(id) as Parcelable)).setup()

    /**
     * Starts MainActivity on the pager page given by the position extra, page 4 unless the caller
     * asks for another.
     */
    private fun main(position: Int = 4) = Robolectric.buildActivity(MainActivity::class.java, Intent().putExtra("position", position)).setup()

    /**
     * Takes the first fragment of type F that MainActivity's fragment manager holds; first()
     * throws NoSuchElementException if that fragment has not been added.
     */
    private inline fun <reified F> fragment(a: Activity) = (a as MainActivity).supportFragmentManager.fragments.filterIsInstance<F>().first()

    /**
     * Returns the drawable resource id Robolectric recorded when the drawable was created, which
     * is how the tests tell a selected icon from a plain one.
     */
    private fun icon(v: ImageView) = shadowOf(v.drawable).createdFromResId
    /**
     * RecyclerView only has view holders for positions that are laid out, so the row is scrolled
     * to and then awaited before its item view is returned.
     */
    private fun row(rv: RecyclerView, i: Int): View {
        rv.scrollToPosition(i)
        until { rv.findViewHolderForAdapterPosition(i) != null }
        return rv.findViewHolderForAdapterPosition(i)!!.itemView
    }

    /**
     * Waits until the home list holds the annonce, then uses its index in listAnnonce as the
     * adapter position, which assumes the list and the adapter keep the same order.
     */
    private fun homeRow(a: Activity, id: String): View {
        val home = fragment<HomeFragment>(a)
        until { home.listAnnonce.any { it.objectId == id } }
        return row(home.view!!.findViewById(R.id.rv_annonce), home.listAnnonce.indexOfFirst { it.objectId == id })
    }

    /**
     * Keeps only the given ids, in the list's order, so annonces already on the server don't
     * affect comparisons; e.g. [z, far, near] with mine = near, far gives [far, near].
     */
    private fun ids(list: List<Annonce>, vararg mine: String) = list.map { it.objectId }.filter { it in mine }
    /**
     * A pointer to a Category object, in the form the category, categoryParent and parent fields
     * hold it.
     */
    private fun cat(id: String) = pointer("Category", id)
    private fun text(v: View, id: Int) = v.findViewById<TextView>(id).text.toString()
    private fun click(a: Activity, id: Int) = a.findViewById<View>(id).performClick()
    private fun visible(a: Activity, id: Int) = a.findViewById<View>(id).visibility == View.VISIBLE

    @Test
    fun mainTabsBellPositionAndResults() {
        val me = newUser()
        ParseUser.logIn(me, me)
        // Starts on page 3 and waits for the pager and the search icon to reflect it; tapping the
        // category tab must then move to page 1 and swap which icon is selected.
        val a = main(3).get()
        until { a.pager!!.currentItem == 3 && icon(a.ivSearch!!) == R.drawable.ic_search_selected }
        click(a, R.id.rl_categorie)
        assertEquals(1, a.pager!!.currentItem)
        assertEquals(listOf(R.drawable.ic_category_selected, R.drawable.ic_search), listOf(icon(a.ivCateg!!), icon(a.ivSearch!!)))

        click(a, R.id.rl_add)
        // The first row of the picked-images list holds the add-picture button; the activity it
        // starts for a result is answered with a camera file path list, which must end up in
        // listPickedImage.
        row(a.addAnnonceFragment.rvImagePicked!!, 0).findViewById<View>(R.id.iv_add_pic).performClick()
        shadowOf(a).receiveResult(shadowOf(a).nextStartedActivityForResult.intent, Activity.RESULT_OK, Intent()
                .putStringArrayListExtra("com.sandrios.sandriosCamera.camera_video_file_path", arrayListOf("file:///tmp/p.jpg")))
        assertEquals(listOf("file:///tmp/p.jpg"), a.addAnnonceFragment.listPickedImage)

        click(a, R.id.iv_notif)
        assertEquals(NotifActivity::class.java.name, nextStarted(a).component!!.className)
    }

    @Test
    fun homeListsNewestFirstAndTheFilterReorders() {
        // far is created after near, so newest-first order puts far ahead of near until the
        // nearest filter runs.
        val me = userId(newUser())
        val near = annonce(me, "near", at(-45.1))
        val far = annonce(me, "far", at(-45.2))
        val home = fragment<HomeFragment>(main().get())
        until { ids(home.listAnnonce, near, far) == listOf(far, near) }
        // Location permission and a GPS fix at near's coordinates are set before the filter dialog
        // opens, so the nearest option measures from there: near is 0 away and far 0.1 degree of
        // latitude further.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(ACCESS_FINE_LOCATION)
        shadowOf(home.context!!.getSystemService(LocationManager::class.java))
                .simulateLocation(Location(LocationManager.GPS_PROVIDER).apply { latitude = -45.1; longitude = 170.4 })
        home.view!!.findViewById<View>(R.id.iv_filter).performClick()
        ShadowDialog.getLatestDialog().findViewById<View>(R.id.tv_nearest).performClick()
        until { ids(home.listAnnonce, near, far) == listOf(near, far) }
    }

    @Test
    fun categoriesOpenSubCategoriesAndTheirAnnonces() {
        val me = userId(newUser())
        // The nanoTime suffix keeps the parent's name distinct from categories already on the
        // server; range 0 gives it a value for the range-order check below.
        val parent = create("Category", fields("name" to "P" + System.nanoTime(), "range" to 0))
        val subs = (1..3).map { create("Category", fields("name" to "S$it-$parent", "parent" to cat(parent))) }
        // Only the first two of the three sub-categories get an annonce, so the third is the empty
        // case; inSub maps each of those two ids to a one-element list of annonce ids.
        val inSub = subs.take(2).associateWith { listOf(annonce(me, "a", "category" to cat(it), "categoryParent" to cat(parent))) }

        val main = main(1).get()
        val categ = fragment<CategFragment>(main)
        until { categ.categs.any { it.objectId == parent } }
        // Categories that have a range must arrive sorted by it; those without a range are left
        // out of the check.
        val ranges = categ.categs.filter { it.has("range") }.map { it.range }
        assertEquals(ranges.sorted(), ranges)
        val r = row(categ.view!!.findViewById(R.id.rv_categ_categ), categ.categs.indexOfFirst { it.objectId == parent })
        // The count on the parent's row covers annonces across its sub-categories, 1 + 1 = 2 here.
        assertEquals("2 إعلان", text(r, R.id.tv_nb_annonce_categ))
        r.findViewById<View>(R.id.iv_shadow_categ).performClick()

        // The category tap starts ListAnnonceByCategActivity, and the test builds that activity
        // from the intent the main activity started.
        val list = Robolectric.buildActivity(ListAnnonceByCategActivity::class.java, nextStarted(main)).setup().get()
        // Checks that sub-category i is selected, that the filtered list holds just that
        // sub-category's annonces, and that the empty view shows exactly when it has none.
        fun shows(i: Int) {
            val sub = list.listCateg[i]
            val expected = inSub[sub.objectId] ?: listOf()
            assertEquals(listOf(sub.name, expected), listOf(list.selectedCateg, list.listAnnonceFiltred.map { it.objectId }))
            assertEquals(expected.isEmpty(), visible(list, R.id.tv_empty))
        }
        // With three sub-categories and both annonces loaded, the last sub-category is selected,
        // and it has no annonce.
        until { list.listCateg.size == 3 && list.listAnnonce.size == 2 }
        shows(2)
        // the categories arriving after the annonces select and show the last one
        list.selectedCateg = ""
        list.filterByCateg("")
        list.initListCateg()
        // Waits for the category load to pick a selection again, and checks that the title shows
        // it.
        until { list.selectedCateg != "" }
        assertEquals(list.selectedCateg, text(list.window.decorView, R.id.tv_title))
        shows(2)
        // A horizontal drag from x 0 to x 500 at the same height moves the selection from index 2
        // to 1; tapping the first category row then selects index 0.
        list.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 0f, 100f, 0))
        list.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 500f, 100f, 0))
        shows(1)
        row(list.findViewById(R.id.rv_categ), 0).performClick()
        shows(0)
    }

    @Test
    fun detailsFromAListRow() {
        // The user's adresse is what the details screen shows as the author's location.
        val phone = newUser(fields("adresse" to "Riyadh"))
        val id = annonce(userId(phone), "bike", "annonceDescription" to "red bike", "status" to "new", "locality" to "Jeddah",
                "tags" to JSONArray().put("t1").put("t2"), "images" to JSONArray().put("http://127.0.0.1:9/1").put("http://127.0.0.1:9/2"), at(21.5))
        val a = main().get()
        // Tapping a home row starts the details activity and also raises the annonce's viewCount
        // on the server from unset to 1.
        homeRow(a, id).findViewById<View>(R.id.iv_shadow).performClick()
        val intent = nextStarted(a)
        until { rest("GET", "classes/Annonce/$id").optInt("viewCount") == 1 }

        // The details screen is built from the intent the row tap produced, so it shows the
        // annonce as the list passed it.
        val d = Robolectric.buildActivity(AnnonceDetailsActivity::class.java, intent).setup().get()
        val shown = listOf(R.id.tv_title, R.id.tv_price, R.id.tv_annonce_quantite, R.id.tv_annonce_adresse, R.id.tv_annonce_detail,
                R.id.tv_annonce_status, R.id.tv_author_name, R.id.tv_author_location).map { text(d.window.decorView, it) }
        // The price is shown with a currency suffix, the author by pseudo (p followed by the
        // phone, as newUser makes it), and the address from the annonce's locality.
        assertEquals(listOf("bike", "150 ريال", "2", "Jeddah", "red bike", "new", "p$phone", "Riyadh"), shown)
        assertEquals(2, d.findViewById<RecyclerView>(R.id.rv_tags).adapter!!.itemCount)
        val pager = d.findViewById<ViewPager>(R.id.viewpager)
        assertEquals(2, pager.adapter!!.count)
        // ViewPager creates its page views only after layout, so the test waits for a child before
        // tapping the first image, which must open ImageViewer with the first URL.
        until { pager.childCount > 0 }
        pager.getChildAt(0).performClick()
        val viewer = nextStarted(d)
        assertEquals(listOf(ImageViewer::class.java.name, "http://127.0.0.1:9/1"), listOf(viewer.component!!.className, viewer.getStringExtra("imageURL")))
        var map: GoogleMap? = null
        (d.supportFragmentManager.findFragmentById(R.id.map) as SupportMapFragment).getMapAsync { map = it }
        assertEquals(21.5, map!!.markers.single().position.latitude, 0.0)

        // Both permissions are granted up front, so the call and share taps act at once instead of
        // asking.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(CALL_PHONE, WRITE_EXTERNAL_STORAGE)
        click(d, R.id.iv_call)
        assertEquals("tel:$phone", nextStarted(d).data.toString())
        // An output stream is registered for the media image URI with id 1, so the share flow can
        // write an image through the content resolver under Robolectric.
        shadowOf(d.contentResolver).registerOutputStream(Uri.withAppendedPath(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "1"), ByteArrayOutputStream())
        click(d, R.id.iv_share)
        val share = nextStarted(d)
        assertEquals(Intent.ACTION_SEND, share.action)
        // The share text must end with a link built from the annonce id.
        assertTrue(share.getStringExtra(Intent.EXTRA_TEXT).endsWith(" https://share.example/annonces/$id"))
    }

    @Test
    fun commentsLoadWithAuthorsAndANewOneIsSaved() {
        val seller = newUser()
        val id = annonce(userId(seller), "lamp")
        val other = newUser()
        // The comment is saved directly by a second user, so its author differs from the seller
        // who views it.
        create("Comment", fields("content" to "hello", "annonce" to pointer("Annonce", id), "author" to pointer("_User", userId(other))))
        ParseUser.logIn(seller, seller)
        val d = details(id).get()
        val rv = d.findViewById<RecyclerView>(R.id.rv_comments)
        until { rv.adapter!!.itemCount == 1 }
        assertEquals("p$other", text(row(rv, 0), R.id.tv_author_name))
        d.findViewById<TextView>(R.id.et_message).text = "is it new?"
        // Sending adds the comment to the list at once as row 1; the server save is awaited
        // separately below.
        click(d, R.id.iv_send_message)
        assertEquals("is it new?", text(row(rv, 1), R.id.tv_msg_content))
        // the seller's own comment gets the owner row, the visitor's the other
        assertEquals(listOf(1, 0), (0..1).map { rv.adapter!!.getItemViewType(it) })
        // The where clause embeds the annonce pointer JSON, so exactly one saved comment with the
        // sent content must match.
        until { find("classes/Comment", "{\"annonce\":${pointer("Annonce", id)},\"content\":\"is it new?\"}").length() == 1 }
    }

    @Test
    fun favouritesFromARowAndTheDetailsListedInTheProfile() {
        val phone = newUser()
        val x = annonce(userId(phone), "x")
        val y = annonce(userId(phone), "y")
        ParseUser.logIn(phone, phone)
        val a = main().get()
        // The heart on the home row puts the id into the shared favourite list and switches its
        // icon to the selected one.
        val like = homeRow(a, x).findViewById<ImageView>(R.id.iv_like)
        like.performClick()
        assertTrue(x in IstibdelApplication.listFavoriteObject && icon(like) == R.drawable.ic_like_selected)
        click(details(y).get(), R.id.iv_like)
        assertTrue(y in IstibdelApplication.listFavoriteObject)

        // Opening the profile and then its favourites tab shows a ListFavoriteFragment among
        // profileFragment's child fragments, and it must list both annonces liked from the two
        // screens.
        click(a, R.id.rl_profile)
        click(a, R.id.iv_favorite)
        val favs = (a as MainActivity).profileFragment.childFragmentManager.fragments.filterIsInstance<ListFavoriteFragment>().first()
        until { ids(favs.listAnnonce, x, y).toSet() == setOf(x, y) }
        // Tapping the same row's heart again removes x from the favourite list.
        like.performClick()
        assertFalse(x in IstibdelApplication.listFavoriteObject)
    }

    @Test
    fun favouritesSurviveARestartWhicheverScreenSavedThem() {
        val x = annonce(userId(newUser()), "x")
        val y = annonce(userId(newUser()), "y")
        val main = main()
        homeRow(main.get(), x).findViewById<View>(R.id.iv_like).performClick()
        // The screen is paused and stopped, as when it leaves the foreground; restart then empties
        // the in-memory list, so x comes back only if it was stored and reloaded.
        main.pause().stop()
        restart()
        assertTrue(x in IstibdelApplication.listFavoriteObject)

        val d = details(y)
        click(d.get(), R.id.iv_like)
        d.pause().stop()
        restart()
        // Saving y from the details screen must not lose x, which was saved earlier from the home
        // screen.
        assertTrue(x in IstibdelApplication.listFavoriteObject && y in IstibdelApplication.listFavoriteObject)
    }

    /**
     * Empties the in-memory favourite list and runs Application.onCreate again, so anything in the
     * list afterwards came from what onCreate loads.
     */
    private fun restart() {
        IstibdelApplication.listFavoriteObject.clear()
        RuntimeEnvironment.getApplication().onCreate()
    }

    @Test
    fun listsLeaveOutArchivedAndSoldOut() {
        val me = userId(newUser())
        val parent = create("Category", fields("name" to "P" + System.nanoTime()))
        val sub = create("Category", fields("name" to "S$parent", "parent" to cat(parent)))
        val categ = arrayOf("category" to cat(sub), "categoryParent" to cat(parent))
        // Three annonces share one sub-category: one open, one archived, and one sold out with
        // remainingQuantity 0; each overrides a single default.
        val all = arrayOf(annonce(me, "open", *categ), annonce(me, "archived", *categ, "isArchived" to true),
                annonce(me, "soldout", *categ, "remainingQuantity" to 0))
        val home = fragment<HomeFragment>(main().get())
        until { ids(home.listAnnonce, *all).isNotEmpty() }
        // The home list must drop both the archived and the sold-out annonce.
        assertEquals(listOf(all[0]), ids(home.listAnnonce, *all))

        // The list is opened for the parent category, while the annonces sit in its sub-category.
        val list = Robolectric.buildActivity(ListAnnonceByCategActivity::class.java,
                Intent().putExtra("categ", ParseQuery.getQuery(Category::class.java).get(parent) as Parcelable)).setup().get()
        until { list.listAnnonceFiltred.isNotEmpty() }
        assertEquals(listOf(all[0]), list.listAnnonceFiltred.map { it.objectId })

        // All three ids are put straight into the favourite list; the favourites fragment,
        // attached beside home and set menu-visible, keeps the sold-out annonce but drops the
        // archived one.
        IstibdelApplication.listFavoriteObject.addAll(all)
        val favs = ListFavoriteFragment()
        home.fragmentManager!!.beginTransaction().add(favs, null).commitNow()
        favs.setMenuVisibility(true)
        until { ids(favs.listAnnonce, *all).isNotEmpty() }
        assertEquals(setOf(all[0], all[2]), ids(favs.listAnnonce, *all).toSet())
    }

    /** Shown: exchange, proposition, comment box, map; then whether exchange is enabled, and its text. */
    private fun buttons(id: String) = details(id).get().let { d ->
        listOf(R.id.tv_annonce_exchange, R.id.iv_send_purshase, R.id.rl_new_comment_content, R.id.map).map { visible(d, it) } +
                d.findViewById<View>(R.id.tv_annonce_exchange).isEnabled + text(d.window.decorView, R.id.tv_annonce_exchange)
    }

    @Test
    fun ownerAndGuestSeeTheButtonsTheyMay() {
        // Each buttons() call opens a new details screen, so the login state at the moment of the
        // call decides what shows.
        val phone = newUser()
        val swap = annonce(userId(phone), "swap", "isExchange" to true)
        val sale = annonce(userId(phone), "sale")
        val yes = "أقبل الاستبدال"
        // A guest sees none of the four views, though the exchange label stays enabled.
        ParseUser.logOut()
        assertEquals(listOf(false, false, false, false, true, yes), buttons(swap))
        // The owner sees the exchange label and the comment box but no purchase button, and the
        // label is disabled.
        ParseUser.logIn(phone, phone)
        assertEquals(listOf(true, false, true, false, false, yes), buttons(swap))
        val other = newUser()
        // Another user sees exchange, purchase and comments with the label enabled; for a sale
        // annonce the label shows its other text and is disabled. The map stays hidden in every
        // case.
        ParseUser.logIn(other, other)
        assertEquals(listOf(true, true, true, false, true, yes), buttons(swap))
        assertEquals(listOf(true, true, true, false, false, "لا أقبل الاستبدال"), buttons(sale))
    }
}
