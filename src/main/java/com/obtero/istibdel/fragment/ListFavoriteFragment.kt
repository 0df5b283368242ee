/*
 * Shows the user's favorite ads in a two-column grid. Each time the fragment's menu becomes
 * visible, initListAnnonce queries the non-archived ads whose objectId is in
 * IstibdelApplication.listFavoriteObject, copies them into listAnnonce in place, refreshes the
 * adapter and shows or hides the empty-list text. Between onStart and onStop the fragment is
 * registered on the default EventBus, and any posted String makes it redraw the current list
 * without querying again.
 */
package com.obtero.istibdel.fragment

import android.os.Bundle
import android.support.v4.app.Fragment
import android.support.v7.widget.GridLayoutManager
import android.support.v7.widget.RecyclerView
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import com.obtero.istibdel.IstibdelApplication
import com.obtero.istibdel.adapter.FavoriteAdapter
import com.obtero.istibdel.model.Annonce
import com.parse.FindCallback
import com.parse.ParseException
import com.parse.ParseQuery

import java.util.ArrayList

import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode

class ListFavoriteFragment : Fragment() {

    val TAG = "ListFavoriteFragment"

    /**
     * Shared with FavoriteAdapter; it is only cleared and refilled, never reassigned.
     */
    var listAnnonce : ArrayList<Annonce> = arrayListOf()
    /**
     * Set in onCreateView; touching it earlier throws, and inside the query callback that
     * exception is caught and logged.
     */
    lateinit var adapter : FavoriteAdapter
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val view = inflater.inflate(com.obtero.istibdel.R.layout.fragment_annonce_list, container, false)

        view.findViewById<RecyclerView>(com.obtero.istibdel.R.id.rv_annonce).layoutManager = GridLayoutManager(context,2)
        view.findViewById<RecyclerView>(com.obtero.istibdel.R.id.rv_annonce).setItemViewCacheSize(200)

        adapter = FavoriteAdapter(context!!,listAnnonce)
        view.findViewById<RecyclerView>(com.obtero.istibdel.R.id.rv_annonce).adapter = adapter
        return view
    }

    fun initListAnnonce() {
        Log.d(TAG,"IstibdelApplication.listFavoriteObject.size ="+IstibdelApplication.listFavoriteObject.size)

        val annonceQuery = ParseQuery.getQuery<Annonce>(Annonce::class.java)
        // With Parse, not-equal also matches ads where isArchived was never set.
        annonceQuery.whereNotEqualTo("isArchived", true)

        // An empty favorites list matches nothing, so the empty-list text is shown.
        annonceQuery.whereContainedIn("objectId", IstibdelApplication.listFavoriteObject)
        annonceQuery.include("author")
        if (annonceQuery != null) {
            annonceQuery.findInBackground(object :FindCallback<Annonce>{
                override fun done(list: MutableList<Annonce>?, e: ParseException?) {
                    try {
                        // A null context means the fragment is detached, so the result is dropped.
                        if (e== null && context!= null){
                            Log.d(TAG,"initListAnnonce size = "+list!!.size)
                            listAnnonce.clear()

                            listAnnonce.addAll(list)
                            adapter.notifyDataSetChanged()
                            if (listAnnonce.isEmpty()){
                                // view!! throws if the view is already destroyed; the surrounding
                                // try catches it and logs.
                                view!!.findViewById<TextView>(com.obtero.istibdel.R.id.tv_empty).text = getString(com.obtero.istibdel.R.string.emptyList)
                                view!!.findViewById<TextView>(com.obtero.istibdel.R.id.tv_empty).visibility = View.VISIBLE
                            }else{
                                view!!.findViewById<TextView>(com.obtero.istibdel.R.id.tv_empty).visibility = View.GONE

                            }
                        }
                    }catch (e1 : Exception){
                        Log.e(TAG,e1.message)
                    }
                }
            })
        }
    }

    override fun setMenuVisibility(menuVisible: Boolean) {
        super.setMenuVisibility(menuVisible)
        // Reloads each time the menu becomes visible, so favorites changed elsewhere are picked
        // up.
        if (menuVisible){
            initListAnnonce()
        }
    }

    override fun onStart() {
        super.onStart()
        // The guard avoids registering twice, which EventBus rejects with an exception.
        if (!EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().register(this)
        }
    }

    override fun onStop() {
        super.onStop()
        // Paired with onStart so no events arrive while the fragment is stopped.
        EventBus.getDefault().unregister(this)
    }

    /**
     * Runs on the main thread for any posted String; the payload is ignored.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onMessageEvent(event: String) {
        Log.d(TAG,"onMessageEvent(Team event)")
        adapter.notifyDataSetChanged()

    }

}
