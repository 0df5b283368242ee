/*
 * Shows one annonce passed in the intent and lets the signed-in user comment, call the author,
 * like, share, report, make a proposition or offer one of their own annonces in exchange. onCreate
 * fills the static views from the Parcelable annonce and starts the map and the background load of
 * the user's exchangeable annonces. onStart then reloads comments and attaches the click listeners
 * each time the screen becomes visible. Exchange offers are written to the annonce's
 * exchangedAnnonce array, either directly from a picker dialog or through a second instance of
 * this activity opened in confirmation mode. Liked ids live in the global favorites list and are
 * saved to preferences in onStop.
 */
package com.obtero.istibdel.activity

import android.Manifest
import android.annotation.SuppressLint
import android.app.Activity
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.Typeface
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Parcelable
import android.provider.MediaStore
import android.support.design.widget.CollapsingToolbarLayout
import android.support.design.widget.CoordinatorLayout
import android.support.v4.app.ActivityCompat
import android.support.v4.content.ContextCompat
import android.support.v4.view.ViewPager
import android.support.v7.app.AppCompatActivity
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.support.v7.widget.Toolbar
import android.text.Editable
import android.text.TextWatcher
import android.util.Log
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.view.Window
import android.widget.EditText
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.TextView
import android.widget.Toast

import com.google.android.gms.maps.CameraUpdateFactory
import com.google.android.gms.maps.GoogleMap
import com.google.android.gms.maps.OnMapReadyCallback
import com.google.android.gms.maps.SupportMapFragment
import com.google.android.gms.maps.model.LatLng
import com.google.android.gms.maps.model.MarkerOptions
import com.google.gson.Gson
import com.obtero.istibdel.IstibdelApplication
import com.obtero.istibdel.R
import com.obtero.istibdel.adapter.CommentAdapter
import com.obtero.istibdel.adapter.GalleryPagerAdapter
import com.obtero.istibdel.adapter.TagAdapter
import com.obtero.istibdel.dialog.AddPropositionDialog
import com.obtero.istibdel.dialog.AnnonceToExchangeDialog
import com.obtero.istibdel.dialog.LoaderDialog
import com.obtero.istibdel.dialog.ReportAnnonceDialog
import com.obtero.istibdel.model.Annonce
import com.obtero.istibdel.model.Comment
import com.obtero.istibdel.model.User
import com.obtero.istibdel.utils.DateUtil
import com.parse.FindCallback
import com.parse.GetCallback
import com.parse.ParseException
import com.parse.ParseQuery
import com.parse.ParseUser
import com.parse.SaveCallback

import java.io.ByteArrayOutputStream

import kotlinx.android.synthetic.main.activity_annonce_details.*

import me.relex.circleindicator.CircleIndicator

import uk.co.chrisjenx.calligraphy.CalligraphyContextWrapper

/**
 * Acts as the map callback for the location fragment and as the pick target for
 * AnnonceToExchangeDialog, which calls back into pickAnnonceToExchange or
 * pickAnnonceToExchangeDetails.
 */
