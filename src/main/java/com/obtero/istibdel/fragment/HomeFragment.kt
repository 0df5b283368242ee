/*
 * Shows Annonce objects fetched from Parse in a two-column grid and queries again each time the
 * filter dialog reports an order string. listAnnonce is the one list the adapter reads, so each
 * successful result replaces its contents in place and notifies the adapter. The empty label is
 * updated after every answer; a failure keeps the previous contents.
 */
package com.obtero.istibdel.fragment

import android.content.Context
import android.location.LocationManager
import android.os.Bundle
import android.support.v4.app.Fragment
import android.support.v7.widget.GridLayoutManager
import android.support.v7.widget.RecyclerView
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.obtero.istibdel.R
import com.obtero.istibdel.adapter.AnnonceAdapter
import com.obtero.istibdel.dialog.HomeFilterDialog
import com.obtero.istibdel.model.Annonce
import com.parse.ParseGeoPoint
import com.parse.ParseQuery

/**
 * The home page: the open annonces in a grid, ordered by the choice made in HomeFilterDialog
 * (newest first by default).
 */
class HomeFragment : Fragment() {
    val TAG = "HomeFragment"
    /**
     * This list is shared by reference with AnnonceAdapter. It must be changed in place, not
     * reassigned, or the adapter keeps showing the old list.
     */
    var listAnnonce: MutableList<Annonce> = ArrayList()
    var adapter: AnnonceAdapter? = null
    var tvEmpty: TextView? = null

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val view = inflater.inflate(R.layout.fragment_home, container, false)
        tvEmpty = view.findViewById(R.id.tv_empty)
        val rvAnnonce = view.findViewById<RecyclerView>(R.id.rv_annonce)
        rvAnnonce.layoutManager = GridLayoutManager(context, 2)
        adapter = AnnonceAdapter(context!!, listAnnonce, 2)
        rvAnnonce.adapter = adapter
        view.findViewById<View>(R.id.iv_filter).setOnClickListener {
            val dialog = HomeFilterDialog(context!!)
            dialog.onFilter = { initListAnnonce(it) }
            dialog.show()
        }
        initListAnnonce("newest")
        return view
    }

    fun initListAnnonce(order: String) {
        val query = ParseQuery.getQuery(Annonce::class.java)
        // Excludes archived and sold-out annonces. whereNotEqualTo also keeps rows where the field
        // is unset.
        query.whereNotEqualTo("isArchived", true)
        query.whereNotEqualTo("remainingQuantity", 0)
        query.include("author")
        // "best" sorts by viewCount descending, and "nearest" sorts by distance from the last
        // known location. "nearest" with no location, and any other string such as "newest", sort
        // by createdAt descending.
        val point = if (order == "nearest") lastLocation() else null
        if (order == "best") query.orderByDescending("viewCount")
        else if (point != null) query.whereNear("location", point)
        else query.orderByDescending("createdAt")
        query.findInBackground { list, e ->
            if (e == null) {
                listAnnonce.clear()
                listAnnonce.addAll(list)
                adapter?.notifyDataSetChanged()
            } else {
                Log.e(TAG, e.message)
            }
            tvEmpty?.visibility = if (listAnnonce.isEmpty()) View.VISIBLE else View.GONE
        }
    }

    /**
     * The device's last known position from any enabled provider, or null.
     */
    fun lastLocation(): ParseGeoPoint? {
        try {
            val locationManager = context!!.getSystemService(Context.LOCATION_SERVICE) as LocationManager
            for (provider in locationManager.getProviders(true)) {
                val location = locationManager.getLastKnownLocation(provider)
                if (location != null) return ParseGeoPoint(location.latitude, location.longitude)
            }
        } catch (e: SecurityException) {
            Log.e(TAG, e.message)
        }
        return null
    }
}
