/*
 * Shows a list of Annonce items in rows inflated from item_annonce_profile. Each row shows the
 * price, the name, an exchange badge and the first image, and lets the user open, edit or delete
 * the item. onCreateViewHolder inflates the row, and the ViewHolder finds its views, applies the
 * shared typeface and wires the edit button once. onBindViewHolder fills the row and attaches the
 * open and delete listeners on every bind. Deleting marks the item archived, lowers the counts of
 * its category and parent category, saves all three in the background, removes the item from the
 * list and then notifies the listener.
 */
package com.obtero.istibdel.adapter

import android.app.AlertDialog
import android.content.Context
import android.content.Intent
import android.graphics.Typeface
import android.os.Build
import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView

import com.obtero.istibdel.IstibdelApplication
import com.obtero.istibdel.R
import com.obtero.istibdel.activity.AnnonceDetailsActivity
import com.obtero.istibdel.activity.EditAnnonceActivity
import com.obtero.istibdel.fragment.MyAnnonceFragment
import com.obtero.istibdel.model.Annonce

class MyAnnonceAdapter(private val mValues: List<Annonce>
                       , private val mListener: MyAnnonceFragment.OnListFragmentInteractionListener?,var context: Context) : RecyclerView.Adapter<MyAnnonceAdapter.ViewHolder>() {

    /**
     * Loaded once in init from the app assets and shared by the text views of every ViewHolder,
     * which read it in their own init.
     */
    lateinit var type: Typeface
    init {
        type = Typeface.createFromAsset(context.assets,"fonts/agcregular.ttf");
    }
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val view = LayoutInflater.from(parent.context)
                .inflate(R.layout.item_annonce_profile, parent, false)
        return ViewHolder(view)
    }

    /**
     * Each bind replaces the row's click listeners, so a recycled view drops the handlers of the
     * item it showed before.
     */
    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        holder.mItem = mValues[position]
        holder.mTvPrice.text=mValues[position].fullprice();
        holder.tvname.text=mValues[position].name

        // Both branches set the background and the text color, so a recycled row never keeps the
        // other badge style.
        if(mValues[position].isExchange){
            holder.tvexchange.setBackgroundResource(R.drawable.bg_rounded_dark)
            holder.tvexchange.setTextColor(context!!.resources.getColor(R.color.whiteDark))
        }else{
            holder.tvexchange.setBackgroundResource(R.drawable.bg_rounded_white)
            holder.tvexchange.setTextColor(context!!.resources.getColor(R.color.colorGray))
        }

        // show the first image of the annonce
        IstibdelApplication.imageLoader?.displayImage(mValues[position].images?.get(0), holder.mIvAnnonce, IstibdelApplication.optionsPost)

        holder.mIvShadow.setOnClickListener {
            val intent = Intent(context, AnnonceDetailsActivity::class.java)
            intent.putExtra("goback",true)
            // Sends holder.mItem, the item set on the latest bind, so the details screen opens the
            // row as it is currently shown.
            intent.putExtra("annonce",holder.mItem)
            context!!.startActivity(intent)
        }

        holder.mIvDelete.setOnClickListener {
            // From Lollipop on, the dialog uses the Material alert theme; older versions use the
            // default builder.
            val alert= if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
                AlertDialog.Builder(context, android.R.style.Theme_Material_Dialog_Alert)
            else
                AlertDialog.Builder(context)
            alert.setTitle("")
                    .setMessage("هل تود حذف هذا الاعلان؟")
                    .setPositiveButton("حذف") { dialog, which ->
                        // the bound position goes stale once an earlier item is removed
                        val position = holder.adapterPosition
                        if (position == RecyclerView.NO_POSITION) return@setPositiveButton
                        // continue with delete
                        mValues[position].isArchived = true
                        // Both counters drop by one, e.g. 5 becomes 4, and the three saves below
                        // run in the background without blocking the dialog.
                        mValues[position].category.annonceCount = mValues[position].category.annonceCount-1
                        mValues[position].categoryParent.annonceCount = mValues[position].categoryParent.annonceCount-1
                        mValues[position].category.saveInBackground()
                        mValues[position].categoryParent.saveInBackground()
                        mValues[position].saveInBackground()
                        (mValues as ArrayList<Annonce>).remove(mValues[position])
                        // The item is removed from the list before notifyItemRemoved, so
                        // getItemCount already matches the new size. The cast requires the list
                        // passed in to be an ArrayList.
                        notifyItemRemoved(position)
                        // Reports the deleted item to the fragment's listener when one was given.
                        mListener?.onListFragmentInteraction(holder.mItem!!)
                    }
                    .setNegativeButton("إلغاء") { dialog, which ->
                        // close dialog
                    }
                    .show()
        }
    }

    override fun getItemCount(): Int = mValues.size

    inner class ViewHolder(val mView: View) : RecyclerView.ViewHolder(mView) {
        val mIvShadow: ImageView=mView.findViewById(R.id.iv_shadow)
        val mIvAnnonce: ImageView =mView.findViewById(R.id.iv_annonce)
        val mTvPrice: TextView=mView.findViewById(R.id.tv_price)

        val mIvDelete: ImageView=mView.findViewById(R.id.iv_delete)
        val mIvEdit: ImageView=mView.findViewById(R.id.iv_edit)
        val tvexchange: TextView=mView.findViewById(R.id.tv_exchange)
        val tvname: TextView=mView.findViewById(R.id.tv_name)
        /**
         * Set on each bind and read by the open and delete paths instead of the bind-time
         * position.
         */
        var mItem: Annonce? = null

        init {
            // Wired once per holder rather than per bind, so it reads the holder's position when
            // clicked to choose the item to edit.
            mIvEdit.setOnClickListener{
                val intent = Intent(context, EditAnnonceActivity::class.java)
                intent.putExtra("annonce",mValues[position])
                context!!.startActivity(intent)
            }

            mTvPrice.typeface=type
            tvexchange.typeface=type
            tvname.typeface=type
        }

    }
}
