/*
 * Shows a list of Category objects as a two-column grid in an untitled dialog with a transparent
 * window background, and reports the tapped category to a PickCategAction before closing. The list
 * given to the constructor is kept in listCateg, and the inner adapter copies that reference into
 * its data when onCreate builds it, so replacing listCateg after onCreate does not change the
 * grid. A tap on an item's shadow image calls pickParentCateg for a category whose parent is null
 * and pickChildCateg otherwise. If pickCategInterface is not set before the tap, the choice is
 * dropped but the dialog still closes.
 */
package com.obtero.istibdel.dialog

import android.app.Dialog
import android.content.Context
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.os.Bundle
import android.support.v7.widget.GridLayoutManager
import android.support.v7.widget.RecyclerView
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.Window
import android.widget.ImageView
import android.widget.TextView
import com.obtero.istibdel.IstibdelApplication
import com.obtero.istibdel.R
import com.obtero.istibdel.model.Category

class CategParentDialog(context: Context, listCateg: ArrayList<Category>, isParent: Boolean) : Dialog(context) {
    lateinit var rvCateg: RecyclerView
    lateinit var adapter: CategAdapter
    var listCateg = ArrayList<Category>()
    var pickCategInterface: PickCategAction? = null
    var isParent = true

    init {
        this.listCateg = listCateg
        this.isParent = isParent
        Log.d("oncreate", "oncreate")
    }


    override fun onCreate(saveInstate: Bundle?) {
        if (saveInstate != null) {
            super.onCreate(saveInstate)
        }
        // requestWindowFeature has to run before setContentView, because Android throws once
        // content has been added to the window.
        this.requestWindowFeature(Window.FEATURE_NO_TITLE)
        this.window!!.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        setContentView(R.layout.dialog_pic_categ)
        rvCateg = findViewById(R.id.rv_categ)
        // Two columns: five categories, for example, fill three rows, and the last row holds one
        // cell.
        val layoutManager = GridLayoutManager(context, 2)
        rvCateg.layoutManager = layoutManager
        adapter = CategAdapter(context)
        rvCateg.adapter = adapter
        // Up to 100 scrolled-off item views stay bound, so scrolling back to them does not call
        // onBindViewHolder again or reload their thumbnails.
        rvCateg.setItemViewCacheSize(100)
    }


    inner class CategAdapter : RecyclerView.Adapter<RecyclerView.ViewHolder> {

        var TAG = "CategParentAdapter"
        internal var inflater: LayoutInflater
        /**
         * Reads listCateg once, when the adapter is created in onCreate.
         */
        internal var data: List<Category> = listCateg
        internal var context: Context

        constructor(context: Context) {
            this.context = context
            this.inflater = LayoutInflater.from(context)
        }


        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
            val view = inflater.inflate(R.layout.item_categ_dialog, parent, false)
            return CategViewHolder(view)
        }

        override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
            if (null != data) {
                val current = data!![position]
                val categpaarentViewHolder = holder as CategViewHolder
                if (current.name != null) {
                    categpaarentViewHolder.tvName.text = current.name
                }
                //set the image.
                if (current.thumbnail != null) {
                    // This throws if IstibdelApplication.imageLoader is still null when an item
                    // with a thumbnail is bound.
                    IstibdelApplication.imageLoader!!.displayImage(current.thumbnail, categpaarentViewHolder.ivCateg, IstibdelApplication.optionsPost)
                }

            }
        }

        override fun getItemCount(): Int {
            return if (null != data) data!!.size else 0
        }

        inner class CategViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
            var ivCateg: ImageView
            var ivShadow: ImageView
            var tvName: TextView

            init {
                ivCateg = itemView.findViewById(R.id.iv_categ_categ)
                ivShadow = itemView.findViewById(R.id.iv_shadow_categ)
                tvName = itemView.findViewById(R.id.tv_title)

                ivShadow.setOnClickListener(object : View.OnClickListener {
                    override fun onClick(v: View?) {
                        // Here, position is the holder's own position, read at tap time, so the
                        // listener set once in init follows whichever category the holder is bound
                        // to now.
                        if (data!![position].parent == null) {
                            pickCategInterface?.pickParentCateg(data!![position])
                            dismiss()
                        } else {
                            pickCategInterface?.pickChildCateg(data!![position])
                            dismiss()
                        }
                    }
                })

            }
        }
    }

    /**
     * One of these two methods is called per tap, chosen by whether the tapped category's parent
     * is null.
     */
    interface PickCategAction {
        fun pickChildCateg(selectegCateg: Category)
        fun pickParentCateg(selectegCateg: Category)

    }

}
