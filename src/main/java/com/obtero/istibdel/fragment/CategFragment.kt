/*
 * Loads the top-level categories from Parse and shows them in a vertical list. The query starts in
 * onCreate, before any view exists, and its callback fills the same categs list that onCreateView
 * hands to CategParentAdapter. The list is changed in place, never replaced, so whichever finishes
 * first, the query or view creation, the adapter ends up showing the loaded categories.
 */
package com.obtero.istibdel.fragment

import android.os.Bundle
import android.support.v4.app.Fragment
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import com.obtero.istibdel.R
import com.obtero.istibdel.adapter.CategParentAdapter
import com.obtero.istibdel.model.Category
import com.parse.FindCallback
import com.parse.ParseException
import com.parse.ParseQuery

class CategFragment : Fragment() {
    val TAG = "CategFragment"


    var adapter: CategParentAdapter? = null
    /**
     * This exact instance is passed to the adapter, so initList must clear and refill it rather
     * than assign a new list.
     */
    var categs: MutableList<Category> = arrayListOf()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        initList()

    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val view = inflater.inflate(R.layout.fragment_categ, container, false)
        val linearLayoutManager = LinearLayoutManager(context)
        view.findViewById<RecyclerView>(R.id.rv_categ_categ).layoutManager = linearLayoutManager
        view.findViewById<RecyclerView>(R.id.rv_categ_categ).setItemViewCacheSize(100)

        adapter = CategParentAdapter(context!!, categs)
        view.findViewById<RecyclerView>(R.id.rv_categ_categ).adapter = adapter
        return view
    }


    fun initList() {
        val queryCateg = ParseQuery.getQuery<Category>(Category::class.java)
        // Only categories with no parent and not named by the literal below, sorted by their range
        // field ascending.
        queryCateg.whereDoesNotExist("parent")
        queryCateg.whereNotEqualTo("name","أخرى")
        queryCateg.orderByAscending("range")
        queryCateg.findInBackground(object :FindCallback<Category>{
            override fun done(list: MutableList<Category>?, e: ParseException?) {
            if (e== null){
                Log.d(TAG,"GetcategQuery data:"+list)
                // A null or empty result leaves categs as it was and only logs.
                if (list!= null && list.size>0){

                    categs.clear()
                    categs.addAll(list)
                    // adapter is still null if the query returns before onCreateView; the adapter
                    // built later is given the already-filled list.
                    adapter?.notifyDataSetChanged()

                }else{
                    Log.e(TAG,"GetcategQuery EmptyList")

                }

            }else{
                Log.e(TAG,e.message)

            }
            }
        })
    }

}
