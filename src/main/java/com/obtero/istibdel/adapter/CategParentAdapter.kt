/*
 * Shows categories in a RecyclerView, each row with the category name, its annonce count and a
 * thumbnail, all in the font loaded from assets. onCreateViewHolder inflates item_categ_parent and
 * loads the font, onBindViewHolder fills the row from data, and a tap on the row's shadow view
 * opens ListAnnonceByCategActivity with that category as the categ extra.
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
import com.obtero.istibdel.activity.ListAnnonceByCategActivity
import com.obtero.istibdel.model.Category

import java.util.ArrayList

class CategParentAdapter(context: Context, data: List<Category>) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {
    internal var context: Context
    lateinit var type: Typeface
    internal var data: List<Category>? = ArrayList()
    internal var inflater: LayoutInflater
    var TAG = "CategParentAdapter"

    init {
        this.context = context
        this.data = data
        inflater = LayoutInflater.from(this.context)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        val view = inflater.inflate(R.layout.item_categ_parent, parent, false)
        // Set before any bind reads it, since a holder is always created before it is bound; the
        // font is reloaded for each new holder.
        type = Typeface.createFromAsset(context.assets, "fonts/agcregular.ttf")
        return CategViewHolder(view)
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        if (data != null) {
            val categ = data!![position]
            val categViewHolder = holder as CategViewHolder
            categViewHolder.tvName.typeface = type
            categViewHolder.tvNbAnnonce.typeface = type
            if (categ.name != null) {
                categViewHolder.tvName.text = categ.name
            }
           // For example, an annonceCount of 5 shows as 5 followed by a space and the annonce
           // string.
           categViewHolder.tvNbAnnonce.text = categ.annonceCount.toString()+" "+context.getString(R.string.annonce)
            // Rows whose category has no thumbnail skip the image load entirely.
            if (categ.thumbnail != null) {
                IstibdelApplication.imageLoader!!.displayImage(categ.thumbnail, categViewHolder.ivCateg, IstibdelApplication.optionsPost)
            }

        }
    }

    override fun getItemCount(): Int{
        // A null list counts as zero rows.
        return data?.size ?: 0
    }

    inner class CategViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        var ivCateg: ImageView
        var ivShadow: ImageView
        var tvName: TextView
        var tvNbAnnonce: TextView

        init {
            ivCateg= itemView.findViewById<View>(R.id.iv_categ_categ) as ImageView
            ivShadow= itemView.findViewById<View>(R.id.iv_shadow_categ) as ImageView
            tvName= itemView.findViewById<View>(R.id.tv_categ_title) as TextView
            tvNbAnnonce= itemView.findViewById<View>(R.id.tv_nb_annonce_categ) as TextView
            ivShadow.setOnClickListener {
                val intent = Intent(this@CategParentAdapter.context, ListAnnonceByCategActivity::class.java)
                     // position is read when the tap happens, so the extra holds the category
                     // currently bound to this holder.
                     intent.putExtra("categ", data!![position])
                this@CategParentAdapter.context.startActivity(intent)
            }
        }
    }
}
