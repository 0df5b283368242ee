/*
 * Runs the app's main screen: five fragments sit in a pager, and a bottom menu of five tabs both
 * drives that pager and shows which page is current. The highlighted tab is set from three places:
 * tab clicks, the pager's page-change listener, and the adapter as it builds each fragment. The
 * starting page comes from the "position" intent extra. The notification badge follows the "notif"
 * preference, which is read in both onCreate and onResume. On each pause the shared favorites list
 * is saved to preferences as JSON.
 */
package com.obtero.istibdel.activity

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.preference.PreferenceManager
import android.support.v4.app.Fragment
import android.support.v4.app.FragmentManager
import android.support.v4.app.FragmentStatePagerAdapter
import android.support.v4.view.ViewPager
import android.support.v7.app.AppCompatActivity
import android.util.Log
import android.view.View
import android.widget.ImageView
import android.widget.RelativeLayout

import com.google.gson.Gson
import com.obtero.istibdel.IstibdelApplication
import com.obtero.istibdel.R
import com.obtero.istibdel.fragment.AddAnnonceFragment
import com.obtero.istibdel.fragment.CategFragment
import com.obtero.istibdel.fragment.HomeFragment
import com.obtero.istibdel.fragment.MyAnnonceFragment
import com.obtero.istibdel.fragment.ProfileFragment
import com.obtero.istibdel.fragment.SearchFragment
import com.obtero.istibdel.model.Annonce
import com.obtero.istibdel.view.NonSwipeableViewPager
import com.parse.ParseUser

import kotlinx.android.synthetic.main.activity_main.*

import uk.co.chrisjenx.calligraphy.CalligraphyContextWrapper

class MainActivity : AppCompatActivity(), View.OnClickListener, MyAnnonceFragment.OnListFragmentInteractionListener {
    /**
     * The item is ignored. With the adapter's default item positions, existing fragments are kept;
     * this call only makes the pager recheck its pages.
     */
    override fun onListFragmentInteraction(item: Annonce) {
        pagerAdapter.notifyDataSetChanged()
    }


    /**
     * These three are read by onActivityResult when their page is current, so they must be
     * assigned before then. Reading an unassigned lateinit throws.
     */
    lateinit var profileFragment: ProfileFragment
    lateinit var addAnnonceFragment: AddAnnonceFragment
    lateinit var searchFragment: SearchFragment
    val TAG = "MainActivity"
    /**
     * The views are null until initBottomMenu runs. Until then, selectBottomMenuItem's safe calls
     * change nothing.
     */
    var ivProfile: ImageView? = null
    var ivCateg: ImageView? = null
    var ivAdd: ImageView? = null
    var ivSearch: ImageView? = null
    var ivHome: ImageView? = null
    var ivHome1: ImageView? = null
    var rlProfile: RelativeLayout? = null
    var rlCateg: RelativeLayout? = null
    var rlAdd: RelativeLayout? = null
    var rlSearch: RelativeLayout? = null
    var rlHome: RelativeLayout? = null
    var pos = 4
    /**
     * Mirrors the "notif" preference, which is read again in each onCreate and onResume.
     */
    var notif=false

