/*
 * Lists the current user's annonces that have an exchange but no purchase and are not archived,
 * one row per annonce built from its exchange. Loading starts from onResume, from
 * setMenuVisibility when it turns visible, and from pull-to-refresh, and all three run the same
 * background Parse query. Its callback rebuilds listNotif, the list handed to the adapter made in
 * onCreateView, then notifies the adapter and shows or hides the empty-list text.
 */
package com.obtero.istibdel.fragment

import android.os.Bundle
import android.support.v4.app.Fragment
import android.support.v4.widget.SwipeRefreshLayout
import android.support.v7.widget.LinearLayoutManager
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import com.obtero.istibdel.R
import com.obtero.istibdel.adapter.NotifAdapter
import com.obtero.istibdel.model.Annonce
import com.obtero.istibdel.model.Notif
import com.parse.FindCallback
import com.parse.ParseException
import com.parse.ParseQuery
import com.parse.ParseUser

import kotlinx.android.synthetic.main.fragment_list_notif.view.*

class ListNotifExchangedFragment : Fragment() {
    val TAG = "ListNotifFragment"
    var listNotif = ArrayList<Notif>()
    lateinit var adapter: NotifAdapter

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
    }

    override fun onResume() {
        initListExchanged()
        super.onResume()
    }

    override fun setMenuVisibility(menuVisible: Boolean) {
        super.setMenuVisibility(menuVisible)
        if (menuVisible) {
            // Only a change to visible starts a reload. If the results arrive while no view exists
            // yet, the view access in the callback throws, and the catch logs it.
            initListExchanged()
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val view = inflater.inflate(R.layout.fragment_list_notif, container, false)
        view.rv_notif.layoutManager = LinearLayoutManager(context)
        // Keeps up to 200 off-screen rows built instead of rebinding them when they scroll back
        // in.
        view.rv_notif.setItemViewCacheSize(200)
        adapter = NotifAdapter(context!!, listNotif, false, true)
        view.rv_notif.adapter = adapter
        view.swip_refresh.setOnRefreshListener(object : SwipeRefreshLayout.OnRefreshListener {
            override fun onRefresh() {
                initListExchanged()
            }
        })

        return view
    }

    fun initListExchanged() {
        val query = ParseQuery.getQuery(Annonce::class.java)
        query.whereEqualTo("author", ParseUser.getCurrentUser())
        query.whereDoesNotExist("purchase")
        query.whereExists("exchange")
        // whereNotEqualTo also matches rows with no isArchived value, so only rows explicitly
        // archived are dropped. The includes fetch the exchange and its nested objects in the same
        // response.
        query.whereNotEqualTo("isArchived", true)
        query.include("author")
        query.include("category")
        query.include("categoryParent")
        query.include("exchange")
        query.include("exchange.annonce")
        query.include("exchange.exchangeAnnonce")
        query.include("exchange.exchangeAnnonce.author")
        query.include("exchange.vendor")
        query.include("exchange.purchaser")
        query.include("exchange.annonce.category")
        query.include("exchange.annonce.categoryParent")
        query.findInBackground(object: FindCallback<Annonce> {
            override fun done(objects: MutableList<Annonce>?, e: ParseException?) {
                try {
                    // Runs before the result check, so the spinner also stops on a failed query.
                    view!!.swip_refresh.isRefreshing = false
                    // On error nothing changes and the old rows stay. Clearing first makes
                    // repeated loads replace rather than append, so two annonces found give
                    // exactly two rows.
                    if (e == null && context != null) {
                        listNotif.clear()
                        for (item in objects!!) {
                            // An exception here, such as a null exchange field or a price that is
                            // not an Int, ends the loop; it is logged, and the rows built so far
                            // are shown.
                            listNotif.add(
                                    Notif(null, item.exchange!!.createdAt, item.exchange!!.vendor, item.exchange!!.purchaser,
                                            item.exchange!!.annonce!!, "", item.price as Int, item.quantity, item.exchange!!.exchangeAnnonce,
                                    true)
                            )
                        }
                        adapter.notifyDataSetChanged()
                        if (listNotif.isEmpty()) {
                            view!!.tv_empty.text = getString(R.string.emptyList)
                            view!!.tv_empty.visibility = View.VISIBLE
                        } else {
                            view!!.tv_empty.visibility = View.GONE
                        }
                    }
                } catch(e: Exception) {
                    Log.e(TAG, e.toString())
                    // Shows the rows added before the failure, and only while a view exists.
                    if (view != null) adapter.notifyDataSetChanged()
                }
            }
        })
    }
}
