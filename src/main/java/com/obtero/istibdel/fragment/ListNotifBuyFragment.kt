/*
 * Lists the ads the current user has bought, one row per ad, as Notif objects. initListPurshase
 * matches non-archived ads whose purchases hold a Purchase made by the current user, pulling the
 * nested pointers in the same response, then rebuilds listNotif and refreshes the adapter. It runs
 * from onCreate, onResume, setMenuVisibility(true) and swipe-to-refresh, so several queries can
 * overlap. Each callback clears and rebuilds the list, so the last one to finish decides what is
 * shown. Until onCreateView has built the view, callbacks discard their result.
 */
package com.obtero.istibdel.fragment

import android.os.Bundle
import android.support.v4.app.Fragment
import android.support.v4.widget.SwipeRefreshLayout
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import com.obtero.istibdel.R
import com.obtero.istibdel.adapter.NotifAdapter
import com.obtero.istibdel.model.Annonce
import com.obtero.istibdel.model.Notif
import com.obtero.istibdel.model.Purchase
import com.parse.FindCallback
import com.parse.ParseException
import com.parse.ParseQuery
import com.parse.ParseUser

import java.util.ArrayList

class ListNotifBuyFragment : Fragment() {

    val TAG = "ListNotifFragment"

    /**
     * Shared with NotifAdapter, so it is only cleared and refilled.
     */
    var listNotif : ArrayList<Notif> = arrayListOf()
    lateinit var adapter : NotifAdapter
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // A result arriving before onCreateView is discarded by the view check; onResume queries
        // again.
        initListPurshase()
    }
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val view = inflater.inflate(com.obtero.istibdel.R.layout.fragment_list_notif, container, false)

        view.findViewById<RecyclerView>(com.obtero.istibdel.R.id.rv_notif).layoutManager = LinearLayoutManager(context)
        view.findViewById<RecyclerView>(com.obtero.istibdel.R.id.rv_notif).setItemViewCacheSize(200)

        adapter = NotifAdapter(context!!,listNotif,false,false)
        view.findViewById<RecyclerView>(com.obtero.istibdel.R.id.rv_notif).adapter = adapter
        view.findViewById<SwipeRefreshLayout>(com.obtero.istibdel.R.id.swip_refresh).
                setOnRefreshListener(object :SwipeRefreshLayout.OnRefreshListener{
            override fun onRefresh() {
                // The spinner is turned off inside the query callback, not here.
                initListPurshase()
            }
        })
        return view
    }

    override fun setMenuVisibility(menuVisible: Boolean) {
        super.setMenuVisibility(menuVisible)
        if (menuVisible){
            initListPurshase()
        }
    }

    override fun onResume() {
        // Reloads on every resume, so purchases made on another screen appear on return.
        initListPurshase()
        super.onResume()
    }

    fun initListPurshase(){
        val queryBuyer = ParseQuery.getQuery<Purchase>(Purchase::class.java)
        queryBuyer.whereEqualTo("purchaser", ParseUser.getCurrentUser())
        val queryAnnonces = ParseQuery.getQuery<Annonce>(Annonce::class.java)
        queryAnnonces.whereExists("purchases")
        // Keeps only ads where at least one entry of purchases matches the
        // purchaser-is-current-user query.
        queryAnnonces.whereMatchesQuery("purchases", queryBuyer)
        queryAnnonces.whereNotEqualTo("isArchived", true)
        // Including these pointers lets the loop read purchase.vendor, purchaser and the ad's own
        // pointers without further fetches.
        queryAnnonces.include("author")
        queryAnnonces.include("category")
        queryAnnonces.include("categoryParent")
        queryAnnonces.include("purchases")
        queryAnnonces.include("purchases.annonce")
        queryAnnonces.include("purchases.vendor")
        queryAnnonces.include("purchases.purchaser")
        queryAnnonces.findInBackground(object : FindCallback<Annonce> {
            override fun done(annonceList: MutableList<Annonce>?, e: ParseException?) {
                // Without a view (not made yet, or already destroyed) there is nothing to show.
                if (view == null) return
                if (view!!.findViewById<SwipeRefreshLayout>(R.id.swip_refresh)!= null){
                    // The spinner stops whether or not the query succeeded.
                    view!!.findViewById<SwipeRefreshLayout>(R.id.swip_refresh).isRefreshing = false
                }
                // On error, or when detached, the earlier list stays on screen.
                if (e == null && context != null) {
                    listNotif.clear()
                    // Example: an ad whose purchases are [another user's, mine #1, mine #2] gives
                    // one Notif built from mine #1, so repeat purchases of one ad show as a single
                    // row.
                    for (announce in annonceList!!) {
                        // Each ad yields exactly one Notif, built from the current user's first
                        // purchase in its purchases array.
                        val purchase = announce.purchases!!.first { it.purchaser.objectId == ParseUser.getCurrentUser().objectId }
                        val date = purchase.createdAt
                        val vendor = purchase.vendor
                        val buyer = purchase.purchaser
                        val fullPrice = purchase.getFullPrice()
                        // Requires price to be stored as an Int; any other type throws
                        // ClassCastException in this callback.
                        val priceUnity = announce.price as Int
                        val quantity = purchase.quantity.toInt()
                        listNotif.add(Notif(
                                purchase,
                                date,
                                vendor,
                                buyer,
                                announce,
                                fullPrice,
                                priceUnity,
                                quantity,
                                null,
                                false))
                    }
                    adapter.notifyDataSetChanged()
                    if (listNotif.isEmpty()) {
                        // The null check keeps the empty-state update from throwing when the
                        // layout has no tv_empty.
                        if (view!!.findViewById<TextView>(R.id.tv_empty)!= null){
                            view!!.findViewById<TextView>(R.id.tv_empty).text = getString(R.string.emptyList)
                            view!!.findViewById<TextView>(R.id.tv_empty).visibility = View.VISIBLE
                        }

                    }else{
                        view!!.findViewById<TextView>(R.id.tv_empty).visibility = View.GONE

                    }
                }
            }
        })
    }
}
