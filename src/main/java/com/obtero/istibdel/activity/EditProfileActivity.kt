/*
 * Lets the signed-in user edit their name, address, pseudo and avatar, then save them to the Parse
 * backend. onCreate refreshes the current user in the background. Only after that succeeds does it
 * fill the fields and attach the click handlers in initAction. An avatar comes back through
 * PictureDialog into pickImageFromGallery or pickImageFromCamera, then returns in
 * onActivityResult, where it is rotated by its EXIF orientation, shown, and encoded by
 * initParseFile into avatarFile. Submit checks the three text fields and checks that no other user
 * has the pseudo. It then uploads avatarFile if one exists before saving the user and closing.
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
import android.graphics.Typeface
import android.media.ExifInterface
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.preference.PreferenceManager
import android.provider.MediaStore
import android.support.v4.app.ActivityCompat
import android.support.v7.app.AppCompatActivity
import android.util.Log
import android.view.animation.AnimationUtils
import android.widget.EditText
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast

import com.bumptech.glide.load.resource.bitmap.TransformationUtils
import com.obtero.istibdel.IstibdelApplication
import com.obtero.istibdel.R
import com.obtero.istibdel.dialog.PictureDialog
import com.obtero.istibdel.model.User
import com.obtero.istibdel.utils.ImageFilePath
import com.parse.FindCallback
import com.parse.GetCallback
import com.parse.ParseException
import com.parse.ParseFile
import com.parse.ParseQuery
import com.parse.ParseUser
import com.parse.SaveCallback

import de.hdodenhof.circleimageview.CircleImageView

import java.io.ByteArrayOutputStream
import java.util.Date

import uk.co.chrisjenx.calligraphy.CalligraphyContextWrapper

/**
 * Implements PictureDialog.PickImageInterface so the dialog opened by showDialog can hand the
 * chosen image source back to this activity.
 */
class EditProfileActivity : AppCompatActivity(), PictureDialog.PickImageInterface {

    private val TAG = "EditProfileActivity"
    private var ivback: ImageView? = null
    private var tvSubmit: TextView? = null
    private var ivAvatar: CircleImageView? = null
    private var dialog: ProgressDialog? = null
    /**
     * Holds the last decoded and rotated avatar, replaced on each successful pick.
     */
    private var avatarBitmap: Bitmap? = null
    /**
     * Stays null until an image is picked. Submit uploads and links an avatar only when this is
     * set, so otherwise the user's stored avatar URL is kept.
     */
    private var avatarFile: ParseFile? = null
    /**
     * Created in pickImageFromCamera and read back in onActivityResult. The camera writes the
     * photo to this location, so the result is taken from this field rather than from the returned
     * intent.
     */
    private var imageUri: Uri? = null
    private var prefs: SharedPreferences? = null
    /**
     * Set to this activity at construction and set again in onCreate.
     */
    internal var mContext: Context = this@EditProfileActivity
    private var fullPhoneNumber: String? = null

    var etFirstName: EditText? = null
    var etAdresse: EditText? = null
    lateinit var type: Typeface
    var llFirstNameContent: LinearLayout? = null
    var llAdresseContent: LinearLayout? = null
    var llpseudoContent: LinearLayout? = null
    var etpseudo: EditText? = null
    private var etAge: EditText? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Reuses the register layout; the submit button text is replaced with the update label
        // once the fetch succeeds.
        setContentView(R.layout.activity_register)
        this.type = Typeface.createFromAsset(applicationContext.assets, "fonts/agcregular.ttf")
        mContext = this@EditProfileActivity
        prefs = PreferenceManager.getDefaultSharedPreferences(mContext)
        ivAvatar = findViewById(R.id.iv_user_avatar)
        ivback = findViewById(R.id.iv_back)
        tvSubmit = findViewById(R.id.tv_sign_in)
        etFirstName = findViewById(R.id.et_user_first_name)
        etAdresse = findViewById(R.id.et_user_adresse)
        llFirstNameContent = findViewById(R.id.ll_first_name_content)
        llAdresseContent = findViewById(R.id.ll_adresse_content)
        llpseudoContent = findViewById(R.id.ll_first_pseudo_content)
        etpseudo = findViewById(R.id.et_user_pseudo)

        tvSubmit!!.typeface = type
        etFirstName!!.typeface = type
        etAdresse!!.typeface = type

