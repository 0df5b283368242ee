/*
 * Settings screen that links rows of its layout to other activities, applies a custom font to its
 * labels and ties a push-notification switch to a flag on the current Parse installation. Logging
 * out asks for confirmation, removes the installation's user link, saves it, logs the Parse user
 * out and only then opens the login screen. On creation it also starts a background query for
 * listings and keeps the results in a private list.
 */
package com.obtero.istibdel.fragment

import android.app.AlertDialog
import android.content.Intent
import android.graphics.Typeface
import android.os.Build
import android.os.Bundle
import android.support.v4.app.Fragment
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.RelativeLayout
import android.widget.Switch
import android.widget.TextView
import com.obtero.istibdel.R
import com.obtero.istibdel.activity.AboutUsActivity
import com.obtero.istibdel.activity.ContactUsActivity
import com.obtero.istibdel.activity.EditProfileActivity
import com.obtero.istibdel.activity.LoginActivity
import com.obtero.istibdel.activity.TermOfUseActivity
import com.obtero.istibdel.dialog.LoaderDialog
import com.obtero.istibdel.model.Annonce
import com.obtero.istibdel.model.User
import com.parse.ParseInstallation
import com.parse.ParseQuery
import com.parse.ParseUser

class SettingFragment : Fragment() {

    private val TAG = "ProfileFragment"

    lateinit var content: View
    lateinit var type : Typeface
    /**
     * This list is filled only by the callback in initListAnnonce, so it stays empty until that
     * background request succeeds.
     */
    private val listAnnonce = ArrayList<Annonce>()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        initListPurchase()
        initListFavorite()
        initListAnnonce()
    }


    override fun onResume() {
        super.onResume()
        initView()

    }


    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        // content and type are lateinit and must be assigned here before initAction runs, because
        // every listener and font assignment there reads them.
        content = inflater.inflate(R.layout.fragment_setting, container, false)
        type = Typeface.createFromAsset(context?.assets, "fonts/agcregular.ttf")

        initAction()


        return content
    }


    private fun initView() {
        val user = ParseUser.getCurrentUser() as User

    }


    private fun initAction() {

        content.findViewById<RelativeLayout>(R.id.rl_term_of_use).setOnClickListener {
            activity?.startActivity(Intent(activity, TermOfUseActivity::class.java))
        }
        content.findViewById<RelativeLayout>(R.id.rl_about_us).setOnClickListener {
            activity?.startActivity(Intent(activity, AboutUsActivity::class.java))

        }
        content.findViewById<RelativeLayout>(R.id.rl_contact_us).setOnClickListener {
            activity?.startActivity(Intent(activity, ContactUsActivity::class.java))

        }

        content.findViewById<RelativeLayout>(R.id.rl_edit_profile).setOnClickListener {
            activity?.startActivity(Intent(activity, EditProfileActivity::class.java))
        }

        content.findViewById<TextView>(R.id.tv_log_out).setOnClickListener {

            // On Lollipop (API 21) and later the dialog uses the Material alert theme; older
            // devices get the default dialog theme.
            val checkDialog = (if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
                AlertDialog.Builder(context, android.R.style.Theme_Material_Dialog_Alert)
            else
                AlertDialog.Builder(context))
                    .setTitle("")
                    .setMessage("هل تود الخروج؟")
                    .setPositiveButton("خروج") { _, _ ->
                        val dialog = LoaderDialog(context)
                        // A loader that cannot be cancelled keeps the user on this screen while
                        // the save and logout requests run.
                        dialog.setCancelable(false)
                        dialog.show()
                        // The steps are chained: the installation drops its userId and is saved,
                        // only the save callback starts the logout, and the logout callback closes
                        // the loader and opens the login screen.
                        val installation = ParseInstallation.getCurrentInstallation()
                        installation.remove("userId")
                        installation.saveInBackground {
                            ParseUser.logOutInBackground {
                                dialog.dismiss()
                                activity?.startActivity(Intent(activity, LoginActivity::class.java))
                                // Finishing the host activity keeps the back button from returning
                                // to settings after logout.
                                activity?.finish()
                            }
                        }

                    }
                    .setNegativeButton("إلغاء") { dialog, which ->
                    }
                    .show()


        }

        // The stored flag is set before the listener is attached, so the initial state does not
        // trigger a save; a missing flag reads as false.
        content.findViewById<Switch>(R.id.switch_notif).isChecked = ParseInstallation.getCurrentInstallation().getBoolean("pushActivated")

        content.findViewById<Switch>(R.id.switch_notif).setOnCheckedChangeListener({ compoundButton, b ->

            ParseInstallation.getCurrentInstallation().put("pushActivated", b)
            // Each toggle saves in the background without waiting for the result.
            ParseInstallation.getCurrentInstallation().saveInBackground()
        })


        content.findViewById<TextView>(R.id.tv_edit).typeface = type
        content.findViewById<TextView>(R.id.tv_edit_notif).typeface = type
        content.findViewById<TextView>(R.id.tv_rules).typeface = type
        content.findViewById<TextView>(R.id.tv_info).typeface = type
        content.findViewById<TextView>(R.id.tv_contact).typeface = type
        content.findViewById<TextView>(R.id.tv_log_out).typeface = type


    }


    private fun initListPurchase() {
    }


    private fun initListAnnonce() {

        // The query asks for listings that are not archived (a missing isArchived also matches)
        // and have no purchase or exchange, and it fetches the category and author pointers in the
        // same request.
        val queryAnnonce = ParseQuery.getQuery<Annonce>(Annonce::class.java)
        queryAnnonce.whereNotEqualTo("isArchived", true)
        queryAnnonce.whereDoesNotExist("purchase")
        queryAnnonce.whereDoesNotExist("exchange")
        queryAnnonce.include("category")
        queryAnnonce.include("author")
        queryAnnonce.findInBackground { objects, e ->
            if (e == null) {
                // On success the list is replaced rather than appended to; on error it keeps its
                // previous contents.
                listAnnonce.clear()
                listAnnonce.addAll(objects)

            }

        }
    }

    private fun initListFavorite() {
    }



}
