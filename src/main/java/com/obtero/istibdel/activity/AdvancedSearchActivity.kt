/*
 * Lets the user build search filters (a category pair, a place and a min/max price) and returns
 * them to the calling screen as intent extras when the back button is tapped. onCreate wires the
 * listeners. The price seek bars write into priceMinValue and priceMaxValue. The category row
 * opens a two-step CategParentDialog chain whose callbacks fill the selected categories. The
 * country row launches the Places autocomplete screen, whose result is reverse-geocoded in
 * onActivityResult. Categories arrive from a background Parse query into listCateg, while
 * countries are parsed from a bundled JSON asset into mCountriesList for FlagAdapter, and all
 * selections sit in activity fields until the back handler reads them.
 */
package com.obtero.istibdel.activity

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.location.Address
import android.location.Geocoder
import android.os.AsyncTask
import android.os.Bundle
import android.support.v7.app.AlertDialog
import android.support.v7.app.AppCompatActivity
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ArrayAdapter
import android.widget.ImageView
import android.widget.ListAdapter
import android.widget.ListView
import android.widget.SeekBar
import android.widget.TextView

import com.google.android.gms.common.GooglePlayServicesNotAvailableException
import com.google.android.gms.common.GooglePlayServicesRepairableException
import com.google.android.gms.location.places.ui.PlaceAutocomplete
import com.obtero.istibdel.R
import com.obtero.istibdel.dialog.CategParentDialog
import com.obtero.istibdel.dialog.CategParentDialog.PickCategAction
import com.obtero.istibdel.model.Category
import com.obtero.istibdel.model.CountryModel
import com.parse.FindCallback
import com.parse.ParseException
import com.parse.ParseQuery

import java.io.IOException
import java.util.Locale

import kotlinx.android.synthetic.main.activity_advanced_search.*

import org.json.JSONArray
import org.json.JSONException

import uk.co.chrisjenx.calligraphy.CalligraphyContextWrapper

/**
 * Implements PickCategAction so CategParentDialog can report picks back through pickParentCateg
 * and pickChildCateg.
 */
class AdvancedSearchActivity : AppCompatActivity(), PickCategAction {
    lateinit var mContext: Context
    var tvPriceMax: TextView? = null
    /**
     * Empty string means no place was chosen, and it is returned as-is in the result extras.
     */
    var selectedCountry = ""
    var selectedCity = ""
    var sbPriceMax: SeekBar? = null
    var sbPriceMin: SeekBar? = null
    /**
     * Stays 0 until the matching seek bar moves, so an untouched bar returns 0 as its price.
     */
    private var priceMaxValue: Int = 0
    private var priceMinValue: Int = 0
    var selectedCategoryParent: Category? = null
    var selectedCategoryChild: Category? = null
    var tvPriceMin: TextView? = null

    /**
     * Holds every fetched Category, parents and children together; top-level entries are the ones
     * whose parent is null.
     */
    var listCateg: ArrayList<Category> = ArrayList()
    /**
     * Filled by CountryAsyncTask off the main thread and shared by reference with FlagAdapter as
     * its backing data.
     */
    var mCountriesList: ArrayList<CountryModel> = ArrayList()