    private lateinit var pagerAdapter: PagerAdapter
    var pager: NonSwipeableViewPager? = null
    private val REQUEST_CODE = 123
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)
        // With no extra the value is 4, the home page, so HomeFragment opens with the home tab
        // highlighted.
        val afterSignUp = intent.getIntExtra("position", 4);
        pager = findViewById<View>(R.id.pager_main) as NonSwipeableViewPager
        pagerAdapter = PagerAdapter(supportFragmentManager)
        pager?.adapter = pagerAdapter
        // With five pages, a limit of 5 keeps every page alive. All fragments are built up front
        // and are not rebuilt when the user moves between tabs.
        pager?.offscreenPageLimit=5

        // The page-change listener is registered here, so it must run before currentItem is set.
        // Setting 4 then fires onPageSelected(4). Setting 0 is no change and fires nothing.
        initBottomMenu()
        pager?.currentItem=afterSignUp
        // refresh the bottom menu once the pager has settled
        Handler().postDelayed( {

            // Reapplies the starting tab after the adapter's getItem calls, which each highlight
            // the page just built.
            selectBottomMenuItem(afterSignUp)
        }, 200)


         notif = PreferenceManager.getDefaultSharedPreferences(applicationContext).getBoolean("notif",false)




        // Shows the badge only when the preference is true; a missing key counts as false.
        if (notif){
            tv_notif_badge.visibility=View.VISIBLE
        }else{
            tv_notif_badge.visibility=View.GONE

        }


    }

    override fun onResume() {
        super.onResume()

        if (ParseUser.getCurrentUser() != null) {

            // The refresh runs in the background and nothing waits for it. It is skipped when no
            // user is logged in.
            ParseUser.getCurrentUser().fetchInBackground<ParseUser>()
        }
        // Read again so the badge reflects any change made while this activity was not in front.
        notif = PreferenceManager.getDefaultSharedPreferences(applicationContext).getBoolean("notif",false)


        if (notif){
            tv_notif_badge.visibility=View.VISIBLE
        }else{
            tv_notif_badge.visibility=View.GONE

        }

    }

    /**
     * Page indices are 0 profile, 1 category, 2 add, 3 search and 4 home. The same numbers are
     * used in onClick and selectBottomMenuItem.
     */
    inner class PagerAdapter(fm: FragmentManager) : FragmentStatePagerAdapter(fm) {
        override fun getPageTitle(position: Int): CharSequence {
            return ""
        }

        /**
         * Each call builds a new fragment and, as a side effect, highlights that index. The
         * highlight follows fragment creation, not the page on screen. For example, if home is
         * built last while page 0 is shown, the home tab stays lit until another selection call.
         */
        override fun getItem(position: Int): Fragment {
            when (position) {
                0 -> {
                    selectBottomMenuItem(0)
                    return ProfileFragment()
                }
                1 -> {
                    selectBottomMenuItem(1)
                    return CategFragment()
                }
                2 -> {
                    selectBottomMenuItem(2)
                    return AddAnnonceFragment()
                }
                3 -> {
                    selectBottomMenuItem(3)
                    return SearchFragment()
                }
                4 -> {
                    selectBottomMenuItem(4)
                    return HomeFragment()
                }
                else -> {
                    selectBottomMenuItem(4)
                    return HomeFragment()
                }
            }
        }

        /**
         * Must stay equal to the number of branches in getItem above.
         */
        override fun getCount(): Int {
            return 5
        }
    }

    private fun initBottomMenu() {
        rlProfile = findViewById<RelativeLayout>(R.id.rl_profile)
        rlCateg = findViewById<RelativeLayout>(R.id.rl_categorie)
        rlAdd = findViewById<RelativeLayout>(R.id.rl_add)
        rlSearch = findViewById<RelativeLayout>(R.id.rl_search)
        rlHome = findViewById<RelativeLayout>(R.id.rl_home)
        ivProfile = findViewById<ImageView>(R.id.iv_profile)
        ivCateg = findViewById<ImageView>(R.id.iv_categorie)
        ivAdd = findViewById<ImageView>(R.id.iv_add)
        ivSearch = findViewById<ImageView>(R.id.iv_search)
        ivHome = findViewById<ImageView>(R.id.iv_home)
        // The bell icon opens NotifActivity on top of this screen.
        iv_notif.setOnClickListener(object : View.OnClickListener{
            override fun onClick(v: View) {

                startActivity(Intent(this@MainActivity,NotifActivity::class.java))
            }

        })
        pager?.setOnPageChangeListener(object : ViewPager.OnPageChangeListener {
            override fun onPageScrollStateChanged(state: Int) {

            }

            override fun onPageScrolled(position: Int, positionOffset: Float, positionOffsetPixels: Int) {

            }

            // Keeps the menu in sync with page changes from any source, including code that sets
            // currentItem.
            override fun onPageSelected(position: Int) {
                selectBottomMenuItem(position)
            }

        })

        rlProfile?.setOnClickListener(this)
        rlCateg?.setOnClickListener(this)
        rlAdd?.setOnClickListener(this)
        rlSearch?.setOnClickListener(this)
        rlHome?.setOnClickListener(this)
    }

    /**
     * Wraps the base context with Calligraphy so the font setup applies to this activity's views.
     */
    override fun attachBaseContext(newBase: Context) {
        super.attachBaseContext(CalligraphyContextWrapper.wrap(newBase))
    }

    /**
     * Matches the clicked view's id against each tab layout. The highlight is applied directly
     * because clicking the tab already shown fires no onPageSelected.
     */
    override fun onClick(v: View) {

        if (v.id == rlProfile?.id) {
            selectBottomMenuItem(0)
            pager?.currentItem = 0
        }
        if (v.id == rlCateg?.id) {
            selectBottomMenuItem(1)
            pager?.currentItem = 1

        }
        if (v.id == rlAdd?.id) {
            selectBottomMenuItem(2)
            pager?.currentItem = 2

        }
        if (v.id == rlSearch?.id) {
            selectBottomMenuItem(3)
            pager?.currentItem = 3

        }
        if (v.id == rlHome?.id) {
            selectBottomMenuItem(4)
            pager?.currentItem = 4

        }

    }


    /**
     * Lights exactly one icon and resets the other four. A value outside 0..4 leaves every icon
     * unchanged.
     */
    private fun selectBottomMenuItem(selected: Int) {
        when (selected) {
            0//profile
            -> {
                ivProfile?.setImageResource(R.drawable.ic_profile_selected)
                ivCateg?.setImageResource(R.drawable.ic_category)
                ivAdd?.setImageResource(R.drawable.ic_add_post)
                ivSearch?.setImageResource(R.drawable.ic_search)
                ivHome?.setImageResource(R.drawable.ic_home)
            }
            1//category
            -> {
                ivProfile?.setImageResource(R.drawable.ic_profile)
                ivCateg?.setImageResource(R.drawable.ic_category_selected)
                ivAdd?.setImageResource(R.drawable.ic_add_post)
                ivSearch?.setImageResource(R.drawable.ic_search)
                ivHome?.setImageResource(R.drawable.ic_home)
            }
            2//add
            -> {
                ivProfile?.setImageResource(R.drawable.ic_profile)
                ivCateg?.setImageResource(R.drawable.ic_category)
                ivAdd?.setImageResource(R.drawable.ic_add_post_selected)
                ivSearch?.setImageResource(R.drawable.ic_search)
                ivHome?.setImageResource(R.drawable.ic_home)
            }
            3//search
            -> {
                ivProfile?.setImageResource(R.drawable.ic_profile)
                ivCateg?.setImageResource(R.drawable.ic_category)
                ivAdd?.setImageResource(R.drawable.ic_add_post)
                ivSearch?.setImageResource(R.drawable.ic_search_selected)
                ivHome?.setImageResource(R.drawable.ic_home)
            }
            4//home
            -> {
                ivProfile?.setImageResource(R.drawable.ic_profile)
                ivCateg?.setImageResource(R.drawable.ic_category)
                ivAdd?.setImageResource(R.drawable.ic_add_post)
                ivSearch?.setImageResource(R.drawable.ic_search)
                ivHome?.setImageResource(R.drawable.ic_home_selected)
            }
        }
    }

    /**
     * Results are routed by the page now shown, not by requestCode. Only pages 0, 2 and 3 receive
     * them; on other pages they are dropped.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        Log.d(TAG, "onActivityResult")
        if (pager?.currentItem == 0) {
            profileFragment.onActivityResult(requestCode, resultCode, data)
        } else if (pager?.currentItem == 2) {
            addAnnonceFragment.onActivityResult(requestCode, resultCode, data)
        } else if (pager?.currentItem == 3) {
            searchFragment.onActivityResult(requestCode, resultCode, data)
        }
    }

    override fun onPause() {
        super.onPause()
        // Saves the current favorites on every pause, so they are stored even if the process is
        // later killed.
        saveSharedPreferencesLogList(applicationContext, IstibdelApplication.listFavoriteObject)


    }

    /**
     * Stores the list as one JSON array string under the key held in the list_favorite string
     * resource. For example, ["a","b"] is stored as the text ["a","b"]. Calling apply writes it
     * asynchronously.
     */
    fun saveSharedPreferencesLogList(context: Context, favorites: List<String>) {

        val prefs = PreferenceManager.getDefaultSharedPreferences(applicationContext)
        val editor = prefs.edit()
        val jsonFavorites = Gson().toJson(favorites)

        editor.putString(getString(R.string.list_favorite), jsonFavorites)
        editor.apply()

    }

}