class AnnonceDetailsActivity : AppCompatActivity(), OnMapReadyCallback,
        AnnonceToExchangeDialog.AnnonceToExchangeAction {
    /**
     * Font loaded once in onCreate from the assets folder and set on every text view that shows
     * annonce data.
     */
    lateinit var type: Typeface
    private lateinit var mapFragment: SupportMapFragment
    var mContext: Context? = null
    private var etComment: EditText? = null
    private var rvComments: RecyclerView? = null
    private var ivSendComment: ImageView? = null
    /**
     * Decides how afterTextChanged validates the message box: when false any non-empty text
     * enables sending, and when true the text must parse to a positive integer.
     */
    private var purshaseSelected = false
    private var adapter: CommentAdapter? = null
    private var toolbar: Toolbar? = null
    /**
     * Request code for the CALL_PHONE permission prompt, matched again in
     * onRequestPermissionsResult to place the pending call.
     */
    private val CALLPHONE = 222
    /**
     * Read from the "annonce" extra in onCreate; most methods dereference it with !!, so the
     * screen relies on that extra being present.
     */
    var currentAnnonce: Annonce? = null;
    /**
     * Only set when this screen was opened from pickAnnonceToExchangeDetails; it is the annonce
     * that receives currentAnnonce in its exchangedAnnonce list when the user confirms.
     */
    private var exchangedAnnonce: Annonce? = null;
    /**
     * The same list instance backs CommentAdapter, so every change here must be followed by a
     * notify call on the adapter.
     */
    private val listComment = ArrayList<Comment>()
    private var currentUser: User? = null
    private var rlNewCommentContent: RelativeLayout? = null
    private var tvComments: TextView? = null
    /**
     * True when this screen is the confirmation step of an exchange; the exchange button then
     * confirms instead of opening the picker.
     */
    private var exchangeRequest = false;
    /**
     * Request code for the confirmation screen started in pickAnnonceToExchangeDetails, checked in
     * onActivityResult.
     */
    private val EXCHANGE_RESULT = 111
    val TAG: String="AnnonceDetailsActivity";
    /**
     * Chooses what the toolbar back arrow does: true finishes this screen, false starts
     * MainActivity.
     */
    private var goback = true
    /**
     * Request code for the storage permission needed by the share screenshot; on grant the share
     * is retried.
     */
    private val PERMISSIONS_REQUEST_WRITE_EXTERNAL_STORAGE = 21


    override fun onCreate(savedInstanceState: Bundle?) {
        Log.d(TAG,"onCreate")
        // Window features must be requested before content is added, so this comes before
        // super.onCreate and setContentView.
        requestWindowFeature(Window.FEATURE_NO_TITLE)
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_annonce_details)

        // Set before the font load, which reads the assets through this context.
        mContext=this;

        /*typography**/
        type = Typeface.createFromAsset(mContext?.getAssets(), "fonts/agcregular.ttf")
        tv_title.typeface = type
        tv_nb_views.typeface = type
        tv_price.typeface = type
        tv_annonce_exchange.typeface = type
        tv_name_detail.typeface = type
        tv_date_label.typeface = type
        tv_annonce_date.typeface = type
        tv_status_label.typeface = type
        tv_annonce_status.typeface = type
        tv_adresse_label.typeface = type
        tv_detail_label.typeface = type
        tv_annonce_detail.typeface = type
        tv_annonce_adresse.typeface = type
        tv_author_name.typeface = type
        tv_author_location.typeface = type
        tv_tags.typeface = type
        tv_comments.typeface = type
        et_message.typeface = type
        tv_quantite_label.typeface = type
        tv_annonce_quantite.typeface = type
        report_annonce.typeface = type

        // Any exception while binding, including a missing "annonce" extra or missing images, is
        // logged and closes the screen instead of showing a half-filled view.
        try {
            /** retrieve Intent extras*/

            currentAnnonce = intent.getParcelableExtra<Annonce>("annonce")
            // Missing extras give null here, and the two boolean extras fall back to false and
            // true.
            exchangedAnnonce = intent.getParcelableExtra<Annonce>("exchangedAnnonce")
            exchangeRequest = intent.getBooleanExtra("exchangeRequest", false)
            goback = intent.getBooleanExtra("goback", true)
            // The !! makes a missing annonce fail at this point, inside the try, so the catch
            // closes the screen.
            Log.d(TAG,currentAnnonce!!.toString())


            // The map loads asynchronously; onMapReady runs later and places the marker or hides
            // the map.
            mapFragment =
                    supportFragmentManager.findFragmentById(R.id.map) as SupportMapFragment
            mapFragment.getMapAsync(this)


            etComment = findViewById<View>(R.id.et_message) as EditText;
            ivSendComment = findViewById<View>(R.id.iv_send_message) as ImageView;
            tvComments = findViewById<View>(R.id.tv_comments) as TextView;
            rvComments = findViewById<View>(R.id.rv_comments) as RecyclerView;

            rlNewCommentContent = findViewById<View>(R.id.rl_new_comment_content) as RelativeLayout;

            rvComments!!.layoutManager = LinearLayoutManager(mContext)

            // The adapter holds listComment itself, so the later clear and add in initListComment
            // show up after notifyDataSetChanged.
            adapter = CommentAdapter(mContext!!, listComment)
            rvComments!!.adapter = adapter;

            tv_title.text = currentAnnonce!!.name
            tv_nb_views.text = currentAnnonce!!.viewCount.toString()
            tv_annonce_date.text =
                    DateUtil.getDateFormat(currentAnnonce!!.createdAt)

            // fullprice() builds the displayed price string; the quantity below shows
            // remainingQuantity as plain text.
            tv_price.text = currentAnnonce!!.fullprice()
            tv_annonce_quantite.text="${currentAnnonce!!.remainingQuantity}"+""
            // Locality wins over adresse; if both are null the label keeps its layout text.
            if (currentAnnonce?.locality != null)
                tv_annonce_adresse.text = currentAnnonce!!.locality
            else if (currentAnnonce?.adresse != null) {
                tv_annonce_adresse.text = currentAnnonce!!.adresse
            }
            if (currentAnnonce?.description != null) tv_annonce_detail.text = currentAnnonce!!.description
            tv_annonce_status.text = currentAnnonce!!.status
            if (currentAnnonce!!.author != null) {
                if (currentAnnonce!!.author!!.adresse != null) {
                    tv_author_location.text = currentAnnonce!!.author!!.adresse
                }
                // has() checks whether the key exists on the author object, so an author without a
                // pseudo key shows fullName.
                if (currentAnnonce!!.author!!.has("pseudo")) {
                    tv_author_name.text = currentAnnonce!!.author!!.pseudo
                } else {
                    tv_author_name.text = currentAnnonce!!.author!!.fullName
                }
                // The avatar is loaded only when it is non-null, the key exists and the value is
                // not empty; otherwise the layout image stays.
                if (currentAnnonce!!.author!!.avatar != null){
                    if (currentAnnonce!!.author!!.has("avatar") && currentAnnonce!!.author!!.avatar != "") {
                        IstibdelApplication.imageLoader!!.displayImage(
                                currentAnnonce!!.author!!.avatar,
                                iv_author_avatar
                        )
                    }
                }


            }
            // Hides both the tags label and the list when the annonce has no tags, so no empty
            // header is left behind.
            if (currentAnnonce!!.tags == null || currentAnnonce!!.tags!!.isEmpty()) {
                tv_tags.visibility = View.GONE;
                rv_tags.visibility = View.GONE;
            } else {
                // Horizontal list with stackFromEnd, so the tags line up from the end side of the
                // row.
                rv_tags.layoutManager = LinearLayoutManager(mContext, LinearLayoutManager.HORIZONTAL, false)
                (rv_tags.layoutManager as LinearLayoutManager).setStackFromEnd(true)
                rv_tags.adapter = TagAdapter(mContext!!, currentAnnonce!!.tags!!, false)
            }

            // In confirmation mode the button gets a fixed label and stays enabled, and the owner
            // and signed-out checks below are skipped.
            if (exchangeRequest) {
                tv_annonce_exchange.text = "تأكيد الإستبدال"
            } else {
                // The owner of the annonce cannot offer an exchange or a purchase on it; a
                // signed-out visitor sees no exchange, purchase or comment controls at all.
                if (ParseUser.getCurrentUser() != null) {
                    if (ParseUser.getCurrentUser().objectId == currentAnnonce!!.author!!.objectId) {
                        this.tv_annonce_exchange.setEnabled(false)
                        this.iv_send_purshase.visibility = View.GONE;
                    }
                } else {
                    this.tv_annonce_exchange.visibility = View.GONE;
                    this.iv_send_purshase.visibility = View.GONE;
                    rl_new_comment_content.visibility = View.GONE;

                }
                // Non-exchange annonces keep the button visible but disabled, with a label that
                // says so.
                if (currentAnnonce!!.isExchange) {
                    tv_annonce_exchange.text = getString(R.string.iexchange)
                } else {
                    tv_annonce_exchange.text = getString(R.string.noexchange)
                    tv_annonce_exchange.setEnabled(false)


                }
            }
            toolbar = findViewById<View>(R.id.toolbar) as Toolbar
            // The empty titles on the toolbar and the collapsing layout leave the header to the
            // image gallery.
            toolbar!!.title = ""
            toolbar!!.setNavigationIcon(R.drawable.ic_back)

            setSupportActionBar(toolbar)
            supportActionBar!!.setDisplayHomeAsUpEnabled(true)
            findViewById<CollapsingToolbarLayout>(R.id.collapsing_toolbar).setTitle("")
            val pager = findViewById<View>(R.id.viewpager) as ViewPager

            val indicator = findViewById<View>(R.id.indicator) as CircleIndicator
            // The gallery pager takes the annonce image list with !!, and the indicator draws one
            // dot per page.
            pager.adapter = GalleryPagerAdapter(mContext!!, currentAnnonce?.images!!)
            indicator.setViewPager(pager)

            // Starts loading the user's offerable annonces now, so the list is usually ready by
            // the time the exchange button is tapped.
            getAnnonceToExchange()

            ll_report.setOnClickListener {
                var dialog = ReportAnnonceDialog(mContext!!, currentAnnonce!!)
                dialog.show()
                // The dialog is resized after show(), once its window exists, to span the full
                // width.
                dialog.window!!.setLayout(
                        ViewGroup.LayoutParams.MATCH_PARENT,
                        ViewGroup.LayoutParams.WRAP_CONTENT
                );
            }

            iv_author_avatar.setOnClickListener {
                val intent = Intent(this@AnnonceDetailsActivity, OtherProfileActivity::class.java)
                // The author object is passed as the "profile" extra for the profile screen to
                // display.
                intent.putExtra("profile", currentAnnonce!!.author);
                startActivity(intent)
            }
        } catch (e: Exception) {
            Log.e(TAG, e.toString())
            e.printStackTrace();
            finish()
        }

    }

    /**
     * Re-syncs the heart icon with the global favorites list each time the screen resumes, in case
     * another screen changed it.
     */
    override fun onResume() {
        super.onResume()
        if (IstibdelApplication.listFavoriteObject.contains(currentAnnonce!!.objectId))
            iv_like.setImageResource(R.drawable.ic_like_selected)

        else iv_like.setImageResource(R.drawable.ic_like)
    }

    /**
     * These run on every start, not only the first, so comments are reloaded and listeners set
     * again when the user returns to this screen.
     */
    override fun onStart() {
        super.onStart()
        init()
        initAction()
        scrollToTop()

    }

    /**
     * The scroll is posted 500 ms later instead of at once, so it lands after the views filled in
     * onCreate and onStart have been laid out.
     */
    fun scrollToTop() {
        Handler().postDelayed({
            scroll_view.scrollTo(0, 0)
        }, 500)
    }

    /**
     * Only the exchange confirmation request is handled: a loader is shown for 2000 ms whatever
     * the result code, and other request codes are ignored.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        Log.d(TAG, "onActivityResult")
        if (requestCode === EXCHANGE_RESULT) {
            var dialog = LoaderDialog(mContext, "");
            dialog.show();
            Handler().postDelayed({
                dialog.dismiss()
            }, 2000)
        }
    }

    private fun init() {
        // The current Parse user is cast to the app's User subclass; null when nobody is signed
        // in.
        currentUser = if (ParseUser.getCurrentUser() != null) ParseUser.getCurrentUser() as User else null;
        initListComment();

        // The comment input is shown only to a signed-in user, which the send handler relies on
        // when it reads currentUser!!.
        if (currentUser != null)
            rlNewCommentContent!!.visibility = View.VISIBLE;
        else
            rlNewCommentContent!!.visibility = View.GONE;


    }

    private fun initAction() {
        iv_call.setOnClickListener(object : View.OnClickListener {
            override fun onClick(p0: View?) {

                // The dialed number is taken from the author's username field.
                val callIntent = Intent(Intent.ACTION_CALL, Uri.parse("tel:${currentAnnonce?.author?.username}"))
                // From Android M the call permission is granted at runtime; if it is missing, the
                // prompt is shown and the call is placed from onRequestPermissionsResult.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    if (checkSelfPermission(Manifest.permission.CALL_PHONE) == PackageManager.PERMISSION_GRANTED)
                        startActivity(callIntent)
                    else
                        ActivityCompat.requestPermissions(
                                this@AnnonceDetailsActivity,
                                arrayOf(Manifest.permission.CALL_PHONE),
                                CALLPHONE
                        )
                } else {
                    startActivity(callIntent)
                }

            }
        })

        etComment!!.addTextChangedListener(object : TextWatcher {
            override fun afterTextChanged(s: Editable) {
                // The send icon is enabled and opaque only when the text passes the check for the
                // current mode, and dimmed to half opacity otherwise.
                if (!purshaseSelected && s.length > 0 || purshaseSelected && s.length > 0 && s.toString().toInt() > 0) {
                    ivSendComment!!.isEnabled = true
                    ivSendComment!!.alpha = 1.0f
                } else {
                    ivSendComment!!.isEnabled = false
                    ivSendComment!!.alpha = 0.5f
                }
            }

            override fun beforeTextChanged(
                    s: CharSequence,
                    start: Int,
                    count: Int,
                    after: Int
            ) {
            }

            override fun onTextChanged(
                    s: CharSequence,
                    start: Int,
                    before: Int,
                    count: Int
            ) {
            }
        })

        // The comment is added to the list and the adapter before saveInBackground, so it shows at
        // once; the save result is not awaited.
        ivSendComment!!.setOnClickListener(object : View.OnClickListener {
            override fun onClick(view: View?) {
                // With no comments yet the header shows the empty-list message, so it is switched
                // to the normal title when the first one is added.
                if (listComment.size == 0) {
                    tvComments!!.setText(resources.getString(R.string.comments))
                }
                val comment = Comment()
                // currentUser!! holds because the input row is hidden when nobody is signed in.
                comment.author = currentUser!!
                comment.content = etComment!!.text.toString()
                etComment!!.setText("");
                comment.annonce = currentAnnonce!!;
                listComment.add(comment);
                adapter!!.notifyItemInserted(listComment.size - 1)
                comment.saveInBackground();

            }
        })
        iv_send_purshase.setOnClickListener(object : View.OnClickListener {
            override fun onClick(p0: View?) {
                var dialog = AddPropositionDialog(mContext!!, currentAnnonce!!);
                dialog.show()
                dialog.window!!.setLayout(
                        ViewGroup.LayoutParams.MATCH_PARENT,
                        ViewGroup.LayoutParams.WRAP_CONTENT
                );
                // When the proposition dialog closes, the comments are reloaded from the server.
                dialog.setOnDismissListener(object : DialogInterface.OnDismissListener {
                    override fun onDismiss(p0: DialogInterface?) {
                        initListComment();
                    }

                })

            }

        })
        tv_annonce_exchange.setOnClickListener(object : View.OnClickListener {
            override fun onClick(p0: View?) {
                // Confirmation mode appends currentAnnonce to exchangedAnnonce's array, saves in
                // the background and returns RESULT_OK, which makes the opener show its loader.
                if (exchangeRequest) {
                    // The local list is created first when the field is empty, so the add below
                    // has a list to append to.
                    if (exchangedAnnonce!!.exchangedAnnonce == null) {
                        exchangedAnnonce!!.exchangedAnnonce = ArrayList<Annonce>();
                    }
                    exchangedAnnonce!!.add("exchangedAnnonce", currentAnnonce!!);
                    exchangedAnnonce!!.saveInBackground();
                    val intent = Intent();
                    setResult(Activity.RESULT_OK, intent);
                    finish();

                } else {
                    // Shows whatever getAnnonceToExchange has loaded so far; the list is empty
                    // until its query returns.
                    showAnnonceToExchangeDialog(listAnnonceToExchange);
                }

            }

        })
        iv_share.setOnClickListener(object : View.OnClickListener {
            override fun onClick(p0: View?) {
                validateClick();
            }

        })

        iv_like.setOnClickListener(object : View.OnClickListener {
            override fun onClick(p0: View?) {
                Toast.makeText(applicationContext, "clicked", Toast.LENGTH_LONG).show();
                // Toggles this annonce's id in the global favorites list and swaps the icon; the
                // list is written to preferences in onStop.
                if (IstibdelApplication.listFavoriteObject.contains(currentAnnonce!!.objectId)) {
                    iv_like.setImageResource(R.drawable.ic_like)
                    IstibdelApplication.listFavoriteObject.remove(currentAnnonce!!.objectId)
                } else {
                    iv_like.setImageResource(R.drawable.ic_like_selected)
                    IstibdelApplication.listFavoriteObject.add(currentAnnonce!!.objectId)
                }
                iv_like.isSelected = !iv_like.isSelected
            }

        })
    }

    /**
     * Loads every comment whose annonce pointer equals currentAnnonce, with the author and annonce
     * pointers included so the adapter can read them without further fetches.
     */
    internal fun initListComment() {
        val query: ParseQuery<Comment> = ParseQuery.getQuery(Comment::class.java)
        query.include("annonce")
        query.whereEqualTo("annonce", currentAnnonce)
        query.include("author")
        query.findInBackground(object : FindCallback<Comment> {
            override fun done(comments: MutableList<Comment>?, e: ParseException?) {
                // The result arrives asynchronously; the mContext check guards the view updates.
                if (mContext != null) {
                    if (e == null) {
                        // On success the list is replaced instead of appended to, so repeated
                        // loads from onStart do not duplicate comments.
                        listComment.clear()
                        for (comment in comments!!) {
                            listComment.add(comment);
                        }
                        adapter!!.notifyDataSetChanged()
                        // The header shows the comments title when there is at least one comment
                        // and the empty message otherwise, and also on error.
                        if (comments.size > 0)
                            tvComments!!.setText(resources.getString(R.string.comments))
                        else
                            tvComments!!.setText(resources.getString(R.string.listCommentsEmpty))
                    } else {
                        Log.e(TAG, e.message)
                        tvComments!!.setText(resources.getString(R.string.listCommentsEmpty))
                    }
                }
            }
        })
    }

    protected override fun attachBaseContext(newBase: Context) {
        // Wraps the base context with Calligraphy so its font handling applies to this activity.
        super.attachBaseContext(CalligraphyContextWrapper.wrap(newBase))
    }

    /**
     * The call below runs only after the grant check, which lint cannot see, so the
     * missing-permission warning is suppressed.
     */
    @SuppressLint("MissingPermission")
    override fun onRequestPermissionsResult(
            requestCode: Int,
            permissions: Array<String>,
            grantResults: IntArray
    ) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)

        // For the call request, a grant places the call and a denial returns; after a grant,
        // control goes on to the storage check, which does not match this code.
        if (requestCode === CALLPHONE)

            if (grantResults.isNotEmpty() && grantResults[0] === PackageManager.PERMISSION_GRANTED) {
                val intent = Intent(
                        Intent.ACTION_CALL,
                        Uri.parse("tel:${currentAnnonce?.author?.username}")
                )
                startActivity(intent)
            } else
                return

        // On a storage grant the share is retried, and this time validateClick finds the
        // permission granted.
        if (PERMISSIONS_REQUEST_WRITE_EXTERNAL_STORAGE === requestCode) {
            if (grantResults.isNotEmpty() && grantResults[0] === PackageManager.PERMISSION_GRANTED) {
                validateClick();

            }
        }
    }

    override fun onOptionsItemSelected(menuItem: MenuItem): Boolean {
        // When goback is false, MainActivity is started and this screen stays open; super still
        // runs for both branches.
        if (menuItem.itemId === android.R.id.home) {
            if (goback)
                finish()
            else {
                startActivity(Intent(mContext, MainActivity::class.java));
            }
        }
        return super.onOptionsItemSelected(menuItem);
    }

    override fun onMapReady(map: GoogleMap) {

        // With a location, a marker is placed at zoom 15 and scroll gestures are turned off so the
        // small map stays on the annonce.
        if (currentAnnonce!!.location != null) {
            val annonceLocation =
                    LatLng(currentAnnonce!!.location!!.latitude, currentAnnonce!!.location!!.longitude)
            map.addMarker(MarkerOptions().position(annonceLocation))
            map.moveCamera(CameraUpdateFactory.newLatLngZoom(annonceLocation, 15.0f))
            map.getUiSettings().isScrollGesturesEnabled = false
        } else {
            // Without a location the whole map fragment view is hidden.
            mapFragment.view!!.visibility = View.GONE;
        }
    }

    /**
     * A non-empty list opens the picker at its default size; an empty list opens it 200 px high
     * and wires its add link to MainActivity at position 2.
     */
    fun showAnnonceToExchangeDialog(listAnnonceToExchange: ArrayList<Annonce>) {
        try {
            if (!listAnnonceToExchange.isEmpty()) {
                var dialog = AnnonceToExchangeDialog(mContext!!, listAnnonceToExchange)
                dialog.pickAnnonceInterface = this
                dialog.show()
            } else {
                val dialog = AnnonceToExchangeDialog(mContext!!, listAnnonceToExchange)
                dialog.pickAnnonceInterface = this

                dialog.show();
                dialog.window!!.setLayout(
                        ViewGroup.LayoutParams.MATCH_PARENT,
                        200
                );
                dialog.findViewById<TextView>(R.id.tv_add_annonce)
                        .setOnClickListener(object : View.OnClickListener {
                            override fun onClick(v: View?) {
                                val intent = Intent(mContext, MainActivity::class.java)
                                intent.putExtra("position", 2)
                                startActivity(intent);
                            }

                        })
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }

    }

    /**
     * Direct pick from the dialog: the offer is recorded at once, with no confirmation screen.
     */
    override fun pickAnnonceToExchange(selectegAnnonce: Annonce) {
        sendExchangeRequest(selectegAnnonce);

    }

    /**
     * Opens a second copy of this screen with the roles swapped: if the user views A and picks
     * their B, the new screen shows B with A as exchangedAnnonce, and confirming appends B to A's
     * list, the same result as sendExchangeRequest.
     */
    override fun pickAnnonceToExchangeDetails(selectegAnnonce: Annonce) {
        val intent = Intent(mContext, AnnonceDetailsActivity::class.java)
        intent.putExtra("annonce", selectegAnnonce)
        intent.putExtra("exchangeRequest", true)
        intent.putExtra("exchangedAnnonce", currentAnnonce as Parcelable)
        intent.putExtra("goback", true);
        startActivityForResult(intent, EXCHANGE_RESULT);
    }

    /**
     * Filled asynchronously by getAnnonceToExchange and shrunk by sendExchangeRequest as offers
     * are made.
     */
    var listAnnonceToExchange = ArrayList<Annonce>();
    fun getAnnonceToExchange() {
        // currentAnnonce is fetched first, so the exclusion list below uses its saved
        // exchangedAnnonce array and not the copy from the intent.
        currentAnnonce!!.fetchInBackground<Annonce>(object : GetCallback<Annonce> {
            override fun done(`object`: Annonce?, e: ParseException?) {
                val query = ParseQuery.getQuery(Annonce::class.java);
                // Keeps the current user's annonces that are marked for exchange, not archived and
                // have neither a purchase nor an exchange set.
                query.whereEqualTo("author", ParseUser.getCurrentUser())
                query.whereNotEqualTo("isArchived", true)
                query.whereEqualTo("isExchange", true)
                query.whereDoesNotExist("purchase")
                query.whereDoesNotExist("exchange")
                val listKeys = ArrayList<String>()
                // Annonces already offered to this one are left out: if the array holds ids x and
                // y, neither is returned.
                if (currentAnnonce!!.exchangedAnnonce != null) {
                    for (annonce in currentAnnonce!!.exchangedAnnonce!!) {
                        listKeys.add(annonce.objectId);
                    }
                }
                query.whereNotContainedIn("objectId", listKeys)
                query.include("category")
                query.include("author")
                query.findInBackground(object : FindCallback<Annonce> {
                    override fun done(annonces: MutableList<Annonce>?, e: ParseException?) {
                        // The list is replaced only on success; on error it keeps its previous
                        // content.
                        if (e == null) {
                            listAnnonceToExchange.clear();
                            listAnnonceToExchange.addAll(annonces!!);
                        }
                    }

                })
            }
        })

    }

    /**
     * The annonce is appended to the local list before the save, and leaves the list of annonces
     * offered for exchange. The loader closes 2 s after the save callback, whether the save
     * succeeded or failed.
     */
    fun sendExchangeRequest(selectegAnnonce: Annonce) {
        // The loader stays up until 2000 ms after the save callback runs.
        var dialog = LoaderDialog(mContext, "");
        dialog.show();
        if (currentAnnonce!!.exchangedAnnonce == null) {
            currentAnnonce?.exchangedAnnonce = ArrayList<Annonce>();
        }

        // add() appends to the array field on the Parse object, and the save below sends it.
        currentAnnonce!!.add("exchangedAnnonce", selectegAnnonce);
        listAnnonceToExchange.remove(selectegAnnonce)

        currentAnnonce!!.saveInBackground(object : SaveCallback {
            override fun done(e: ParseException?) {
                if (e == null) {
                    Log.d(TAG, "currentAnnonce!!.saveInBackground success");
                } else {
                    Log.d(TAG, "currentAnnonce!!.saveInBackground error" + e.message.toString());
                }
                Handler().postDelayed({
                    dialog.dismiss()
                }, 2000)

            }

        });
    }

    /**
     * Renders the view through its drawing cache: the bitmap is taken while caching is on, then
     * caching is turned off again.
     */
    fun takeScreenShot(view: View): Bitmap {
        view.isDrawingCacheEnabled = true
        val bitmap = Bitmap.createBitmap(view.drawingCache)
        view.isDrawingCacheEnabled = false
        return bitmap
    }

    /**
     * Shares a screenshot of the whole page plus a text with a link built from the annonce id;
     * without storage permission it asks first and is called again from onRequestPermissionsResult
     * on grant.
     */
    fun validateClick() {

        if (ContextCompat.checkSelfPermission(this,
                        Manifest.permission.WRITE_EXTERNAL_STORAGE)
                == PackageManager.PERMISSION_GRANTED) {

            val myBitmap =
                    takeScreenShot(findViewById<CoordinatorLayout>(R.id.activity_news_details))
            var bytes = ByteArrayOutputStream();
            myBitmap.compress(Bitmap.CompressFormat.JPEG, 100, bytes);
            // insertImage stores the bitmap in the media store and returns its content URI as a
            // string, which is attached as the stream.
            val path = MediaStore.Images.Media.insertImage(getContentResolver(), myBitmap, "shareTW", null);

            var contentUri = Uri.parse(path)
            val text =
                    "أعجبني هذا الإعلان من تطبيق إستبدل https://share.example/annonces/" + currentAnnonce!!.objectId
            val shareIntent = Intent()
            shareIntent.action = Intent.ACTION_SEND
            // The wildcard type lets any app that accepts text or images receive the share.
            shareIntent.type = "*/*"
            shareIntent.putExtra(Intent.EXTRA_TEXT, text)
            shareIntent.putExtra(Intent.EXTRA_STREAM, contentUri);
            startActivity(shareIntent)
        } else {
            ActivityCompat.requestPermissions(this,
                    arrayOf(Manifest.permission.WRITE_EXTERNAL_STORAGE),
                    PERMISSIONS_REQUEST_WRITE_EXTERNAL_STORAGE)
        }
    }

    override fun onStop() {
        // Favorites are written on every stop, so likes toggled here survive the process being
        // killed.
        saveSharedPreferencesLogList(applicationContext, IstibdelApplication.listFavoriteObject)
        super.onStop()
    }

    /**
     * Stores the list as a Gson JSON array in the default preferences, which IstibdelApplication reads.
     * For example, ids a1 and b2 become ["a1","b2"].
     */
    fun saveSharedPreferencesLogList(
            context: Context,
            favorites: List<String>
    ) {
        val prefs = android.preference.PreferenceManager.getDefaultSharedPreferences(context)
        val editor = prefs.edit()
        val gson = Gson()
        val json = gson.toJson(favorites)
        editor.putString(getString(R.string.list_favorite), json)
        // apply() writes the preferences in the background without blocking the stop.
        editor.apply()
    }


}
