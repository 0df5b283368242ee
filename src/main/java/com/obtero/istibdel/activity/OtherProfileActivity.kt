/*
 * Shows another user's public profile: name, address, avatar, a star rating, listing counts and a
 * list of that user's active listings. Everything is keyed on the User passed in the "profile"
 * intent extra, so onCreate must assign it before the queries and fetches run. Two background
 * Parse queries run side by side: getAnnonces fills the counters, and getMyAnnonces fills
 * listAnnonce and hands it to a new OthersAnnonceAdapter. The stars are set from the fetched
 * "rate" field, once in onCreate and again in every onResume, so they are refreshed whenever the
 * screen comes back to the foreground, for example after RatingActivity.
 */
package com.obtero.istibdel.activity

import android.content.Context
import android.content.Intent
import android.graphics.Typeface
import android.os.Bundle
import android.support.v7.app.AppCompatActivity
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.widget.ImageView

import com.obtero.istibdel.IstibdelApplication
import com.obtero.istibdel.R
import com.obtero.istibdel.adapter.OthersAnnonceAdapter
import com.obtero.istibdel.fragment.MyAnnonceFragment
import com.obtero.istibdel.model.Annonce
import com.obtero.istibdel.model.User
import com.parse.FindCallback
import com.parse.GetCallback
import com.parse.ParseException
import com.parse.ParseQuery
import com.parse.ParseUser

import kotlinx.android.synthetic.main.activity_other_profile.*

import uk.co.chrisjenx.calligraphy.CalligraphyContextWrapper

class OtherProfileActivity : AppCompatActivity() {

