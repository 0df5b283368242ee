/*
 * Shows the current user's pending notifications in one list that mixes two kinds of row: exchange
 * offers made on the user's annonces, and purchase comments left on them. onResume and
 * pull-to-refresh both clear listNotif and start two independent background Parse queries. Each
 * callback updates that shared list, notifies the adapter and sets the empty-list text from the
 * whole list as it then stands. Rows flagged isExchange come from initListExchange and the rest
 * from initListPurshase, which lets the purchase callback replace only its own rows. The order of
 * the two kinds depends on which query answers first.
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
import com.obtero.istibdel.model.Comment
import com.obtero.istibdel.model.Notif
import com.parse.FindCallback
import com.parse.ParseException
import com.parse.ParseQuery
import com.parse.ParseUser

import kotlinx.android.synthetic.main.fragment_list_notif.view.*

class ListNotifFragment : Fragment() {
    val TAG = "ListNotifFragment"
    var listNotif = ArrayList<Notif>()
    lateinit var adapter: NotifAdapter

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val view = inflater.inflate(R.layout.fragment_list_notif, container, false)
        view.rv_notif.layoutManager = LinearLayoutManager(context)
        view.rv_notif.setItemViewCacheSize(200)
        adapter = NotifAdapter(context!!, listNotif, true, false)
        view.rv_notif.adapter = adapter
        view.swip_refresh.setOnRefreshListener(object : SwipeRefreshLayout.OnRefreshListener {
            override fun onRefresh() {
                listNotif.clear()
                initListExchange()
                initListPurshase()
            }
        })

        return view
    }

    fun initListPurshase() {
        // This inner query is never run on its own. It selects the user's annonces that are not
        // archived and whose remainingQuantity is not zero, and rows lacking either field also
        // pass. query2 then keeps only purchase comments pointing at one of those annonces, newest
        // first.
        val query = ParseQuery.getQuery(Annonce::class.java)
        query.whereEqualTo("author", ParseUser.getCurrentUser())
        query.whereNotEqualTo("isArchived", true)
        query.whereNotEqualTo("remainingQuantity", 0)
        val query2 = ParseQuery.getQuery(Comment::class.java)
        query2?.whereEqualTo("productPurchase", true)
        query2?.whereMatchesQuery("annonce", query)
        query2?.orderByDescending("createdAt")
        query2?.include("annonce.category")
        query2?.include("annonce.categoryParent")
        query2?.include("annonce.author")
        query2?.include("author")
        query2?.include("annonce")
        query2?.findInBackground(object: FindCallback<Comment> {
            override fun done(objects: MutableList<Comment>?, e: ParseException?) {
                // Without a view (already destroyed) there is nothing to show.
                if (view == null) return
                if (view!!.swip_refresh != null) {
                    // Either callback stops the spinner, so it can stop while the other query is
                    // still pending.
                    view!!.swip_refresh.isRefreshing = false
                }
                try {
                    if (e == null && context != null) {
                        // Only the purchase rows are replaced; the exchange rows stay.
                        listNotif.removeAll { !it.isExchange }
                        // Each comment becomes one non-exchange row with its own content, price
                        // and quantity, and the comment's author and the annonce's author as the
                        // two parties. For example, if the exchange load already added 2 rows and
                        // 3 comments arrive, the 2 stay and the 3 follow them, 5 rows in all.
                        for (item in objects!!) {
                            listNotif.add(
                                    Notif(null, item.createdAt, item.author, item.annonce.author,
                                            item.annonce, item.content, item.price, item.quantity,
                                            null, false)
                            )
                        }
                        adapter.notifyDataSetChanged()
                        // This covers both kinds together at the time of this callback, and the
                        // other query's later callback can show or hide it again.
                        if (listNotif.isEmpty()) {
                            view!!.tv_empty.text = getString(R.string.emptyList)
                            view!!.tv_empty.visibility = View.VISIBLE
                        } else if (view!!.tv_empty != null) {
                            view!!.tv_empty.visibility = View.GONE
                        }
                    }
                } catch(e: Exception) {
                    Log.e(TAG, e.message)
                }
            }
        })
    }

    override fun onResume() {
        // Reset before both reloads, because the exchange load only appends.
        listNotif.clear()
        initListExchange()
        initListPurshase()
        super.onResume()
    }

    fun initListExchange() {
        // Finds the user's annonces with offered annonces linked in exchangedAnnonce and a
        // quantity other than zero, newest first. The offered annonces, their authors and
        // categories come in the same response.
        val query = ParseQuery.getQuery(Annonce::class.java)
        query?.whereEqualTo("author", ParseUser.getCurrentUser())
        query?.whereExists("exchangedAnnonce")
        query.whereNotEqualTo("quantity", 0)
        query?.orderByDescending("createdAt")
        query?.include("category")
        query?.include("categoryParent")
        query?.include("author")
        query?.include("exchangedAnnonce")
        query?.include("exchangedAnnonce.category")
        query?.include("exchangedAnnonce.categoryParent")
        query?.include("exchangedAnnonce.author")
        query?.findInBackground(object: FindCallback<Annonce> {
            override fun done(objects: MutableList<Annonce>?, e: ParseException?) {
                // Without a view (already destroyed) there is nothing to show.
                if (view == null) return
                if (view!!.swip_refresh != null) {
                    view!!.swip_refresh.isRefreshing = false
                }
                try {
                    if (e == null && context != null) {
                        // There is one row per pending offer, not per annonce. An annonce with
                        // three offers, one of them already exchanged, yields two rows. Price 0
                        // and quantity 1 are fixed, and the offered annonce is passed as the row's
                        // exchange annonce.
                        for (item in objects!!) {
                            for (i in item.exchangedAnnonce!!) {
                                // only offers that are neither exchanged nor purchased yet
                                if (i.exchange == null && i.purchase == null) {
                                    listNotif.add(
                                            Notif(null, item.createdAt, item.author, i.author, item,
                                                    "", 0, 1, i, true)
                                    )
                                }
                            }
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
                    // A failure, such as an annonce whose exchangedAnnonce is null, ends the loop.
                    // Rows already appended stay in the list, but the adapter is not notified
                    // here.
                    Log.e(TAG, e.message)
                }
            }
        })
    }
}
