/*
 * Shows the reviews one user has received and lets the logged-in user add or edit their own star
 * rating and text for that user, all through Parse queries and saves. onCreate applies the font,
 * sets up the list and attaches the star, switcher and submit listeners, and calls initView only
 * when someone is logged in. initView finds the target user (Userto), loads any review the current
 * user already left, shows its stars, and ends in getReviews. Userto, review, rating and
 * hasReviewed carry the results of those lookups into the submit handler, which creates a new
 * Rating the first time and re-saves the same object after that. The loader is shown at start and
 * before each save, and is dismissed on error paths or by getReviews, which every successful chain
 * reaches last.
 */
package com.obtero.istibdel.activity

import android.graphics.Typeface
import android.os.Bundle
import android.support.v7.app.AppCompatActivity
import android.support.v7.widget.GridLayoutManager
import android.support.v7.widget.RecyclerView
import android.view.View
import android.view.animation.AnimationUtils
import android.widget.EditText
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast
import android.widget.ViewSwitcher

import com.obtero.istibdel.IstibdelApplication
import com.obtero.istibdel.R
import com.obtero.istibdel.adapter.ReviewsAdapter
import com.obtero.istibdel.dialog.LoaderDialog
import com.obtero.istibdel.model.Rating
import com.obtero.istibdel.model.User
import com.parse.GetCallback
import com.parse.ParseException
import com.parse.ParseQuery
import com.parse.ParseUser

import de.hdodenhof.circleimageview.CircleImageView

/**
 * The layout holds a ViewSwitcher with two pages: a read page (star1..star5, add/edit links, the
 * review list) and a write page whose ids start with v2_ (stars, text box, submit, cancel).
 */
class RatingActivity : AppCompatActivity() {

