/*
 * Shows sale and exchange notifications as rows in a RecyclerView and lets the user accept them,
 * cancel them, open the listings or call the other party. onCreateViewHolder loads a font into
 * type before it builds AnnonceViewHolder, whose init applies that font and wires the click
 * listeners, so holders must be created through it. Accepting runs onClick, then
 * showDialogTermOfUse, then ConditionOfUseDialog, then acceptConditionOfUse, which shows a
 * confirmation, refetches the listings and then calls savePurchase or saveExchange. Cancelling
 * runs DeletePurchase or DeleteExchange. When those Parse flows succeed they end in
 * cleanNotifAnnonce, which edits the shared data list and redraws every row.
 */
package com.obtero.istibdel.adapter

import android.Manifest
import android.app.Activity
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Typeface
import android.net.Uri
import android.os.Build
import android.os.Handler
import android.support.annotation.RequiresApi
import android.support.v4.app.ActivityCompat
import android.support.v7.app.AlertDialog
import android.support.v7.widget.RecyclerView
import android.support.v7.widget.RecyclerView.ViewHolder
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast

import com.obtero.istibdel.IstibdelApplication
import com.obtero.istibdel.R
import com.obtero.istibdel.activity.AnnonceDetailsActivity
import com.obtero.istibdel.activity.NotifActivity
import com.obtero.istibdel.dialog.ConditionOfUseDialog
import com.obtero.istibdel.dialog.ConditionOfUseDialog.DialogActionInterface
import com.obtero.istibdel.dialog.LoaderDialog
import com.obtero.istibdel.model.Annonce
import com.obtero.istibdel.model.Category
import com.obtero.istibdel.model.Exchange
import com.obtero.istibdel.model.Notif
import com.obtero.istibdel.model.Purchase
import com.obtero.istibdel.utils.DateUtil
import com.parse.GetCallback
import com.parse.ParseException

import de.hdodenhof.circleimageview.CircleImageView

/**
 * isInRequest chooses whether the accept area is clickable or shows a finished-deal summary. show
 * chooses whether each row gets a cancel button. context is cast to Activity when the call
 * permission is requested, so it must be one for that path.
 */
