/*
 * Shows the signed-in user's profile: a header with name, address, avatar, credit, star rating and
 * counts of their annonces, above a three-page ViewPager for settings, favorites and the user's
 * annonces. onCreateView binds the views only when a Parse user is signed in; otherwise it shows a
 * register prompt. onResume then refreshes the header from the server through initView and
 * getAnnonces. Tapping the credit area opens a dialog whose PayPal button starts PaymentActivity
 * for the converted credit. onActivityResult resets the user's credit to 0 and records a Payment
 * object with the transaction id. The PayPal service runs from onCreate until onDestroy.
 */
package com.obtero.istibdel.fragment

import android.app.Activity
import android.content.Intent
import android.graphics.Typeface
import android.net.Uri
import android.os.Bundle
import android.os.Handler
import android.support.v4.app.Fragment
import android.support.v4.app.FragmentManager
import android.support.v4.app.FragmentStatePagerAdapter
import android.support.v4.view.ViewPager
import android.support.v7.app.AlertDialog
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast

import com.obtero.istibdel.IstibdelApplication
import com.obtero.istibdel.R
import com.obtero.istibdel.activity.MainActivity
import com.obtero.istibdel.activity.RatingActivity
import com.obtero.istibdel.activity.WelcomeActivity
import com.obtero.istibdel.dialog.LoaderDialog
import com.obtero.istibdel.model.Annonce
import com.obtero.istibdel.model.User
import com.parse.FindCallback
import com.parse.GetCallback
import com.parse.ParseException
import com.parse.ParseObject
import com.parse.ParseQuery
import com.parse.ParseUser
import com.parse.SaveCallback
import com.paypal.android.sdk.payments.PayPalConfiguration
import com.paypal.android.sdk.payments.PayPalPayment
import com.paypal.android.sdk.payments.PayPalService
import com.paypal.android.sdk.payments.PaymentActivity
import com.paypal.android.sdk.payments.PaymentConfirmation

import de.hdodenhof.circleimageview.CircleImageView

import java.math.BigDecimal

import org.json.JSONException

/**
 * All view fields stay null when no user is signed in at onCreateView, so every later access goes
 * through safe calls or runs only behind a signed-in check.
 */
class ProfileFragment: Fragment() {

    private val logTag = "ProfileFragment"
    private var pager: ViewPager? = null
    /**
     * Filled by initListAnnonce with every non-archived annonce that has neither a purchase nor an
     * exchange; the callback replaces the whole content each time.
     */
    private val listAnnonce =  ArrayList<Annonce>()
    private var ivUserAvatar: CircleImageView? = null
    private var tvUserName: TextView? = null
    private var tvUserCountry: TextView? = null
    private var tvNbAnnonce: TextView? = null
    private var tvNbPurchase: TextView? = null
    private var tvNbFavorite: TextView? = null
    private var tvCredit: TextView? = null

    private var ivProfile: ImageView? = null
    private var ivAnnonce: ImageView? = null
    private var ivFavorite: ImageView? = null
    private var llCredit: LinearLayout? = null
    /**
     * Set in onCreateView before any view is styled; reading it earlier throws because it is
     * lateinit.
     */
    lateinit var type : Typeface
    private var ll_rate: LinearLayout? = null
    private var star1: ImageView? = null
    private var star2: ImageView? = null
    private var star3: ImageView? = null
    private var star4: ImageView? = null
    private var star5: ImageView? = null

