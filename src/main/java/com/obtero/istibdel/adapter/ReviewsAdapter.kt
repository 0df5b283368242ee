/*
 * Shows a list of ratings as review rows, each with the reviewer's name, review text, numeric rate
 * and avatar. The constructor loads one typeface from the app assets and keeps the list. Each view
 * holder applies that typeface to its three text views when it is created. Binding fills every
 * field on each call, writing empty text when a value is absent, and loads the avatar through the
 * application's image loader when one is available. There is a single view type, so every row uses
 * the same layout and holder.
 */
package com.obtero.istibdel.adapter

import android.content.Context
import android.graphics.Typeface
import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.obtero.istibdel.IstibdelApplication
import com.obtero.istibdel.R
import com.obtero.istibdel.model.Rating
import de.hdodenhof.circleimageview.CircleImageView
import java.util.ArrayList
import java.util.Date

class ReviewsAdapter(internal var context: Context, data: List<Rating>) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {
    internal var data: List<Rating>? = ArrayList()
    internal var inflater: LayoutInflater
    lateinit var type: Typeface

    init {
        inflater = LayoutInflater.from(context)
        // The font is loaded once per adapter rather than once per row, and it must be set here
        // because each MViewHolder reads `type` in its own init.
        this.type = Typeface.createFromAsset(context.assets, "fonts/agcregular.ttf")
        this.data = data
    }


    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        val view = inflater.inflate(R.layout.item_review, parent, false)

        return MViewHolder(view)

    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        if (data != null) {
            val rating = data!![position]
            val mHolder = holder as MViewHolder

            // The pseudo wins over the full name: a user with both shows the pseudo, and a user
            // with neither gets empty text.
            if (rating.user_id.has("pseudo")) {
                mHolder.name.text = rating.user_id.pseudo
            } else if (rating.user_id.has("fullName")) {
                mHolder.name.text = rating.user_id.fullName
            } else {
                mHolder.name.text = ""
            }

            // Absent values are written as empty text rather than skipped, because a recycled
            // holder would otherwise keep the text of the rating it showed before.
            if (rating.has("review")) {
                mHolder. review.text = rating.review
            } else {
                mHolder. review.text = ""
            }
            if (rating.has("rate")) {
                mHolder.nbstars.text = rating.rate.toString()
            } else {
                mHolder.nbstars.text = ""
            }
            val imageLoader = IstibdelApplication.getImageLoader()
            // With no loader, the avatar view keeps whatever image it already held.
            if (imageLoader != null)
                imageLoader.displayImage(rating.user_id.avatar, mHolder.avatar)

        }
    }

    override fun getItemCount(): Int {
        return data!!.size
    }

    /**
     * The constant 0 keeps every row on one layout, which is what lets onBindViewHolder cast any
     * holder to MViewHolder.
     */
    override fun getItemViewType(position: Int): Int {


        return 0
    }

    private var createdAt: Date? = null
    private val TAG = "CommentAdapter"
    private val ANNONCE_OWNER = 0
    private val VISITOR = 1


    inner class MViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        var nbstars: TextView
        var name: TextView
        var review: TextView
        var avatar: CircleImageView

        init {
            nbstars = itemView.findViewById(R.id.tv_nb_rate) as TextView
            name = itemView.findViewById(R.id.tv_reviewer_name) as TextView
            review = itemView.findViewById(R.id.tv_review) as TextView
            avatar = itemView.findViewById(R.id.profile_image) as CircleImageView
            // `type` is the outer adapter's typeface, which an inner class can read.
            nbstars.typeface = type
            name.typeface = type
            review.typeface = type
        }
    }
}
