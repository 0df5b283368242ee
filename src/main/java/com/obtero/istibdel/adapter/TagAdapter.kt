/*
 * Shows a list of strings as tag rows, one TextView per row. When `action` is true, each holder's
 * title gets a click listener that starts ListAnnonceActivity with the extra "type" set to "tag"
 * and "title" set to the clicked tag. A null list and an empty list both give a count of zero.
 */
package com.obtero.istibdel.adapter

import android.content.Context
import android.content.Intent
import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.obtero.istibdel.R
import com.obtero.istibdel.activity.ListAnnonceActivity
import java.util.ArrayList

class TagAdapter(internal var context: Context, data: List<String>,var action: Boolean) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {
    internal var data: List<String>? = ArrayList()
    internal var inflater: LayoutInflater

    /**
     * Passing the parent with attachToRoot false lets the row take its layout params from the
     * RecyclerView, which then attaches the view itself.
     */
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        val view = inflater.inflate(R.layout.item_tag, parent, false)

        return MViewHolder(view)

    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        if (data != null) {
            val tag = data!![position]
            val mHolder = holder as MViewHolder
            if (tag != null) {
                mHolder.tvTitle.text = tag
            }


        }
    }

    init {
        inflater = LayoutInflater.from(context)
        this.data = data
    }

    override fun getItemCount(): Int {
        // A null list and an empty list both count as zero rows.
        return if (data == null || data!!.isEmpty()) {
            0
        } else {
            data!!.size
        }
    }


    inner class MViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        var tvTitle: TextView

        init {

            tvTitle = itemView.findViewById(R.id.tv_title)
            tvTitle.isSelected = false
            // The listener is set once per holder rather than on each bind, so it looks up the tag
            // only when clicked. A holder recycled from row 0 to row 5 therefore opens row 5's
            // tag.
            if(action){
                // Clicking a tag opens the listing filtered by that tag
                tvTitle.setOnClickListener {
                    val intent=Intent(context,ListAnnonceActivity::class.java)
                    intent.putExtra("type","tag")
                    // `position` is the holder's current position, read at click time, and it
                    // indexes the adapter's list.
                    intent.putExtra("title",data!![position])
                    context.startActivity(intent)
                }
            }
        }

    }
}
