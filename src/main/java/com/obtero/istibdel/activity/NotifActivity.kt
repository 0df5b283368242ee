/*
 * Shows four notification lists as swipeable tabs and opens the tab that matches the "type" extra
 * of the launching intent. onCreate clears the "notif" preference, fills a PageAdapter with the
 * four fragments and their titles, and attaches it to the ViewPager. It then links the TabLayout
 * to the pager and sets the tab font. The shared phoneNumber is read when the CALLPHONE permission
 * result arrives, so it must be set before that request is made.
 */
package com.obtero.istibdel.activity

import android.annotation.SuppressLint
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Typeface
import android.net.Uri
import android.os.Bundle
import android.preference.PreferenceManager
import android.support.design.widget.TabLayout
import android.support.v4.app.Fragment
import android.support.v4.app.FragmentManager
import android.support.v4.app.FragmentPagerAdapter
import android.support.v4.view.ViewPager
import android.support.v7.app.AppCompatActivity
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import com.obtero.istibdel.R
import com.obtero.istibdel.fragment.ListNotifBuyFragment
import com.obtero.istibdel.fragment.ListNotifExchangedFragment
import com.obtero.istibdel.fragment.ListNotifFragment
import com.obtero.istibdel.fragment.ListNotifPurchaseFragment
import uk.co.chrisjenx.calligraphy.CalligraphyContextWrapper

class NotifActivity : AppCompatActivity(), View.OnClickListener {
    companion object {
        /**
         * Request code compared in onRequestPermissionsResult; phoneNumber lives in the companion,
         * so one value is shared by every instance.
         */
        val CALLPHONE = 222
        var phoneNumber = ""
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_notif)

        // commit() writes synchronously, so the flag is false before any fragment loads.
        PreferenceManager.getDefaultSharedPreferences(applicationContext).edit().putBoolean("notif", false).commit()
        val type = intent.getStringExtra("type")

        val fragmentManager = supportFragmentManager
        val pageAdapter = PageAdapter(fragmentManager)
        // The order of these add calls fixes the page indices 0 to 3 that the type switch below
        // relies on.
        pageAdapter.add(ListNotifExchangedFragment(), "المستبدلة")
        pageAdapter.add(ListNotifPurchaseFragment(), "المباعة")
        pageAdapter.add(ListNotifBuyFragment(), "المشتريات")
        pageAdapter.add(ListNotifFragment() , "الاعلانات")

        findViewById<ImageView>(R.id.iv_back).setOnClickListener(this)


        val viewPager = findViewById<ViewPager>(R.id.pager)
        viewPager.adapter = pageAdapter

        // A null or unknown type falls to index 3, the same page as "Annonce"; for example "Buy"
        // selects index 2, the third tab.
        when(type){
            "Exchange" ->{
                viewPager.currentItem = 0
            }
            "Purchase" ->{
                viewPager.currentItem = 1
            }
            "Buy" ->{
                viewPager.currentItem = 2
            }
            "Annonce" ->{
                viewPager.currentItem = 3
            }
            else ->{
                viewPager.currentItem = 3
            }
        }
        val tabLayout = findViewById<TabLayout>(R.id.tabs)
        // The tabs are built from getPageTitle, so the adapter must be set first, and
        // changeTabsFont must run afterwards because it walks the tab views created here.
        tabLayout.setupWithViewPager(findViewById<ViewPager>(R.id.pager))
        changeTabsFont()
    }

    override fun onClick(view: View?) {
        when (view?.id) {
            R.id.iv_back -> finish()
        }
    }

    override fun attachBaseContext(newBase: Context) {
        super.attachBaseContext(CalligraphyContextWrapper.wrap(newBase))
    }

    private fun changeTabsFont() {
        // Assumes the TabLayout's first child holds one ViewGroup per tab; if it does not, the
        // casts throw ClassCastException.
        val vg = findViewById<TabLayout>(R.id.tabs).getChildAt(0) as ViewGroup
        for (i in 0..vg.childCount - 1) {
            val vgTab = vg.getChildAt(i) as ViewGroup
            for (j in 0..vgTab.childCount - 1) {
                val tabViewChild = vgTab.getChildAt(j)
                if (tabViewChild is TextView) {
                    val typeface = Typeface.createFromAsset(assets, "fonts/agcregular.ttf");//Take font from assets
                    tabViewChild.setTypeface(typeface)
                }
            }
        }
    }

    /**
     * The call is placed only when the first result is granted; a denial or an empty result does
     * nothing.
     */
    @SuppressLint("MissingPermission")
    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        when (requestCode) {
            CALLPHONE -> {
                if (grantResults.isNotEmpty() && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    val intent = Intent(Intent.ACTION_CALL, Uri.parse("tel:${phoneNumber}"))
                    startActivity(intent)
                }
                return
            }
        }
    }

    /**
     * add keeps the two lists the same length, so one position indexes both the fragment and its
     * title.
     */
    inner class PageAdapter(fm: FragmentManager) : FragmentPagerAdapter(fm) {
        private val fragments = ArrayList<Fragment>()
        private val tabNames = ArrayList<String>()

        fun add(fragment: Fragment, title: String) {
            tabNames.add(title)
            fragments.add(fragment)
        }

        override fun getCount(): Int {
            return fragments.size
        }

        /**
         * A position outside 0 until getCount() throws IndexOutOfBoundsException.
         */
        override fun getItem(position: Int): Fragment {
            return fragments[position]
        }

        override fun getPageTitle(position: Int): CharSequence {
            return tabNames[position]
        }
    }
}
