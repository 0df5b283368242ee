/*
 * Collects a sign-up form (first name, pseudo, address, acceptance of the terms and an optional
 * avatar) for a phone number passed in the launching intent, and creates a Parse User from it. The
 * submit listener checks the fields in order, then asks the server whether any User already has
 * the chosen pseudo. If an avatar is set it is uploaded before sign-up; on success the current
 * ParseInstallation is linked to the new user and MainActivity opens. The avatar arrives through
 * PictureDialog callbacks, whose camera or gallery intents return to onActivityResult, where the
 * bitmap is decoded, rotated by its EXIF orientation, shown and turned into avatarFile. Camera
 * capture needs storage and camera permissions, and onRequestPermissionsResult retries the capture
 * when they are granted.
 */
package com.obtero.istibdel.activity

import android.Manifest
import android.app.ProgressDialog
import android.content.ContentValues
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.content.pm.PackageManager
import android.database.Cursor
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.media.ExifInterface
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.preference.PreferenceManager
import android.provider.MediaStore
import android.support.v4.app.ActivityCompat
import android.support.v4.content.ContextCompat
import android.support.v7.app.AppCompatActivity
import android.util.Log
import android.view.View
import android.view.animation.AnimationUtils
import android.widget.CheckBox
import android.widget.EditText
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast

import com.bumptech.glide.load.resource.bitmap.TransformationUtils
import com.obtero.istibdel.R
import com.obtero.istibdel.dialog.ConditionOfUseDialog
import com.obtero.istibdel.dialog.PictureDialog
import com.obtero.istibdel.model.User
import com.obtero.istibdel.utils.ImageFilePath
import com.parse.ParseFile
import com.parse.ParseInstallation
import com.parse.ParseQuery
import com.parse.SaveCallback
import com.parse.SignUpCallback

import de.hdodenhof.circleimageview.CircleImageView

import java.io.ByteArrayOutputStream
import java.util.Date

import uk.co.chrisjenx.calligraphy.CalligraphyContextWrapper

/**
 * Implements both dialog callback interfaces so PictureDialog and ConditionOfUseDialog can call
 * back into this activity for image picking and terms acceptance.
 */
