/*
 * Shows a read-only list of Annonce items in rows inflated from item_annonce_others. Each row
 * shows the price, the name, an exchange badge and the first image, and tapping the overlay opens
 * the details screen. The ViewHolder applies the shared typeface once when it is created.
 * onBindViewHolder fills the row and attaches the click listener on each bind.
 */
package com.obtero.istibdel.adapter

import android.content.Context
import android.content.Intent
import android.graphics.Typeface
import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView

import com.obtero.istibdel.IstibdelApplication
import com.obtero.istibdel.R
import com.obtero.istibdel.activity.AnnonceDetailsActivity
import com.obtero.istibdel.model.Annonce

class OthersAnnonceAdapter(private val mValues: MutableList<Annonce>,var context: Context) : RecyclerView.Adapter<OthersAnnonceAdapter.ViewHolder>() {

    /**
     * Created once from the app assets in init, before any ViewHolder reads it.
     */
    lateinit var type: Typeface
    init {
        type = Typeface.createFromAsset(context.assets,"fonts/agcregular.ttf");
    }
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val view = LayoutInflater.from(parent.context)
                .inflate(R.layout.item_annonce_others, parent, false)
        return ViewHolder(view)
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        holder.mItem = mValues[position];
        holder.mTvPrice.text=mValues[position].fullprice();
        holder.tvname.text=mValues[position].name
        // Exchange items get the dark badge with light text and all others the white badge with
        // gray text, so recycled rows are always restyled.
        if(mValues[position].isExchange){
            holder.tvexchange.setBackgroundResource(R.drawable.bg_rounded_dark)
            holder.tvexchange.setTextColor(context!!.resources.getColor(R.color.whiteDark))
        }else{
            holder.tvexchange.setBackgroundResource(R.drawable.bg_rounded_white)
            holder.tvexchange.setTextColor(context!!.resources.getColor(R.color.colorGray))
        }

        // show the first image of the annonce
        IstibdelApplication.imageLoader?.displayImage(mValues[position].images?.get(0), holder.mIvAnnonce, IstibdelApplication.optionsPost)

        // The listener is replaced on each bind and reads holder.mItem, so it always opens the
        // item the row currently shows.
        holder.mIvShadow.setOnClickListener {
            val intent = Intent(context, AnnonceDetailsActivity::class.java)
            intent.putExtra("goback",true)
            intent.putExtra("annonce",holder.mItem)
            context!!.startActivity(intent)
        }
    }

    /**
     * The count follows the list passed in, so any change to it outside the adapter needs a
     * matching notify call.
     */
    override fun getItemCount(): Int = mValues.size

    inner class ViewHolder(val mView: View) : RecyclerView.ViewHolder(mView) {
        val mIvShadow: ImageView=mView.findViewById(R.id.iv_shadow)
        val mIvAnnonce: ImageView =mView.findViewById(R.id.iv_annonce)
        val mTvPrice: TextView=mView.findViewById(R.id.tv_price)
        val tvexchange: TextView=mView.findViewById(R.id.tv_exchange)
        val tvname: TextView=mView.findViewById(R.id.tv_name)
        var mItem: Annonce? = null
        init {
            mTvPrice.typeface=type
            tvexchange.typeface=type
            tvname.typeface=type
        }
    }
}