    /**
     * The host activity must be a MainActivity, or the cast on the next line throws.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        (activity as MainActivity).profileFragment = this
        initListAnnonce()

        // Starts the PayPal service with the shared config so PaymentActivity can use it later;
        // onDestroy stops it with an intent for the same service class.
        val intent = Intent(activity, PayPalService::class.java)
        intent.putExtra(PayPalService.EXTRA_PAYPAL_CONFIGURATION, config)
        context?.startService(intent)
    }

    override fun onDestroy() {
        activity?.stopService(Intent(activity, PayPalService::class.java))
        super.onDestroy()
    }

    /**
     * The header is refreshed on every resume, so values changed elsewhere, such as credit or
     * address, show up when the user comes back to this screen.
     */
    override fun onResume() {
        super.onResume()
        if (ParseUser.getCurrentUser() != null){
            initView()
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val view = inflater.inflate(R.layout.fragment_profile, container, false)
        // The font is loaded from assets on every onCreateView and is applied to each header label
        // below.
        type = Typeface.createFromAsset(context?.assets, "fonts/agcregular.ttf")

        // The signed-in check decides the whole layout; the user state is read again in onResume,
        // so signing in later only takes effect once the view is rebuilt.
        if (ParseUser.getCurrentUser() != null){
            ivUserAvatar = view?.findViewById(R.id.iv_user_avatar) as CircleImageView?
            tvUserName = view?.findViewById(R.id.tv_user_name) as TextView
            tvUserCountry = view?.findViewById(R.id.tv_user_country) as TextView
            tvNbAnnonce = view?.findViewById(R.id.tv_nb_annonce) as TextView
            tvNbFavorite = view?.findViewById(R.id.tv_nb_favorite) as TextView
            tvNbPurchase = view?.findViewById(R.id.tv_nb_purchase) as TextView

            ivProfile = view?.findViewById(R.id.iv_profile) as ImageView
            ivAnnonce = view?.findViewById(R.id.iv_annonce) as ImageView
            ivFavorite = view?.findViewById(R.id.iv_favorite) as ImageView
            llCredit = view?.findViewById(R.id.ll_credit) as LinearLayout?
            tvCredit = view?.findViewById(R.id.tv_credit) as TextView?
            tvUserName?.setTypeface(type)

            tvUserCountry?.setTypeface(type)
            tvNbAnnonce?.setTypeface(type)
            tvNbFavorite?.setTypeface(type)
            tvNbPurchase?.setTypeface(type)
            tvCredit!!.setTypeface(type)
            val tvRest = view?.findViewById(R.id.rest) as TextView
            tvRest?.setTypeface(type)
            val tvRial = view?.findViewById(R.id.rial) as TextView
            tvRial?.setTypeface(type)
            val tvAnnonce = view?.findViewById(R.id.nbAnnonce) as TextView
            tvAnnonce?.setTypeface(type)
            val tvExchange = view?.findViewById(R.id.nbExchange) as TextView
            tvExchange?.setTypeface(type)
            val tvSold = view?.findViewById(R.id.nbSold) as TextView
            tvSold?.setTypeface(type)

            star1 = (view.findViewById(R.id.mystar1) as ImageView?)
            star2 = (view.findViewById(R.id.mystar2) as ImageView?)
            star3 = (view.findViewById(R.id.mystar3) as ImageView?)
            star4 = (view.findViewById(R.id.mystar4) as ImageView?)
            star5 = (view.findViewById(R.id.mystar5) as ImageView?)


            // Each rating from 1 to 5 lights that many stars from the left, e.g. a rate of 3 gives
            // activ on stars 1 to 3 and stars on 4 and 5; any other value leaves the layout's
            // default images.
            if (ParseUser.getCurrentUser().has("rate")){
                when (ParseUser.getCurrentUser().getInt("rate")) {
                    1 -> {
                        star1!!.setImageResource(R.drawable.activ)
                        star2!!.setImageResource(R.drawable.stars)
                        star3!!.setImageResource(R.drawable.stars)
                        star4!!.setImageResource(R.drawable.stars)
                        star5!!.setImageResource(R.drawable.stars)
                    }
                    2 -> {
                        star1!!.setImageResource(R.drawable.activ)
                        star2!!.setImageResource(R.drawable.activ)
                        star3!!.setImageResource(R.drawable.stars)
                        star4!!.setImageResource(R.drawable.stars)
                        star5!!.setImageResource(R.drawable.stars)
                    }
                    3 -> {
                        star1!!.setImageResource(R.drawable.activ)
                        star2!!.setImageResource(R.drawable.activ)
                        star3!!.setImageResource(R.drawable.activ)
                        star4!!.setImageResource(R.drawable.stars)
                        star5!!.setImageResource(R.drawable.stars)
                    }
                    4 -> {
                        star1!!.setImageResource(R.drawable.activ)
                        star2!!.setImageResource(R.drawable.activ)
                        star3!!.setImageResource(R.drawable.activ)
                        star4!!.setImageResource(R.drawable.activ)
                        star5!!.setImageResource(R.drawable.stars)
                    }
                    5 -> {
                        star1!!.setImageResource(R.drawable.activ)
                        star2!!.setImageResource(R.drawable.activ)
                        star3!!.setImageResource(R.drawable.activ)
                        star4!!.setImageResource(R.drawable.activ)
                        star5!!.setImageResource(R.drawable.activ)
                    }
                    else -> {

                    }
                }}


            ll_rate = view?.findViewById(R.id.myll_rate) as LinearLayout?
            ll_rate!!.setOnClickListener(object : View.OnClickListener {
                override fun onClick(v: View?) {
                    val intent = Intent(context, RatingActivity::class.java)
                    if (ParseUser.getCurrentUser().objectId != null) {
                        intent.putExtra("userId", ParseUser.getCurrentUser().objectId)
                    }

                    startActivity(intent)
                }
            })
            pager = view?.findViewById(R.id.pager) as ViewPager?

            pager?.adapter = PagerAdapter(childFragmentManager)
            // With exactly three pages, a limit of 3 keeps every page fragment alive while the
            // user swipes between them.
            pager?.offscreenPageLimit = 3

            // The switch to page 2, the user's annonces, runs 100 ms later on the main looper,
            // after onCreateView has returned.
            Handler().postDelayed({
                pager?.setCurrentItem(2)
            }, 100L)
            initAction()
        }else{
            // Guest layout: the register prompt and mask are shown, and the header, pager and
            // action bar are hidden; tapping the prompt opens WelcomeActivity.
            view?.findViewById<TextView>(R.id.tv_register_profile)?.visibility = View.VISIBLE
            view?.findViewById<ImageView>(R.id.mask_profile)?.visibility = View.VISIBLE
            view?.findViewById<LinearLayout>(R.id.ll_header)?.visibility = View.GONE
            view?.findViewById<ViewPager>(R.id.pager)?.visibility = View.GONE
            view?.findViewById<LinearLayout>(R.id.ll_profile_action)?.visibility = View.GONE
            view?.findViewById<TextView>(R.id.tv_register_profile)?.setOnClickListener { v ->
                val intent = Intent(activity, WelcomeActivity::class.java)
                startActivity(intent)
            }
        }


        return view
    }

    /**
     * Uses the child fragment manager, so the page fragments belong to this fragment rather than
     * to the activity.
     */
    inner class PagerAdapter(fm: FragmentManager): FragmentStatePagerAdapter(fm){

        override fun getPageTitle(position: Int): CharSequence {
            return ""
        }

        /**
         * Besides creating the page, each call highlights that page's icon; onPageSelected later
         * highlights the page actually shown. Page 0 is settings, 1 favorites and 2 the user's
         * annonces with argument 1.
         */
        override fun getItem(position: Int): Fragment {
            when(position){
                0 -> {
                    selectMenuItem(0)
                    return SettingFragment()
                }
                1 -> {
                    selectMenuItem(1)
                    return ListFavoriteFragment()
                }
                2 -> {
                    selectMenuItem(2)
                    return MyAnnonceFragment.newInstance(1)
                }
                else -> {
                    selectMenuItem(2)
                    return MyAnnonceFragment.newInstance(2)
                }
            }
        }

        override fun getCount(): Int {
            return 3
        }
    }

    /**
     * Returns early in effect when no user is signed in, so the header keeps whatever onCreateView
     * left there.
     */
    private fun initView(){
        var user: User? = ParseUser.getCurrentUser() as User
        if(user != null){
            // The fetch refreshes the user from the server before the labels are set; the callback
            // ignores the error and uses the local object either way.
            user?.fetchInBackground(GetCallback<User> { _, _ ->
                if(user?.getFullName() != null) tvUserName?.text = user?.getFullName()

                if(user?.getAdresse() != null) tvUserCountry?.text = user?.getAdresse()

                IstibdelApplication.getImageLoader()?.displayImage(user?.getAvatar(), ivUserAvatar)
                // A missing credit shows as "0.00"; otherwise the number's own toString is used,
                // e.g. 50 shows as "50".
                tvCredit?.text = if(user?.getCredit() == null) "0.00" else user?.getCredit()?.toString()
            })

            // The counts come from a separate query and arrive independently of the fetch above.
            getAnnonces()
            pager?.adapter?.notifyDataSetChanged()

        }
    }

    /**
     * Wires the credit dialog, the three tab icons and the page listener; it runs only from the
     * signed-in branch of onCreateView.
     */
    private fun initAction(){

        llCredit?.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                val user = ParseUser.getCurrentUser() as User
                // Without the configuration table there is neither a transfer text nor a currency
                // rate, so a tap does nothing.
                if(IstibdelApplication.getTableConfiguration() != null){
                    (ParseUser.getCurrentUser() as User).credit
                    val builder : AlertDialog.Builder = AlertDialog.Builder(context!!)
                    val view: View = layoutInflater.inflate(R.layout.dialog_credit, null)
                    val web = view.findViewById(R.id.webView) as WebView
                    val payPal = view.findViewById(R.id.tv_pay) as TextView

                    // The PayPal button is only offered when there is credit to pay out
                    if(user.credit == null || user.credit == 0){
                        payPal.visibility = View.GONE
                    }else{
                        payPal.visibility = View.VISIBLE
                        payPal.text = " إستخلاص " + user.credit?.toString() + " ريال "

                    }
                    // The transfer instructions are HTML stored under "transferInformation" in the
                    // configuration table and are loaded without a base URL.
                    web.loadDataWithBaseURL(null, IstibdelApplication.getTableConfiguration()?.getString("transferInformation"), "text/html", "utf-8", null)
                    builder.setView(view)
                    builder.setCancelable(true)
                    val dialog = builder.create()
                    dialog.show()
                    // The dialog is closed before PaymentActivity starts; the amount is computed
                    // at tap time from the user's current credit.
                    payPal.setOnClickListener {
                        dialog.dismiss()
                        val intent = Intent(activity, PaymentActivity::class.java)

                        intent.putExtra(PayPalService.EXTRA_PAYPAL_CONFIGURATION, config)

                        intent.putExtra(PaymentActivity.EXTRA_PAYMENT, getThingToBuy(PayPalPayment.PAYMENT_INTENT_SALE))

                        startActivityForResult(intent, REQUEST_CODE_PAYMENT)

                    }

                }
            }
        })

        // Each icon selects its page directly: annonces is 2, favorites 1 and profile 0; the page
        // listener then updates the icons.
        ivAnnonce?.setOnClickListener { v -> pager?.currentItem = 2 }

        ivFavorite?.setOnClickListener { v -> pager?.currentItem = 1 }

        ivProfile?.setOnClickListener { v -> pager?.currentItem = 0 }

        pager?.setOnPageChangeListener(object : ViewPager.OnPageChangeListener {
            override fun onPageScrollStateChanged(state: Int) {
            }

            override fun onPageScrolled(position: Int, positionOffset: Float, positionOffsetPixels: Int) {
            }

            override fun onPageSelected(position: Int) {
                selectMenuItem(position)
            }

        })
    }

    /**
     * Runs once per onCreate, in the background; on error the list keeps its previous content.
     */
    private fun initListAnnonce(){
        val query = ParseQuery.getQuery<Annonce>(Annonce::class.java!!)
        query.whereNotEqualTo("isArchived", true)
        query.whereDoesNotExist("purchase")
        query.whereDoesNotExist("exchange")
        query.include("category")
        query.include("author")
        query.findInBackground(object : FindCallback<Annonce> {
            override fun done(objects: List<Annonce>?, e: ParseException?) {
                if(e == null){
                    listAnnonce.clear()
                    listAnnonce.addAll(objects!!)
                }
            }
        })
    }

    companion object {
        private val TAG = "ProfileFragment"
        private val CONFIG_CLIENT_ID = "YOUR_PAYPAL_CLIENT_ID"

        private val CONFIG_ENVIRONMENT = PayPalConfiguration.ENVIRONMENT_PRODUCTION
        /**
         * Built once in the init block and shared by the service start in onCreate and each
         * PaymentActivity intent.
         */
        internal val config: PayPalConfiguration


        init {
            config = PayPalConfiguration().environment(CONFIG_ENVIRONMENT).clientId(CONFIG_CLIENT_ID).merchantName("Istibdel").merchantPrivacyPolicyUri(Uri.parse("https://www.example.com/privacy")).merchantUserAgreementUri(Uri.parse("https://www.example.com/legal"))
        }

        /**
         * onActivityResult does not compare the request code, so any result carrying RESULT_OK and
         * a confirmation is treated as this payment.
         */
        val REQUEST_CODE_PAYMENT = 1

        private val REQUEST_CODE_FUTURE_PAYMENT = 2

        private val REQUEST_CODE_PROFILE_SHARING = 3

    }

    /**
     * Only 0, 1 and 2 change the icons; any other value leaves them as they are.
     */
    private fun selectMenuItem(selected: Int){
        when(selected){
            0 -> {
                ivProfile?.setImageResource(R.drawable.ic_profile_selected2)
                ivFavorite?.setImageResource(R.drawable.ic_like)
                ivAnnonce?.setImageResource(R.drawable.ic_grid)
            }
            1 -> {
                ivProfile?.setImageResource(R.drawable.ic_profile2)
                ivFavorite?.setImageResource(R.drawable.ic_like_selected)
                ivAnnonce?.setImageResource(R.drawable.ic_grid)
            }
            2 -> {
                ivProfile?.setImageResource(R.drawable.ic_profile2)
                ivFavorite?.setImageResource(R.drawable.ic_like)
                ivAnnonce?.setImageResource(R.drawable.ic_grid_selected)
            }
        }
    }

     /**
      * Counts all of the current user's non-archived annonces; errors leave the labels unchanged.
      */
     fun getAnnonces(){
        val query = ParseQuery.getQuery<Annonce>(Annonce::class.java!!)
        query.whereNotEqualTo("isArchived", true)
        query.whereEqualTo("author", ParseUser.getCurrentUser())
        query.findInBackground(object : FindCallback<Annonce> {
            override fun done(objects: List<Annonce>?, e: ParseException?) {

                if(e == null){
                    // A user with no annonces gets "0", since the query then returns an empty
                    // list.
                    tvNbAnnonce?.text = objects?.size?.toString()
                    // Count the user's annonces that were exchanged or purchased
                    var exchage = 0
                    var purchase = 0
                    objects?.forEach { annonce ->
                        if(annonce.exchange != null) exchage++
                        if(annonce.purchase != null) purchase++
                    }
                    // An annonce with both an exchange and a purchase adds to both counts; the
                    // exchange count is shown in tvNbFavorite.
                    tvNbPurchase?.text = purchase.toString()
                    tvNbFavorite?.text = exchage.toString()
                }

            }
        })
    }

    // Converts the user's credit with the configured currency rate into a USD payment
    internal fun getThingToBuy(paymentIntent: String): PayPalPayment {
        // Reached only from the PayPal button, which the dialog hides when credit is null or 0.
        val user = ParseUser.getCurrentUser() as User
        var credit = user.credit
        val payPalPayment = IstibdelApplication.getTableConfiguration()!!.getNumber("currencyConverter")

        // Both values pass through strings into BigDecimal to avoid binary rounding, e.g. credit
        // 50 and a currencyConverter of 0.27 give 13.50.
        val payPal = BigDecimal(credit.toString()).multiply(BigDecimal(payPalPayment.toString()))

        return PayPalPayment(BigDecimal(payPal.toString()), "USD", "Istibdel", paymentIntent)
    }

    /**
     * On RESULT_OK the confirmation is required; without it the method returns with no message and
     * the credit untouched.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        if (resultCode == Activity.RESULT_OK) {
            val confirm = data?.getParcelableExtra(PaymentActivity.EXTRA_RESULT_CONFIRMATION) as PaymentConfirmation? ?: return
            try {
                Log.i(logTag, confirm.toJSONObject().toString(4))
                Log.i(logTag, confirm.payment.toJSONObject().toString(4))
                val json = confirm.toJSONObject()

                // The transaction id is read from the "response" object of the confirmation JSON;
                // a missing key lands in the JSONException branch before any credit change.
                val transactionId = json.getJSONObject("response").getString("id")

                val user = ParseUser.getCurrentUser() as User
                // The old credit is kept before the reset so the Payment record stores the amount
                // that was paid out.
                val credit = user.credit
                user.credit = 0

                val dialog = LoaderDialog(context)
                dialog.show()

                // The loader blocks the screen until the user save finishes; the Payment object is
                // created only inside this callback, so it always follows the save attempt.
                ParseUser.getCurrentUser().saveInBackground(object : SaveCallback {
                    override fun done(e: ParseException?) {
                        dialog.dismiss()
                        // The payment is taken either way, so it is recorded even when the reset
                        // credit could not be saved, and the user is told of that failure.
                        val payment = ParseObject.create("Payment")
                        payment.put("transactionId", transactionId)
                        payment.put("credit", credit)
                        payment.put("user", ParseUser.getCurrentUser())
                        payment.saveInBackground(object : SaveCallback {
                            override fun done(e: ParseException?) {
                                if (e != null) e.printStackTrace()
                            }

                        })
                        // A failed save shows the connection error toast through the dialog's
                        // context, which stays valid after dismiss.
                        if (e != null) {
                            e.printStackTrace()
                            Toast.makeText(dialog.context, R.string.connectionError, Toast.LENGTH_SHORT).show()
                        }
                    }
                })

            } catch (e: JSONException) {
                Log.e(logTag, "an extremely unlikely failure occurred: ", e)
                Toast.makeText(context, "تم إلغاء عملية الدفع", Toast.LENGTH_SHORT).show()
            }

        } else if (resultCode == Activity.RESULT_CANCELED) {
            Log.i(logTag, "The user canceled.")
            Toast.makeText(context, "تم إلغاء عملية الدفع", Toast.LENGTH_SHORT).show()

        } else if (resultCode == PaymentActivity.RESULT_EXTRAS_INVALID) {
            Log.i(logTag, "An invalid Payment or PayPalConfiguration was submitted. Please see the docs.")
            Toast.makeText(context, "تم إلغاء عملية الدفع", Toast.LENGTH_SHORT).show()
        }
    }
}
