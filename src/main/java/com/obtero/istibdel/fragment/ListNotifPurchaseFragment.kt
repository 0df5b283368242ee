/*
 * Shows the signed-in user's sales as a notification list. It asks the backend for non-archived
 * annonces whose purchases have the user as vendor and turns each annonce into one Notif.
 * initListPurshase runs on create, on resume, on pull-to-refresh and whenever the menu becomes
 * visible. Its async result refills listNotif, the list the adapter from onCreateView also holds,
 * and then shows or hides the empty-list message.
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
import com.parse.ParseQuery
import com.parse.ParseUser

import java.util.ArrayList

class ListNotifPurchaseFragment : Fragment(){
    val TAG = "ListNotifFragment"
    /**
     * The adapter holds this same list, so it is cleared and refilled in place rather than
     * replaced; assigning a new list would leave the adapter showing the old one.
     */
    var listNotif : ArrayList<Notif> = ArrayList()
    /**
     * Set only in onCreateView; the query callback uses it only after finding a view, which means
     * onCreateView has already run.
     */
    lateinit var adapter: NotifAdapter


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Loading starts before any view exists; if results come back before the view, the
        // callback drops them and a later reload fills the list.
        initListPurshase()
    }


    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // Inflate the layout for this fragment
        val view = inflater.inflate(R.layout.fragment_list_notif, container, false)
        view.findViewById<RecyclerView>(R.id.rv_notif).layoutManager = LinearLayoutManager(context)
        // Keeps up to 200 off-screen item views before they go back to the recycler pool.
        view.findViewById<RecyclerView>(R.id.rv_notif).setItemViewCacheSize(200)
        adapter = NotifAdapter(context!!, listNotif, false, true)
        view.findViewById<RecyclerView>(R.id.rv_notif).adapter = adapter

        // The refresh layout may be absent from the layout, so pull-to-refresh is wired only when
        // it is found.
        if(view.findViewById<SwipeRefreshLayout>(R.id.swip_refresh)!= null){
            view.findViewById<SwipeRefreshLayout>(R.id.swip_refresh).setOnRefreshListener(
                object : SwipeRefreshLayout.OnRefreshListener {
                    override fun onRefresh() {
                        initListPurshase()
                    }
                }
            )
        }
        return view
    }

    override fun onResume() {
        initListPurshase()
        super.onResume()
    }

    /**
     * Reloads each time the fragment's menu is made visible, on top of the reload in onResume.
     */
    override fun setMenuVisibility(visible: Boolean) {
        super.setMenuVisibility(visible)
        if(visible){
            initListPurshase()
        }
    }

    fun initListPurshase(){
        val query = ParseQuery.getQuery<Purchase>(Purchase::class.java)
        // Inner query: purchases whose vendor is the signed-in user.
        query.whereEqualTo("vendor", ParseUser.getCurrentUser())

        val queryAnnonce = ParseQuery.getQuery<Annonce>(Annonce::class.java)
        queryAnnonce.whereExists("purchases")
        // Keeps annonces whose purchases match the inner query; the not-equal test on isArchived
        // also keeps annonces where that field is false or unset.
        queryAnnonce.whereMatchesQuery("purchases", query);
        queryAnnonce.whereNotEqualTo("isArchived", true)

        // Each include returns the pointed-to objects in the same response, so each purchase's
        // purchaser and vendor can be read below without further requests.
        queryAnnonce.include("author")
            .include("category")
            .include("categoryParent")
            .include("purchases")
            .include("purchases.annonce")
            .include("purchases.vendor")
            .include("purchases.purchaser")
            .findInBackground { list, error ->
                // Without a view (not made yet, or already destroyed) there is nothing to show.
                if(getView() == null) return@findInBackground
                // Stops the refresh spinner whether or not the query failed.
                if(getView()!!.findViewById<SwipeRefreshLayout>(R.id.swip_refresh)!= null){
                    getView()!!.findViewById<SwipeRefreshLayout>(R.id.swip_refresh).isRefreshing = false
                }
                // On error the previous rows stay on screen unchanged.
                if(error == null && context != null){
                    listNotif.clear()
                    // One Notif per annonce, built only from its first purchase; for example, an
                    // annonce with three purchases still yields a single row, using purchases[0]'s
                    // date, purchaser, vendor and quantity.
                    for (annonce in list){
                        listNotif.add(Notif(
                            annonce.purchases!![0],
                            annonce.purchases!![0]!!.createdAt,
                            annonce.purchases!![0].purchaser,
                            annonce.purchases!![0].vendor,
                            annonce,
                            annonce.purchases!![0].getFullPrice(),
                            annonce.price as Int,
                            annonce.purchases!![0].quantity.toInt(),
                            null,
                            false
                        ))
                    }
                    adapter.notifyDataSetChanged()
                    // The empty-list text is shown only for an empty result, and any rows hide it
                    // again.
                    if (listNotif.isEmpty()){
                        if (getView()!!.findViewById<TextView>(R.id.tv_empty) != null){
                            getView()!!.findViewById<TextView>(R.id.tv_empty).text = getString(R.string.emptyList)
                            getView()!!.findViewById<TextView>(R.id.tv_empty).visibility = View.VISIBLE
                        }
                    }else{
                        getView()!!.findViewById<TextView>(R.id.tv_empty).visibility = View.GONE
                    }
                }
            }
    }

}
