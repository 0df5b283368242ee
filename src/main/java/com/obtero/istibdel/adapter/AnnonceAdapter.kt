/*
 * Shows a list of Annonce items in a RecyclerView, filling each row with price, name, first image
 * and like state. onCreateViewHolder inflates a row and loads the font, onBindViewHolder fills it
 * from data, and AnnonceViewHolder handles taps on the like and shadow views. The like state is
 * read from and written to IstibdelApplication.listFavoriteObject, which is shared across the app,
 * so bind and click keep that list and the button in step. A tap on the shadow view bumps
 * viewCount, saves it in the background and opens AnnonceDetailsActivity.
 */
package com.obtero.istibdel.adapter

import android.content.Context
import android.content.Intent
import android.graphics.Typeface
import android.support.v7.widget.RecyclerView
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView

import com.obtero.istibdel.IstibdelApplication
import com.obtero.istibdel.R
import com.obtero.istibdel.activity.AnnonceDetailsActivity
import com.obtero.istibdel.model.Annonce

import java.util.ArrayList

import org.greenrobot.eventbus.EventBus

class AnnonceAdapter(context: Context, data: List<Annonce>, internal var type: Int) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {
    internal var context: Context
    lateinit var typef: Typeface
    internal var inflater: LayoutInflater
    var TAG = "AnnonceAdapter"
    /**
     * Starts as an empty list, but init replaces it with the non-null constructor list, so it is
     * not null after construction unless reassigned.
     */
    internal var data: List<Annonce>? = ArrayList()

    init {
        this.context = context
        this.data = data
        inflater = LayoutInflater.from(this.context)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        val view: View
        // type picks the row layout: 1 gives item_annonce_v, 2 gives item_annonce_grid, and any
        // other value, such as 0 or 3, falls back to item_annonce_v.
        if (type == 1) {
            view = inflater.inflate(R.layout.item_annonce_v, parent, false)
        } else if (type == 2) {
            view = inflater.inflate(R.layout.item_annonce_grid, parent, false)
        }else{
            view = inflater.inflate(R.layout.item_annonce_v, parent, false)
        }
        // Set here so the lateinit typef is ready before onBindViewHolder reads it, since a holder
        // is created before it is bound; each new holder reloads the font from assets.
        typef = Typeface.createFromAsset(context.assets, "fonts/agcregular.ttf")
        return AnnonceViewHolder(view)
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        if (data != null) {
            val annonce = data!![position]
            val annonceViewHolder = holder as AnnonceViewHolder
            // Name and price are written only together, and only when price is non-null.
            if (annonce.price != null) {
                annonceViewHolder.tvPrice.text = annonce.fullprice()
                annonceViewHolder.tvPrice.typeface = typef
                annonceViewHolder.tvName.text = annonce.name
                annonceViewHolder.tvName.typeface = typef
            }
            if (annonce.images != null) {
                // An empty images list makes get(0) throw; the catch logs the objectId and the
                // error and leaves the image view as it was.
                try {
                    IstibdelApplication.imageLoader!!.displayImage(annonce.images?.get(0), annonceViewHolder.ivAnnonce, IstibdelApplication.optionsPost)
                } catch (e: Exception) {
                    Log.e(TAG, "${annonce.objectId}")
                    Log.e(TAG, e.toString())
                    e.printStackTrace()
                }

            }
            // keep the like button's selected state in step with the favorites list
            if (IstibdelApplication.listFavoriteObject.contains(annonce.objectId)) {
                annonceViewHolder.ivLike.setImageResource(R.drawable.ic_like_selected)
                annonceViewHolder.ivLike.isSelected = true
            } else {
                annonceViewHolder.ivLike.setImageResource(R.drawable.ic_like)
                annonceViewHolder.ivLike.isSelected = false
            }
            // Posts the list_favorite string on the default EventBus once for every bound row.
            EventBus.getDefault().post(context.getString(R.string.list_favorite))
        }
    }

    override fun getItemCount(): Int{
        return data!!.size
    }

    inner class AnnonceViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView), View.OnClickListener {
        var ivAnnonce: ImageView
        var ivShadow: ImageView
        var tvPrice: TextView
        var tvName: TextView
        var ivLike: ImageView

        init {
            ivAnnonce= itemView.findViewById<View>(R.id.iv_annonce) as ImageView
            ivShadow= itemView.findViewById<View>(R.id.iv_shadow) as ImageView
            tvPrice= itemView.findViewById<View>(R.id.tv_price) as TextView
            tvName= itemView.findViewById<View>(R.id.tv_name) as TextView
            ivLike= itemView.findViewById<View>(R.id.iv_like) as ImageView
            ivShadow.setOnClickListener(this)
            ivLike.setOnClickListener(this)
        }

        override fun onClick(v: View) {
            Log.d(TAG, "" + v.id)
            if (v.id == R.id.iv_like) {
                // isSelected was set from listFavoriteObject during bind, so it shows whether this
                // item's objectId is in that list; the click flips both the button and the list
                // entry.
                if (ivLike.isSelected) {
                    ivLike.isSelected = false
                    ivLike.setImageResource(R.drawable.ic_like)
                    IstibdelApplication.listFavoriteObject.remove(data?.get(position)!!.objectId)
                } else {
                    ivLike.isSelected = true
                    ivLike.setImageResource(R.drawable.ic_like_selected)
                    IstibdelApplication.listFavoriteObject.add(data?.get(position)!!.objectId)
                }
            } else if (v.id == R.id.iv_shadow) {
                Log.d(TAG, "click on Annonce")
                // The increment is saved with saveInBackground, so the details screen opens
                // without waiting for the save; the annonce goes along as the annonce extra with
                // goback set to true.
                data?.get(position)!!.increment("viewCount")
                data?.get(position)!!.saveInBackground()
                val intent = Intent(this@AnnonceAdapter.context, AnnonceDetailsActivity::class.java)
                intent.putExtra("goback", true)
                intent.putExtra("annonce", data?.get(position))
                this@AnnonceAdapter.context.startActivity(intent)
            }

        }
    }
}
