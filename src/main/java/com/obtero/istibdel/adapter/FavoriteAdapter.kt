/*
 * Shows the user's favourite annonces as image tiles, each with a price and a like toggle. Every
 * row is bound as liked. Tapping the like view on a liked row removes its objectId from
 * IstibdelApplication.listFavoriteObject, removes the row from the list and posts an EventBus
 * event. Tapping the shadow view counts a view on the annonce, saves it in the background and
 * opens its details.
 */
package com.obtero.istibdel.adapter

import android.content.Context
import android.content.Intent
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
import org.greenrobot.eventbus.EventBus

class FavoriteAdapter(context: Context, data: MutableList<Annonce>) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {
    internal var context: Context
    var TAG = "AnnonceAdapter"
    internal var inflater: LayoutInflater
    internal var data: MutableList<Annonce>?


    init {
        this.context = context
        inflater = LayoutInflater.from(context)
        this.data = data
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {

        val view = inflater.inflate(R.layout.item_annonce_v, parent, false)
        return AnnonceViewHolder(view)
    }

    /**
     * The price text is written only when price is non-null, and only the first entry of images is
     * loaded.
     */
    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        if (data != null) {
            val annonce = data!![position]
            val mholder = holder as AnnonceViewHolder
            if(annonce.price!=null){
                mholder.tvPrice.text=annonce.fullprice();
            }
            if (annonce.images != null) {
                IstibdelApplication.imageLoader!!.displayImage(annonce.images?.get(0), mholder.ivAnnonce, IstibdelApplication.optionsPost)
            }
            // Each row is shown as liked, and isSelected is set to match so the first tap on like
            // takes the unlike branch.
            mholder.ivLike.setImageResource(R.drawable.ic_like_selected)
            mholder.ivLike.isSelected = true
        }
    }

    override fun getItemCount(): Int {
        return data!!.size
    }

    /**
     * The holder serves as the click listener for both the like and shadow views and tells them
     * apart by view id.
     */
    inner class AnnonceViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView), View.OnClickListener {
        var ivAnnonce: ImageView
        var tvPrice: TextView
        var ivShadow : ImageView
        var ivLike : ImageView

        init {
            tvPrice = itemView.findViewById(R.id.tv_price) as TextView
            ivAnnonce = itemView.findViewById(R.id.iv_annonce) as ImageView
            ivShadow = itemView.findViewById(R.id.iv_shadow) as ImageView
            ivLike = itemView.findViewById(R.id.iv_like) as ImageView
            ivShadow.setOnClickListener(this)
            ivLike.setOnClickListener(this)
        }

        override fun onClick(v: View) {
            Log.d(TAG, "" + v.id)
            when (v.id) {
                R.id.iv_like -> {
                    if(ivLike.isSelected){
                        ivLike.isSelected = false
                        ivLike.setImageResource(R.drawable.ic_like)
                        // The objectId is read before removeAt, because after that removal the
                        // same position refers to the next annonce or lies out of range.
                        IstibdelApplication.listFavoriteObject.remove(data?.get(position)!!.objectId)
                        data!!.removeAt(position)
                        // notifyItemRemoved lets the list animate the single removal without
                        // rebinding every row.
                        notifyItemRemoved(position)
                    }else{
                        ivLike.isSelected = true
                        ivLike.setImageResource(R.drawable.ic_like_selected)
                        // Selecting the like again puts the objectId back into the shared
                        // favourites list.
                        IstibdelApplication.listFavoriteObject.add(data?.get(position)!!.objectId)
                    }
                    // The same string event is posted after both the unlike and the relike.
                    EventBus.getDefault().post(context.getString(R.string.list_favorite));
                }
                R.id.iv_shadow -> {
                    Log.d(TAG, "click on Annonce")
                    // The view count is incremented and saved in the background before the details
                    // screen opens, so the navigation doesn't wait on the save.
                    data?.get(position)!!.increment("viewCount")
                    data?.get(position)!!.saveInBackground()
                    var intent = Intent(context, AnnonceDetailsActivity::class.java)
                    // The details screen receives "goback" set to true and the annonce itself.
                    intent.putExtra("goback", true)
                    intent.putExtra("annonce", data?.get(position))
                    context.startActivity(intent)
                }
            }

        }
    }
}
