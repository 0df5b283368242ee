/*
 * Shows the annonces of one parent category, loaded through Parse and narrowed to a single
 * subcategory that the user picks by tapping a name in a horizontal list or by swiping left or
 * right anywhere on the screen. onCreate wires both RecyclerViews and then starts two background
 * queries: one fills listCateg with the subcategories, the other fills listAnnonce. Every change
 * of selection goes through filterByCateg, which rebuilds listAnnonceFiltred from listAnnonce and
 * updates the title, the empty label and the list. selectedCateg is the shared state that the
 * swipe handler, the chip clicks and the chip highlighting all read and write.
 */
package com.obtero.istibdel.activity

import android.content.Context
import android.graphics.Color
import android.graphics.Typeface
import android.os.Bundle
import android.support.v7.app.AppCompatActivity
import android.support.v7.widget.GridLayoutManager
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.util.Log
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import com.obtero.istibdel.R
import com.obtero.istibdel.adapter.AnnonceAdapter
import com.obtero.istibdel.model.Annonce
import com.obtero.istibdel.model.Category
import com.parse.ParseQuery

import kotlinx.android.synthetic.main.activity_list_annonce_by_categ.*
import kotlin.math.abs

import uk.co.chrisjenx.calligraphy.CalligraphyContextWrapper

class ListAnnonceByCategActivity : AppCompatActivity() {
    val TAG = "ListAnnonceActivity"

    val context : Context = this

    var listAnnonce : MutableList<Annonce> = mutableListOf()
    /**
     * This is the list instance handed to AnnonceAdapter, so it is cleared and refilled in place;
     * assigning a new list here would leave the adapter showing the old one.
     */
    var listAnnonceFiltred : MutableList<Annonce> = mutableListOf()
    var title : String = ""
    var adapter : AnnonceAdapter? = null

    var listCateg : MutableList<Category> = mutableListOf()
    /**
     * Holds a name, not a Category, because selection and highlighting both compare by
     * Category.name.
     */
    var selectedCateg : String = ""

    private var categAdapter : CategAdapter?=null

    /**
     * x1 is recorded on ACTION_DOWN and x2 on ACTION_UP; their difference decides whether a swipe
     * happened.
     */
    var x1 : Float = 0.toFloat()
    var x2 : Float = 0.toFloat()

    /**
     * A gesture must travel more than this many pixels horizontally to count as a swipe; for
     * example, a touch going down at 600 and up at 150 gives deltaX -450, which qualifies.
     */
    val MIN_DISTANCE = 400
    var type : String = ""

    var categ : Category? = null

    override fun onCreate(savedInstanceState : Bundle?) {
        try {

            super.onCreate(savedInstanceState)
            setContentView(R.layout.activity_list_annonce_by_categ)

            iv_back.setOnClickListener {
                finish()
            }


            // Both queries filter on this parent, so it must be read before initListCateg and
            // initListAnnonce run.
            categ = intent.getParcelableExtra<Category?>("categ")

            if(title != null) tv_title.text = title

            rv_annonce.layoutManager = GridLayoutManager(context, 1)
            adapter = AnnonceAdapter(context, listAnnonceFiltred, 0)
            rv_annonce.adapter = adapter
            rv_annonce.setItemViewCacheSize(100)


            rv_categ.layoutManager = LinearLayoutManager(context, LinearLayoutManager.HORIZONTAL, false)
            categAdapter = CategAdapter(context, listCateg)
            rv_categ.adapter = categAdapter
            rv_categ.setItemViewCacheSize(100)

            initListCateg()
            initListAnnonce()
        } catch (e : Exception) {
            Log.e(TAG, e.message)
            finish()
        }

    }

    override fun attachBaseContext(newBase : Context) {
        super.attachBaseContext(CalligraphyContextWrapper.wrap(newBase))
    }

    fun initListAnnonce() {
        val query = ParseQuery.getQuery(Annonce::class.java)

        query.include("category")
        query.include("author")
        query.whereNotEqualTo("isArchived", true)
        query.whereNotEqualTo("remainingQuantity", 0)

        // The server narrows results only to the parent category; the split by subcategory happens
        // locally in filterByCateg.
        query.whereEqualTo("categoryParent", categ)

        query.findInBackground { list, e ->
            if (e == null) {
                // When the result is empty, listAnnonce keeps whatever it held before.
                if (list != null && list.isNotEmpty()) {
                    tv_empty.visibility = View.GONE
                    listAnnonce.clear()
                    listAnnonce.addAll(list)
                } else {
                    tv_empty.visibility = View.VISIBLE
                }

                // Reapplies the current selection so the visible list reflects the freshly loaded
                // data.
                filterByCateg(selectedCateg)
            } else {
                tv_empty.visibility = View.VISIBLE
                Log.e(TAG, e.message)
            }
        }
    }