class NotifAdapter(internal var context: Context, data: MutableList<Notif>,var isInRequest: Boolean, var show: Boolean):RecyclerView
.Adapter<ViewHolder>(){
    // The constructor replaces this empty list with the caller's list reference, so rows that
    // cleanNotifAnnonce removes also disappear from the caller's list.
    internal var data: MutableList<Notif>? = ArrayList()
    var TAG = "NotifAdapter"
    internal var inflater: LayoutInflater
    // Set in onCreateViewHolder before the holder is built, because the AnnonceViewHolder init
    // reads it. A holder built before the first onCreateViewHolder call would hit an uninitialized
    // lateinit.
    lateinit var type: Typeface

    init {
        this.data = data
        inflater = LayoutInflater.from(context)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val view = inflater.inflate(R.layout.item_annonce_notif, parent, false)
        // The font is read from assets again for every holder created, not once per adapter.
        type = Typeface.createFromAsset(context?.getAssets(), "fonts/agcregular.ttf")

        return AnnonceViewHolder(view)
    }

    // context.getColor needs API 23, hence the M requirement on binding.
    @RequiresApi(Build.VERSION_CODES.M)
    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        // Any exception while binding, such as an empty image list reaching get(0), is only
        // logged. The recycled row then keeps whatever it last showed from the point of failure
        // on.
        try {
            if(data != null){
                val current = data!![position]
                holder as AnnonceViewHolder

                // Exchange rows show two listings side by side: the requested listing in the
                // ivAnnonce/tvannonceName set and the offered listing in the set ending in 1.
                if(current.isExchange){
                    holder.tvcentenu.visibility = View.GONE
                    holder.llExchangeContent.visibility = View.VISIBLE
                    // Only the first image of the listing is shown. A null images field skips
                    // loading and leaves the previous image in the recycled view.
                    if(current.annonce.images != null) IstibdelApplication.getImageLoader()!!.displayImage(current.annonce
                        .images?.get(0), holder.ivAnnonce, IstibdelApplication.getOptionsPost())
                    if(current?.exchangeAnnonce?.images != null) IstibdelApplication.getImageLoader()!!.displayImage(current?.exchangeAnnonce
                        ?.images?.get(0), holder.ivAnnonce1, IstibdelApplication.getOptionsPost())
                    // For exchanges the avatar and name come from the author of the offered
                    // listing, not from purchaser.
                    IstibdelApplication.getImageLoader()!!.displayImage(current.exchangeAnnonce?.author?.avatar, holder.ivAvatar,
                        IstibdelApplication.getOptionsPost())

                    holder.tvAuthorName.text = current.exchangeAnnonce?.author?.fullName
                    holder.tvDate.text = DateUtil.getDateTimeFormat(current.createdAt)
                    holder.tvValidation.text = "الموافقة على عملية الإستبدال"
                    holder.tvpriceNotif.text = "${current.annonce.price} ريال"

                    holder.tvannonceName.text = current.annonce.name

                    // If exchangeAnnonce is null the template prints the text null followed by the
                    // currency word.
                    holder.tvpriceNotif1.text = "${current?.exchangeAnnonce?.price} ريال"
                    holder.tvannonceName1.text = current.exchangeAnnonce?.name

                    holder.tvexchangenotif.setBackgroundResource(R.drawable.bg_rounded_dark)
                    holder.tvexchangenotif.setTextColor(context.getColor(R.color.whiteDark))
                    holder.tvexchangenotif1.setBackgroundResource(R.drawable.bg_rounded_dark)
                    holder.tvexchangenotif1.setTextColor(context.getColor(R.color.whiteDark))

                } else {
                    // Holders are recycled between kinds, so this branch sets the visibilities
                    // back to the sale layout.
                    holder.ivAnnonce.visibility = View.VISIBLE
                    holder.tvcentenu.visibility = View.VISIBLE
                    holder.llExchangeContent.visibility = View.GONE
                    if(current.annonce.images != null) IstibdelApplication.getImageLoader()!!.displayImage(current.annonce
                        .images?.get(0), holder.ivAnnonce, IstibdelApplication.getOptionsPost())
                    // For sales the avatar and name are the purchaser's.
                    IstibdelApplication.getImageLoader()!!.displayImage(current.purchaser.avatar, holder.ivAvatar,
                        IstibdelApplication.getOptionsPost())

                    holder.tvAuthorName.text = current.purchaser.fullName
                    holder.tvDate.text = DateUtil.getDateTimeFormat(current.createdAt)
                    holder.tvValidation.text = "الموافقة على عملية البيع"
                    // tvcentenu shows price, while the label next to it shows unitPrice with the
                    // currency suffix.
                    holder.tvcentenu.text = current.price
                    holder.tvpriceNotif.text = "${current.unitPrice} ريال"

                    holder.tvannonceName.text = current.annonce.name

                }

                // Outside request mode the accept area is disabled, and its label becomes a
                // summary that replaces the approval text set above.
                if(!isInRequest){
                    holder.llValidation.isEnabled = false
                    // Exchange rows get the exchanged wording. Otherwise isPurshase() picks the
                    // sold wording and the bought wording is used for the rest. Both read quantity
                    // and price from current.purchase, and a null purchase prints null in the
                    // text.
                    if(current.isExchange)
                        holder.tvValidation.text = "تم استبدال المنتج"
                    else if(current.isPurshase()){
                        holder.tvValidation.text = "تم بيع عدد${current.purchase?.quantity} من المنتج ب${current.purchase?.price}ريال"
                    } else {
                        holder.tvValidation.text = "تم شراء عدد${current.purchase?.quantity} من المنتج ب${current.purchase?.price}ريال"
                    }
                }
                else holder.llValidation.isEnabled = true
            }
        } catch (e: Exception){
            // Only the exception text is logged, with no stack trace.
            Log.e(TAG, e.toString())
        }
    }

    override fun getItemCount(): Int {
        // The constructor always gives a non-null list, so this throws only if data is later set
        // to null.
        return data!!.size
    }

    // Also implements DialogActionInterface, so ConditionOfUseDialog can call acceptConditionOfUse
    // on the row that opened it.
    inner class AnnonceViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView), View.OnClickListener, DialogActionInterface {

        var ivAnnonce: ImageView
        var ivAnnonce1: ImageView
        var tvDate: TextView
        var ivCall: CircleImageView
        var tvannonceName: TextView
        var tvexchangenotif: TextView
        var tvpriceNotif: TextView
        var tvannonceName1: TextView
        var tvexchangenotif1: TextView
        var tvpriceNotif1: TextView
        var tvcentenu: TextView
        var tvAuthorName: TextView
        var ivAvatar: ImageView
        var tvCancel: TextView

        var tvValidation: TextView
        var llExchangeContent: LinearLayout
        var llValidation: LinearLayout

        init {

            // Each cast throws at holder creation if item_annonce_notif lacks the id or uses
            // another view type.
            ivAnnonce = itemView.findViewById<View>(R.id.iv_annonce) as ImageView
            ivAnnonce1 = itemView.findViewById<View>(R.id.iv_annonce1) as ImageView
            tvDate = itemView.findViewById<View>(R.id.tv_date) as TextView
            ivCall = itemView.findViewById<View>(R.id.iv_call) as CircleImageView
            tvannonceName = itemView.findViewById<View>(R.id.tv_annonce_name) as TextView
            tvexchangenotif = itemView.findViewById<View>(R.id.exchangenotif) as TextView
            tvpriceNotif = itemView.findViewById<View>(R.id.pricenotif) as TextView
            tvannonceName1 = itemView.findViewById<View>(R.id.tv_annonce_name2) as TextView
            tvexchangenotif1 = itemView.findViewById<View>(R.id.exchangenotif2) as TextView
            tvpriceNotif1 = itemView.findViewById<View>(R.id.pricenotif2) as TextView
            tvcentenu = itemView.findViewById<View>(R.id.tv_prop_contenu) as TextView
            tvAuthorName = itemView.findViewById<View>(R.id.tv_user_name) as TextView
            ivAvatar = itemView.findViewById<View>(R.id.iv_user_avatar) as ImageView
            tvCancel = itemView.findViewById<View>(R.id.tv_cancel) as TextView

            tvValidation = itemView.findViewById<View>(R.id.tv_accept) as TextView
            llExchangeContent = itemView.findViewById<View>(R.id.exchange_content) as LinearLayout
            llValidation = itemView.findViewById<View>(R.id.ll_accept) as LinearLayout
            // These four views share onClick below, which tells them apart by id. tvCancel gets
            // its own listener further down.
            llValidation.setOnClickListener(this)
            ivAnnonce.setOnClickListener(this)
            ivAnnonce1.setOnClickListener(this)
            ivCall.setOnClickListener(this)

            // Relies on type having been set in onCreateViewHolder just before this holder was
            // constructed.
            tvcentenu.setTypeface(type)
            tvValidation.setTypeface(type)
            tvAuthorName.setTypeface(type)
            tvDate.setTypeface(type)

            //ExchangeContent
            tvpriceNotif.setTypeface(type)
            tvexchangenotif.setTypeface(type)
            tvannonceName.setTypeface(type)
            tvpriceNotif1.setTypeface(type)
            tvexchangenotif1.setTypeface(type)
            tvannonceName1.setTypeface(type)
            tvCancel.setTypeface(type)
            // show is read once, when the holder is built, so changing it later affects only
            // holders created afterwards.
            if(show){
                tvCancel.visibility = View.VISIBLE
                tvCancel.setOnClickListener(object : View.OnClickListener {
                    override fun onClick(v: View) {
                        // position is the holder's own RecyclerView position, read when the button
                        // is tapped. It is read again inside the dialog callback, so the row is
                        // picked when OK is pressed.
                        if(data!![position]!!.isExchange){
                            val alertDialogBuilder = AlertDialog.Builder(context)
                            alertDialogBuilder.setMessage("هل تريد تأكيد هذه الالغاء؟")
                            alertDialogBuilder.setCancelable(true)
                            alertDialogBuilder.setPositiveButton("موافق",
                                DialogInterface.OnClickListener { dialog, id ->
                                    DeleteExchange(data!![position])
                                    dialog.dismiss()
                                })

                            // create alert dialog
                            val alertDialog = alertDialogBuilder.create()

                            // show it
                            alertDialog.show()
                        } else {
                            val alertDialogBuilder = AlertDialog.Builder(context)
                            alertDialogBuilder.setMessage("هل تريد تأكيد هذه الالغاء؟")
                            alertDialogBuilder.setCancelable(true)
                            alertDialogBuilder.setPositiveButton("موافق",
                                DialogInterface.OnClickListener { dialog, id ->
                                    DeletePurchase(data!![position])
                                    dialog.dismiss()
                                })

                            // create alert dialog
                            val alertDialog = alertDialogBuilder.create()

                            // show it
                            alertDialog.show()
                        }
                    }
                })
            } else {
                tvCancel.visibility = View.GONE
            }
        }

        /**
         * Dispatches by view id. tv_cancel is not listed because it has its own listener.
         */
        override fun onClick(v: View) {
            when (v.id) {
                R.id.ll_accept -> showDialogTermOfUse()
                R.id.iv_call -> {
                    // The other party's username is used as the dialed number.
                    val number = data!![position].run { if (isPurshase()) exchangeAnnonce?.author ?: purchaser else annonce.author }.username
                    val uri = Uri.parse("tel:" + number)
                    val intent = Intent(Intent.ACTION_CALL, uri)
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                        // From API 23 CALL_PHONE must be granted at run time. Without it the call
                        // intent is not started here.
                        if (context.checkSelfPermission(Manifest.permission.CALL_PHONE) == PackageManager.PERMISSION_GRANTED) {
                            context.startActivity(intent)
                        } else {
                            // The number is stored on NotifActivity before the request, so code
                            // handling request code CALLPHONE can read it later.
                            NotifActivity.phoneNumber = number
                            // Throws ClassCastException if the adapter was built with a
                            // non-Activity context.
                            ActivityCompat.requestPermissions((context as Activity),
                                arrayOf(Manifest.permission.CALL_PHONE),NotifActivity.CALLPHONE)
                        }
                    } else {
                        // Below API 23 the permission is granted at install time, so the call
                        // starts directly.
                        context.startActivity(intent)
                    }
                }

                // Opens the requested listing. The goback extra goes along with it.
                R.id.iv_annonce -> {
                    var intent = Intent(context, AnnonceDetailsActivity::class.java)
                    intent.putExtra("goback", true)
                    intent.putExtra("annonce", data!![position].annonce)
                    context.startActivity(intent)
                }
                // The second image opens the offered listing of an exchange row.
                R.id.iv_annonce1 -> {
                    var intent = Intent(context, AnnonceDetailsActivity::class.java)
                    intent.putExtra("goback", true)
                    intent.putExtra("annonce", data!![position].exchangeAnnonce)
                    context.startActivity(intent)
                }
            }
        }

        /**
         * Keeps only digits and dots. For example "1,250.5 SAR" becomes "1250.5", and "1.2.3" is
         * returned unchanged, so the result may still not parse as a number.
         */
        fun floatExtractor(str: String): String {
            val strResult = str.replace("[^0-9.]".toRegex(), "")
            Log.d(TAG, "strResult:" + strResult)
            return strResult
        }

        /**
         * Removes every row whose listing objectId equals the argument, not just the tapped row.
         * Callers pass a listing id. notifyDataSetChanged redraws all rows.
         */
        fun cleanNotifAnnonce(notifId: String){
            data!!.removeAll { it.annonce.objectId == notifId}
            this@NotifAdapter.notifyDataSetChanged()
        }

        /**
         * Builds a Purchase from the notification's listing, parties, unit price and quantity.
         * Only after it saves does it update the listing, the category counts and the list.
         */
        fun savePurchase(current: Notif){
            val purchase = Purchase()
            purchase.annonce = current.annonce
            purchase.purchaser = current.purchaser
            purchase.vendor = current.vendor
            purchase.price = current.unitPrice
            purchase.quantity = current.quantite
            val loaderDialog = LoaderDialog(context)
            loaderDialog.show()
            // The loader stays up until this callback dismisses it on success, on error or in the
            // catch.
            purchase.saveInBackground { e ->
                try {
                    if(e == null){
                        // has checks whether the key is present on the listing. addUnique then
                        // appends without duplicates, and a missing key gets a fresh one-item
                        // list.
                        if(current.annonce.has("purchases"))
                            current.annonce.addUnique("purchases", purchase)
                        else {
                            current.annonce.purchases = ArrayList()
                            current.annonce.purchases!!.add(purchase)
                        }
                        // For example, 5 remaining minus a quantity of 2 gives 3.
                        current.annonce.remainingQuantity = current.annonce.remainingQuantity.minus(current.quantite)
                        current.annonce.saveInBackground()
                        // fetchIfNeeded may load the category here and throws on failure. The
                        // catch then shows the connection error even though the purchase is
                        // already saved.
                        val category = current.annonce.category.fetchIfNeeded() as Category
                        category.annonceCount = category.annonceCount - 1
                        val categoryParent = current.annonce.categoryParent.fetchIfNeeded() as Category
                        categoryParent.annonceCount = categoryParent.annonceCount - 1
                        // These background saves run without callbacks, so a failed save is not
                        // reported and the row is still removed below.
                        current.annonce.categoryParent.saveInBackground()
                        category.saveInBackground()
                        // All rows for this listing are removed, including any other pending
                        // requests on it.
                        cleanNotifAnnonce(current.annonce.objectId)
                        loaderDialog.dismiss()
                    } else {
                        Log.e(TAG, e.message)
                        loaderDialog.dismiss()
                    }
                } catch (ex: Exception){
                    ex.printStackTrace()
                    Toast.makeText(context, R.string.connectionError, Toast.LENGTH_SHORT).show()
                    loaderDialog.dismiss()
                }
            }
        }

        /**
         * Works like savePurchase, but both listings are linked to one Exchange and both lose a
         * category count.
         */
        fun saveExchange(current: Notif){
            val exchange = Exchange()
            exchange.annonce = current.annonce
            exchange.purchaser = current.purchaser
            exchange.vendor = current.vendor
            exchange.exchangeAnnonce = current.exchangeAnnonce
            val loaderDialog = LoaderDialog(context)
            loaderDialog.show()
            exchange.saveInBackground { e ->
                try {
                    if(e == null){
                        current.annonce.exchange = exchange
                        // Unlike a sale, an exchange sets the stock of both listings to 0 rather
                        // than subtracting a quantity.
                        current.annonce.remainingQuantity = 0
                        current.exchangeAnnonce?.exchange = exchange
                        current.exchangeAnnonce?.remainingQuantity = 0
                        current.annonce.saveInBackground()
                        current.exchangeAnnonce?.saveInBackground()

                        // Counts for the requested listing are decremented first. A failure later
                        // in this block leaves them saved.
                        val category = current.annonce.category.fetchIfNeeded() as Category
                        category.annonceCount = category.annonceCount - 1
                        val categoryParent = current.annonce.categoryParent.fetchIfNeeded() as Category
                        categoryParent.annonceCount = categoryParent.annonceCount - 1
                        current.annonce.categoryParent.saveInBackground()
                        category.saveInBackground()

                        // The !! throws when the offered listing or its category is absent. The
                        // catch below then shows an error and dismisses the loader, after the first
                        // listing has already been updated.
                        val category1 = current.exchangeAnnonce?.category!!.fetchIfNeeded() as Category
                        category1.annonceCount = category1.annonceCount - 1
                        val categoryParent1 = current.exchangeAnnonce?.categoryParent!!.fetchIfNeeded() as Category
                        categoryParent1.annonceCount = categoryParent1.annonceCount - 1
                        current.exchangeAnnonce?.categoryParent?.saveInBackground()
                        category1.saveInBackground()

                        cleanNotifAnnonce(current.annonce.objectId)

                        // The loader closes 2000 ms after the rows are removed, through a Handler
                        // on the current thread's looper.
                        Handler().postDelayed({
                            loaderDialog.dismiss()
                        }, 2000)

                    } else {
                        // Saving the Exchange failed, so nothing else was changed.
                        Log.e(TAG, e.message)
                        loaderDialog.dismiss()
                    }
                } catch (ex: Exception){
                    ex.printStackTrace()
                    Toast.makeText(context, R.string.connectionError, Toast.LENGTH_SHORT).show()
                    loaderDialog.dismiss()
                }
            }
        }

        /**
         * Called by ConditionOfUseDialog once the terms are accepted. It asks for one more
         * confirmation and then refetches the listings, so a listing already sold or exchanged
         * elsewhere is refused.
         */
        override fun acceptConditionOfUse() {
            Log.d(TAG, "acceptConditionOfUse")
                val alertDialogBuilder = AlertDialog.Builder(context)
                alertDialogBuilder.setMessage("هل تريد تأكيد هذه العملية؟")
                alertDialogBuilder.setCancelable(true)
                alertDialogBuilder.setPositiveButton("موافق",
                    DialogInterface.OnClickListener { dialog, id ->
                        if(data!![position]!!.isExchange){
                            // fetchInBackground reloads the requested listing from the server. A
                            // purchase or exchange already set on it stops the flow with a toast.
                            data!![position]!!.annonce.fetchInBackground(object :
                                GetCallback<Annonce>{
                                override fun done(p0: Annonce?, p1: ParseException?) {
                                    if(p1 == null){
                                        if(p0!!.purchase != null || p0!!.exchange != null){
                                            Toast.makeText(context, R.string.isExchangedOrPurshased, Toast.LENGTH_SHORT).show()
                                        } else{
                                            // The offered listing is checked too. If
                                            // exchangeAnnonce is null, the safe call skips the
                                            // fetch, so nothing further happens and no message is
                                            // shown.
                                            data!![position]!!.exchangeAnnonce?.fetchInBackground(object :
                                                GetCallback<Annonce>{
                                                override fun done(p0: Annonce?, p1: ParseException?) {
                                                    if(p1 == null){
                                                        if(p0!!.purchase != null || p0!!.exchange != null){
                                                            Toast.makeText(context, R.string.isExchangedOrPurshased, Toast.LENGTH_SHORT).show()
                                                        } else {
                                                            // Reached only when neither listing has a purchase
                                                            // or an exchange.
                                                            saveExchange(data!![position]!!)
                                                        }
                                                    } else {
                                                        Toast.makeText(context, R.string.connectionError, Toast.LENGTH_SHORT).show()
                                                    }
                                                }
                                            })
                                        }
                                    } else {
                                        Toast.makeText(context, R.string.connectionError, Toast.LENGTH_SHORT).show()
                                    }
                                }
                            })
                        } else {
                            // For sales only the requested listing is checked before savePurchase.
                            data!![position]!!.annonce.fetchInBackground(object :
                                GetCallback<Annonce>{
                                override fun done(p0: Annonce?, p1: ParseException?) {
                                    if(p1 == null){
                                        if(p0!!.purchase != null || p0!!.exchange != null){
                                            Toast.makeText(context, R.string.isExchangedOrPurshased, Toast.LENGTH_SHORT).show()
                                        } else{
                                            savePurchase(data!![position]!!)
                                        }
                                    } else {
                                        Toast.makeText(context, R.string.connectionError, Toast.LENGTH_SHORT).show()
                                    }
                                }
                            })
                        }

                        // The confirmation closes right away, while the fetches are still running.
                        dialog.dismiss()
                    })

                // create alert dialog
                val alertDialog = alertDialogBuilder.create()

                // show it
                alertDialog.show()
        }

        /**
         * Undoes an exchange as a strict chain. Each save starts only after the previous one
         * succeeds. A failure shows an error toast and dismisses the loader, and the steps already
         * saved stay as they are.
         */
        internal fun DeleteExchange(current: Notif){
            val loaderDialog = LoaderDialog(context)
            loaderDialog.show()
            // exchange!! throws if the listing has no exchange. The Exchange object is deleted
            // first, before either listing is touched.
            current.annonce.exchange!!.fetchIfNeeded<Exchange>().deleteInBackground { e ->
                if(e == null){
                    (current.annonce.fetchIfNeeded() as Annonce).remove("exchange")
                    // Stock goes up by 1, for example from the 0 set by saveExchange to 1.
                    current.annonce.remainingQuantity = current.annonce.remainingQuantity.plus(1)
                    current.annonce.saveInBackground { e ->
                        if(e == null){
                            val category = current.annonce.category.fetchIfNeeded() as Category
                            category.annonceCount = category.annonceCount + 1
                            // The count is saved through the listing's category reference, and the
                            // next step waits for it.
                            current.annonce.category.saveInBackground { e ->
                                if(e == null){
                                    val categoryParent = current.annonce.categoryParent.fetchIfNeeded() as Category
                                    categoryParent.annonceCount = categoryParent.annonceCount + 1
                                    current.annonce.categoryParent.saveInBackground { e ->
                                        if(e == null){
                                            (current.exchangeAnnonce!!.fetchIfNeeded() as Annonce).remove("exchange")
                                            // The offered listing gets the same treatment: its
                                            // exchange key is removed and its stock goes up by 1.
                                            current.exchangeAnnonce?.remainingQuantity = current.exchangeAnnonce?.remainingQuantity?.plus(1)!!
                                            current.exchangeAnnonce?.saveInBackground { e ->
                                                if(e == null){
                                                    val category1 = current.exchangeAnnonce?.category?.fetchIfNeeded() as Category
                                                    category1.annonceCount = category1.annonceCount + 1
                                                    current.exchangeAnnonce?.category?.saveInBackground { e ->
                                                        if(e == null){
                                                            val categoryParent1 = current.exchangeAnnonce?.categoryParent?.fetchIfNeeded() as Category
                                                            categoryParent1.annonceCount = categoryParent1.annonceCount + 1
                                                            current.exchangeAnnonce?.categoryParent?.saveInBackground { e ->
                                                                if(e == null){
                                                                    // The success toast and the row removal happen only
                                                                    // after the last save in the chain succeeds.
                                                                    Toast.makeText(context, "تم الحذف", Toast.LENGTH_LONG).show()
                                                                    loaderDialog.dismiss()
                                                                    cleanNotifAnnonce(current.annonce.objectId)
                                                                } else {
                                                                    Toast.makeText(context, "هناك خطا", Toast.LENGTH_LONG).show()
                                                                    loaderDialog.dismiss()
                                                                }
                                                            }
                                                        } else{
                                                            Toast.makeText(context, "هناك خطا", Toast.LENGTH_LONG).show()
                                                            loaderDialog.dismiss()
                                                        }
                                                    }
                                                } else{
                                                    Toast.makeText(context, "هناك خطا", Toast.LENGTH_LONG).show()
                                                    loaderDialog.dismiss()
                                                }
                                            }

                                        } else{
                                            Toast.makeText(context, "هناك خطا", Toast.LENGTH_LONG).show()
                                            loaderDialog.dismiss()
                                        }
                                    }
                                } else{
                                    Toast.makeText(context, "هناك خطا", Toast.LENGTH_LONG).show()
                                    loaderDialog.dismiss()
                                }
                            }


                        } else{
                            Toast.makeText(context, "هناك خطا", Toast.LENGTH_LONG).show()
                            loaderDialog.dismiss()
                        }
                    }
                } else{
                    Toast.makeText(context, "هناك خطا", Toast.LENGTH_LONG).show()
                    loaderDialog.dismiss()
                }
            }
        }

        /**
         * Undoes savePurchase. The listing is saved first, without the purchase and with its stock
         * restored, and the Purchase object is deleted only after that, then the category counts
         * are given back.
         */
        internal fun DeletePurchase(current: Notif){
            val loaderDialog = LoaderDialog(context)
            loaderDialog.show()
            // The purchase is removed from the fetched listing's purchases list. purchases!!
            // throws if that list is null. Nothing here catches that, so the click fails with the
            // loader already showing.
            val purchases = (current.annonce.fetchIfNeeded() as Annonce).purchases
            purchases!!.remove(current.purchase)
            (current.annonce.fetchIfNeeded() as Annonce).purchases = purchases
            // For example, 3 remaining plus a quantity of 2 gives 5.
            current.annonce.remainingQuantity = current.annonce.remainingQuantity.plus(current.quantite)
            current.annonce.saveInBackground { e ->
                if(e == null){
                    // purchase!! throws inside this callback if the notification has no Purchase.
                    current.purchase!!.fetchIfNeeded<Purchase>().deleteInBackground { e ->
                        if(e == null){
                            // Reverses the decrements made when the sale was accepted.
                            val category = current.annonce.category.fetchIfNeeded() as Category
                            category.annonceCount = category.annonceCount + 1
                            // The two count saves are not awaited, so the success toast does not
                            // depend on them.
                            category.saveInBackground()
                            val categoryParent = current.annonce.categoryParent.fetchIfNeeded() as Category
                            categoryParent.annonceCount = categoryParent.annonceCount + 1
                            categoryParent.saveInBackground()
                            Toast.makeText(context, "تم الحذف", Toast.LENGTH_LONG).show()
                            loaderDialog.dismiss()
                            // Removes every row for this listing, as in the accept flows.
                            cleanNotifAnnonce(current.annonce.objectId)
                        } else {
                            Toast.makeText(context, "هناك خطا", Toast.LENGTH_LONG).show()
                            loaderDialog.dismiss()
                        }
                    }
                } else{
                    Toast.makeText(context, "هناك خطا", Toast.LENGTH_LONG).show()
                    loaderDialog.dismiss()
                }
            }
        }

        //Show dialog termes
        private fun showDialogTermOfUse() {
            // Registers this holder as the callback, so accepting the terms leads to
            // acceptConditionOfUse for the same row.
            val dialog = ConditionOfUseDialog(context)
            dialog.dialogActionInterface = this
            dialog.show()
        }

    }
}