class RegisterActivity
    : AppCompatActivity()
        , PictureDialog.PickImageInterface
        , ConditionOfUseDialog.DialogActionInterface {

    private val TAG = "CreateAccountActivity"

    // Set to this again in onCreate; used as the context for dialogs, toasts, animations and
    // intents.
    internal var mContext: Context = this
    private var prefs: SharedPreferences? = null

    private var etAge: EditText? = null

    private var etpseudo: EditText? = null
    private var etFirstName: EditText? = null
    private var etAdresse: EditText? = null

    private var llpseudoContent: LinearLayout? = null
    private var llFirstNameContent: LinearLayout? = null
    private var llAdresseContent: LinearLayout? = null
    private var llConditionOfUse: LinearLayout? = null
    private var cbConfitionOfUse: CheckBox? = null

    private var ivAvatar: CircleImageView? = null
    private var ivback: ImageView? = null
    private var tvSubmit: TextView? = null

    // Set only by initParseFile after an image result; while it stays null, submit signs up
    // without uploading an avatar.
    private var avatarFile: ParseFile? = null
    private var avatarBitmap: Bitmap? = null
    // Content URI created in pickImageFromCamera and given to the camera as EXTRA_OUTPUT;
    // onActivityResult reads the full photo back from it rather than from the result intent.
    private var imageUri: Uri? = null

    // Read from the "FullPhoneNumber" extra; used as both the username and the password of the new
    // User.
    private var fullPhoneNumber: String? = null
    companion object {
        /**
         * 200 marks a camera capture result; 100 marks a gallery pick result and is also used as
         * the request code when asking for camera plus storage permissions.
         */
        private val CAMERA_IMAGE_REQUEST_CODE = 200
        val PICKFILE_IMAGE_REQUEST_CODE = 100
    }

    private var dialog: ProgressDialog? = null
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_register)
        mContext = this
        prefs = PreferenceManager.getDefaultSharedPreferences(mContext)
        fullPhoneNumber = intent.getStringExtra("FullPhoneNumber")
        //views setup
        ivAvatar = findViewById(R.id.iv_user_avatar) as CircleImageView
        ivback = findViewById(R.id.iv_back) as ImageView
        tvSubmit = findViewById(R.id.tv_sign_in) as TextView
        etFirstName = findViewById(R.id.et_user_first_name) as EditText
        etAge = findViewById(R.id.et_user_age) as EditText
        etAdresse = findViewById(R.id.et_user_adresse) as EditText
        llFirstNameContent = findViewById(R.id.ll_first_name_content) as LinearLayout
        llAdresseContent = findViewById(R.id.ll_adresse_content) as LinearLayout
        llConditionOfUse = findViewById(R.id.ll_condition_of_use) as LinearLayout
        cbConfitionOfUse = findViewById(R.id.cb_condition_of_use) as CheckBox
        etpseudo = findViewById(R.id.et_user_pseudo) as EditText
        llpseudoContent = findViewById(R.id.ll_first_pseudo_content) as LinearLayout

        // The terms row is shown so the user can open the conditions dialog; its checkbox must be
        // ticked before submit goes on.
        llConditionOfUse?.visibility = View.VISIBLE
        // The listeners use the views looked up above, so this runs last.
        initAction()
    }

    // Wraps the base context with Calligraphy so its font handling applies to the views this
    // activity inflates.
    override fun attachBaseContext(newBase: Context) {
        super.attachBaseContext(CalligraphyContextWrapper.wrap(newBase))
    }

    private fun initAction() {
        ivAvatar!!.setOnClickListener { showDialog() }
        ivback!!.setOnClickListener { onBackPressed() }
        llConditionOfUse!!.setOnClickListener { showDialogTermOfUse() }
        // Validation order is first name, pseudo, address, then the terms checkbox; the first
        // failing step shakes its row, takes focus if it is a text field, and ends the handler
        // before any network call.
        tvSubmit!!.setOnClickListener {
            val user = User()
            val animation = AnimationUtils.loadAnimation(mContext, R.anim.shake)
            if (fullPhoneNumber != "") {
                user.username = fullPhoneNumber
                user.setPassword(fullPhoneNumber!!)
                if (etFirstName!!.text.isEmpty()) {
                    llFirstNameContent?.startAnimation(animation)
                    etFirstName!!.requestFocus()
                    return@setOnClickListener
                } else if (etpseudo!!.text.isEmpty()) {
                    llpseudoContent?.startAnimation(animation)
                    etpseudo!!.requestFocus()
                    return@setOnClickListener
                } else if (etAdresse!!.text.isEmpty()) {
                    llAdresseContent?.startAnimation(animation)
                    etAdresse!!.requestFocus()
                    return@setOnClickListener
                } else if (!cbConfitionOfUse!!.isChecked) {
                    llConditionOfUse?.startAnimation(animation)
                    return@setOnClickListener
                } else {
                    // Pseudo uniqueness is checked on the server: any User with an exactly equal
                    // "pseudo" value blocks sign-up, and the user fields are filled only once this
                    // query returns no rows.
                    val parseQuery = ParseQuery.getQuery(User::class.java)
                    parseQuery.whereEqualTo("pseudo", etpseudo!!.text.toString())
                    parseQuery.findInBackground { users, e ->
                        if (e == null) {
                            if (users!!.size > 0) {
                                llpseudoContent?.startAnimation(animation)
                                etpseudo!!.requestFocus()
                                // The pseudo field gets an inline error and the form stays open
                                // for another try.
                                etpseudo!!.setError("اسم المستخدم غير متوفر")

                            } else {
                                // Fields are copied into the User only after the pseudo is known
                                // to be free.
                                user.fullName = etFirstName!!.text.toString()
                                user.adresse = etAdresse!!.text.toString()
                                user.pseudo = etpseudo!!.text.toString()
                                // A non-cancelable spinner blocks the screen; each upload and
                                // sign-up callback path below dismisses it.
                                dialog = ProgressDialog(mContext)
                                dialog!!.setMessage(resources.getString(R.string.createingAccount))
                                dialog!!.setProgressStyle(ProgressDialog.STYLE_SPINNER)
                                dialog!!.isIndeterminate = true
                                dialog!!.setCancelable(false)
                                dialog!!.show()
                                // With an avatar, sign-up is chained after the upload so
                                // user.avatar can hold the file's server url; an upload failure
                                // dismisses the spinner and stops before sign-up.
                                if (avatarFile != null) {
                                    //the user has put his own avatar
                                    avatarFile!!.saveInBackground(SaveCallback { e ->
                                        if (e == null) {
                                            //avatar image saved on the cloud
                                            //url: where the image is stored on the cloud
                                            user.avatar = avatarFile!!.url
                                            // The spinner is dismissed first, so it closes whether
                                            // sign-up succeeded or failed.
                                            user.signUpInBackground(SignUpCallback { e ->
                                                //user is created, update installation with this new user id
                                                dialog!!.dismiss()

                                                if (e == null) {
                                                    // Storing the new objectId under "userId", with
                                                    // "pushActivated" true, links this device's
                                                    // installation to the account; the save has no
                                                    // callback, so navigation does not wait for it.
                                                    val installation = ParseInstallation.getCurrentInstallation()
                                                    installation.put("userId", user.objectId)
                                                    installation.put("pushActivated", true)
                                                    installation.saveInBackground()

                                                    val mainIntent = Intent(mContext, MainActivity::class.java)
                                                    startActivity(mainIntent)
                                                    // finishAffinity closes this activity and those
                                                    // below it in the task, so going back from
                                                    // MainActivity does not return to the sign-up
                                                    // screens.
                                                    finishAffinity()
                                                } else {
                                                    Toast.makeText(mContext, resources.getString(R.string.connectionError), Toast.LENGTH_SHORT)
                                                            .show()
                                                    e.printStackTrace()
                                                }
                                            })
                                        } else {
                                            dialog!!.dismiss()
                                            Toast.makeText(mContext, resources.getString(R.string.connectionError), Toast.LENGTH_SHORT).show()
                                            e.printStackTrace()
                                        }
                                    })
                                } else {
                                    //our user didn't put his own avatar
                                    user.signUpInBackground(SignUpCallback { e ->
                                        //user is created
                                        dialog!!.dismiss()
                                        if (e == null) {
                                            // update installation with this new user id
                                            val installation = ParseInstallation.getCurrentInstallation()
                                            installation.put("userId", user.objectId)
                                            installation.put("pushActivated", true)
                                            installation.saveInBackground()

                                            val mainIntent = Intent(mContext, MainActivity::class.java)
                                            startActivity(mainIntent)
                                            finishAffinity()
                                        } else {
                                            Toast.makeText(mContext, "Connection is down", Toast.LENGTH_SHORT)
                                                    .show()
                                            e.printStackTrace()
                                        }
                                    })
                                }

                            }
                        } else {
                            // The query failed, so no user fields were set and no spinner was
                            // shown; a toast is all that is needed.
                            Toast.makeText(mContext, "Connection is down", Toast.LENGTH_SHORT).show()
                            e.printStackTrace()
                        }
                    }
                }
            }
        }
    }

    // Handles both image sources; other request codes and results other than RESULT_OK are
    // ignored, and exceptions are only printed, so a failed image leaves the previous avatar and
    // avatarFile in place.
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        try {
            if (requestCode == CAMERA_IMAGE_REQUEST_CODE || requestCode == PICKFILE_IMAGE_REQUEST_CODE) {
                if (resultCode == RESULT_OK) {
                    var uri: Uri? = null
                    if (data != null) {
                        uri = data.data
                    }
                    // The camera wrote its photo to imageUri, so the bitmap is read from that URI
                    // at full size, and the file path for EXIF reading comes from the MediaStore
                    // DATA column.
                    if (requestCode == CAMERA_IMAGE_REQUEST_CODE) {
                        try {
                            avatarBitmap =
                                    MediaStore.Images.Media.getBitmap(this.contentResolver, imageUri)
                            val path = getRealPathFromURI(mContext, imageUri!!)
                            val exif = ExifInterface(path)
                            val orientation = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_UNDEFINED)
                            // EXIF orientation maps to a rotation of 90, 180 or 270 degrees;
                            // normal, undefined and mirrored values leave the bitmap as decoded.
                            // For example, a photo tagged ORIENTATION_ROTATE_90 is rotated 90
                            // degrees before it is shown.
                            if (orientation == ExifInterface.ORIENTATION_NORMAL) {
                            } else if (orientation == ExifInterface.ORIENTATION_ROTATE_180) {
                                avatarBitmap = TransformationUtils.rotateImage(avatarBitmap, 180)
                            } else if (orientation == ExifInterface.ORIENTATION_ROTATE_90) {
                                avatarBitmap = TransformationUtils.rotateImage(avatarBitmap, 90)
                            } else if (orientation == ExifInterface.ORIENTATION_ROTATE_270) {
                                avatarBitmap = TransformationUtils.rotateImage(avatarBitmap, 270)
                            }

                            // The preview is updated and the upload file is rebuilt from the same
                            // rotated bitmap, so the image shown matches the one sent at sign-up.
                            ivAvatar!!.setImageBitmap(avatarBitmap)
                            initParseFile(avatarBitmap)
                        } catch (e: java.lang.Exception) {
                            e.printStackTrace()
                            Log.e(TAG, e.message)
                        }

                    } else if (requestCode == PICKFILE_IMAGE_REQUEST_CODE) {
                        try {
                            // For a gallery pick the image comes from the URI in the result data;
                            // use closes the stream once decoding ends.
                            val imageStream = contentResolver.openInputStream(uri!!)
                            val options = BitmapFactory.Options()
                            // inSampleSize 8 keeps one pixel in eight along each side, so a
                            // 4000x3000 image decodes to 500x375, which keeps the avatar small;
                            // the camera path above decodes at full size.
                            options.inSampleSize = 8
                            avatarBitmap = imageStream.use { BitmapFactory.decodeStream(it, null, options) }
                            // ImageFilePath turns the content URI into a file path so
                            // ExifInterface can read the orientation, which the decoded bitmap
                            // does not carry.
                            val imagePath = ImageFilePath.getPath(mContext, uri)
                            val exif = ExifInterface(imagePath)
                            val orientation = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_UNDEFINED)
                            if (orientation == ExifInterface.ORIENTATION_NORMAL) {
                            } else if (orientation == ExifInterface.ORIENTATION_ROTATE_180) {
                                avatarBitmap = TransformationUtils.rotateImage(avatarBitmap, 180)
                            } else if (orientation == ExifInterface.ORIENTATION_ROTATE_90) {
                                avatarBitmap = TransformationUtils.rotateImage(avatarBitmap, 90)
                            } else if (orientation == ExifInterface.ORIENTATION_ROTATE_270) {
                                avatarBitmap = TransformationUtils.rotateImage(avatarBitmap, 270)
                            }
                            ivAvatar!!.setImageBitmap(avatarBitmap)
                            initParseFile(avatarBitmap)
                        } catch (e: java.lang.Exception) {
                            e.printStackTrace()
                            Log.e(TAG, e.message)
                        }
                    }
                }
            }
        } catch (e: java.lang.Exception) {
            e.printStackTrace()
        }

    }

    override fun onBackPressed() {
        super.onBackPressed()
    }

    // Request code 100, with both camera and storage granted, retries pickImageFromCamera; code 1,
    // where storage alone was asked for, also retries it, and that call then asks for the camera
    // if still needed.
    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        when (requestCode) {
            PICKFILE_IMAGE_REQUEST_CODE -> if (grantResults.size > 1 && grantResults[0] == PackageManager.PERMISSION_GRANTED && grantResults[1] == PackageManager.PERMISSION_GRANTED) {
                pickImageFromCamera()
            }
            PICKFILE_IMAGE_REQUEST_CODE -> if (grantResults.size > 1 && grantResults[0] == PackageManager.PERMISSION_GRANTED && grantResults[1] == PackageManager.PERMISSION_GRANTED) {
                val intent = Intent(MediaStore.ACTION_IMAGE_CAPTURE)
                startActivityForResult(intent, PICKFILE_IMAGE_REQUEST_CODE)

            }
        }

        when (requestCode) {
            1 ->
                if (grantResults.isNotEmpty() && grantResults[0] == PackageManager.PERMISSION_GRANTED) {

                    pickImageFromCamera()

                }
        }
    }

    // Encodes the bitmap as JPEG at quality 80 in memory and wraps the bytes in a ParseFile named
    // by the current time in milliseconds; the file is only built here and is uploaded later by
    // the submit handler.
    private fun initParseFile(inImage: Bitmap?) {

        var stream = ByteArrayOutputStream();
        inImage!!.compress(Bitmap.CompressFormat.JPEG, 80, stream);

        var image = stream.toByteArray();
        avatarFile = ParseFile("${Date().getTime().toString()}", image, "image/jpeg");

    }

    // PictureDialog calls back pickImageFromGallery or pickImageFromCamera through
    // pickImageInterface.
    private fun showDialog() {

        val dialog = PictureDialog(mContext)
        dialog.pickImageInterface = this
        dialog.show()
    }

    private fun showDialogTermOfUse() {

        val dialog = ConditionOfUseDialog(mContext)
        dialog.dialogActionInterface = this
        dialog.show()
    }

    // Called by ConditionOfUseDialog; ticking the checkbox is what lets submit pass the terms
    // step.
    override fun acceptConditionOfUse() {
        Log.d(TAG, "acceptConditionOfUse")
        cbConfitionOfUse?.isChecked =true;

    }

    override fun pickImageFromGallery() {
        val intent = Intent(Intent.ACTION_GET_CONTENT)
        intent.type = "image/*"
        startActivityForResult(intent, PICKFILE_IMAGE_REQUEST_CODE)

    }


    // Storage permission is checked first because a MediaStore row is inserted to get imageUri
    // before the camera starts; without it only storage is requested, with code 1. Above API 22
    // the camera and storage runtime permissions are both checked before launch, and if either is
    // missing both are requested with code 100; older versions launch at once.
    override fun pickImageFromCamera() {
        if ((ContextCompat.checkSelfPermission(applicationContext, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                        == PackageManager.PERMISSION_GRANTED)) {
            val intent = Intent(MediaStore.ACTION_IMAGE_CAPTURE)

            val values = ContentValues()
            values.put(MediaStore.Images.Media.TITLE, "userAvatar")
            values.put(MediaStore.Images.Media.DESCRIPTION, "avatar")
            imageUri = this.contentResolver.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values)
            intent.putExtra(MediaStore.EXTRA_OUTPUT, imageUri)
            if (Build.VERSION.SDK_INT > Build.VERSION_CODES.LOLLIPOP_MR1) {
                if (checkSelfPermission(Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED && checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
                    startActivityForResult(intent, CAMERA_IMAGE_REQUEST_CODE);
                } else {
                    ActivityCompat.requestPermissions(this, arrayOf(Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE), PICKFILE_IMAGE_REQUEST_CODE);
                }

            } else {
                startActivityForResult(intent, CAMERA_IMAGE_REQUEST_CODE);
            }
        } else {
            ActivityCompat.requestPermissions(this, arrayOf(Manifest.permission.WRITE_EXTERNAL_STORAGE), 1)
        }

    }


    // Queries the content URI for the MediaStore DATA column and returns the first row's value as
    // a file path; the cursor is closed in finally even when the query or column lookup throws,
    // and onActivityResult's catch absorbs any such exception.
    fun getRealPathFromURI(context: Context, contentUri: Uri): String {
        var cursor: Cursor? = null
        try {
            val proj = arrayOf(MediaStore.Images.Media.DATA)
            cursor = context.contentResolver.query(contentUri, proj, null, null, null)
            val column_index = cursor!!.getColumnIndexOrThrow(MediaStore.Images.Media.DATA)
            cursor.moveToFirst()
            return cursor.getString(column_index)
        } finally {
            if (cursor != null) {
                cursor.close()
            }
        }
    }

}