        // Refreshes the current user from the server so the form shows the latest stored values.
        // Everything inside runs only when the fetch succeeds. On an error the fields stay empty
        // and no click listener is attached, so avatar, back and submit do nothing.
        ParseUser.getCurrentUser().fetchInBackground(object : GetCallback<User> {

            override fun done(`object`: User?, e: ParseException?) {
                if (e == null) {
                    if (IstibdelApplication.imageLoader != null) {
                        IstibdelApplication.imageLoader!!.displayImage((ParseUser.getCurrentUser() as User).avatar, ivAvatar,
                                IstibdelApplication.optionsAvatar)
                    }
                    if (etFirstName != null) {
                        etFirstName!!.setText((ParseUser.getCurrentUser() as User).fullName)
                    }
                    if (etAdresse != null) {
                        etAdresse!!.setText((ParseUser.getCurrentUser() as User).adresse)
                    }

                    // The pseudo is copied only when the user object has that key, so users who
                    // never set one see a blank field.
                    if (ParseUser.getCurrentUser().has("pseudo")) {
                        if (etpseudo != null) {
                            etpseudo!!.setText((ParseUser.getCurrentUser() as User).pseudo)
                        }
                    }
                    if (tvSubmit != null) {
                        tvSubmit!!.text = "تحديث"
                    }

                    // Listeners are attached only here, after the fields are filled, so submit
                    // cannot run with the empty pre-fetch values.
                    initAction()
                }
            }
        })


    }

    /**
     * Wraps the base context with Calligraphy so its font handling applies to the views this
     * activity inflates.
     */
    protected override fun attachBaseContext(newBase: Context) {
        super.attachBaseContext(CalligraphyContextWrapper.wrap(newBase))
    }

    private fun initAction() {
        ivAvatar!!.setOnClickListener { showDialog() }

        ivback!!.setOnClickListener { onBackPressed() }

        tvSubmit!!.setOnClickListener {
            val user = ParseUser.getCurrentUser() as User
            // The three checks run in the order name, pseudo, address, and only the first empty
            // one shakes its row and takes focus. For example, with the name filled and pseudo and
            // address empty, only the pseudo row shakes.
            if (etFirstName!!.text.length <= 0) {
                val animShake = AnimationUtils.loadAnimation(mContext, R.anim.shake)

                if (llFirstNameContent != null) {
                    llFirstNameContent!!.startAnimation(animShake)
                }
                etFirstName!!.requestFocus()
            } else if (etpseudo!!.text.length <= 0) {
                val animShake = AnimationUtils.loadAnimation(mContext, R.anim.shake)
                if (llpseudoContent != null) {
                    llpseudoContent!!.startAnimation(animShake)

                }
                etpseudo!!.requestFocus()
            } else if (etAdresse!!.text.length <= 0) {
                val animShake = AnimationUtils.loadAnimation(mContext, R.anim.shake)
                if (llAdresseContent != null) {
                    llAdresseContent!!.startAnimation(animShake)
                }
                etAdresse!!.requestFocus()
            } else {

                // Look up whether the pseudo is already used by another user
                val query = ParseQuery.getQuery(User::class.java)
                // Exact match on the typed pseudo; only the first result is compared below.
                query.whereEqualTo("pseudo", etpseudo!!.text.toString())
                query.findInBackground(object : FindCallback<User> {
                    override fun done(objects: List<User>?, e: ParseException?) {
                        if (e == null) {

                            if (objects?.size!! > 0) {
                                // If the first match is the current user, the pseudo is unchanged,
                                // so only the name and address are written.
                                if (objects.get(0).objectId != ParseUser.getCurrentUser().objectId) {
                                    val animShake = AnimationUtils.loadAnimation(mContext, R.anim.shake)
                                    if (llpseudoContent != null) {
                                        llpseudoContent!!.startAnimation(animShake)
                                    }
                                    etpseudo!!.requestFocus()
                                    // The pseudo belongs to another user, so the error is shown on
                                    // the field and nothing is saved.
                                    etpseudo!!.error = "اسم المستخدم غير متوفر"
                                } else {
                                    user.fullName = etFirstName!!.text.toString()
                                    user.adresse = etAdresse!!.text.toString()
                                    if (avatarFile != null) {
                                        avatarFile!!.saveInBackground(object : SaveCallback {
                                            override fun done(e: ParseException?) {
                                                if (e == null) {
                                                    user.avatar = avatarFile!!.url
                                                    user.saveInBackground()
                                                }
                                            }
                                        })
                                    } else {
                                        user.saveInBackground()
                                    }
                                    // On this path the activity closes right after the uploads and
                                    // saves are started, without waiting for them to finish.
                                    finish()
                                }
                            } else {
                                // No user has this pseudo, so it is written along with the name
                                // and address. Here finish runs only from a save callback, so a
                                // failed upload or save leaves the form open.
                                user.fullName = etFirstName!!.text.toString()
                                user.adresse = etAdresse!!.text.toString()
                                user.pseudo = etpseudo!!.text.toString()
                                if (avatarFile != null) {
                                    avatarFile!!.saveInBackground(object : SaveCallback {
                                        override fun done(e: ParseException?) {
                                            if (e == null) {
                                                user.avatar = avatarFile!!.url
                                                user.saveInBackground { if (it == null) finish() }
                                            }
                                        }
                                    })
                                } else {
                                    user.saveInBackground(object : SaveCallback {
                                        override fun done(e: ParseException?) {
                                            if (e == null) {

                                                finish()
                                            }
                                        }
                                    })
                                }
                            }
                        } else {
                            // Any query error, such as no connection, leaves the form unchanged
                            // and only shows a toast.
                            Toast.makeText(mContext, R.string.connectionError, Toast.LENGTH_SHORT).show()
                        }
                    }
                })
            }
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        // Cancelled pick results are ignored, so the previous preview and avatarFile stay in
        // place.
        if (resultCode == RESULT_OK) {
            val uri = if (data != null) data.data else null
            if (requestCode == CAMERA_IMAGE_REQUEST_CODE) {
                try {
                    // Reads the full-size photo from the URI the camera wrote to; unlike the
                    // gallery path, it is not subsampled.
                    avatarBitmap = MediaStore.Images.Media.getBitmap(contentResolver, this.imageUri)
                    // ExifInterface here takes a filesystem path, so the content URI is first
                    // resolved through its MediaStore DATA column.
                    val path = getRealPathFromURI(mContext, imageUri as Uri)

                    val ei = ExifInterface(path)
                    val orientation = ei.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_UNDEFINED)

                    // Only the three rotation tags change the bitmap. For example,
                    // ORIENTATION_ROTATE_90 turns the image 90 degrees so it displays upright;
                    // undefined, normal or mirrored tags leave it as decoded.
                    when (orientation) {
                        ExifInterface.ORIENTATION_ROTATE_90 -> avatarBitmap = TransformationUtils.rotateImage(avatarBitmap, 90)
                        ExifInterface.ORIENTATION_ROTATE_180 -> avatarBitmap = TransformationUtils.rotateImage(avatarBitmap, 180)
                        ExifInterface.ORIENTATION_ROTATE_270 -> avatarBitmap = TransformationUtils.rotateImage(avatarBitmap, 270)
                        ExifInterface.ORIENTATION_NORMAL -> {
                        }
                    }
                    ivAvatar!!.setImageBitmap(avatarBitmap)
                    initParseFile(avatarBitmap)
                } catch (e: Exception) {
                    // Any failure while reading, resolving or rotating is only logged. When it
                    // happens before initParseFile, avatarFile keeps its previous value.
                    e.printStackTrace()
                    if (e.message != null)
                        Log.e(TAG, e.message)
                }

            } else if (requestCode == PICKFILE_IMAGE_REQUEST_CODE) {
                try {
                    // Gallery results carry the chosen content URI in the intent data.
                    val stream = contentResolver.openInputStream(uri!!)
                    var options = BitmapFactory.Options()
                    // Decodes at one eighth of each dimension, so a 4000x3000 photo becomes
                    // 500x375 and keeps the avatar bitmap small.
                    options.inSampleSize = 8
                    avatarBitmap = stream.use { BitmapFactory.decodeStream(it, null, options) }
                    // ImageFilePath resolves the gallery URI to a path that ExifInterface can
                    // open.
                    val path = ImageFilePath.getPath(mContext, uri)
                    val ei = ExifInterface(path)
                    val orientation = ei.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_UNDEFINED)


                    when (orientation) {
                        ExifInterface.ORIENTATION_ROTATE_90 -> avatarBitmap = TransformationUtils.rotateImage(avatarBitmap, 90)
                        ExifInterface.ORIENTATION_ROTATE_180 -> avatarBitmap = TransformationUtils.rotateImage(avatarBitmap, 180)
                        ExifInterface.ORIENTATION_ROTATE_270 -> avatarBitmap = TransformationUtils.rotateImage(avatarBitmap, 270)
                        ExifInterface.ORIENTATION_NORMAL -> {
                        }
                    }
                    ivAvatar!!.setImageBitmap(avatarBitmap)
                    initParseFile(avatarBitmap)
                } catch (e: Exception) {
                    e.printStackTrace()
                    if (e.message != null)
                        Log.e(TAG, e.message)
                }

            }
        }
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        // Grant results come in the order requested in pickImageFromCamera, camera then storage.
        // For this request code, both must be granted before the camera flow is started again.
        if (requestCode == PICKFILE_IMAGE_REQUEST_CODE) {
            if (grantResults.size > 1) {
                if (grantResults[0] == PackageManager.PERMISSION_GRANTED && grantResults[1] == PackageManager.PERMISSION_GRANTED) {
                    pickImageFromCamera()

                }
            }
        } else if (requestCode == PICKFILE_IMAGE_REQUEST_CODE) {
            if (grantResults.size > 1) {
                if (grantResults[0] == PackageManager.PERMISSION_GRANTED && grantResults[1] == PackageManager.PERMISSION_GRANTED) {
                    startActivityForResult(Intent(MediaStore.ACTION_IMAGE_CAPTURE), PICKFILE_IMAGE_REQUEST_CODE)

                }
            }
        }
    }


    /**
     * Encodes the bitmap in memory as JPEG at quality 80 and wraps the bytes in a ParseFile named
     * after the current time in milliseconds. Nothing is uploaded here; the upload happens on
     * submit.
     */
    private fun initParseFile(inImage: Bitmap?) {
        val stream = ByteArrayOutputStream()
        // A null bitmap, such as a failed decode, throws here, and the catch in onActivityResult
        // logs it.
        inImage!!.compress(Bitmap.CompressFormat.JPEG, 80, stream)
        val image = stream.toByteArray()
        avatarFile = ParseFile("" + Date().time, image, "image/jpeg")

    }


    /**
     * The dialog reports the chosen source back through pickImageFromGallery or
     * pickImageFromCamera on this activity.
     */
    private fun showDialog() {
        val pictureDialog = PictureDialog(mContext)
        pictureDialog.pickImageInterface = this@EditProfileActivity
        pictureDialog.show()
    }

    override fun pickImageFromGallery() {
        val intent = Intent(Intent.ACTION_GET_CONTENT)
        intent.type = "image/*"
        startActivityForResult(intent, PICKFILE_IMAGE_REQUEST_CODE)

    }

    override fun pickImageFromCamera() {

        // Runtime permission checks exist only from Android M on. Earlier versions grant
        // permissions at install, so the else branch starts the camera directly.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (checkSelfPermission(Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED &&
                    checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED
            ) {
                val cameraIntent = Intent(android.provider.MediaStore.ACTION_IMAGE_CAPTURE)
                val values = ContentValues()
                values.put(MediaStore.Images.Media.TITLE, "userAvatar")
                values.put(MediaStore.Images.Media.DESCRIPTION, "avatar")
                // Inserting a MediaStore row with only a title and description yields a content
                // URI for the camera to fill with the photo.
                imageUri = contentResolver.insert(
                        MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values
                )
                cameraIntent.putExtra(MediaStore.EXTRA_OUTPUT, imageUri)
                startActivityForResult(cameraIntent, CAMERA_IMAGE_REQUEST_CODE)

            } else {
                // Without both permissions, they are requested here, and
                // onRequestPermissionsResult handles the user's answer.
                ActivityCompat.requestPermissions(this, arrayOf(Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE), RegisterActivity.PICKFILE_IMAGE_REQUEST_CODE)
            }


        } else {
            val cameraIntent = Intent(android.provider.MediaStore.ACTION_IMAGE_CAPTURE)
            val values = ContentValues()
            values.put(MediaStore.Images.Media.TITLE, "userAvatar")
            values.put(MediaStore.Images.Media.DESCRIPTION, "avatar")
            imageUri = contentResolver.insert(
                    MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values
            )
            cameraIntent.putExtra(MediaStore.EXTRA_OUTPUT, imageUri)
            startActivityForResult(cameraIntent, CAMERA_IMAGE_REQUEST_CODE)

        }
    }

    /**
     * Resolves a content URI to a file path by reading the MediaStore DATA column of the first row
     * the query returns.
     */
    fun getRealPathFromURI(context: Context, contentUri: Uri): String {
        var cursor: Cursor? = null
        try {
            val proj = arrayOf(MediaStore.Images.Media.DATA)
            cursor = context.contentResolver.query(contentUri, proj, null, null, null)
            val column_index = cursor!!.getColumnIndexOrThrow(MediaStore.Images.Media.DATA)
            cursor.moveToFirst()
            val result = cursor.getString(column_index)
            cursor.close()
            return result
        } catch (e: Exception) {
            e.printStackTrace()
            val result = cursor!!.getString(0)
            cursor.close()
            return result
        } finally {
            // Runs on every exit from the try, including after the earlier close calls.
            cursor?.close()
        }
    }

    companion object {
        /**
         * These request codes tell gallery results apart from camera results in onActivityResult.
         */
        val PICKFILE_IMAGE_REQUEST_CODE = 100
        private val CAMERA_IMAGE_REQUEST_CODE = 200
    }
}