    /**
     * Backing list handed to the adapter in onCreate; getReviews clears and refills this same
     * object instead of assigning a new list, so the reference the adapter was given stays
     * current.
     */
    private var ratings: MutableList<Rating> = ArrayList()
    var reviewAdapter: ReviewsAdapter? = null
    /**
     * Object id of the user whose reviews are shown, taken from the "userId" intent extra; it
     * stays "" when the extra is missing, and then matches neither the current user's id nor any
     * objectId in the lookup.
     */
    var userId = ""
    /**
     * True once a review by the current user for Userto is known to exist, either found in
     * initView or saved by submit; it decides whether submit creates a new Rating or updates the
     * one in review.
     */
    var hasReviewed = false
    lateinit var loader: LoaderDialog
    lateinit var layoutManager: GridLayoutManager
    /**
     * The user being rated. It is set only inside initView or its callbacks, so code that reads it
     * first checks isInitialized to avoid an UninitializedPropertyAccessException.
     */
    lateinit var Userto: User
    /**
     * The current user's review of Userto; it is assigned either from the existing-review query or
     * when submit builds a new Rating.
     */
    lateinit var review: Rating
    lateinit var type: Typeface
    /**
     * Selected star count: 0 means nothing chosen yet, and 1..5 is set by the v2 star listeners or
     * copied from an existing review's rate.
     */
    var rating = 0

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_rating)
        // Shown first so the screen stays covered while the Parse lookups started below run;
        // getReviews or an error branch dismisses it.
        loader = LoaderDialog(this@RatingActivity, "الرجاء الإنتظار")
        loader.show()


        type = Typeface.createFromAsset(applicationContext.assets,
                "fonts/agcregular.ttf")

        // Guards the assignment so that a missing extra leaves userId as "" instead of assigning
        // null to a non-null String.
        if (intent.getStringExtra("userId") != null)
            userId = intent.getStringExtra("userId")
        val tvRating = findViewById<TextView>(R.id.tv_rating_head)
        tvRating.setTypeface(type)
        val tvAdd = findViewById<TextView>(R.id.tv_add_rating)
        tvAdd.setTypeface(type)
        val tvedit = findViewById<TextView>(R.id.tv_edit_rating)
        tvedit.setTypeface(type)
        val nbRating = findViewById<TextView>(R.id.nbRating)
        nbRating.setTypeface(type)
        val v2tvRating = findViewById<TextView>(R.id.v2_tv_rating_head)
        v2tvRating.setTypeface(type)
        val v2tvAdd = findViewById<TextView>(R.id.v2_tv_add_rating)
        v2tvAdd.setTypeface(type)
        val v2nbRating = findViewById<TextView>(R.id.v2_nbRating)
        v2nbRating.setTypeface(type)
        val v2cancel = findViewById<TextView>(R.id.v2_tv_cancel)
        v2cancel.setTypeface(type)
        val text = findViewById<EditText>(R.id.v2_et_review)
        text.setTypeface(type)
        val submit = findViewById<TextView>(R.id.v2_tv_submit)
        submit.setTypeface(type)
        val noReviews = findViewById<TextView>(R.id.tv_no_reviews)
        noReviews.setTypeface(type)
        // The adapter is built from the still-empty ratings list; rows appear only after
        // getReviews fills it and calls notifyDataSetChanged.
        reviewAdapter = ReviewsAdapter(applicationContext!!, ratings)
        layoutManager = GridLayoutManager(applicationContext, 1)
        val rvReviews = findViewById<RecyclerView>(R.id.rv_reviews)
        rvReviews.layoutManager = layoutManager
        // The cache holds up to 500 row views, and the fixed-size flag tells the RecyclerView that
        // content changes do not alter its own size.
        findViewById<RecyclerView>(R.id.rv_reviews).setItemViewCacheSize(500)
        findViewById<RecyclerView>(R.id.rv_reviews).setHasFixedSize(true)
        findViewById<RecyclerView>(R.id.rv_reviews).adapter = reviewAdapter

        // All Parse lookups begin here, so with no logged-in user Userto is never set, and submit
        // always ends in the error toast.
        if (ParseUser.getCurrentUser() != null)
            initView()

        findViewById<ImageView>(R.id.iv_back).setOnClickListener { finish() }

        // Both the add and the edit link move to the write page; the two differ only in which one
        // initView or setfirstView makes visible.
        findViewById<TextView>(R.id.tv_add_rating).setOnClickListener { findViewById<ViewSwitcher>(R.id.viewswitcher).showNext() }
        findViewById<TextView>(R.id.tv_edit_rating).setOnClickListener { findViewById<ViewSwitcher>(R.id.viewswitcher).showNext() }
        // Cancel returns to the read page without touching rating or the text box, so a half-made
        // choice stays selected on the next visit.
        findViewById<TextView>(R.id.v2_tv_cancel).setOnClickListener { findViewById<ViewSwitcher>(R.id.viewswitcher).showPrevious() }

        // Each v2 star listener fills stars 1..n and empties the rest, then stores n; for example
        // tapping star 3 makes stars 1–3 activ and stars 4–5 plain, and sets rating = 3.
        findViewById<ImageView>(R.id.v2_star1).setOnClickListener {
            findViewById<ImageView>(R.id.v2_star1).setImageResource(R.drawable.activ)
            findViewById<ImageView>(R.id.v2_star2).setImageResource(R.drawable.stars)
            findViewById<ImageView>(R.id.v2_star3).setImageResource(R.drawable.stars)
            findViewById<ImageView>(R.id.v2_star4).setImageResource(R.drawable.stars)
            findViewById<ImageView>(R.id.v2_star5).setImageResource(R.drawable.stars)
            rating = 1
        }
        findViewById<ImageView>(R.id.v2_star2).setOnClickListener {
            findViewById<ImageView>(R.id.v2_star1).setImageResource(R.drawable.activ)
            findViewById<ImageView>(R.id.v2_star2).setImageResource(R.drawable.activ)
            findViewById<ImageView>(R.id.v2_star3).setImageResource(R.drawable.stars)
            findViewById<ImageView>(R.id.v2_star4).setImageResource(R.drawable.stars)
            findViewById<ImageView>(R.id.v2_star5).setImageResource(R.drawable.stars)
            rating = 2
        }
        findViewById<ImageView>(R.id.v2_star3).setOnClickListener {
            findViewById<ImageView>(R.id.v2_star1).setImageResource(R.drawable.activ)
            findViewById<ImageView>(R.id.v2_star2).setImageResource(R.drawable.activ)
            findViewById<ImageView>(R.id.v2_star3).setImageResource(R.drawable.activ)
            findViewById<ImageView>(R.id.v2_star4).setImageResource(R.drawable.stars)
            findViewById<ImageView>(R.id.v2_star5).setImageResource(R.drawable.stars)
            rating = 3
        }
        findViewById<ImageView>(R.id.v2_star4).setOnClickListener {
            findViewById<ImageView>(R.id.v2_star1).setImageResource(R.drawable.activ)
            findViewById<ImageView>(R.id.v2_star2).setImageResource(R.drawable.activ)
            findViewById<ImageView>(R.id.v2_star3).setImageResource(R.drawable.activ)
            findViewById<ImageView>(R.id.v2_star4).setImageResource(R.drawable.activ)
            findViewById<ImageView>(R.id.v2_star5).setImageResource(R.drawable.stars)
            rating = 4
        }
        findViewById<ImageView>(R.id.v2_star5).setOnClickListener {
            findViewById<ImageView>(R.id.v2_star1).setImageResource(R.drawable.activ)
            findViewById<ImageView>(R.id.v2_star2).setImageResource(R.drawable.activ)
            findViewById<ImageView>(R.id.v2_star3).setImageResource(R.drawable.activ)
            findViewById<ImageView>(R.id.v2_star4).setImageResource(R.drawable.activ)
            findViewById<ImageView>(R.id.v2_star5).setImageResource(R.drawable.activ)
            rating = 5
        }
        // Submit checks, in order, for a logged-in user, a resolved Userto and a chosen star
        // before it saves; a failed login or Userto check shows the generic error toast, and no
        // star shakes the star row.
        findViewById<TextView>(R.id.v2_tv_submit).setOnClickListener {
            if (ParseUser.getCurrentUser() != null) {
                // Userto is still unset if initView's fetch or lookup has not finished or has
                // failed, so this check blocks a save with no target.
                if (this::Userto.isInitialized) {
                    if (rating != 0) {
                        // First submission: build a fresh Rating that links the current user as
                        // author and Userto as target.
                        if (!hasReviewed) {
                            review = Rating()
                            review.user_id = ParseUser.getCurrentUser() as User
                            review.user_id_to = Userto
                            review.rate = rating
                            // An empty text box is stored as "" so the review field is always
                            // written, even when the user leaves only stars.
                            if (findViewById<EditText>(R.id.v2_et_review).text.toString().length != 0) {
                                review.review = findViewById<EditText>(R.id.v2_et_review).text.toString()
                            } else
                                review.review = ""
                            // The loader comes back for the save; on success setfirstView leads to
                            // getReviews, which dismisses it, and on failure it is dismissed here.
                            loader.show()
                            // On success, go back to the read page and call setfirstView, which
                            // sets hasReviewed, so a second submit goes to the update branch and
                            // re-saves this object instead of creating another row.
                            review.saveInBackground { e ->
                                if (e == null) {
                                    findViewById<ViewSwitcher>(R.id.viewswitcher).showPrevious()
                                    setfirstView()
                                } else {
                                    if (loader.isShowing)
                                        loader.dismiss()
                                    Toast.makeText(applicationContext, "حصل خطأ، الرجاء إعادة المحاولة لاحقا", Toast.LENGTH_LONG).show()
                                }
                            }
                        } else {
                            // Update branch: changes rate and text on the review object loaded in
                            // initView or saved earlier, then saves it again under the same
                            // identity.
                            review.rate = rating
                            if (findViewById<EditText>(R.id.v2_et_review).text.toString().length != 0) {
                                review.review = findViewById<EditText>(R.id.v2_et_review).text.toString()
                            } else
                                review.review = ""
                            loader.show()
                            // Same success and failure handling as the first-time save: return to
                            // the read page and refresh, or dismiss the loader and show the error
                            // toast.
                            review.saveInBackground { e ->
                                if (e == null) {
                                    findViewById<ViewSwitcher>(R.id.viewswitcher).showPrevious()
                                    setfirstView()
                                } else {
                                    if (loader.isShowing)
                                        loader.dismiss()
                                    Toast.makeText(applicationContext, "حصل خطأ، الرجاء إعادة المحاولة لاحقا", Toast.LENGTH_LONG).show()
                                }
                            }
                        }
                    } else {
                        // rating is still 0 here, so no Parse call is made; the shake animation on
                        // the star row is the only feedback.
                        val animation = AnimationUtils.loadAnimation(applicationContext, R.anim.shake)
                        findViewById<LinearLayout>(R.id.v2_ll_rate).startAnimation(animation)
                    }
                } else {
                    Toast.makeText(applicationContext, "حصل خطأ، الرجاء إعادة المحاولة لاحقا", Toast.LENGTH_LONG).show()
                }
            } else {
                Toast.makeText(applicationContext, "حصل خطأ، الرجاء إعادة المحاولة لاحقا", Toast.LENGTH_LONG).show()
            }
        }
    }

    /**
     * Resolves the target of the screen. When userId is the current user, the current user is the
     * target and reviews load at once. Otherwise it fetches the current user, finds the target by
     * objectId, checks for an existing review by the current user, and then loads the reviews.
     */
    private fun initView() {
        // Viewing one's own ratings: ll_top is hidden and the existing-review lookup is skipped,
        // so hasReviewed stays false.
        if (userId == ParseUser.getCurrentUser().objectId) {
            findViewById<LinearLayout>(R.id.ll_top).visibility = View.GONE
            Userto = ParseUser.getCurrentUser() as User
            getReviews()
        } else {

            // The current user is fetched in the background first, and only after that succeeds is
            // the target user looked up, so the two queries run one after the other, never side by
            // side.
            val user = ParseUser.getCurrentUser() as User
            user.fetchInBackground(GetCallback<User> { `object`, e: ParseException? ->
                if (e == null && `object` != null) {
                    // Both avatar views, one on each switcher page, show the current user's avatar
                    // through the shared image loader, which the ?. skips when it is null.
                    IstibdelApplication.imageLoader?.displayImage(user.avatar, findViewById<CircleImageView>(R.id.iv_user_avatar))
                    IstibdelApplication.imageLoader?.displayImage(user.avatar, findViewById<CircleImageView>(R.id.v2_iv_user_avatar))

                    // Looks up the target by objectId; an empty result, for example when userId is
                    // "", leads to the error branch below with Userto still unset.
                    val query = ParseQuery.getQuery<User>(User::class.java)
                    query.whereEqualTo("objectId", userId)
                    query.findInBackground { objects, e ->
                        if (e == null && objects.size > 0) {
                            Userto = objects[0]
                            // The text box hint names the target by pseudo if that field exists,
                            // otherwise by fullName, otherwise with no name.
                            if (objects[0].has("pseudo"))
                                findViewById<EditText>(R.id.v2_et_review).hint = "شارك رأيك بـ " + objects[0].pseudo
                            else if (objects[0].has("fullName"))
                                findViewById<EditText>(R.id.v2_et_review).hint = "شارك رأيك بـ " + objects[0].fullName
                            else {
                                findViewById<EditText>(R.id.v2_et_review).hint = "شارك رأيك "
                            }
                            // Checks whether the current user has already rated Userto; the first
                            // match, if any, becomes the review that submit will update.
                            val query = ParseQuery.getQuery<Rating>(Rating::class.java)
                            query.whereEqualTo("user_id_to", Userto)
                            query.whereEqualTo("user_id", ParseUser.getCurrentUser())
                            query.findInBackground { objects, e ->
                                if (e == null) {
                                    // With an existing review: switch the add link for the edit
                                    // link, prefill the text and copy its rate into rating and
                                    // into both star rows.
                                    if (objects.size > 0) {
                                        hasReviewed = true
                                        findViewById<TextView>(R.id.tv_add_rating).visibility = View.GONE
                                        findViewById<TextView>(R.id.tv_edit_rating).visibility = View.VISIBLE
                                        review = objects[0]
                                        findViewById<EditText>(R.id.v2_et_review).setText(review.review)
                                        // Same star layout as setfirstView; a rate outside 1..5
                                        // matches no branch, so rating stays 0 and the stars keep
                                        // their layout defaults.
                                        when (review.rate) {
                                            1 -> {
                                                rating = 1
                                                findViewById<ImageView>(R.id.star1).setImageResource(R.drawable.activ)
                                                findViewById<ImageView>(R.id.star2).setImageResource(R.drawable.stars)
                                                findViewById<ImageView>(R.id.star3).setImageResource(R.drawable.stars)
                                                findViewById<ImageView>(R.id.star4).setImageResource(R.drawable.stars)
                                                findViewById<ImageView>(R.id.star5).setImageResource(R.drawable.stars)
                                                findViewById<ImageView>(R.id.v2_star1).setImageResource(R.drawable.activ)
                                                findViewById<ImageView>(R.id.v2_star2).setImageResource(R.drawable.stars)
                                                findViewById<ImageView>(R.id.v2_star3).setImageResource(R.drawable.stars)
                                                findViewById<ImageView>(R.id.v2_star4).setImageResource(R.drawable.stars)
                                                findViewById<ImageView>(R.id.v2_star5).setImageResource(R.drawable.stars)
                                            }
                                            2 -> {
                                                rating = 2
                                                findViewById<ImageView>(R.id.star1).setImageResource(R.drawable.activ)
                                                findViewById<ImageView>(R.id.star2).setImageResource(R.drawable.activ)
                                                findViewById<ImageView>(R.id.star3).setImageResource(R.drawable.stars)
                                                findViewById<ImageView>(R.id.star4).setImageResource(R.drawable.stars)
                                                findViewById<ImageView>(R.id.star5).setImageResource(R.drawable.stars)
                                                findViewById<ImageView>(R.id.v2_star1).setImageResource(R.drawable.activ)
                                                findViewById<ImageView>(R.id.v2_star2).setImageResource(R.drawable.activ)
                                                findViewById<ImageView>(R.id.v2_star3).setImageResource(R.drawable.stars)
                                                findViewById<ImageView>(R.id.v2_star4).setImageResource(R.drawable.stars)
                                                findViewById<ImageView>(R.id.v2_star5).setImageResource(R.drawable.stars)
                                            }
                                            3 -> {
                                                rating = 3
                                                findViewById<ImageView>(R.id.star1).setImageResource(R.drawable.activ)
                                                findViewById<ImageView>(R.id.star2).setImageResource(R.drawable.activ)
                                                findViewById<ImageView>(R.id.star3).setImageResource(R.drawable.activ)
                                                findViewById<ImageView>(R.id.star4).setImageResource(R.drawable.stars)
                                                findViewById<ImageView>(R.id.star5).setImageResource(R.drawable.stars)
                                                findViewById<ImageView>(R.id.v2_star1).setImageResource(R.drawable.activ)
                                                findViewById<ImageView>(R.id.v2_star2).setImageResource(R.drawable.activ)
                                                findViewById<ImageView>(R.id.v2_star3).setImageResource(R.drawable.activ)
                                                findViewById<ImageView>(R.id.v2_star4).setImageResource(R.drawable.stars)
                                                findViewById<ImageView>(R.id.v2_star5).setImageResource(R.drawable.stars)
                                            }
                                            4 -> {
                                                rating = 4
                                                findViewById<ImageView>(R.id.star1).setImageResource(R.drawable.activ)
                                                findViewById<ImageView>(R.id.star2).setImageResource(R.drawable.activ)
                                                findViewById<ImageView>(R.id.star3).setImageResource(R.drawable.activ)
                                                findViewById<ImageView>(R.id.star4).setImageResource(R.drawable.activ)
                                                findViewById<ImageView>(R.id.star5).setImageResource(R.drawable.stars)
                                                findViewById<ImageView>(R.id.v2_star1).setImageResource(R.drawable.activ)
                                                findViewById<ImageView>(R.id.v2_star2).setImageResource(R.drawable.activ)
                                                findViewById<ImageView>(R.id.v2_star3).setImageResource(R.drawable.activ)
                                                findViewById<ImageView>(R.id.v2_star4).setImageResource(R.drawable.activ)
                                                findViewById<ImageView>(R.id.v2_star5).setImageResource(R.drawable.stars)
                                            }
                                            5 -> {
                                                rating = 5
                                                findViewById<ImageView>(R.id.star1).setImageResource(R.drawable.activ)
                                                findViewById<ImageView>(R.id.star2).setImageResource(R.drawable.activ)
                                                findViewById<ImageView>(R.id.star3).setImageResource(R.drawable.activ)
                                                findViewById<ImageView>(R.id.star4).setImageResource(R.drawable.activ)
                                                findViewById<ImageView>(R.id.star5).setImageResource(R.drawable.activ)
                                                findViewById<ImageView>(R.id.v2_star1).setImageResource(R.drawable.activ)
                                                findViewById<ImageView>(R.id.v2_star2).setImageResource(R.drawable.activ)
                                                findViewById<ImageView>(R.id.v2_star3).setImageResource(R.drawable.activ)
                                                findViewById<ImageView>(R.id.v2_star4).setImageResource(R.drawable.activ)
                                                findViewById<ImageView>(R.id.v2_star5).setImageResource(R.drawable.activ)
                                            }
                                        }
                                        // getReviews is reached in every outcome of the
                                        // existing-review query, including its failure, so the
                                        // list still loads and the loader is still dismissed.
                                        getReviews()
                                    } else {
                                        getReviews()
                                    }
                                } else {
                                    getReviews()
                                }
                            }
                        } else {
                            // The target could not be found or the query failed: Userto stays
                            // unset, the loader is dismissed and the generic error toast is shown.
                            if (loader.isShowing)
                                loader.dismiss()
                            Toast.makeText(applicationContext, "حصل خطأ، الرجاء إعادة المحاولة لاحقا", Toast.LENGTH_LONG).show()
                        }
                    }


                } else {
                    // Fetching the current user failed, so no target lookup runs and the reviews
                    // are never loaded.
                    if (loader.isShowing)
                        loader.dismiss()
                    Toast.makeText(applicationContext, "حصل خطأ، الرجاء إعادة المحاولة لاحقا", Toast.LENGTH_LONG).show()
                }
            })

        }

    }

    /**
     * Called after a successful save to put the read page in the reviewed state: it sets
     * hasReviewed, swaps the add link for the edit link, prefills the text box from review and
     * mirrors review.rate onto both star rows before reloading the list. It assumes review has
     * been assigned, which is true on every path that reaches it.
     */
    fun setfirstView() {
        // From now on submit takes the update branch and reuses this review object.
        hasReviewed = true
        findViewById<TextView>(R.id.tv_add_rating).visibility = View.GONE
        findViewById<TextView>(R.id.tv_edit_rating).visibility = View.VISIBLE
        findViewById<EditText>(R.id.v2_et_review).setText(review.review)
        // Sets stars 1..rate to activ and the rest plain on both rows; for example rate 4 gives
        // four filled stars and one plain star on each row, and sets rating = 4. A rate outside
        // 1..5 changes nothing.
        when (review.rate) {
            1 -> {
                rating = 1
                findViewById<ImageView>(R.id.star1).setImageResource(R.drawable.activ)
                findViewById<ImageView>(R.id.star2).setImageResource(R.drawable.stars)
                findViewById<ImageView>(R.id.star3).setImageResource(R.drawable.stars)
                findViewById<ImageView>(R.id.star4).setImageResource(R.drawable.stars)
                findViewById<ImageView>(R.id.star5).setImageResource(R.drawable.stars)
                findViewById<ImageView>(R.id.v2_star1).setImageResource(R.drawable.activ)
                findViewById<ImageView>(R.id.v2_star2).setImageResource(R.drawable.stars)
                findViewById<ImageView>(R.id.v2_star3).setImageResource(R.drawable.stars)
                findViewById<ImageView>(R.id.v2_star4).setImageResource(R.drawable.stars)
                findViewById<ImageView>(R.id.v2_star5).setImageResource(R.drawable.stars)
            }
            2 -> {
                rating = 2
                findViewById<ImageView>(R.id.star1).setImageResource(R.drawable.activ)
                findViewById<ImageView>(R.id.star2).setImageResource(R.drawable.activ)
                findViewById<ImageView>(R.id.star3).setImageResource(R.drawable.stars)
                findViewById<ImageView>(R.id.star4).setImageResource(R.drawable.stars)
                findViewById<ImageView>(R.id.star5).setImageResource(R.drawable.stars)
                findViewById<ImageView>(R.id.v2_star1).setImageResource(R.drawable.activ)
                findViewById<ImageView>(R.id.v2_star2).setImageResource(R.drawable.activ)
                findViewById<ImageView>(R.id.v2_star3).setImageResource(R.drawable.stars)
                findViewById<ImageView>(R.id.v2_star4).setImageResource(R.drawable.stars)
                findViewById<ImageView>(R.id.v2_star5).setImageResource(R.drawable.stars)
            }
            3 -> {
                rating = 3
                findViewById<ImageView>(R.id.star1).setImageResource(R.drawable.activ)
                findViewById<ImageView>(R.id.star2).setImageResource(R.drawable.activ)
                findViewById<ImageView>(R.id.star3).setImageResource(R.drawable.activ)
                findViewById<ImageView>(R.id.star4).setImageResource(R.drawable.stars)
                findViewById<ImageView>(R.id.star5).setImageResource(R.drawable.stars)
                findViewById<ImageView>(R.id.v2_star1).setImageResource(R.drawable.activ)
                findViewById<ImageView>(R.id.v2_star2).setImageResource(R.drawable.activ)
                findViewById<ImageView>(R.id.v2_star3).setImageResource(R.drawable.activ)
                findViewById<ImageView>(R.id.v2_star4).setImageResource(R.drawable.stars)
                findViewById<ImageView>(R.id.v2_star5).setImageResource(R.drawable.stars)
            }
            4 -> {
                rating = 4
                findViewById<ImageView>(R.id.star1).setImageResource(R.drawable.activ)
                findViewById<ImageView>(R.id.star2).setImageResource(R.drawable.activ)
                findViewById<ImageView>(R.id.star3).setImageResource(R.drawable.activ)
                findViewById<ImageView>(R.id.star4).setImageResource(R.drawable.activ)
                findViewById<ImageView>(R.id.star5).setImageResource(R.drawable.stars)
                findViewById<ImageView>(R.id.v2_star1).setImageResource(R.drawable.activ)
                findViewById<ImageView>(R.id.v2_star2).setImageResource(R.drawable.activ)
                findViewById<ImageView>(R.id.v2_star3).setImageResource(R.drawable.activ)
                findViewById<ImageView>(R.id.v2_star4).setImageResource(R.drawable.activ)
                findViewById<ImageView>(R.id.v2_star5).setImageResource(R.drawable.stars)
            }
            5 -> {
                rating = 5
                findViewById<ImageView>(R.id.star1).setImageResource(R.drawable.activ)
                findViewById<ImageView>(R.id.star2).setImageResource(R.drawable.activ)
                findViewById<ImageView>(R.id.star3).setImageResource(R.drawable.activ)
                findViewById<ImageView>(R.id.star4).setImageResource(R.drawable.activ)
                findViewById<ImageView>(R.id.star5).setImageResource(R.drawable.activ)
                findViewById<ImageView>(R.id.v2_star1).setImageResource(R.drawable.activ)
                findViewById<ImageView>(R.id.v2_star2).setImageResource(R.drawable.activ)
                findViewById<ImageView>(R.id.v2_star3).setImageResource(R.drawable.activ)
                findViewById<ImageView>(R.id.v2_star4).setImageResource(R.drawable.activ)
                findViewById<ImageView>(R.id.v2_star5).setImageResource(R.drawable.activ)
            }
        }
        // Reloads the list so the saved or changed review shows up, and dismisses the loader that
        // submit showed.
        getReviews()
    }

    /**
     * Loads every Rating whose target is Userto and shows them, or shows the empty-state text when
     * there are none. Every branch dismisses the loader if it is showing, so this is the usual
     * final step of each load chain.
     */
    fun getReviews() {
        // Without Userto there is nothing to query, so only the loader is dismissed, which leaves
        // the list and the empty-state text as they are.
        if (this::Userto.isInitialized) {
            val query = ParseQuery.getQuery<Rating>(Rating::class.java)
            query.whereEqualTo("user_id_to", Userto)
            // Including both user pointers brings back the author and target objects in the same
            // response, so their fields are populated in the results rather than left as bare
            // pointers.
            query.include("user_id")
            query.include("user_id_to")
            query.findInBackground { objects, e ->
                if (e == null) {
                    if (objects.size > 0) {
                        if (loader.isShowing)
                            loader.dismiss()

                        findViewById<RecyclerView>(R.id.rv_reviews).visibility = View.VISIBLE
                        findViewById<TextView>(R.id.tv_no_reviews).visibility = View.GONE
                        // The count is the number of ratings returned followed by a label, for
                        // example 3 results give "3" and the label; it is only written when at
                        // least one rating exists.
                        findViewById<TextView>(R.id.nbRating).text = objects.size.toString()+"تقييم"
                        // Clear and refill in place, then notify, so the adapter sees the new
                        // contents without being replaced.
                        ratings.clear()
                        ratings.addAll(objects)
                        reviewAdapter!!.notifyDataSetChanged()
                    } else {
                        // No ratings: the list is hidden and the empty-state text shown; nbRating
                        // keeps whatever it last held.
                        if (loader.isShowing)
                            loader.dismiss()
                        findViewById<RecyclerView>(R.id.rv_reviews).visibility = View.GONE
                        findViewById<TextView>(R.id.tv_no_reviews).visibility = View.VISIBLE
                    }
                } else {
                    // On a query error only the loader is dismissed; the list keeps its previous
                    // contents and no message is shown.
                    if (loader.isShowing)
                        loader.dismiss()
                }
            }
        } else {
            // Userto was never set, for example when called before initView resolved it, so the
            // screen is only uncovered.
            if (loader.isShowing)
                loader.dismiss()
        }
    }

}
