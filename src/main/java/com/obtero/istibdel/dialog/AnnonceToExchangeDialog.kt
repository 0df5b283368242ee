/*
 * Shows a dialog that lists the given annonces in a horizontal row so that one can be picked for
 * an exchange. onCreate builds the layout and, when the list has items, attaches an inner adapter
 * whose view holders read the dialog's data and listener directly. Tapping an item's confirm text
 * opens an alert: its positive button reports the annonce through pickAnnonceToExchange, and its
 * negative button through pickAnnonceToExchangeDetails. The caller must set pickAnnonceInterface
 * before any confirm button is tapped.
 */
package com.obtero.istibdel.dialog

import android.app.AlertDialog
import android.app.Dialog
import android.content.Context
import android.graphics.Color
import android.graphics.Typeface
import android.graphics.drawable.ColorDrawable
import android.os.Build
import android.os.Bundle
import android.support.v7.widget.GridLayoutManager
import android.support.v7.widget.LinearLayoutManager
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
import com.obtero.istibdel.model.Annonce

/**
 * The list in data is read live by the adapter, so its size and order at bind and click time
 * decide which annonce is reported.
 */
class AnnonceToExchangeDialog(context: Context, var data: ArrayList<Annonce>) : Dialog(context) {


    lateinit var adapter: AnnonceAdapter
    lateinit var type: Typeface
    var isParent = true
    lateinit var rvCateg: RecyclerView
    /**
     * Nullable, but both alert buttons dereference it with !!, so tapping either while it is null
     * throws.
     */
    var pickAnnonceInterface: AnnonceToExchangeAction? = null


    /**
     * Callbacks for the two choices offered in the confirmation alert: exchange with the annonce,
     * or open its details.
     */
    interface AnnonceToExchangeAction {
        fun pickAnnonceToExchange(selectegAnnonce: Annonce)
        fun pickAnnonceToExchangeDetails(selectegAnnonce: Annonce)

    }


    init {
        Log.d("oncreate", "oncreate")
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        savedInstanceState?.apply {
            super.onCreate(savedInstanceState)
        }
        requestWindowFeature(Window.FEATURE_NO_TITLE)

        type = Typeface.createFromAsset(context?.assets, "fonts/agcregular.ttf")

        window!!.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        setContentView(R.layout.dialog_pic_categ)
        rvCateg = findViewById(R.id.rv_categ)
        // An empty list shows only the add and no-annonce texts; the RecyclerView stays hidden and
        // no adapter is created.
        if (!data.isEmpty()) {
            rvCateg.visibility = View.VISIBLE
            findViewById<TextView>(R.id.tv_add_annonce).visibility = View.GONE

            rvCateg.layoutManager = GridLayoutManager(context, 1)
            // This second assignment replaces the grid manager, so items are laid out in a single
            // horizontal row.
            rvCateg.layoutManager = LinearLayoutManager(context, LinearLayoutManager.HORIZONTAL, false)
            adapter = AnnonceAdapter(context)
            rvCateg.adapter = adapter
            // Keeps up to 100 off-screen item views, so scrolling back to them does not rebind
            // them.
            rvCateg.setItemViewCacheSize(100)
        } else {
            rvCateg.visibility = View.GONE
            findViewById<TextView>(R.id.tv_add_annonce).visibility = View.VISIBLE

            findViewById<TextView>(R.id.tv_no_annonce).visibility = View.VISIBLE


            findViewById<TextView>(R.id.tv_add_annonce).setTypeface(type)


        }




    }

    inner class AnnonceAdapter(internal var context: Context) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

        var TAG = "CategParentAdapter"
        internal var inflater: LayoutInflater
        lateinit var type: Typeface

        init {
            inflater = LayoutInflater.from(context)

        }



        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
            val view = inflater.inflate(R.layout.item_annonce_popup, parent, false)
            // The font must be loaded here, before the holder is built, because the holder's init
            // reads this lateinit field and would throw if it were still unset.
            this.type = Typeface.createFromAsset(context.assets, "fonts/agcregular.ttf")

            return AnnonceViewHolder(view)
        }

        override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
            if (data != null) {

                val currentAnnonce = data[position]
                val annonceViewHolder = holder as AnnonceViewHolder
                // Price and name are written only when the annonce has a non-null name.
                currentAnnonce.name?.apply {

                    annonceViewHolder.tvPrice.text = currentAnnonce.fullprice()
                    annonceViewHolder.tvName.text = currentAnnonce.name

                }
                // Only the first image of the list is shown, loaded through the application's
                // shared image loader with its post display options.
                currentAnnonce.images?.let { IstibdelApplication.imageLoader!!.displayImage(currentAnnonce.images!![0], annonceViewHolder.ivAnnonce, IstibdelApplication.optionsPost) }


            }

        }

        /**
         * Reports the current size of the dialog's data, so items added to or removed from the
         * list show up on the next layout pass.
         */
        override fun getItemCount(): Int {
            return if (data == null) 0 else data!!.size
        }

        inner class AnnonceViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {

            var tvName: TextView
            var tvPrice: TextView
            var confirmExchange: TextView
            var ivAnnonce: ImageView
            var ivShadow: ImageView

            init {
                ivAnnonce = itemView.findViewById(R.id.iv_annonce)
                ivShadow = itemView.findViewById(R.id.iv_shadow)
                tvPrice = itemView.findViewById(R.id.tv_price)
                tvName = itemView.findViewById(R.id.tv_name)
                confirmExchange = itemView.findViewById(R.id.tv_confirm_exchange)

                // Here type resolves to the adapter's field, not to the dialog's field of the same
                // name.
                tvPrice.typeface = type
                tvName.typeface = type
                confirmExchange.typeface = type
                findViewById<TextView>(R.id.tv_no_annonce).setTypeface(type)


                confirmExchange.setOnClickListener {

                    val builder: AlertDialog.Builder =
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
                                AlertDialog.Builder(context, android.R.style.Theme_Material_Dialog_Alert)
                            else
                                AlertDialog.Builder(context)


                    builder.setTitle("")
                            .setMessage("هل تود الاستبدال بهذا الاعلان؟")
                            .setPositiveButton("تأكيد") { _, _ ->
                                pickAnnonceInterface!!.pickAnnonceToExchange(
                                        data[position]
                                )
                                this@AnnonceToExchangeDialog.dismiss()
                            }
                            .setNegativeButton("تفاصيل الإعلان") { _, _ ->
                                pickAnnonceInterface!!.pickAnnonceToExchangeDetails(
                                        data[position]
                                )
                                this@AnnonceToExchangeDialog.dismiss()
                            }

                            .show()
                    // The picker dialog closes as soon as the alert appears, while the alert stays
                    // open and its buttons still call the listener.
                    this@AnnonceToExchangeDialog.dismiss()
                }


            }
        }
    }
    }
