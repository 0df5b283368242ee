/*
 * Builds the screen where a signed-in user creates an Annonce listing from picked images, text
 * fields, a picked place, a two-level category, a status, tags, a quantity and an exchange flag. A
 * signed-out user sees a mask and a register link instead. Most listeners write straight into the
 * shared `annonce` object and its matching views. Categories and tag titles load in the background
 * in onCreate and feed the category dialogs and the tag suggestions. The submit button first shows
 * the terms dialog, and accepting it runs submit. Submit validates the form, compresses the
 * images, saves new tags, uploads the files, saves the annonce only after the last file finishes,
 * and then opens the details screen.
 */
package com.obtero.istibdel.fragment

import android.app.Activity
import android.app.AlertDialog
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Typeface
import android.location.Geocoder
import android.media.ExifInterface
import android.net.Uri
import android.os.Bundle
import android.os.Handler
import android.provider.MediaStore
import android.support.v4.app.Fragment
import android.support.v4.widget.NestedScrollView
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.text.Editable
import android.text.TextWatcher
import android.util.Log
import android.view.KeyEvent
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.animation.AnimationUtils
import android.view.inputmethod.EditorInfo
import android.view.inputmethod.InputMethodManager
import android.widget.EditText
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.TextView
import android.widget.Toast

import com.bumptech.glide.load.resource.bitmap.TransformationUtils
import com.google.android.gms.common.api.GoogleApiClient
import com.google.android.gms.location.places.Places
import com.google.android.gms.location.places.ui.PlacePicker
import com.obtero.istibdel.R
import com.obtero.istibdel.activity.AnnonceDetailsActivity
import com.obtero.istibdel.activity.MainActivity
import com.obtero.istibdel.activity.WelcomeActivity
import com.obtero.istibdel.adapter.ListCaptureAdapter
import com.obtero.istibdel.dialog.CategParentDialog
import com.obtero.istibdel.dialog.ConditionOfUseDialog
import com.obtero.istibdel.dialog.LoaderDialog
import com.obtero.istibdel.model.Annonce
import com.obtero.istibdel.model.Category
import com.obtero.istibdel.model.Tag
import com.obtero.istibdel.model.User
import com.obtero.istibdel.view.FlowLayout
import com.parse.ParseException
import com.parse.ParseFile
import com.parse.ParseGeoPoint
import com.parse.ParseObject
import com.parse.ParseQuery
import com.parse.ParseUser
import com.parse.SaveCallback

import nl.dionsegijn.steppertouch.OnStepCallback
import nl.dionsegijn.steppertouch.StepperTouch

import java.io.ByteArrayOutputStream
import java.util.ArrayList
import java.util.Date
import java.util.Locale
import kotlin.math.roundToInt

/**
 * Serves as the callback target for both dialogs it opens. CategParentDialog reports back through
 * pickParentCateg and pickChildCateg, and ConditionOfUseDialog through acceptConditionOfUse.
 * Within this class, acceptConditionOfUse is the one caller of submit.
 */
