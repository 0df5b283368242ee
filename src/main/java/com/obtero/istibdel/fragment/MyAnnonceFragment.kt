/*
 * Lists the signed-in user's non-archived annonces as a list or a grid, with an empty-state text
 * when there are none. The column count comes from the arguments set by newInstance and decides
 * the layout manager in onCreateView. getMyAnnonces queries the backend asynchronously from
 * onCreateView and from onResume, and on success attaches a new MyAnnonceAdapter. That adapter is
 * created only when the host implements OnListFragmentInteractionListener, which onAttach captures
 * and onDetach clears.
 */
package com.obtero.istibdel.fragment

import android.content.Context
import android.os.Bundle
import android.support.v4.app.Fragment
import android.support.v7.widget.GridLayoutManager
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import com.obtero.istibdel.R
import com.obtero.istibdel.adapter.MyAnnonceAdapter
import com.obtero.istibdel.model.Annonce
import com.parse.ParseQuery
import com.parse.ParseUser

import java.util.ArrayList

/**
 * A fragment representing the list of the current user's annonces.
 */
class MyAnnonceFragment : Fragment() {

    /**
     * Defaults to one column, a vertical list, when no arguments are given.
     */
    private var mColumnCount = 1
    private var mListener: OnListFragmentInteractionListener? = null
    private val listAnnonce = ArrayList<Annonce>()
    lateinit var mRvAnnonces: RecyclerView
    lateinit var tvEmpty: TextView

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        if (arguments != null) {
            mColumnCount = arguments!!.getInt(ARG_COLUMN_COUNT)
        }
    }

    override fun onResume() {
        super.onResume()
        getMyAnnonces()
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        val view = inflater.inflate(R.layout.fragment_annonce_list, container, false)

        // Set the layout manager
        mRvAnnonces = view.findViewById(R.id.rv_annonce)
        tvEmpty = view.findViewById(R.id.tv_empty)
        with(view) {
            val context = context
            // One column or fewer gives a linear list; a count of 3 gives a three-column grid.
            if (mColumnCount <= 1) {
                mRvAnnonces.layoutManager = LinearLayoutManager(context)
            } else {
                mRvAnnonces.layoutManager = GridLayoutManager(context, mColumnCount)
            }

        }
        // Together with the call in onResume this queries twice on first display; whichever
        // callback arrives last decides what is shown.
        getMyAnnonces()
        return view
    }

    fun getMyAnnonces() {
        val query = ParseQuery.getQuery<Annonce>(Annonce::class.java)
        query.whereNotEqualTo("isArchived", true)
        query.whereEqualTo("author", ParseUser.getCurrentUser())
            .include("category")
            .include("categoryParent")
            .include("author")
            .findInBackground { list, error ->
                if (error == null) {
                    if (list.isNotEmpty()) {
                        tvEmpty.visibility = View.GONE
                        listAnnonce.clear()
                        if (listAnnonce != null) {
                            listAnnonce.addAll(list)
                        }

                        // Without a listener or context no adapter is attached, so the results are
                        // loaded into listAnnonce but not displayed.
                        if (mRvAnnonces != null && listAnnonce != null && mListener != null && context != null
                        ) {
                            mRvAnnonces.adapter = MyAnnonceAdapter(listAnnonce, mListener, context!!)
                        }
                    } else {
                        // Any existing adapter holds this same list, so clearing it and notifying
                        // empties the screen; a failed query changes nothing.
                        listAnnonce.clear()
                        mRvAnnonces.adapter?.notifyDataSetChanged()
                        tvEmpty.visibility = View.VISIBLE
                    }
                }
            }
    }

    override fun onAttach(context: Context?) {
        super.onAttach(context)
        if (context is OnListFragmentInteractionListener) {
            // A host that does not implement the interface leaves this null, which prevents
            // adapter creation in getMyAnnonces.
            mListener = context
        }
    }

    override fun onDetach() {
        super.onDetach()
        mListener = null
    }


    interface OnListFragmentInteractionListener {
        fun onListFragmentInteraction(item: Annonce)
    }

    companion object {

        private val ARG_COLUMN_COUNT = "column-count"

        /**
         * Stores the column count in the arguments, which survive the fragment being recreated and
         * are read back in onCreate.
         */
        fun newInstance(columnCount: Int) =
            MyAnnonceFragment().apply {
                arguments = Bundle().apply {
                    putInt(ARG_COLUMN_COUNT, columnCount)
                }
            }
    }
}
