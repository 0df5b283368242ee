/*
 * A search screen fragment. Each edit of the search field fires two background Parse queries: one
 * fills a vertical list of matching listing names and one fills a horizontal row of tag titles. A
 * reply is applied only if the field still holds the text it was asked for. Submitting from the
 * icon or the keyboard action opens ListAnnonceActivity with the text and the current filters.
 * Filters arrive from AdvancedSearchActivity in onActivityResult and rerun the queries. History is
 * read from activity preferences as JSON in onCreateView and written back in onPause, so onCreate
 * must first set up the preferences and editor.
 */
package com.obtero.istibdel.fragment

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.graphics.Typeface
import android.os.Bundle
import android.support.v4.app.Fragment
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.text.Editable
import android.text.TextWatcher
import android.util.Log
import android.view.KeyEvent
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.TextView

import com.google.gson.Gson
import com.obtero.istibdel.R
import com.obtero.istibdel.activity.AdvancedSearchActivity
import com.obtero.istibdel.activity.ListAnnonceActivity
import com.obtero.istibdel.activity.MainActivity
import com.obtero.istibdel.adapter.TagAdapter
import com.obtero.istibdel.model.Annonce
import com.obtero.istibdel.model.Category
import com.obtero.istibdel.model.Tag
import com.parse.FindCallback
import com.parse.ParseException
import com.parse.ParseObject
import com.parse.ParseQuery

import java.util.regex.Pattern

class SearchFragment : Fragment() {

