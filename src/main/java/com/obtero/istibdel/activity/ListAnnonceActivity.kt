/*
 * Shows a two-column grid of listings fetched from Parse, filtered according to the extras that
 * started the activity. onCreate reads those extras into fields, attaches an adapter that shares
 * the mutable listAnnonce list, and then calls initListAnnonce. That method builds a query whose
 * extra constraints depend on the type extra. Its background callback refills the shared list in
 * place and notifies the adapter, or shows the empty label when nothing comes back or the query
 * fails.
 */
package com.obtero.istibdel.activity

import android.content.Context
import android.os.Bundle
import android.support.v7.app.AppCompatActivity
import android.support.v7.widget.GridLayoutManager
import android.util.Log
import android.view.View
import com.obtero.istibdel.R
import com.obtero.istibdel.adapter.AnnonceAdapter
import com.obtero.istibdel.model.Annonce
import com.obtero.istibdel.model.Category
import com.parse.FindCallback
import com.parse.ParseException
import com.parse.ParseObject
import com.parse.ParseQuery
import kotlinx.android.synthetic.main.activity_list_annonce.*
import uk.co.chrisjenx.calligraphy.CalligraphyContextWrapper
import java.util.regex.Pattern

class ListAnnonceActivity : AppCompatActivity() {

    var title: String = ""
    var filterCateg: String = ""
    var filterCountry: String = ""
    var filterCity: String = ""
    /**
     * Zero means no bound. The price bounds are strict: min 100 and max 500 match only prices
     * above 100 and below 500.
     */
    var filterMaxPrice: Int = 0
    var filterMinPrice: Int = 0
    val TAG = "ListAnnonceActivity"
    val context: Context = this
    /**
     * The adapter holds this same list object, so the list is refilled in place rather than
     * replaced.
     */
    var listAnnonce : MutableList<Annonce> = ArrayList()
    var adapter: AnnonceAdapter? = null
    var type: String = ""
    var categ: Category? = null

    override fun onCreate(savedInstanceState: Bundle?) {

        // Any exception during setup, such as a missing title or type extra being assigned to a
        // non-null String, is logged and closes the activity.
        try {
            super.onCreate(savedInstanceState)
            setContentView(R.layout.activity_list_annonce)
            iv_back.setOnClickListener {
                finish()
            }
            title = intent.getStringExtra("title")
            type = intent.getStringExtra("type")
            // The "categ" key is read twice. The Parcelable value is used only in categ mode,
            // while the String value is a category object id used as a filter in tag and search
            // modes.
            categ = intent.getParcelableExtra("categ")
            if (intent.getStringExtra("categ") != null)
                filterCateg = intent.getStringExtra("categ")!!
            if (intent.getStringExtra("country") != null)
                filterCountry = intent.getStringExtra("country")!!
            if (intent.getStringExtra("city") != null)
                filterCity = intent.getStringExtra("city")!!
            filterMaxPrice = intent.getIntExtra("maxPrice", 0)
            filterMinPrice = intent.getIntExtra("minPrice", 0)
            if (title != null) {
                tv_title.text = title
            }
            rv_annonce.layoutManager = GridLayoutManager(context, 2)
            adapter = AnnonceAdapter(context, listAnnonce, 0)
            rv_annonce.setAdapter(adapter)
            initListAnnonce()
        } catch (e: Exception) {
            Log.e(TAG, e.message)
            finish()
        }
    }

    /**
     * Wraps the base context with Calligraphy so that its font attributes are applied to this
     * activity's views.
     */
    override fun attachBaseContext(newBase: Context) {
        super.attachBaseContext(CalligraphyContextWrapper.wrap(newBase))
    }


    fun initListAnnonce() {
        val annonceQuery = ParseQuery.getQuery(Annonce::class.java)
        // A not-equal constraint also matches objects where the field is missing, so unset
        // isArchived or remainingQuantity values still pass.
        annonceQuery.whereNotEqualTo("isArchived", true)
        annonceQuery.whereNotEqualTo("remainingQuantity", 0)
        // Fetches the author pointer together with each result.
        annonceQuery.include("author")
        // A type other than these three keeps only the base constraints above.
        when (type) {
            "categ" -> annonceQuery.whereEqualTo("category", categ)
            "tag" -> {
                // Against an array field, an equality constraint matches listings whose tags
                // contain the title.
                annonceQuery.whereEqualTo("tags", title)
                if (filterCateg.length > 0) {
                    // Builds a pointer from the id alone, so no fetch is needed to compare the
                    // category.
                    annonceQuery.whereEqualTo("category", ParseObject.createWithoutData(Category::class.java, filterCateg))
                }
                if (filterCountry.length > 0) {
                    annonceQuery.whereEqualTo("country", filterCountry)
                }
                if (filterCity.length > 0) {
                    annonceQuery.whereEqualTo("locality", filterCity)
                }
                if (filterMaxPrice > 0) {
                    annonceQuery.whereLessThan("price", filterMaxPrice)
                }
                if (filterMinPrice > 0) {
                    annonceQuery.whereGreaterThan("price", filterMinPrice)
                }
            }
            "search" -> {
                // The search text is matched literally, case-insensitive
                annonceQuery.whereMatches("name", "(" + Pattern.quote(title) + ")", "i")
                if (filterCateg.length > 0 && filterCateg != "") {
                    annonceQuery.whereEqualTo("category", ParseObject.createWithoutData(Category::class.java, filterCateg))
                }
                if (filterCountry.length > 0 && filterCountry != "") {
                    annonceQuery.whereEqualTo("country", filterCountry)
                }
                if (filterCity.length > 0 && filterCity != "") {
                    annonceQuery.whereEqualTo("locality", filterCity)
                }
                if (filterMaxPrice > 0) {
                    annonceQuery.whereLessThan("price", filterMaxPrice)
                }
                if (filterMinPrice > 0) {
                    annonceQuery.whereGreaterThan("price", filterMinPrice)
                }
            }
        }


        annonceQuery.findInBackground(object : FindCallback<Annonce> {
            override fun done(objects: MutableList<Annonce>?, e: ParseException?) {
                if (e == null) {
                    // A successful but empty result shows the empty label and leaves the shared
                    // list unchanged.
                    if (objects != null && !objects.isEmpty()) {
                        tv_empty.visibility = View.GONE
                        listAnnonce.clear()
                        listAnnonce.addAll(objects)
                    } else {
                        tv_empty.visibility = View.VISIBLE
                    }
                    adapter?.notifyDataSetChanged()
                } else {
                    tv_empty.visibility = View.VISIBLE
                    Log.e(TAG, e.message)
                }
            }
        })
    }
}
