/*
 * Decides which screen follows the splash from remote config flags and the current Parse user.
 * onCreate reads the installed version name, then getApplicationConfig either fetches the config
 * in the background when online or reads the cached copy offline. From that it picks maintenance,
 * upgrade, blocked, welcome or login, or main. Each choice except the blocked one is posted on
 * handler with a delay, which onDestroy cancels. isOlder does the version comparison that both
 * branches rely on.
 */
package com.obtero.istibdel.activity

import android.app.Activity
import android.content.Intent
import android.content.pm.PackageInfo
import android.content.pm.PackageManager
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.util.Log
import android.widget.Toast
import com.obtero.istibdel.R
import com.obtero.istibdel.model.User
import com.obtero.istibdel.utils.ConnectionDetector
import com.parse.ConfigCallback
import com.parse.ParseConfig
import com.parse.ParseException
import com.parse.ParseUser

class SplashScreenActivity : Activity() {
    /**
     * Installed version name, set in onCreate before getApplicationConfig dereferences it with !!.
     */
    private var versionName: String? = null
    internal var connectionDetector: ConnectionDetector? = null
    /**
     * Bound to the main looper so the delayed navigation runs on the UI thread and can be
     * cancelled as a group in onDestroy.
     */
    private val handler = Handler(Looper.getMainLooper())

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_splash_screen)
        connectionDetector = ConnectionDetector(this)
        var info: PackageInfo? = null
        try {
            info = packageManager.getPackageInfo(packageName, 0)
            versionName = info.versionName
        } catch (e: PackageManager.NameNotFoundException) {
            e.printStackTrace()
            // Fallback when the package lookup fails, so versionName stays non-null for the
            // comparisons in getApplicationConfig.
            versionName = "1.1.7"
        }

        // Must run after connectionDetector and versionName are assigned, since both are read with
        // !! inside.
        getApplicationConfig()
    }

    override fun onDestroy() {
        // A screen left during the splash delay opens no next screen.
        handler.removeCallbacksAndMessages(null)
        super.onDestroy()
    }


    private fun getApplicationConfig() {

        try {
            if (connectionDetector!!.isConnectingToInternet) {
                // The callback runs after getInBackground has returned, so exceptions thrown
                // inside it are outside the surrounding try.
                ParseConfig.getInBackground(object : ConfigCallback {
                    public override fun done(config: ParseConfig?, e: ParseException?) {
                        // These defaults remain when config is null: no maintenance, and latest
                        // equals installed so isOlder is false, which leads to the welcome or main
                        // path.
                        var maintenanceMode = false
                        var androidLatestVersion: String? = versionName
                        var androidUpgradeMandatory = false
                        if (config != null) {
                            maintenanceMode = config.getBoolean("android_maintenance_mode", false)
                            androidLatestVersion = config.getString("android_latest_version",
                                    versionName)
                            androidUpgradeMandatory = config.getBoolean("android_upgrade_mandatory",
                                    false)
                        }
                        // Online, a blocked user is checked first and wins over maintenance and
                        // upgrade. Navigation is immediate, and finishAffinity also finishes the
                        // activities below this one in the task.
                        if (ParseUser.getCurrentUser() != null) {
                            val user = ParseUser.getCurrentUser() as User?
                            if (user!!.isBlocked) {
                                val intent = Intent(this@SplashScreenActivity,
                                        BlockedUserActivity::class.java)
                                startActivity(intent);
                                finishAffinity();
                                return;
                            }
                        }
                        if (maintenanceMode) {
                            handler.postDelayed({
                                val intent = Intent(this@SplashScreenActivity,
                                        MaintenanceActivity::class.java)
                                startActivity(intent)
                                finish()
                              }, 1000)
                        } else {
                            // The versions are compared by order of their numeric parts after
                            // trimming: only an installed version older than the latest one opens
                            // UpgradeActivity, e.g. "1.1.9" for an installed "1.2.0" does not.
                            if (isOlder(versionName!!, androidLatestVersion ?: versionName!!)) {
                                handler.postDelayed({
                                    val intent = Intent(this@SplashScreenActivity,
                                            UpgradeActivity::class.java)
                                    intent.putExtra("android_upgrade_mandatory",
                                            androidUpgradeMandatory)
                                    startActivity(intent)
                                    finish()
                                    }, 1000)
                            } else {
                                handler.postDelayed({
                                    // The current user is read again when the delay expires, not
                                    // when the task is posted.
                                    if (ParseUser.getCurrentUser() == null) {
                                        val intent = Intent(this@SplashScreenActivity,
                                                WelcomeActivity::class.java)
                                        startActivity(intent)
                                        finish()
                                    } else {
                                        val intent = Intent(this@SplashScreenActivity,
                                                MainActivity::class.java)
                                        startActivity(intent)
                                        finish()
                                    }
                                        }, 600)
                            }
                        }
                    }
                })
            } else {
                // Offline: fall back to the locally cached config
                val config = ParseConfig.getCurrentConfig()
                val maintenanceMode = config.getBoolean("android_maintenance_mode", false)
                val androidLatestVersion = config.getString("android_latest_version", versionName)
                val androidUpgradeMandatory = config.getBoolean("android_upgrade_mandatory", false)
                // The offline order differs from the online one: maintenance first, then upgrade,
                // and only then the blocked check.
                if (!maintenanceMode) {
                    // An installed version older than the cached latest version opens
                    // UpgradeActivity, the same as when online.
                    if (isOlder(versionName!!, androidLatestVersion)) {
                        handler.postDelayed({
                            val intent = Intent(this@SplashScreenActivity, UpgradeActivity::class.java)
                            intent.putExtra("android_upgrade_mandatory", androidUpgradeMandatory)
                            startActivity(intent)
                            finish()
                        }, 1000)

                    } else {
                        if (ParseUser.getCurrentUser() != null) {
                            val user = ParseUser.getCurrentUser() as User?
                            if (user!!.isBlocked) {
                                val intent = Intent(this@SplashScreenActivity, BlockedUserActivity::class.java)
                                startActivity(intent)
                                finishAffinity()
                                return
                            }
                        }
                        handler.postDelayed({
                            // Offline, a missing user goes to LoginActivity, whereas online it
                            // goes to WelcomeActivity.
                            if (ParseUser.getCurrentUser() == null) {
                                val intent = Intent(this@SplashScreenActivity,
                                        LoginActivity::class.java)
                                startActivity(intent)
                                finish()

                            } else {
                                val intent = Intent(this@SplashScreenActivity,
                                        MainActivity::class.java)
                                startActivity(intent)
                                finish()
                            }
                        }, 600)

                    }
                } else {
                    handler.postDelayed({
                        val intent = Intent(this@SplashScreenActivity,
                                MaintenanceActivity::class.java)
                        startActivity(intent)
                        finish()
                    }, 1000)

                }
            }

        } catch (e: Exception) {
            // Reached only for failures raised synchronously, such as in the offline branch. No
            // navigation is posted, so the splash screen stays open with a toast.
            Log.e(TAG, e.message)
            Toast.makeText(this, R.string.connectionError, Toast.LENGTH_SHORT).show()
        }

    }


    /**
     * Returns true only when installed sorts strictly before latest. Parts are compared left to
     * right as integers, non-numeric parts count as 0, and the shorter list is padded with zeros.
     * So "1.2" against "1.2.0" gives false, and "1.2" against "1.10" gives true because 2 < 10 at
     * index 1.
     */
    private fun isOlder(installed: String, latest: String): Boolean {
        val a = installed.trim().split(".").map { it.toIntOrNull() ?: 0 }
        val b = latest.trim().split(".").map { it.toIntOrNull() ?: 0 }
        for (i in 0 until maxOf(a.size, b.size)) {
            val x = a.getOrElse(i) { 0 }
            val y = b.getOrElse(i) { 0 }
            if (x != y) return x < y
        }
        return false
    }

    companion object {
        /**
         * Log tag used by the catch in getApplicationConfig.
         */
        val TAG = "SplashScreenActivity"
    }


}