    private val TAG = "SearchFragment"
    private var autoCompleteAdapter: AutoCompleteAdapter? = null
    private var searchHistoryAdapter: SearchHistoryAdapter? = null
    private var tagAdapter: TagAdapter? = null
    private var tvAutoComplete: TextView? = null
    private var tvSearchHistory: TextView? = null
    private var etSearch: EditText? = null
    private var ivSearch: ImageView? = null
    lateinit var type: Typeface
    /**
     * Filter values sent with every query and search; an empty string means the field is not
     * filtered.
     */
    private var filterCateg = ""
    private var filterCity = ""
    private var filterCountry = ""
    /**
     * Zero, the default, means no price bound; any positive value becomes a strict bound in
     * getListAutoComplete.
     */
    private var filterMaxPrice = 0
    private var filterMinPrice = 0
    private var shared: SharedPreferences? = null
    private var editor: SharedPreferences.Editor? = null
    private lateinit var rvTags: RecyclerView
    lateinit var rlAdvancedSearch: RelativeLayout
    /**
     * These three lists are handed to the adapters as the same objects, so they are cleared and
     * refilled in place, never reassigned. Otherwise the adapters would keep showing stale lists.
     */
    private var tags = mutableListOf<String>()
    private var listSearchHistory = mutableListOf<String>()
    private var listAutoComplete = mutableListOf<String>()
    /**
     * Request code for opening the advanced search screen.
     */
    val REQUEST_ADVANCED_SEARCH = 144


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        (activity as MainActivity).searchFragment = this
        // Per-activity preferences file; the editor created next is kept and reused by every save
        // in onPause.
        shared = activity?.getPreferences(Context.MODE_PRIVATE)
        editor = shared?.edit()
    }


    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val view = inflater.inflate(R.layout.fragment_search, container, false)

        // One font loaded from assets and set on each text view below.
        type = Typeface.createFromAsset(context?.assets, "fonts/agcregular.ttf")

        val tvAdvanced = view?.findViewById(R.id.tv_advanced_search) as TextView
        tvAdvanced.typeface = type

        val tv = view?.findViewById(R.id.tv_search_history) as TextView
        tv.typeface = type

        etSearch = view?.findViewById(R.id.et_search) as EditText
        etSearch!!.typeface = type


        ivSearch = view?.findViewById(R.id.iv_search) as ImageView
        tvAutoComplete = view?.findViewById(R.id.tv_auto_complete) as TextView
        tvAutoComplete!!.typeface = type
        tvSearchHistory = view?.findViewById(R.id.tv_search_history) as TextView

        // The autocomplete header stays hidden until a query returns at least one name.
        tvAutoComplete?.visibility = View.GONE


        var manager = LinearLayoutManager(context, LinearLayoutManager.HORIZONTAL, false)
        // With a horizontal layout, stacking from the end fills the tag row from its end side when
        // there are too few tags to fill it.
        manager.stackFromEnd = true
        (view?.findViewById(R.id.rv_tags) as RecyclerView).layoutManager = manager
        tagAdapter = TagAdapter(context!!, tags, true)
        (view?.findViewById(R.id.rv_tags) as RecyclerView).adapter = tagAdapter


        autoCompleteAdapter = AutoCompleteAdapter(context!!, listAutoComplete)
        (view?.findViewById(R.id.rv_auto_conplite) as RecyclerView).layoutManager = LinearLayoutManager(context)
        (view?.findViewById(R.id.rv_auto_conplite) as RecyclerView).adapter = autoCompleteAdapter


        // The history adapter gets the search field so that a tapped entry can be put back into
        // it.
        searchHistoryAdapter = SearchHistoryAdapter(context!!, listSearchHistory, etSearch!!)
        (view?.findViewById(R.id.rv_search_history) as RecyclerView).layoutManager = LinearLayoutManager(context)
        (view?.findViewById(R.id.rv_search_history) as RecyclerView).adapter = searchHistoryAdapter


        // History is restored before the listeners below are attached, so loading it starts no
        // queries.
        initListSearchHistory()
        searchHistoryAdapter?.notifyDataSetChanged()



        ivSearch?.setOnClickListener(object : View.OnClickListener {
            override fun onClick(p0: View?) {
                // Blank or whitespace-only text starts no search.
                if (etSearch!!.text.toString().trim().length > 0){
                    searchAction()
                }
            }

        })


        etSearch?.addTextChangedListener(object : TextWatcher {
            override fun afterTextChanged(s: Editable) {
                onTextChangeAction(s.toString())
            }

            override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {}
            override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {}
        })



        etSearch?.setOnEditorActionListener(object : TextView.OnEditorActionListener {
            override fun onEditorAction(p0: TextView?, p1: Int, p2: KeyEvent?): Boolean {
                // Returning false for blank text leaves the key to the editor's default handling.
                var actionHandled = false
                if (etSearch!!.text.toString().trim().length > 0){
                    searchAction()
                    actionHandled = true
                }
                return actionHandled
            }

        })

        (view?.findViewById(R.id.rl_advanced_search) as RelativeLayout).setOnClickListener(object : View.OnClickListener {
            override fun onClick(p0: View?) {
                var intent = Intent(context, AdvancedSearchActivity::class.java)
                // Started from the fragment, so the result comes back to this fragment's
                // onActivityResult.
                startActivityForResult(intent, REQUEST_ADVANCED_SEARCH)
            }
        })

        return view
    }


    fun onTextChangeAction(s: String){
        // Each non-blank edit starts two separate background queries. A reply for text no longer in
        // the field is dropped, so a slow reply for older text cannot replace a newer one.
        if (s.trim().length > 0){
            getListTag(s.trim())
            getListAutoComplete(s.trim(), filterCateg, filterCountry, filterCity, filterMaxPrice, filterMinPrice)
        }else {
            // Blank text clears both lists and the header at once, without waiting on any query.
            listAutoComplete.clear()
            tags.clear()
            autoCompleteAdapter?.notifyDataSetChanged()
            tagAdapter?.notifyDataSetChanged()
            tvAutoComplete?.visibility = View.GONE
        }
    }


    fun searchAction(){
        // Most recent search first, at most five entries
        if (listSearchHistory.contains(etSearch!!.text.toString().trim())){
            listSearchHistory.remove(etSearch!!.text.toString().trim())
        }
        listSearchHistory.add(0, etSearch!!.text.toString().trim())
        if (listSearchHistory.size > 5){
            listSearchHistory.removeAt(5)
        }
        searchHistoryAdapter?.notifyDataSetChanged()

        // The history change made here is stored only in onPause.
        var intent = Intent(context, ListAnnonceActivity::class.java)
        intent.putExtra("type", "search")
        intent.putExtra("title", etSearch?.text.toString().trim())
        intent.putExtra("categ", filterCateg)
        intent.putExtra("country", filterCountry)
        intent.putExtra("city", filterCity)
        intent.putExtra("maxPrice", filterMaxPrice)
        intent.putExtra("minPrice", filterMinPrice)
        context!!.startActivity(intent)
    }


    fun getListAutoComplete(s: String, categ: String, country: String, city: String, maxPrice: Int, minPrice: Int){
        var query = ParseQuery.getQuery(Annonce::class.java)
        query.include("author")
        // Pattern.quote makes characters such as a dot or a bracket match literally. The "i" flag
        // makes the match case-insensitive, and a name matches if it contains the text anywhere.
        query.whereMatches("name", "(" + Pattern.quote(s) + ")", "i")
        query.whereNotEqualTo("isArchived", true)
        // The category is compared as a pointer built from the object id alone, with no fetch.
        if (categ.length > 0 && categ != ""){
            query.whereEqualTo("category", ParseObject.createWithoutData(Category::class.java, categ))
        }
        if (country.length > 0 && country != ""){
            query.whereEqualTo("country", country)
        }
        if (city.length > 0 && city != ""){
            query.whereEqualTo("locality", city)
        }
        // Both bounds are strict: with maxPrice 100, a listing priced exactly 100 is left out.
        if (maxPrice > 0){
            query.whereLessThan("price", maxPrice)
        }
        if (minPrice > 0){
            query.whereGreaterThan("price", minPrice)
        }
        query.findInBackground(object : FindCallback<Annonce> {
            override fun done(annonces: MutableList<Annonce>?, e: ParseException?) {
                // The reply can arrive after the fragment has been detached, or after the text has
                // changed. A null context or other text skips every UI update.
                if (context != null && s == etSearch?.text.toString().trim()){
                    if (e == null){
                        // The list is cleared only on success. On error the old names stay in the
                        // adapter, and only the header is hidden.
                        listAutoComplete.clear()
                        if (annonces != null && !annonces.isEmpty()){
                            tvAutoComplete?.visibility = View.VISIBLE
                            for (a in annonces){
                                listAutoComplete.add(a.name)
                            }
                        }else{
                            tvAutoComplete?.visibility = View.GONE
                        }
                        autoCompleteAdapter?.notifyDataSetChanged()
                    }else{
                        tvAutoComplete?.visibility = View.GONE
                        Log.e(TAG, e.message)
                    }
                }

            }

        })
    }


    fun getListTag(s: String){
        var query = ParseQuery.getQuery(Tag::class.java)
        // Unlike the name query, this is a plain substring match, and it is case-sensitive.
        query.whereContains("title", s)
        query.findInBackground(object : FindCallback<Tag> {
            override fun done(tList: MutableList<Tag>?, e: ParseException?) {
                if (context != null && s == etSearch?.text.toString().trim()) {
                    // Errors are ignored here, so tags from an earlier text stay shown.
                    if (e == null) {
                        tags.clear()
                        if (tList != null) {
                            for (t in tList) {
                                tags.add(t.title)
                            }
                        }
                        // This sits inside the same context and text check as the query reply, so
                        // it runs only while the fragment is attached.
                        tagAdapter!!.notifyDataSetChanged()
                    }
                }
            }

        })
    }



    fun initListSearchHistory(){
        var key : String = getString(R.string.searchHistorykey)
        var savedHistory = getListFromSharedPreference(key)
        // With no stored value, Gson returns null and the current list is left as it is.
        if (savedHistory != null){
            listSearchHistory.clear()
            listSearchHistory.addAll(savedHistory)
            searchHistoryAdapter!!.notifyDataSetChanged()
        }
    }


    fun getListFromSharedPreference(key: String): Array<String>? {
        val gson = Gson()
        return gson.fromJson<Array<String>>(
                shared?.getString(key, null),
                Array<String>::class.java)
    }

    fun saveListIntoSharedPreference(key: String){
        val gson = Gson()
        // Stored as a JSON array of strings, the shape getListFromSharedPreference reads back.
        val historyJson = gson.toJson(listSearchHistory)
        editor?.putString(key, historyJson)
        // commit writes synchronously on the calling thread, which here is the UI thread during
        // onPause.
        editor?.commit()
    }


    /**
     * Saving on every pause also covers reorders made by a history tap, because that adapter edits
     * this same list.
     */
    override fun onPause() {
        var key : String = getString(R.string.searchHistorykey)
        saveListIntoSharedPreference(key)
        super.onPause()
    }


    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        try {
            Log.d(TAG, "onActivityResult")
            if (resultCode == Activity.RESULT_OK){
                // Missing extras become an empty string or 0, which clears that filter.
                filterCateg = data?.getStringExtra("categ") ?: ""
                filterCountry = data?.getStringExtra("country") ?: ""
                filterCity = data?.getStringExtra("city") ?: ""
                filterMaxPrice = data?.getIntExtra("maxPrice", 0)!!
                filterMinPrice = data?.getIntExtra("minPrice", 0)!!
                // Reruns both queries for the current text under the new filters; blank text just
                // clears the lists.
                onTextChangeAction(etSearch?.text.toString())
            }
        }catch (e: Exception){
            e.printStackTrace()
        }
    }


    /**
     * Lists the listing names found by getListAutoComplete. A tap opens the results for that name
     * with only the type and title extras, so no filters are sent.
     */
    class AutoCompleteAdapter(context: Context, data: MutableList<String>): RecyclerView.Adapter<RecyclerView.ViewHolder>(){

        internal var context: Context = context
        internal var inflater: LayoutInflater
        /**
         * The same list object as the fragment's listAutoComplete, so the fragment's clear and add
         * calls are what it shows.
         */
        internal var data: MutableList<String>? = data

        init {
            inflater = LayoutInflater.from(context)
        }


        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
            var view = inflater.inflate(R.layout.item_text, parent, false)
            return MViewHolder(view)
        }

        override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
            if (data != null){
                // The index comes from getItemCount, which is the size of this same list, so it
                // stays in range as long as notifyDataSetChanged follows each change.
                val d = data!![position]
                val mHolder = holder as AutoCompleteAdapter.MViewHolder
                if (d != null){
                    mHolder.tvTitle.setText(d)
                }
            }
        }

        override fun getItemCount(): Int {
            return data!!.size
        }

        inner class MViewHolder(itemView: View): RecyclerView.ViewHolder(itemView){
            var tvTitle: TextView
            init {
                tvTitle = itemView.findViewById(R.id.tv_title) as TextView
                tvTitle.setOnClickListener(object : View.OnClickListener {
                    override fun onClick(v: View?) {
                        // The context is the one passed to the constructor, which is the
                        // fragment's context.
                        var intent = Intent(context, ListAnnonceActivity::class.java)
                        intent.putExtra("type", "search")
                        // position is read from the holder when the tap happens, so it names the
                        // row as it was last laid out.
                        intent.putExtra("title", data!![position])
                        context.startActivity(intent)
                    }
                })
            }
        }

    }



    /**
     * Lists past searches. A tap reruns that search and moves the entry to the front.
     */
    class SearchHistoryAdapter(context: Context, data: MutableList<String>, etSearch: EditText): RecyclerView.Adapter<RecyclerView.ViewHolder>(){


        internal var context: Context = context
        var etSearch: EditText = etSearch
        internal var inflater: LayoutInflater
        /**
         * The fragment's listSearchHistory itself, so a reorder made here is what onPause saves.
         */
        internal var data: MutableList<String>? = data

        init {
            inflater = LayoutInflater.from(context)
        }


        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
            var view = inflater.inflate(R.layout.item_text, parent, false)
            return MViewHolder(view)
        }

        override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
            if (data != null){
                val d = data!![position]
                val mHolder = holder as SearchHistoryAdapter.MViewHolder
                if (d != null){
                    mHolder.tvTitle.setText(d)
                }
            }
        }

        override fun getItemCount(): Int {
            return data!!.size
        }

        inner class MViewHolder(itemView: View): RecyclerView.ViewHolder(itemView){
            var tvTitle: TextView
            init {
                tvTitle = itemView.findViewById(R.id.tv_title) as TextView
                tvTitle.setOnClickListener(object : View.OnClickListener {
                    override fun onClick(v: View?) {
                        // setText fires the fragment's TextWatcher, so the autocomplete and tag
                        // queries also start for this entry.
                        etSearch.setText(data?.get(position))
                        // The same front-insert and five-entry rule as searchAction. Example:
                        // tapping c in [a, b, c] gives [c, a, b].
                        if (data!!.contains(etSearch.text.toString().trim())){
                            data?.remove(etSearch.text.toString().trim())
                        }
                        data?.add(0, etSearch.text.toString().trim())
                        if (data!!.size > 5){
                            data?.removeAt(5)
                        }
                        // The whole list is rebound because every row below the moved entry shifts
                        // by one.
                        notifyDataSetChanged()
                        // Only the type and title extras are sent, so the fragment's filters do
                        // not apply to this search.
                        var intent = Intent(context, ListAnnonceActivity::class.java)
                        intent.putExtra("type", "search")
                        intent.putExtra("title", etSearch.text.toString().trim())
                        context.startActivity(intent)
                    }
                })
            }
        }

    }

}