    /**
     * Compared upper-cased against each country's codeISO2l in CountryAsyncTask to pick
     * countryNameAr.
     */
    var originCountryCode: String = ""
    var originCodeISD: String = ""
    var operatorCountryCode: String = ""
    var countryNameAr: String = ""
    var countryDialog: AlertDialog? = null
    var flagadapter: ListAdapter? = null
    lateinit var ivFlag: ImageView
    lateinit var tvCountryName: TextView
    /**
     * Matched in onActivityResult to recognise the autocomplete screen's result.
     */
    private val PLACE_AUTOCOMPLETE_REQUEST_CODE = 1
    private val TAG = "AdvancedSearchActivity"

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_advanced_search)
        mContext = this
        // The back button acts as apply: the result is always RESULT_OK, and categ is null when no
        // child category was picked.
        iv_back.setOnClickListener {
            val intent = Intent()
            // Only the child category's objectId is returned, so picking a parent alone adds no
            // category filter.
            intent.putExtra("categ", selectedCategoryChild?.objectId)
            intent.putExtra("country", selectedCountry)
            intent.putExtra("city", selectedCity)
            intent.putExtra("maxPrice", priceMaxValue)
            intent.putExtra("minPrice", priceMinValue)

            setResult(Activity.RESULT_OK, intent)
            finish()
        }


        tv_country.setOnClickListener {
            try {
                // Building the intent throws if Play services are missing or need repair; both
                // exceptions are caught with no handling, so the tap then does nothing.
                val intent = PlaceAutocomplete.IntentBuilder(PlaceAutocomplete.MODE_FULLSCREEN).build(this@AdvancedSearchActivity)

                startActivityForResult(intent, PLACE_AUTOCOMPLETE_REQUEST_CODE)
            } catch (e: GooglePlayServicesRepairableException) {
            } catch (e: GooglePlayServicesNotAvailableException) {
            }

        }


        // The fetch is asynchronous, so the category dialog lists only what has arrived by the
        // time the row is tapped.
        initListCateg()

        // The adapter wraps the same list object the task fills, so countries parsed later are
        // visible to it.
        flagadapter = FlagAdapter(mContext, mCountriesList)
        CountryAsyncTask(mContext).execute()


        tvPriceMax = findViewById(R.id.tv_price_max)
        tvPriceMin = findViewById(R.id.tv_price_min)
        sbPriceMax = findViewById(R.id.sb_price_max)
        sbPriceMin = findViewById(R.id.sb_price_min)
        tvCountryName = findViewById(R.id.tv_country)
        // Progress is used directly as the price; for example progress 250 sets priceMaxValue to
        // 250 and the label to "250".
        sbPriceMax?.setOnSeekBarChangeListener(object : SeekBar.OnSeekBarChangeListener {
            override fun onProgressChanged(seekBar: SeekBar, progress: Int, fromUser: Boolean) {
                priceMaxValue = progress
                val maxPrice = Integer.toString(progress)

                if (tvPriceMax != null) {
                    tvPriceMax!!.text = maxPrice
                }
            }

            override fun onStartTrackingTouch(seekBar: SeekBar) {

            }

            override fun onStopTrackingTouch(seekBar: SeekBar) {

            }

        })
        sbPriceMin?.setOnSeekBarChangeListener(object : SeekBar.OnSeekBarChangeListener {
            override fun onProgressChanged(seekBar: SeekBar, progress: Int, fromUser: Boolean) {
                priceMinValue = progress


                val minPrice = Integer.toString(progress)

                if (tvPriceMin != null) {
                    tvPriceMin!!.text = minPrice
                }
            }

            override fun onStartTrackingTouch(seekBar: SeekBar) {

            }

            override fun onStopTrackingTouch(seekBar: SeekBar) {

            }

        })

        rl_categ.setOnClickListener {
            // Parents are top-level entries, excluding the one whose name equals the localized
            // "other" string.
            val listParent = listCateg.filter { it.parent == null && it.name != getString(R.string.other) }
            showCategDialog(ArrayList(listParent), true)
        }


    }

    fun initListCateg() {
        // Fetches all Category objects with no constraints; on error or a null list nothing is
        // added and listCateg stays empty.
        ParseQuery.getQuery(Category::class.java)
                .findInBackground(object : FindCallback<Category> {
                    override fun done(list: List<Category>?, e: ParseException?) {
                        if (e == null && list != null) {
                            listCateg.addAll(list)
                        }
                    }
                })
    }


    /**
     * Reads the whole asset in one read, sized by available(), and decodes it as UTF-8; returns
     * null if opening or reading throws IOException.
     */
    fun loadJSONFromAsset(context: Context): String? {
        var json: String? = null
        try {

            val `is` = context.assets.open("countries-flags.json")

            val size = `is`.available()

            val buffer = ByteArray(size)

            `is`.read(buffer)

            `is`.close()

            json = String(buffer, Charsets.UTF_8)
        } catch (ex: IOException) {
            ex.printStackTrace()
            return null
        }

        return json
    }

    /**
     * Builds a fresh dialog on each call and stores it in countryDialog, which FlagAdapter rows
     * dismiss on click; the adapter is attached after show.
     */
    fun showCountryDialog() {

        val alertBuilder = AlertDialog.Builder(mContext)

        val addToListLayout = View.inflate(mContext, R.layout.dialog_country, null)
        alertBuilder.setView(addToListLayout)

        countryDialog = alertBuilder.create()

        val titleView = View.inflate(mContext, R.layout.cutom_dialog_title, null)
        val title = titleView.findViewById<TextView>(R.id.tv_dialog_title)
        title.text = resources.getString(R.string.chooseCountry)

        // Tapping the custom title closes the dialog.
        title.setOnClickListener { countryDialog!!.dismiss() }
        countryDialog!!.setCustomTitle(titleView)
        // Show the dialog
        countryDialog!!.setCanceledOnTouchOutside(true)
        countryDialog!!.show()

        val listView = addToListLayout.findViewById<ListView>(R.id.list_country)
        listView.adapter = flagadapter
    }

    /**
     * Wraps the base context with Calligraphy so its custom fonts apply to this activity's views.
     */
    protected override fun attachBaseContext(newBase: Context) {
        super.attachBaseContext(CalligraphyContextWrapper.wrap(newBase))
    }

    /**
     * Inner so that row clicks can write selectedCountry and reach countryDialog and tv_country.
     */
    inner class FlagAdapter(context: Context, private var data: ArrayList<CountryModel>) : ArrayAdapter<CountryModel>(context, R.layout.country_item, data) {


        override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {

            // A recycled row is reused when offered; otherwise a new one is inflated.
            var cv = convertView
            if (cv == null) {
                cv = LayoutInflater.from(context).inflate(R.layout.country_item, parent, false)
            }

            if (cv != null) {


                val model = getItem(position)
                val ivCuntryImage = cv.findViewById<ImageView>(R.id.iv_flag_image)
                val tvCountryCode = cv.findViewById<TextView>(R.id.tv_country_code)
                val tvCountryName = cv.findViewById<TextView>(R.id.tv_country_name)


                // The flag is found by drawable name: flag_128 with ".png" removed and
                // lower-cased, so "Foo.png" becomes "foo", looked up in the app package.
                ivCuntryImage.setImageResource(mContext.resources.getIdentifier(model!!.flag_128?.replace(".png", "")?.toLowerCase(), "drawable", mContext.applicationContext.packageName))
                tvCountryCode.text = model.codeISD
                tvCountryName.text = model.nameAR


                // The click stores the Arabic name as selectedCountry, shows it in tv_country and
                // closes the dialog.
                cv.setOnClickListener {
                    selectedCountry = model.nameAR!!
                    tv_country.text = model.nameAR
                    countryDialog!!.dismiss()
                }
            }


            return cv!!
        }
    }


    /**
     * Inner so it can append to mCountriesList and set countryNameAr on the activity.
     */
    protected inner class CountryAsyncTask(private val context: Context) : AsyncTask<Void, Void, List<CountryModel>>() {
        private var flagResOrigin = 0
        private var flagResOperator = 0
        override fun doInBackground(vararg params: Void): List<CountryModel> {
            try {
                // Each element needs all eight keys; a missing key makes getString throw
                // JSONException, caught below, leaving the countries added so far.
                val obj = JSONArray(loadJSONFromAsset(this@AdvancedSearchActivity.mContext))
                for (i in 0 until obj.length()) {
                    val objCountry = obj.getJSONObject(i)

                    val idC = objCountry.getString("id")
                    val name_ar = objCountry.getString("name_ar")
                    val name_en = objCountry.getString("name_en")
                    val flag_32 = objCountry.getString("flag_32")
                    val flag_128 = objCountry.getString("flag_128")
                    val codeISO_2 = objCountry.getString("codeISO2l")
                    val codeISO_3 = objCountry.getString("codeISO3l")
                    val codeISD = objCountry.getString("codeISD")


                    val mCountry = CountryModel(idC, name_ar, name_en, flag_32, flag_128, codeISO_2, codeISO_3, codeISD)
                    mCountriesList.add(mCountry)
                    // Both checks compare the same ISO code, so countryNameAr ends up as the name
                    // of the last entry matching either code.
                    if (codeISO_2 == operatorCountryCode.toUpperCase()) {
                        countryNameAr = name_ar
                    }
                    if (codeISO_2 == originCountryCode.toUpperCase()) {
                        countryNameAr = name_ar
                    }

                }
                // Sorts by Arabic name using String.compareTo, which orders by character code
                // rather than locale collation.
                mCountriesList.sortWith(Comparator { first, second -> first.nameAR?.compareTo(second.nameAR!!)!! })
            } catch (e: JSONException) {
                e.printStackTrace()
            }

            return mCountriesList
        }

        /**
         * Writes countryNameAr to the country label only when flagResOperator or, failing that,
         * flagResOrigin is nonzero.
         */
        override fun onPostExecute(data: List<CountryModel>) {
            if (flagResOperator != 0) {
                this@AdvancedSearchActivity.tvCountryName.text = countryNameAr
            } else if (flagResOrigin != 0) {
                this@AdvancedSearchActivity.tvCountryName.text = countryNameAr

            }

        }
    }

    /**
     * The activity registers itself as the receiver, so the dialog's pick lands in pickParentCateg
     * or pickChildCateg.
     */
    fun showCategDialog(list: ArrayList<Category>, isParent: Boolean) {
        val categParentDialog = CategParentDialog(this, list, isParent)
        categParentDialog.pickCategInterface = this
        categParentDialog.show()
    }

    override fun pickParentCateg(selectedCateg: Category) {
        selectedCategoryParent = selectedCateg
        // Children are entries whose parent objectId equals the picked parent's; the list is empty
        // if none match.
        val listChild = listCateg.filter { it.parent?.objectId == selectedCateg.objectId }

        showCategDialog(ArrayList(listChild), false)
    }

    override fun pickChildCateg(selectedCateg: Category) {
        selectedCategoryChild = selectedCateg
        // The label joins both names, for example "Cars , Sedans".
        tv_categ.text = selectedCategoryParent?.name + " , " + selectedCategoryChild?.name
    }


    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        if (requestCode == PLACE_AUTOCOMPLETE_REQUEST_CODE) {
            if (resultCode == Activity.RESULT_OK) {
                // The address is split on commas only to count its parts: more than one part means
                // the place is more specific than a country.
                val place = PlaceAutocomplete.getPlace(this, data)
                val fullAddress = place.address.split(",")
                // The English locale makes the geocoder return English names, unlike the Arabic
                // names set from the country dialog.
                val gcd = Geocoder(this, Locale.ENGLISH)
                // The lookup can wait on the network, so it runs in the background and its result
                // is applied on the main thread.
                object : AsyncTask<Void, Void, List<Address>?>() {
                    // Asks for a single result; any exception, network failures included, yields
                    // null.
                    override fun doInBackground(vararg params: Void): List<Address>? = try {
                        gcd.getFromLocation(place.latLng.latitude, place.latLng.longitude, 1)
                    } catch (e: Exception) {
                        null
                    }

                    override fun onPostExecute(addresses: List<Address>?) {
                        try {
                            // If the geocoder fails or returns no results, addresses!![0] throws and
                            // the catch below leaves the earlier selection and label as they were.
                            selectedCountry = addresses!![0].countryName
                            // For example "Cairo, Egypt" gives two parts and, with locality Cairo,
                            // shows "Cairo , Egypt"; "Egypt" alone gives one part, clears the city
                            // and shows just the country.
                            if (fullAddress.size > 1 && addresses[0].locality != null) {
                                selectedCity = addresses[0].locality
                                val atvPlaces = findViewById<View>(R.id.tv_country) as TextView
                                atvPlaces.text = "$selectedCity , $selectedCountry"
                            } else {
                                selectedCity = ""
                                val atvPlaces = findViewById<View>(R.id.tv_country) as TextView
                                atvPlaces.text = "$selectedCountry"
                            }
                        } catch (e: Exception) {

                        }
                    }
                }.execute()

            } else if (resultCode == PlaceAutocomplete.RESULT_ERROR) {
                // On an autocomplete error only the status message is logged, and the previous
                // selection stays.
                val status = PlaceAutocomplete.getStatus(this, data)
                Log.i(TAG, status.statusMessage)

            }
        }
    }
}