    /**
     * Backing list for the adapter; getMyAnnonces clears and refills it only when a non-empty
     * result arrives, so an empty result keeps the previous contents.
     */
    private val listAnnonce = ArrayList<Annonce>()
    private var mListener: MyAnnonceFragment.OnListFragmentInteractionListener? = null
    /**
     * Assigned from the intent at the start of onCreate; every query, fetch and click handler
     * below reads it, so none of them may run earlier.
     */
    lateinit var profile: User
    lateinit var mRvAnnonces: RecyclerView
    /**
     * Created from the assets each time onCreate runs and applied to the profile text views.
     */
    lateinit var type: Typeface

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_other_profile)
        type =  Typeface.createFromAsset(applicationContext?.assets, "fonts/agcregular.ttf");
        mRvAnnonces = findViewById(R.id.rv_annonce_others)
        // The layout manager is set now, while the adapter is attached later from the
        // getMyAnnonces callback.
        mRvAnnonces.layoutManager = LinearLayoutManager(applicationContext)
        tv_user_name.setTypeface(type)
        tv_user_country.setTypeface(type)
        tv_nb_annonce.setTypeface(type)
        nbAnnonce.setTypeface(type)
        tv_nb_exchange.setTypeface(type)
        nbExchange.setTypeface(type)
        nbSold.setTypeface(type)
        tv_nb_purchase.setTypeface(type)
        nbSold.setTypeface(type)

        iv_categ.setImageResource(R.drawable.ic_grid_selected)
        // The launching screen must put a User parcel under the key "profile"; the rest of
        // onCreate uses it without a null check.
        profile = intent.getParcelableExtra<User>("profile")

        // Fill the rating stars according to the user's rate (1 to 5)
        profile.fetchInBackground(object : GetCallback<ParseUser> {
            override fun done(user: ParseUser?, e: ParseException?) {
                // This checks profile and not the callback's user; fetchInBackground refreshes the
                // same object, so profile already holds the fetched fields.
                if(e == null && profile.has("rate")){

                    // Rate n lights stars 1..n with the activ drawable and leaves the rest as
                    // stars; for example, rate 3 gives star1-star3 activ and star4-star5 stars.
                    // Any value outside 1..5 matches no branch and leaves the stars as they were.
                    when(profile.getInt("rate")){
                        1 -> {
                            findViewById<ImageView>(R.id.star1).setImageResource(R.drawable.activ)
                            findViewById<ImageView>(R.id.star2).setImageResource(R.drawable.stars)
                            findViewById<ImageView>(R.id.star3).setImageResource(R.drawable.stars)
                            findViewById<ImageView>(R.id.star4).setImageResource(R.drawable.stars)
                            findViewById<ImageView>(R.id.star5).setImageResource(R.drawable.stars)
                        }
                        2 -> {
                            findViewById<ImageView>(R.id.star1).setImageResource(R.drawable.activ)
                            findViewById<ImageView>(R.id.star2).setImageResource(R.drawable.activ)
                            findViewById<ImageView>(R.id.star3).setImageResource(R.drawable.stars)
                            findViewById<ImageView>(R.id.star4).setImageResource(R.drawable.stars)
                            findViewById<ImageView>(R.id.star5).setImageResource(R.drawable.stars)
                        }
                        3 -> {
                            findViewById<ImageView>(R.id.star1).setImageResource(R.drawable.activ)
                            findViewById<ImageView>(R.id.star2).setImageResource(R.drawable.activ)
                            findViewById<ImageView>(R.id.star3).setImageResource(R.drawable.activ)
                            findViewById<ImageView>(R.id.star4).setImageResource(R.drawable.stars)
                            findViewById<ImageView>(R.id.star5).setImageResource(R.drawable.stars)
                        }
                        4 -> {
                            findViewById<ImageView>(R.id.star1).setImageResource(R.drawable.activ)
                            findViewById<ImageView>(R.id.star2).setImageResource(R.drawable.activ)
                            findViewById<ImageView>(R.id.star3).setImageResource(R.drawable.activ)
                            findViewById<ImageView>(R.id.star4).setImageResource(R.drawable.activ)
                            findViewById<ImageView>(R.id.star5).setImageResource(R.drawable.stars)
                        }
                        5 -> {
                            findViewById<ImageView>(R.id.star1).setImageResource(R.drawable.activ)
                            findViewById<ImageView>(R.id.star2).setImageResource(R.drawable.activ)
                            findViewById<ImageView>(R.id.star3).setImageResource(R.drawable.activ)
                            findViewById<ImageView>(R.id.star4).setImageResource(R.drawable.activ)
                            findViewById<ImageView>(R.id.star5).setImageResource(R.drawable.activ)
                        }
                    }
                }
            }
        })

        // The pseudo wins when it is non-empty. For example, a pseudo of "" with a fullName of
        // "Sam" shows "Sam". Without a pseudo key, fullName is shown only if it is not null.
        if (profile.has("pseudo")) {
           if (profile.pseudo!!.isNotEmpty()) {
               tv_user_name.text = profile.pseudo
           } else {
               tv_user_name.text = profile.fullName
           }
       } else {
           // When there is neither a pseudo nor a fullName, tv_user_name keeps the text from the
           // layout.
           if (profile.fullName != null) {
               tv_user_name.text = profile.fullName
           }
       }

        if (profile.adresse != null) {
            tv_user_country.text = profile.adresse
        }
        // An avatar is loaded only when its URL string is non-null and non-empty, through the
        // application-wide imageLoader; if that loader is null, nothing is displayed.
        if (profile.avatar != null && profile.avatar!!.isNotEmpty()) {
            IstibdelApplication.imageLoader?.displayImage(profile.avatar, iv_user_avatar)
        }


        iv_back.setOnClickListener {
            finish()
        }

        // Both queries run at the same time and may finish in either order; they write to
        // different views, so their order does not matter.
        getAnnonces()
        getMyAnnonces()


        // The target user's objectId is passed as "userId" when it exists; otherwise
        // RatingActivity starts without that extra.
        ll_rate.setOnClickListener {
            val intent = Intent(this@OtherProfileActivity, RatingActivity::class.java)
            if (profile.objectId  != null) {
                intent.putExtra("userId", profile.objectId)
            }
            startActivity(intent)
        }


    }

    /**
     * Counts every non-archived listing by this author. whereNotEqualTo also matches rows where
     * isArchived is missing or false. With five rows, two having purchase set and three having
     * exchange set, the labels read "5", "2" and "3". A row with both fields set adds to both
     * counts. On an error, the labels stay unchanged.
     */
    fun getAnnonces() {
        val annonceQuery: ParseQuery<Annonce> = ParseQuery.getQuery(Annonce::class.java)
        annonceQuery.whereNotEqualTo("isArchived", true)
        annonceQuery.whereEqualTo("author", profile)
        annonceQuery.findInBackground(object : FindCallback<Annonce> {
            override fun done(list: MutableList<Annonce>?, e: ParseException?) {
                if (e == null) {
                    tv_nb_annonce.text = list!!.size.toString()
                    tv_nb_purchase.text = list.count { it.purchase != null }.toString()
                    tv_nb_exchange.text = list.count { it.exchange != null }.toString()
                }
            }
        })

    }

    /**
     * Loads only the listings still available: non-archived rows by this author whose
     * remainingQuantity is not 0. The category, categoryParent and author pointers are included,
     * so their objects come back filled in with the result rows.
     */
    fun getMyAnnonces() {
        val query = ParseQuery.getQuery(Annonce::class.java)
        query.whereNotEqualTo("isArchived", true)
        query.whereEqualTo("author", profile)
        query.whereNotEqualTo("remainingQuantity", 0)
        query.include("category")
        query.include("categoryParent")
        query.include("author")
        query.findInBackground(object : FindCallback<Annonce> {
            override fun done(list: MutableList<Annonce>?, e: ParseException?) {
                if (e == null) {
                    // A failed or empty result leaves the RecyclerView with whatever adapter it
                    // already had, or with none on the first load.
                    if (list!!.isNotEmpty()) {
                        listAnnonce.clear()
                        listAnnonce.addAll(list)

                        // A new adapter is built on every successful load instead of notifying an
                        // existing one.
                        mRvAnnonces.adapter = OthersAnnonceAdapter(listAnnonce, this@OtherProfileActivity)
                    }
                }
            }
        })

    }

    /**
     * Wrapping the base context with CalligraphyContextWrapper lets the Calligraphy library apply
     * fonts to the views this activity inflates.
     */
    override fun attachBaseContext(newBase: Context) {
        super.attachBaseContext(CalligraphyContextWrapper.wrap(newBase))
    }

    /**
     * onResume also runs right after onCreate, so on first launch the user is fetched twice and
     * the stars are set twice.
     */
    override fun onResume() {
        super.onResume()

        profile.fetchInBackground(object : GetCallback<ParseUser> {
            override fun done(user: ParseUser?, e: ParseException?) {
                if(e == null && profile.has("rate")){

                    // Here the rate is read from the callback's user and not from profile. The
                    // mapping from n to stars is the same as in onCreate, and values outside 1..5
                    // likewise change nothing.
                    when(user!!.getInt("rate")){
                        1 -> {
                            findViewById<ImageView>(R.id.star1).setImageResource(R.drawable.activ)
                            findViewById<ImageView>(R.id.star2).setImageResource(R.drawable.stars)
                            findViewById<ImageView>(R.id.star3).setImageResource(R.drawable.stars)
                            findViewById<ImageView>(R.id.star4).setImageResource(R.drawable.stars)
                            findViewById<ImageView>(R.id.star5).setImageResource(R.drawable.stars)
                        }
                        2 -> {
                            findViewById<ImageView>(R.id.star1).setImageResource(R.drawable.activ)
                            findViewById<ImageView>(R.id.star2).setImageResource(R.drawable.activ)
                            findViewById<ImageView>(R.id.star3).setImageResource(R.drawable.stars)
                            findViewById<ImageView>(R.id.star4).setImageResource(R.drawable.stars)
                            findViewById<ImageView>(R.id.star5).setImageResource(R.drawable.stars)
                        }
                        3 -> {
                            findViewById<ImageView>(R.id.star1).setImageResource(R.drawable.activ)
                            findViewById<ImageView>(R.id.star2).setImageResource(R.drawable.activ)
                            findViewById<ImageView>(R.id.star3).setImageResource(R.drawable.activ)
                            findViewById<ImageView>(R.id.star4).setImageResource(R.drawable.stars)
                            findViewById<ImageView>(R.id.star5).setImageResource(R.drawable.stars)
                        }
                        4 -> {
                            findViewById<ImageView>(R.id.star1).setImageResource(R.drawable.activ)
                            findViewById<ImageView>(R.id.star2).setImageResource(R.drawable.activ)
                            findViewById<ImageView>(R.id.star3).setImageResource(R.drawable.activ)
                            findViewById<ImageView>(R.id.star4).setImageResource(R.drawable.activ)
                            findViewById<ImageView>(R.id.star5).setImageResource(R.drawable.stars)
                        }
                        5 -> {
                            findViewById<ImageView>(R.id.star1).setImageResource(R.drawable.activ)
                            findViewById<ImageView>(R.id.star2).setImageResource(R.drawable.activ)
                            findViewById<ImageView>(R.id.star3).setImageResource(R.drawable.activ)
                            findViewById<ImageView>(R.id.star4).setImageResource(R.drawable.activ)
                            findViewById<ImageView>(R.id.star5).setImageResource(R.drawable.activ)
                        }
                    }
                }
            }
        })
    }
}