    /**
     * Swipes are detected at dispatch level, so they are seen before the child views handle the
     * touch; the super call still delivers the event normally.
     */
    override fun dispatchTouchEvent(ev: MotionEvent?): Boolean {
        when (ev!!.action) {
            MotionEvent.ACTION_DOWN -> {
                x1 = ev.x
            }
            MotionEvent.ACTION_UP -> {
                x2 = ev.x
                val deltaX = x2 - x1

                if (abs(deltaX) > MIN_DISTANCE) {

                    // A leftward swipe moves to the next category and a rightward swipe to the
                    // previous one; with [A, B, C] and B selected, the loop stops at i_ = 2, so a
                    // left swipe picks C and a right swipe picks index 0, A.
                    if (deltaX < 0) {

                        // index just after the selected category
                        var i_ = 0
                        for (c in listCateg) {
                            i_++
                            if (c.name.equals(selectedCateg)) break
                        }
                        // With C, the last category, selected, i_ reaches 3, which equals the
                        // size, so nothing changes.
                        if(i_ < listCateg.size && i_ >= 0) {
                            // next
                            selectedCateg = listCateg[i_].name
                            filterByCateg(selectedCateg)
                            categAdapter?.notifyDataSetChanged()
                        }

                    } else {
                        // index just after the selected category
                        var i_ = 0
                        for (c in listCateg) {
                            i_++
                            if (c.name.equals(selectedCateg)) break
                        }

                        // prev
                        val i_v = i_ - 2

                        // At the first category i_v is -1, so the selection stays put.
                        if(i_v < listCateg.size && i_v >= 0) {
                            selectedCateg = listCateg[i_v].name
                            filterByCateg(selectedCateg)
                            categAdapter?.notifyDataSetChanged()
                        }
                    }
                }
            }
        }

        return super.dispatchTouchEvent(ev)
    }

    fun initListCateg() {
        val query = ParseQuery.getQuery(Category::class.java)

        // Fetches the subcategories, meaning categories whose parent is the passed category.
        query.whereEqualTo("parent", categ)

        query.findInBackground { data, e ->
            if (e == null) {
                data?.let {
                    if (data.isNotEmpty()) {
                        listCateg.clear()
                        listCateg.addAll(data)
                        // The last category starts out selected, and the annonces are refiltered
                        // for it whichever query finishes first.
                        selectedCateg = listCateg[listCateg.count() - 1].name
                        filterByCateg(selectedCateg)
                    }
                }

                // Runs even when no subcategories came back, so the chip list is redrawn either
                // way.
                categAdapter?.notifyDataSetChanged()
            } else {
                Log.e(TAG, e.message)
            }
        }
    }

    /**
     * An annonce matches only when its category name equals the selection exactly; the title also
     * shows that name.
     */
    fun filterByCateg(filer: String) {
        tv_title.text = filer
        listAnnonceFiltred.clear()
        listAnnonceFiltred.addAll(listAnnonce.filter { a ->
            a.category.name == filer
        })

        if(listAnnonceFiltred.isEmpty()) {
            tv_empty.visibility = View.VISIBLE
        } else {
            tv_empty.visibility = View.GONE
        }

        // adapter is set in onCreate before either query starts, so it is non-null by the time a
        // callback arrives here.
        adapter!!.notifyDataSetChanged()
    }


    /**
     * Declared inner so it can read and write selectedCateg and call filterByCateg on the
     * activity.
     */
    inner class CategAdapter(internal var context: Context, data: List<Category>) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

        internal var data: List<Category>? = data
        internal var inflater: LayoutInflater = LayoutInflater.from(this.context)
        lateinit var type: Typeface

        inner class MViewHolder(itemView: View): RecyclerView.ViewHolder(itemView) {
            lateinit var tvName: TextView
            init {
                tvName = itemView.findViewById(R.id.cat_name)
                tvName.setOnClickListener {
                    val item = data?.get(position)

                    selectedCateg = item!!.name
                    filterByCateg(selectedCateg)
                    // Redraws every chip so the old selection loses its highlight and the new one
                    // gains it.
                    notifyDataSetChanged()
                }
            }

        }

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
            val view = inflater.inflate(R.layout.item_categ_filter, parent, false)
            // The typeface is loaded here because onBindViewHolder uses the lateinit type, and a
            // holder is always created before it is bound.
            type = Typeface.createFromAsset(context.assets, "fonts/agcregular.ttf")
            return MViewHolder(view)
        }

        override fun getItemCount(): Int = data!!.size

        override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
            if (data != null) {
                val item = data!![position]
                val mHolder = holder as MViewHolder
                item?.let {
                    // Only the text color differs between the selected chip and the others; the
                    // text and typeface are set the same way in both branches.
                    if (it.name == selectedCateg) {
                        mHolder.tvName.text = it.name
                        mHolder.tvName.typeface = type
                        mHolder.tvName.setTextColor(Color.parseColor("#C70063"))
                    } else {
                        mHolder.tvName.text = it.name
                        mHolder.tvName.typeface = type
                        mHolder.tvName.setTextColor(Color.parseColor("#9B9B9B"))
                    }
                }
            }
        }

    }
}
