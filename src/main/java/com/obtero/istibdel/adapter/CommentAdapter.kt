/*
 * Shows the comments of an annonce as a list, choosing one of two row layouts according to whether
 * the comment's author has the same id as the annonce's author. Each row shows the text, a time,
 * the author's avatar and name, an optional purchase icon and a date header. The date header is
 * shown by comparing the row's date with the date of the row above it. The field createdAt is
 * rewritten on every bind and only carries the date of the row currently being bound. Tapping the
 * avatar opens that author's profile.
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
import android.widget.RelativeLayout
import android.widget.TextView
import com.obtero.istibdel.IstibdelApplication
import com.obtero.istibdel.R
import com.obtero.istibdel.activity.OtherProfileActivity
import com.obtero.istibdel.model.Comment
import com.obtero.istibdel.utils.DateUtil
import de.hdodenhof.circleimageview.CircleImageView
import java.util.Date

class CommentAdapter(context: Context, data: MutableList<Comment>) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {
    internal var context: Context
    internal var inflater: LayoutInflater
    internal var data: MutableList<Comment>?
    lateinit var type: Typeface
    private val TAG = "CommentAdapter"
    /**
     * View type codes: getItemViewType returns one of these, and onCreateViewHolder compares
     * against ANNONCE_OWNER to pick the owner layout.
     */
    private var ANNONCE_OWNER = 0
    private val VISITOR = 1
    private var createdAt: Date? = null

    init {
        this.context = context
        inflater = LayoutInflater.from(context)
        this.data = data
        // The font is loaded once per adapter, and each MViewHolder applies it in its init block.
        type = Typeface.createFromAsset(context.assets, "fonts/agcregular.ttf")
    }

    override fun getItemViewType(position: Int): Int {
        // A comment with no author key, or a null author, gets VISITOR; only an author whose id
        // matches cmt.annonce.author gets ANNONCE_OWNER (0).
        val cmt = data!![position]
        // Comments written by the author of the annonce get their own layout
        return if (cmt.has("author")) {
            if (cmt["author"] != null) {
                if (cmt.author.hasSameId(cmt.annonce.author)) ANNONCE_OWNER else VISITOR
            } else VISITOR
        } else VISITOR
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {

        val view: View
        if (viewType == ANNONCE_OWNER)
            view = inflater.inflate(R.layout.item_comment_owner, parent, false)
        else
            view = inflater.inflate(R.layout.item_comment, parent, false)

        return MViewHolder(view)
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        if (data != null) {
            val cmt = data!![position]
            val mholder = holder as MViewHolder
            // A dirty comment is dated with the current time instead of its stored createdAt.
            if (cmt.isDirty) {
                createdAt = Date()
            } else {
                createdAt = cmt.createdAt
            }
            // The first row always shows a header. A later row shows one only when the previous
            // comment's stored createdAt is non-null and DateUtil.compareDate returns false for
            // the pair. The previous row's raw createdAt is used here, not the current time a
            // dirty comment gets.
            if (position == 0) {
                mholder.tvDateSection.text = DateUtil.getDateFormat(createdAt!!)
                mholder.tvDateSection.visibility = View.VISIBLE

            } else {
                if (data!![position - 1].createdAt != null) {
                    if (!DateUtil.compareDate(createdAt!!, data!![position - 1].createdAt)) {
                        mholder.tvDateSection.text = DateUtil.getDateFormat(createdAt!!)
                        mholder.tvDateSection.visibility = View.VISIBLE
                    } else {
                        // Every branch sets the visibility explicitly, because a recycled holder
                        // keeps whatever state its last bind left.
                        mholder.tvDateSection.visibility = View.GONE
                    }
                } else {
                    mholder.tvDateSection.visibility = View.GONE
                }

            }
            mholder.tvContent.text = cmt.content
            if (cmt.productPurchase) {
                mholder.ivPurshase.visibility = View.VISIBLE
            } else {
                mholder.ivPurshase.visibility = View.GONE
            }
            // If formatting cmt.createdAt throws, the current time is shown instead.
            try {
                mholder.tvDate.text = DateUtil.getTimeFormat(cmt.createdAt)
            } catch (e: Exception) {
                mholder.tvDate.text = DateUtil.getTimeFormat(Date())
            }

            // A failed avatar load is only logged, so the rest of the row still binds.
            try {
                IstibdelApplication.imageLoader!!.displayImage(cmt.author.avatar, mholder.ivAuthorAvatar, IstibdelApplication.optionsAvatar)
            } catch (e: Exception) {
                Log.d(TAG, e.toString())
            }
            // The listener is replaced on each bind, so it captures this row's comment and opens
            // its author.
            mholder.ivAuthorAvatar.setOnClickListener(object : View.OnClickListener{
                override fun onClick(p0: View?) {
                    val intent = Intent(context, OtherProfileActivity::class.java)
                    intent.putExtra("profile", cmt.author)
                    context.startActivity(intent)
                }
            })
            // The name is the pseudo when that key exists and is non-empty, otherwise fullName
            // when that key exists, otherwise "". Writing "" clears any name left from an earlier
            // bind.
            if(cmt.author.has("pseudo")){
                if(!cmt.author.pseudo.isEmpty()){
                    mholder.name.text = cmt.author.pseudo
                }else if (cmt.author.has("fullName")) {
                    mholder.name.text = cmt.author.fullName
                } else {
                    mholder.name.text = ""
                }
            }else if (cmt.author.has("fullName")) {
                if(!cmt.author.fullName!!.isEmpty())
                    mholder.name.text = cmt.author.fullName
                else
                    mholder.name.text = ""
            } else {
                mholder.name.text = ""
            }

            // The content layout stays disabled while the comment is dirty.
            mholder.rlContent.isEnabled = !cmt.isDirty
        }

    }

    override fun getItemCount(): Int {
        return data!!.size
    }


    inner class MViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        var ivAuthorAvatar: CircleImageView
        var tvContent: TextView
        var tvDate: TextView
        var rlContent: RelativeLayout
        var tvDateSection: TextView
        var ivPurshase: ImageView
        var name: TextView

        init {
            ivAuthorAvatar = itemView.findViewById(R.id.iv_author_avatar) as CircleImageView
            tvContent = itemView.findViewById(R.id.tv_msg_content) as TextView
            tvDate = itemView.findViewById(R.id.tv_msg_date) as TextView
            rlContent = itemView.findViewById(R.id.rl_message_content) as RelativeLayout
            tvDateSection = itemView.findViewById(R.id.tv_section_date) as TextView
            ivPurshase = itemView.findViewById(R.id.iv_purshase) as ImageView
            name = itemView.findViewById(R.id.tv_author_name) as TextView
            tvDate.typeface = type
            tvContent.typeface = type
            tvDateSection.typeface = type
            name.typeface = type
        }
    }
}