class AddAnnonceFragment : Fragment(), CategParentDialog.PickCategAction,
        ConditionOfUseDialog.DialogActionInterface {

    companion object {
        /**
         * Counts finished uploads for the current submit. It lives in the companion, so every
         * instance shares it. Each submit resets it to 0 before its uploads.
         */
        var nbFiles = 0
    }

    val TAG = "AddAnnonceFragment"
    lateinit var mGoogleApiClient: GoogleApiClient
    lateinit var contentView: View
    /**
     * Wraps the same listPickedImage instance, so items added to or removed from that list appear
     * in the row once notifyDataSetChanged is called.
     */
    var imagePickedAdapter: ListCaptureAdapter? = null
    /**
     * Set only by pickChildCateg. Submit refuses to save while it is null, so picking a parent
     * category alone is not enough.
     */
    var selectedCategory: Category? = null
    var rvImagePicked: RecyclerView? = null
    /**
     * Request code for the place picker. onActivityResult fills the address and coordinates only
     * for this code with RESULT_OK.
     */
    val REQUEST_PLACE_PICKER = 111
    /**
     * Request code whose OK result makes onActivityResult append the returned path list to
     * listPickedImage.
     */
    private val CAPTURE_MEDIA = 368
    /**
     * The listing being built. Click handlers and dialogs write into it as the user goes.
     * clearView swaps in a fresh instance after a successful save.
     */
    var annonce = Annonce()
    /**
     * Titles of every Tag already on the server. They feed the suggestions in getTagsByTitle and
     * are used to reject a typed tag that already exists.
     */
    var listTags = ArrayList<String>()
    var listCateg = ArrayList<Category>()
    /**
     * Tags the user typed that are not yet in listTags. Submit turns each non-empty one into a new
     * Tag object and adds it to annonce.tags.
     */
    var listNewTags = ArrayList<String>()
    var listFiltredTags = ArrayList<String>()
    /**
     * Children of the parent last picked, rebuilt in pickParentCateg.
     */
    var listCategChild = ArrayList<Category>()
    /**
     * Mirrors the stepper value, kept between 1 and 100. Submit copies it into both quantity and
     * remainingQuantity.
     */
    var quantite = 1
    lateinit var type: Typeface
    /**
     * URI strings of the chosen images. It is shared with the adapter, so it must be changed in
     * place (addAll, clear) and never reassigned, or the adapter would keep showing the old list.
     */
    var listPickedImage = ArrayList<String>()
    /**
     * Passed to the adapter as its limit. Nothing in this class checks the count itself.
     */
    val maxPickedImage = 5

    /**
     * Runs once per fragment instance, not once per view, so the category and tag lists loaded
     * here survive a view being recreated.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        (activity as MainActivity).addAnnonceFragment = this
        // The adapter is built before any view exists, around the empty image list that later
        // results fill.
        imagePickedAdapter = ListCaptureAdapter(context!!, activity!!, listPickedImage, maxPickedImage)
        initListTags()
        initListCateg()
        mGoogleApiClient = GoogleApiClient.Builder(context!!)
                .addApi(Places.GEO_DATA_API)
                .addApi(Places.PLACE_DETECTION_API)
                .build()
    }

    /**
     * Inflates one layout and then shows either the editable form or the register prompt,
     * depending on whether a Parse user is signed in.
     */
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?,
                              savedInstanceState: Bundle?): View? {
        // Inflate the layout for this fragment
        contentView = inflater.inflate(R.layout.fragment_add_annonce, container, false)
        // Loaded before the branch because both the form and the register link use this typeface.
        type = Typeface.createFromAsset(context?.getAssets(), "fonts/agcregular.ttf")
        if (ParseUser.getCurrentUser() != null) {
            // Clears the upload counter shared through the companion, so a count left by another
            // instance cannot carry into this form.
            nbFiles = 0

            //set font
            contentView.findViewById<TextView>(R.id.add_3).typeface = type
            contentView.findViewById<TextView>(R.id.add_32).typeface = type
            contentView.findViewById<TextView>(R.id.tv_purshase).typeface = type
            contentView.findViewById<TextView>(R.id.tv_nopurshase).typeface = type
            contentView.findViewById<EditText>(R.id.et_title).typeface = type
            contentView.findViewById<EditText>(R.id.et_price).typeface = type
            contentView.findViewById<TextView>(R.id.tv_rial).typeface = type
            contentView.findViewById<TextView>(R.id.et_location).typeface = type
            contentView.findViewById<EditText>(R.id.et_description).typeface = type
            contentView.findViewById<TextView>(R.id.tv_categ).typeface = type
            contentView.findViewById<TextView>(R.id.tv_status).typeface = type
            contentView.findViewById<EditText>(R.id.et_add_tag).typeface = type
            contentView.findViewById<TextView>(R.id.tv_submit).typeface = type
            contentView.findViewById<TextView>(R.id.tv_quantite).typeface = type


            //quantity manage
            val mStepperTouch = contentView.findViewById<StepperTouch>(R.id.stepperTouch)
            // The range 1..100 starting at 1 matches the default of quantite, so the field and the
            // stepper agree before the first step.
            mStepperTouch.stepper.min = 1
            mStepperTouch.stepper.max = 100
            mStepperTouch.stepper.value = 1
            mStepperTouch.enableSideTap(true)
            mStepperTouch.stepper.addStepCallback(object : OnStepCallback {
                override fun onStep(value: Int, positive: Boolean) {
                    quantite = value

                    // Any quantity above one forces the non-exchange mode. Going from 1 to 2 sets
                    // isExchange to false, selects tv_nopurshase and makes tv_purshase
                    // unclickable. Stepping back to 1 only makes tv_purshase clickable again;
                    // isExchange stays false until the user taps it.
                    if (quantite > 1) {
                        annonce.isExchange = false
                        contentView.findViewById<TextView>(R.id.tv_purshase).isSelected = false
                        contentView.findViewById<TextView>(R.id.tv_purshase).isClickable = false
                        contentView.findViewById<TextView>(R.id.tv_nopurshase).isSelected = true
                        contentView.findViewById<TextView>(R.id.tv_purshase).setTextColor(resources.getColor(R.color.colorPrimary))
                        contentView.findViewById<TextView>(R.id.tv_nopurshase).setTextColor(resources.getColor(R.color.colorWhite))
                        contentView.findViewById<TextView>(R.id.tv_purshase).setBackgroundResource(R.drawable.bg_rounded_grey)
                        contentView.findViewById<TextView>(R.id.tv_nopurshase).setBackgroundResource(R.drawable.bg_rounded_primary)
                    } else {
                        contentView.findViewById<TextView>(R.id.tv_purshase).isClickable = true
                    }
                }
            })
            // Picked images scroll horizontally in a single row.
            rvImagePicked = contentView.findViewById(R.id.rv_image_picked) as RecyclerView
            rvImagePicked?.setLayoutManager(LinearLayoutManager(context,
                    LinearLayoutManager.HORIZONTAL, false))
            // Keeps up to 20 item views cached off-screen, more than the five-image limit, so
            // scrolling the row back does not rebind items.
            rvImagePicked?.setItemViewCacheSize(20)
            rvImagePicked?.setAdapter(imagePickedAdapter)
            // A new form starts in exchange mode. The stepper or the tv_nopurshase tab can switch
            // it off.
            annonce.isExchange = true
            // Listeners are attached only in the signed-in branch, so the masked layout has no
            // form handlers.
            initAction()
        } else {
            // Signed-out state. The form scroll and the submit button are hidden, and the register
            // text opens WelcomeActivity.
            contentView.findViewById<ImageView>(R.id.mask).visibility = View.VISIBLE
            contentView.findViewById<TextView>(R.id.tv_register).visibility = View.VISIBLE
            contentView.findViewById<TextView>(R.id.tv_register).typeface = type
            contentView.findViewById<NestedScrollView>(R.id.scrollView).visibility = View.GONE
            contentView.findViewById<TextView>(R.id.tv_submit).visibility = View.GONE
            contentView.findViewById<TextView>(R.id.tv_register).setOnClickListener {
                val intent = Intent(activity, WelcomeActivity::class.java)
                startActivity(intent)
            }
        }

        return contentView
    }

    /**
     * Attaches every form listener. It needs contentView to be inflated, so it is only called from
     * onCreateView.
     */
    fun initAction() {
        // The two tabs act as a toggle. Each one sets isExchange and swaps the selected state, the
        // text color and the background between the pair.
        contentView.findViewById<TextView>(R.id.tv_purshase).setOnClickListener() {
            annonce.isExchange = true
            contentView.findViewById<TextView>(R.id.tv_purshase).isSelected = true
            contentView.findViewById<TextView>(R.id.tv_nopurshase).isSelected = false
            contentView.findViewById<TextView>(R.id.tv_purshase).setTextColor(resources.getColor(R.color.colorWhite))
            contentView.findViewById<TextView>(R.id.tv_nopurshase).setTextColor(resources.getColor(R.color.colorPrimary))
            contentView.findViewById<TextView>(R.id.tv_purshase).setBackgroundResource(R.drawable.bg_rounded_primary)
            contentView.findViewById<TextView>(R.id.tv_nopurshase).setBackgroundResource(R.drawable.bg_rounded_grey)
        }
        contentView.findViewById<TextView>(R.id.tv_nopurshase).setOnClickListener() {
            annonce.isExchange = false
            contentView.findViewById<TextView>(R.id.tv_purshase).isSelected = false
            contentView.findViewById<TextView>(R.id.tv_nopurshase).isSelected = true
            contentView.findViewById<TextView>(R.id.tv_purshase).setTextColor(resources.getColor(R.color.colorPrimary))
            contentView.findViewById<TextView>(R.id.tv_nopurshase).setTextColor(resources.getColor(R.color.colorWhite))
            contentView.findViewById<TextView>(R.id.tv_purshase).setBackgroundResource(R.drawable.bg_rounded_grey)
            contentView.findViewById<TextView>(R.id.tv_nopurshase).setBackgroundResource(R.drawable.bg_rounded_primary)
        }
        // Each time the tag field gains focus it shows the keyboard and clears any leftover text,
        // so a half-typed tag is dropped when the user leaves the field and comes back.
        contentView.findViewById<EditText>(R.id.et_add_tag).setOnFocusChangeListener { v, hasFocus ->
            if (hasFocus) {
                val imm = context?.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
                imm.showSoftInput(v, InputMethodManager.SHOW_IMPLICIT)
                contentView.findViewById<EditText>(R.id.et_add_tag).text.clear()
                contentView.findViewById<EditText>(R.id.et_add_tag).hint = getString(R.string.addTag)
            }
        }

        // On the Done action, trimmed empty text is ignored. Text found in listTags only shows a
        // toast, and anything else becomes a new tag chip and clears the field. The method returns
        // false, so the keyboard's default Done handling still runs.
        contentView.findViewById<EditText>(R.id.et_add_tag).setOnEditorActionListener(object : TextView.OnEditorActionListener {
            override fun onEditorAction(v: TextView, actionId: Int, event: KeyEvent?): Boolean {
                var handled = false
                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    if (v.text.toString().trim().isNotEmpty()) {
                        if (listTags.contains(v.text.toString().trim())) {
                            Toast.makeText(context, "هذا التاغ موجود", Toast.LENGTH_SHORT).show()
                        } else {
                            addNewTag(v.text.toString().trim())
                            v.text = ""
                        }
                    }
                }
                return handled
            }
        })

        contentView.findViewById<EditText>(R.id.et_add_tag).addTextChangedListener(object : TextWatcher {
            override fun afterTextChanged(s: Editable) {
            }

            override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {
            }

            // Rebuilds the suggestion chips on every keystroke, and an empty field clears them.
            // view and contentView point to the same inflated layout once onCreateView has
            // returned.
            override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {
                if (s.length > 0) {
                    updateViewTagsSeggetion(getTagsByTitle(view!!.findViewById<EditText>(R.id.et_add_tag).text.toString()))
                } else {
                    updateViewTagsSeggetion(ArrayList())
                }
            }
        })

        // The picker is started through the activity, so the result arrives in the activity's
        // onActivityResult with REQUEST_PLACE_PICKER. The field stays disabled for 2000 ms so a
        // quick double tap cannot open two pickers.
        contentView.findViewById<TextView>(R.id.et_location).setOnClickListener {
            val builder = PlacePicker.IntentBuilder()
            activity?.startActivityForResult(builder.build(activity!!), REQUEST_PLACE_PICKER)
            contentView.findViewById<TextView>(R.id.et_location).isEnabled = false
            Handler().postDelayed({
                contentView.findViewById<TextView>(R.id.et_location).isEnabled = true
            }, 2000)
        }

        contentView.findViewById<RelativeLayout>(R.id.rl_state).setOnClickListener {
            showStateDialog()
        }

        // The first dialog lists only top-level categories (no parent) and leaves out the one
        // whose name equals the R.string.other text.
        contentView.findViewById<RelativeLayout>(R.id.rl_categ).setOnClickListener {
            showCategDialog(ArrayList(listCateg
                    .filter { it.parent == null && it.name != getString(R.string.other) }
            ), true)
        }

        // Submitting always goes through the terms dialog first. The form is only validated and
        // saved once the user accepts.
        contentView.findViewById<TextView>(R.id.tv_submit).setOnClickListener {
            showDialogTermOfUse()
        }
    }

    /**
     * Handles two request codes. A camera-capture result appends paths to the image row. A place
     * result sets adresse, a new GeoPoint, country and locality, and shows the place name in the
     * field.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        try {
            Log.d(TAG, "onActivityResult")
            if (requestCode == CAPTURE_MEDIA && resultCode == Activity.RESULT_OK) {
                Log.e("ListCaptureMedia", "" + data!!.getStringArrayListExtra("com.sandrios.sandriosCamera.camera_video_file_path"))
                // Appends every path in the returned list, so repeated captures add to the images
                // already picked.
                listPickedImage.addAll(data!!.getStringArrayListExtra("com.sandrios.sandriosCamera.camera_video_file_path"))

                imagePickedAdapter?.notifyDataSetChanged()
            }

            // Anything other than an OK place result ends here, including every capture result
            // after its paths were added above.
            if (requestCode != REQUEST_PLACE_PICKER || resultCode != Activity.RESULT_OK) {
                return
            }
            val place = PlacePicker.getPlace(context, data)
            annonce.adresse = (place.name.toString())
            // A new GeoPoint on each pick, so picking again replaces the previous coordinates.
            annonce.location = (ParseGeoPoint())
            annonce.location?.setLatitude(place.latLng.latitude)
            annonce.location?.setLongitude(place.latLng.longitude)
            contentView.findViewById<TextView>(R.id.et_location).text = place.name.toString()
            // The English locale makes the stored country and locality names come back in English,
            // whatever the device language.
            val myGeocoder = Geocoder(activity, Locale.ENGLISH)
            // Reverse geocoding is best effort. If it throws, or returns an empty list (index 0
            // then throws), country and locality are cleared, so none of an earlier place is kept.
            try {
                myGeocoder?.let {
                    val listAddress = it.getFromLocation(place.latLng.latitude, place.latLng.longitude, 1)
                    annonce?.let {
                        it.country = listAddress[0].countryName
                        it.locality = listAddress[0].locality
                    }
                }
            } catch (e: Exception) {
                annonce.remove("country")
                annonce.remove("locality")
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }

    }

    /**
     * post defers the scroll until after the next layout pass, so fullScroll measures the height
     * that includes the newly added suggestion chips.
     */
    fun scrollToBottom() {
        contentView?.invalidate()
        contentView?.post(Runnable { contentView?.findViewById<NestedScrollView>(R.id.scrollView)?.fullScroll(View.FOCUS_DOWN) })
    }

    /**
     * Moves a suggestion chip between the two FlowLayouts. Selecting removes it from fl_tags
     * before adding it to fl_new_tags, because a view that still has a parent cannot be added
     * elsewhere. Deselecting only removes it from fl_new_tags, so the chip disappears until typing
     * rebuilds the suggestions.
     */
    fun setTextSelected(tv: TextView, b: Boolean) {
        tv.isSelected = b
        if (b) {
            tv.setBackgroundResource(R.drawable.bg_rounded_white)
            contentView.findViewById<FlowLayout>(R.id.fl_tags).removeView(tv)
            contentView.findViewById<FlowLayout>(R.id.fl_new_tags).addView(tv)
        } else {
            tv.setBackgroundResource(R.drawable.bg_rounded_grey)
            contentView.findViewById<FlowLayout>(R.id.fl_new_tags).removeView(tv)
        }
    }

    /**
     * Appends every Category in the background. On an error the list stays empty, and the category
     * dialogs show nothing.
     */
    fun initListCateg() {
        ParseQuery.getQuery(Category::class.java).findInBackground { list, e ->
            if (e == null && list != null) {
                listCateg.addAll(list)
            }
        }
    }

    /**
     * Appends each existing tag title once the background query returns. Until then, suggestions
     * and the duplicate check see an empty list.
     */
    fun initListTags() {
        ParseQuery.getQuery(Tag::class.java).run {
            if (listTags == null) listTags = ArrayList()
            findInBackground { list, e ->
                if (e == null) {
                    for (tag in list) {
                        listTags.add(tag.title)
                    }
                }
            }
        }
    }

    /**
     * Copies every known title, removes those already chosen in annonce.tags, then keeps the
     * titles containing s, ignoring case. With titles ["Phone", "iPhone case", "Laptop"], "Phone"
     * already chosen and s = "PHO", the result is ["iPhone case"]. It also creates annonce.tags
     * when it is null.
     */
    fun getTagsByTitle(s: String): List<String> {
        val tags = ArrayList<String>()
        tags.addAll(listTags)
        if (annonce.tags == null) {
            annonce.tags = ArrayList<String>()
        }
        tags.removeAll(annonce.tags!!)
        return tags.filter { it.contains(s, true) }
    }

    /**
     * Builds a removable chip for a typed tag and records it in listNewTags. The text size is the
     * dimension in pixels divided by density, so 16dp at density 2 gives 32 px / 2 = 16. The
     * padding is 12 and 8 times density, which is 24 and 16 px at density 2.
     */
    fun addNewTag(text: String) {
        val tag = TextView(context)
        val scale = resources.displayMetrics.density
        val pixels = resources.getDimension(R.dimen.bigText) / scale
        tag.setBackgroundResource(R.drawable.bg_rounded_white)
        tag.textSize = pixels
        tag.typeface = type
        tag.setTextColor(resources.getColor(R.color.colorPrimary));
        tag.setText(text)
        val paddingLeft = 12 * scale
        val paddingTop = 8 * scale
        tag.setPadding(paddingLeft.toInt(), paddingTop.toInt(), paddingLeft.toInt(), paddingTop.toInt())
        listNewTags.add(text)
        // Index 0 puts the newest typed tag first.
        contentView.findViewById<FlowLayout>(R.id.fl_new_tags).addView(tag, 0)
        // Tapping the chip removes both the view and its first matching entry in listNewTags.
        tag.setOnClickListener {
            contentView.findViewById<FlowLayout>(R.id.fl_new_tags).removeView(it)
            listNewTags.remove((it as TextView).text.toString())
        }
    }

    /**
     * Rebuilds only the suggestion layout. Chips already selected have moved to fl_new_tags, so
     * removeAllViews here leaves them in place. Each new chip uses the same size and padding as
     * addNewTag and, when tapped, toggles its membership in annonce.tags.
     */
    fun updateViewTagsSeggetion(tags: List<String>) {
        val flContainer = contentView.findViewById<FlowLayout>(R.id.fl_tags)
        flContainer.removeAllViews()
        for (tagTxt in tags) {
            val tag = TextView(context)
            tag.setBackgroundResource(R.drawable.bg_rounded_grey)
            tag.text = tagTxt
            val scale = resources.displayMetrics.density
            val pixels = resources.getDimension(R.dimen.bigText) / scale
            tag.textSize = pixels
            tag.typeface = type
            tag.setTextColor(resources.getColor(R.color.colorPrimary))
            val paddingLeft = 12 * scale
            val paddingTop = 8 * scale
            tag.setPadding(paddingLeft.toInt(), paddingTop.toInt(), paddingLeft.toInt(), paddingTop.toInt())
            // Ensures the list exists before any chip click adds to it.
            if (annonce.tags == null) {
                annonce.tags = ArrayList<String>()
            }
            tag.setOnClickListener {
                if (tag.isSelected) {
                    setTextSelected(tag, false)
                    annonce.tags?.remove(tag.text.toString())
                } else {
                    setTextSelected(tag, true)
                    annonce.tags.let { it?.add(tag.text.toString()) }
                }
            }
            flContainer.addView(tag)
        }
        // Asks for a redraw and scrolls down so the fresh chips under the tag field are in view.
        flContainer.invalidate()
        scrollToBottom()
    }

    /*Statut d'annonce*/
    fun showStateDialog() {
        val builder = AlertDialog.Builder(activity)
        builder.setTitle(R.string.annonceState)
                .setItems(R.array.annonceStatus, object : DialogInterface.OnClickListener {
                    override fun onClick(dialog: DialogInterface, which: Int) {
                        annonce.status = (resources.getStringArray(R.array.annonceStatus)[which])
                        contentView.findViewById<TextView>(R.id.tv_status).text = annonce.status
                    }
                })
        builder.create().show()
    }

    /**
     * One dialog class serves both levels. isParent is passed through, and the choice comes back
     * through pickCategInterface.
     */
    fun showCategDialog(list: ArrayList<Category>, isParent: Boolean) {
        val cd = CategParentDialog(activity!!, list, isParent)
        cd.pickCategInterface = this
        cd.show()
    }

    /**
     * Stores the parent and opens a second dialog with the categories whose parent objectId
     * matches. A parent with no children gives an empty dialog, so selectedCategory stays null and
     * submit blocks.
     */
    override fun pickParentCateg(selectedCateg: Category) {
        annonce.categoryParent = selectedCateg
        listCategChild = ArrayList(listCateg
                .filter { it.parent?.objectId == selectedCateg.objectId })
        showCategDialog(listCategChild, false)
    }

    /**
     * Stores the child both here and on the annonce and shows its name. This is what satisfies the
     * selectedCategory check in submit.
     */
    override fun pickChildCateg(selectedCateg: Category) {
        selectedCategory = selectedCateg
        annonce.category = selectedCateg
        contentView.findViewById<TextView>(R.id.tv_categ).text = annonce.category.name
    }

    /**
     * Checks the fields in a fixed order: images, title, price, location text, description,
     * location point, category label, selected category, status. The first failing field shakes
     * and takes focus, and nothing is saved. Fields that passed, such as name and price, stay
     * written on the annonce until the next attempt overwrites them.
     */
    fun submit() {
        // One shake animation is loaded and reused for whichever field fails.
        var animation = AnimationUtils.loadAnimation(context, R.anim.shake)
        if (listPickedImage == null || listPickedImage.isEmpty()) {
            contentView.findViewById<RecyclerView>(R.id.rv_image_picked).startAnimation(animation)
            contentView.findViewById<RecyclerView>(R.id.rv_image_picked).requestFocus()
            Toast.makeText(context, getString(R.string.pickPicture), Toast.LENGTH_SHORT).show()
        } else if (contentView.findViewById<EditText>(R.id.et_title).text.length == 0) {
            contentView.findViewById<EditText>(R.id.et_title).startAnimation(animation)
            contentView.findViewById<EditText>(R.id.et_title).requestFocus()
        } else {
            annonce.name = contentView.findViewById<EditText>(R.id.et_title).text.toString()
            if (contentView.findViewById<EditText>(R.id.et_price).text.length == 0) {
                contentView.findViewById<RelativeLayout>(R.id.rl_price).startAnimation(animation)
                contentView.findViewById<EditText>(R.id.et_price).requestFocus()
            } else {
                annonce.price = contentView.findViewById<EditText>(R.id.et_price).text.toString().toDoubleOrNull()
                if (contentView.findViewById<TextView>(R.id.et_location).text.length == 0) {
                    contentView.findViewById<RelativeLayout>(R.id.rl_location).startAnimation(animation)
                    contentView.findViewById<TextView>(R.id.et_location).requestFocus()
                } else {
                    if (contentView.findViewById<EditText>(R.id.et_description).text.length == 0) {
                        contentView.findViewById<EditText>(R.id.et_description).startAnimation(animation)
                        contentView.findViewById<EditText>(R.id.et_description).requestFocus()
                    } else {
                        // Text in the location field is not enough. Only a successful place pick
                        // in onActivityResult sets annonce.location.
                        if (annonce.location == null) {
                            contentView.findViewById<RelativeLayout>(R.id.rl_location).startAnimation(animation)
                            contentView.findViewById<TextView>(R.id.et_location).requestFocus()
                        } else {
                            annonce.description = contentView.findViewById<EditText>(R.id.et_description).text.toString()
                            if (contentView.findViewById<TextView>(R.id.tv_categ).text.length == 0) {
                                contentView.findViewById<RelativeLayout>(R.id.rl_categ).startAnimation(animation)
                                contentView.findViewById<RelativeLayout>(R.id.rl_categ).requestFocus()
                            } else if (selectedCategory == null) {
                                contentView.findViewById<RelativeLayout>(R.id.rl_categ).startAnimation(animation)
                                contentView.findViewById<RelativeLayout>(R.id.rl_categ).requestFocus()
                                Toast.makeText(context, getString(R.string.pickCateg), Toast.LENGTH_SHORT).show()
                            } else if (annonce.status == null) {
                                contentView.findViewById<RelativeLayout>(R.id.rl_state).startAnimation(animation)
                                contentView.findViewById<TextView>(R.id.tv_status).requestFocus()
                            } else {
                                // Typed tags become new Tag objects and join the selected
                                // suggestions in annonce.tags.
                                var listTag = ArrayList<Tag>()
                                for (tag in listNewTags) {
                                    if (tag.length > 0) {
                                        var newTag = Tag()
                                        newTag.title = tag
                                        listTag.add(newTag)
                                        annonce.tags = (annonce.tags ?: ArrayList()).apply { if (tag !in this) add(tag) }
                                    }
                                }
                                // Not cancelable, so it stays up until one of the save callbacks
                                // below dismisses it.
                                var dialog = LoaderDialog(context, resources.getString(R.string.pleaseWait))
                                dialog.setCancelable(false)
                                dialog.show()

                                /*SAVE ANNONCE DATA*/
                                val files = ArrayList<ParseFile>()
                                // Starts the shared counter at 0 for this submit's uploads.
                                nbFiles = 0
                                // Each path is decoded, scaled and compressed on the calling
                                // thread before any upload starts. A path that fails dismisses
                                // the dialog, shows a toast and stops the submit.
                                for (path in listPickedImage!!) {
                                    val parseFile = getParseFile(path)

                                    if (parseFile != null) {
                                        files.add(parseFile)
                                    } else {
                                        dialog.dismiss()
                                        Toast.makeText(context, R.string.connectionError, Toast.LENGTH_SHORT).show()
                                        return
                                    }
                                }
                                // A new listing starts with its whole quantity remaining.
                                annonce.quantity = quantite
                                annonce.remainingQuantity = quantite
                                // Starts empty and gains one URL per finished upload, in
                                // completion order rather than pick order.
                                annonce.images = ArrayList()
                                annonce.author = ParseUser.getCurrentUser() as User
                                // Saves in stages: new tags first, then every file in parallel
                                // once the tags succeed, then the annonce once the counter equals
                                // the file count. With three files the counter goes 1, 2, 3, and
                                // the callback that reaches 3 starts the annonce save.
                                ParseObject.saveAllInBackground(listTag, object : SaveCallback {
                                    override fun done(e: ParseException?) {
                                        if (e == null) {
                                            for (file in files) {
                                                file.saveInBackground(object : SaveCallback {
                                                    override fun done(e: ParseException?) {
                                                        if (e == null) {
                                                            nbFiles++
                                                            Log.d(TAG, "fileUrl = " + file.url)
                                                            annonce?.images?.add(file.url)

                                                            if (nbFiles == files.size) {
                                                                annonce?.saveInBackground(object : SaveCallback {
                                                                    override fun done(e: ParseException?) {

                                                                        // Callbacks can arrive after the fragment is
                                                                        // detached. With no context, the UI work is skipped.
                                                                        if (context != null) {
                                                                            dialog?.dismiss()
                                                                            if (e == null) {
                                                                                Toast.makeText(context, getString(R.string.annonceAdded), Toast.LENGTH_SHORT).show()
                                                                                if (context != null) {
                                                                                    var intent = Intent(context, AnnonceDetailsActivity::class.java)
                                                                                    intent.putExtra("annonce", annonce)
                                                                                    intent.putExtra("goback", false)
                                                                                    // The form is cleared before the details screen
                                                                                    // opens, and then the host activity finishes.
                                                                                    clearView()
                                                                                    startActivity(intent)
                                                                                    activity!!.finish()
                                                                                }
                                                                            } else {
                                                                                if (context != null) {
                                                                                    Toast.makeText(context, getString(R.string.connectionError), Toast.LENGTH_SHORT).show()
                                                                                    Log.e(TAG, e?.message)
                                                                                }
                                                                                Log.e(TAG, e?.message)
                                                                            }
                                                                        }

                                                                    }
                                                                })
                                                            }

                                                        } else {
                                                            // One failed upload dismisses the dialog and shows
                                                            // the error. Other uploads may still finish, but the
                                                            // counter can no longer reach files.size, so the
                                                            // annonce is not saved.
                                                            if (context != null) {
                                                                dialog?.dismiss()
                                                                Toast.makeText(context, e.message, Toast.LENGTH_LONG).show()
                                                                Log.e(TAG, e?.message)
                                                            }

                                                        }
                                                    }
                                                })
                                            }
                                        } else {
                                            // Failing to save the new tags stops everything before
                                            // any file upload starts.
                                            if (context != null) {
                                                dialog?.dismiss()
                                                Toast.makeText(context, getString(R.string.connectionError), Toast.LENGTH_SHORT).show()
                                                Log.e(TAG, e?.message)
                                            }
                                        }
                                    }
                                })

                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Turns a picked image URI into a JPEG ParseFile of at most 600 px per side, rotated to match
     * its EXIF orientation. Any exception returns null, which submit treats as a failure for the
     * whole submit.
     */
    fun getParseFile(paths: String?): ParseFile? {

        val width = 600
        val height = 600
        try {
            val bitmap = MediaStore.Images.Media.getBitmap(context?.getContentResolver(), Uri.parse(paths))
            // The longer side becomes 600 px and the ratio is kept. 1800×600 gives k = 3 and a
            // 600×200 result. 1200×800 gives k = 1.5 and 600×400. A portrait 800×1200 gives
            // k ≈ 0.667 and 400×600.
            var k = bitmap.width.toDouble() / bitmap.height
            var newSizeH = 600
            var newSizeW = bitmap.width
            if (k > 1) {
                newSizeH = (width / k).roundToInt()
                newSizeW = width
            } else if (k != 0.0) {
                newSizeH = height
                newSizeW = (height * k).roundToInt()
            }
            // The true flag scales with filtering.
            var scaledImage = Bitmap.createScaledBitmap(bitmap, newSizeW, newSizeH, true)
            val ei = ExifInterface(paths!!.substring(7, paths.length))
            val orientation = ei.getAttributeInt(ExifInterface.TAG_ORIENTATION,
                    ExifInterface.ORIENTATION_UNDEFINED)

            // Rotation happens after scaling. A 1200×800 photo tagged ROTATE_90 becomes 600×400
            // and then 400×600. Orientations other than these three, including flips, are left as
            // they are.
            when (orientation) {
                ExifInterface.ORIENTATION_ROTATE_90 -> scaledImage = TransformationUtils.rotateImage(scaledImage, 90)
                ExifInterface.ORIENTATION_ROTATE_180 -> scaledImage = TransformationUtils.rotateImage(scaledImage, 180)

                ExifInterface.ORIENTATION_ROTATE_270 -> scaledImage = TransformationUtils.rotateImage(scaledImage, 270)
            }
            val stream = ByteArrayOutputStream()
            // Quality 50 of 100 trades image detail for smaller uploads.
            scaledImage.compress(Bitmap.CompressFormat.JPEG, 50, stream)
            // Named after the current time in milliseconds.
            return ParseFile("" + Date().getTime().toString(), stream.toByteArray(), "image/jpeg")
        } catch (e: Exception) {
            Log.e(TAG, e.message)
            return null
        }
    }

    /**
     * Resets the visible fields to their prompt strings after a successful save. The image list is
     * cleared in place so the adapter, which shares it, empties too.
     */
    fun clearView() {
        contentView.findViewById<EditText>(R.id.et_title).text.clear()
        contentView.findViewById<EditText>(R.id.et_price).text.clear()
        contentView.findViewById<EditText>(R.id.et_description).text.clear()
        contentView.findViewById<TextView>(R.id.et_location).text = getString(R.string.pickPosition)
        contentView.findViewById<TextView>(R.id.tv_status).text = getString(R.string.annonceState)
        contentView.findViewById<TextView>(R.id.tv_categ).text = getString(R.string.pickCateg)
        listPickedImage.clear()
        imagePickedAdapter?.notifyDataSetChanged()
        // The tag list is cleared before the annonce is replaced, while it still belongs to the
        // saved instance.
        if (annonce.tags != null) annonce.tags?.clear()
        // Queries the tag titles again so newly saved tags can appear as suggestions.
        initListTags()
        contentView.findViewById<FlowLayout>(R.id.fl_tags).removeAllViews()
        // Later listener writes go to this fresh Annonce, so the saved instance passed to the
        // details screen is not changed.
        annonce = Annonce()
    }

    /**
     * Registers this fragment as the dialog's callback target before showing it.
     */
    private fun showDialogTermOfUse() {
        val dialog = ConditionOfUseDialog(context!!)
        dialog.dialogActionInterface = this
        dialog.show()

    }

    /**
     * Acceptance of the terms is the trigger for validating and saving the form.
     */
    override fun acceptConditionOfUse() {
        Log.d(TAG, "acceptConditionOfUse")
        submit()
    }

}
