/*
 * An activity that edits an existing Annonce received through its intent and saves it back to
 * Parse. onCreate loads the annonce and seeds listPickedImage with its stored image URLs, which
 * ListCaptureAdapter displays. initView fills the text fields and initAction wires the clicks.
 * Camera and place-picker results arrive in onActivityResult and change listPickedImage or
 * annonce.location. submit validates the form, saves the annonce, uploads local images built by
 * getParseFile while nbFiles counts finished uploads, then saves again and opens
 * AnnonceDetailsActivity.
 */
package com.obtero.istibdel.activity

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.media.ExifInterface
import android.net.Uri
import android.os.Bundle
import android.os.Handler
import android.provider.MediaStore
import android.support.v7.app.AppCompatActivity
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.util.Log
import android.view.animation.AnimationUtils
import android.webkit.URLUtil
import android.widget.ImageView
import android.widget.TextView
import android.widget.Toast

import com.bumptech.glide.load.resource.bitmap.TransformationUtils
import com.google.android.gms.location.places.ui.PlacePicker
import com.obtero.istibdel.R
import com.obtero.istibdel.adapter.ListCaptureAdapter
import com.obtero.istibdel.dialog.LoaderDialog
import com.obtero.istibdel.model.Annonce
import com.parse.ParseException
import com.parse.ParseFile
import com.parse.ParseGeoPoint

import java.io.ByteArrayOutputStream
import java.util.Date

import kotlinx.android.synthetic.main.activity_edit_annonce.*
import uk.co.chrisjenx.calligraphy.CalligraphyContextWrapper

class EditAnnonceActivity : AppCompatActivity() {

    val TAG = "AddAnnonceFragment"
    /**
     * Request codes that onActivityResult compares against to tell a place-picker result from a
     * capture result.
     */
    val REQUEST_PLACE_PICKER = 111
    private val CAPTURE_MEDIA = 368

    var annonce: Annonce = Annonce()

    /**
     * Holds both network URLs of images already stored and local paths of new captures, and submit
     * tells them apart with URLUtil.isNetworkUrl. The adapter is given this same list, so
     * appending to it and calling notifyDataSetChanged refreshes the view.
     */
    var listPickedImage: ArrayList<String> = arrayListOf()
    var imagePickedAdapter: ListCaptureAdapter? = null
    /**
     * Handed to ListCaptureAdapter as its limit; nothing in this class checks the list size
     * against it.
     */
    val maxPickedImage = 5
    var rvImagePicked: RecyclerView? = null
    companion object {
        /**
         * Counts successful image uploads during one submit. It lives in the companion object, so
         * all instances share it, and submit resets it to 0 before each save.
         */
        var nbFiles = 0
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_edit_annonce)

        // The caller must put a parcelable "annonce" extra; if it is absent, casting null to the
        // non-null Annonce throws and onCreate fails.
        annonce = intent.getParcelableExtra("annonce") as Annonce
        rvImagePicked = findViewById<RecyclerView>(R.id.rv_image_picked)

        if (annonce.images != null) {
            listPickedImage.addAll(annonce.images!!)
        }

        rvImagePicked?.layoutManager = LinearLayoutManager(this, LinearLayoutManager.HORIZONTAL, false)
        rvImagePicked?.setItemViewCacheSize(20)
        imagePickedAdapter = ListCaptureAdapter(this, this, listPickedImage, maxPickedImage)
        rvImagePicked?.adapter = imagePickedAdapter


        // isExchange starts as true on every open, whatever the loaded annonce held; after that,
        // only the tv_purshase and tv_nopurshase clicks change it.
        annonce.isExchange = true

        initView()
        initAction()
    }

    override fun attachBaseContext(newBase: Context) {
        super.attachBaseContext(CalligraphyContextWrapper.wrap(newBase))
    }

    fun initAction(){
        findViewById<ImageView>(R.id.iv_back).setOnClickListener {
            onBackPressed()
        }

        // The two toggles work as a pair: each sets isExchange and swaps the selection, text
        // colour and background of both views, so only one of them looks selected.
        findViewById<TextView>(R.id.tv_purshase).setOnClickListener {
            annonce.isExchange = true
            tv_purshase.isSelected = true
            tv_nopurshase.isSelected = false
            tv_purshase.setTextColor(resources.getColor(R.color.colorWhite))
            tv_nopurshase.setTextColor(resources.getColor(R.color.colorPrimary))
            tv_purshase.setBackgroundResource(R.drawable.bg_rounded_primary)
            tv_nopurshase.setBackgroundResource(R.drawable.bg_rounded_grey)
        }

        findViewById<TextView>(R.id.tv_nopurshase).setOnClickListener {
            annonce.isExchange = false
            tv_purshase.isSelected = false
            tv_nopurshase.isSelected = true
            tv_purshase.setTextColor(resources.getColor(R.color.colorPrimary))
            tv_nopurshase.setTextColor(resources.getColor(R.color.colorWhite))
            tv_purshase.setBackgroundResource(R.drawable.bg_rounded_grey)
            tv_nopurshase.setBackgroundResource(R.drawable.bg_rounded_primary)
        }
        findViewById<TextView>(R.id.et_location).setOnClickListener {
            var builder = PlacePicker.IntentBuilder()
            startActivityForResult(builder.build(this), REQUEST_PLACE_PICKER)
            // Disabling the view for 2000 ms keeps a quick second tap from launching another
            // picker while the first one opens.
            it.isEnabled = false
            Handler().postDelayed({
                it.isEnabled = true
            }, 2000)
        }

        findViewById<TextView>(R.id.tv_submit).setOnClickListener {
            submit()
        }

    }



    override
    fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        try {
            Log.d(TAG, "onActivityResult")
            // A capture result carries a string list of file paths under the sandriosCamera key,
            // and those paths are appended after the existing images.
            if (requestCode == CAPTURE_MEDIA) {
                if (resultCode == Activity.RESULT_OK) {
                    Log.e("ListCaptureMedia", "" + data!!.getStringArrayListExtra("com.sandrios.sandriosCamera.camera_video_file_path"))
                    listPickedImage.addAll(data!!.getStringArrayListExtra("com.sandrios.sandriosCamera.camera_video_file_path"))
                    imagePickedAdapter?.notifyDataSetChanged()
                }
            }
            if (requestCode == REQUEST_PLACE_PICKER) {
                if (resultCode == Activity.RESULT_OK) {
                    // The place name becomes both adresse and the field text, and its latitude and
                    // longitude go into a fresh ParseGeoPoint that submit later requires.
                    val place = PlacePicker.getPlace(data, this)

                    annonce.adresse = place.name.toString()
                    annonce.location = ParseGeoPoint()
                    annonce.location?.setLatitude(place.latLng.latitude)
                    annonce.location?.setLongitude(place.latLng.longitude)
                    findViewById<TextView>(R.id.et_location).setText(place.name.toString())
                }
            }
        } catch (e: Exception) {
            // Any failure here, such as null data hitting the !! operator, is only printed, and
            // the form stays as it was.
            e.printStackTrace()
        }
    }


    /**
     * Checks run in a fixed order: at least one image, then title, price, location text,
     * description and geo location. The first empty field shakes, takes focus and ends the call,
     * so later values are not copied into annonce.
     */
    fun submit(){
        val shake = AnimationUtils.loadAnimation(this, R.anim.shake)
        if (listPickedImage.isNotEmpty()) {
            if (et_title.text.length == 0) {
                et_title.startAnimation(shake)
                et_title.requestFocus()
                return
            } else annonce.name = et_title.text.toString()

            if (et_price.text.length == 0) {
                rl_price.startAnimation(shake)
                et_price.requestFocus()
                return
            } else {
                // Only emptiness is checked, so text such as "12a" passes and stores a null price,
                // while "12.5" stores 12.5.
                annonce.price = et_price.text.toString().toDoubleOrNull()
            }

            if (et_location.text.length == 0) {
                rl_location.startAnimation(shake)
                et_location.requestFocus()
                return
            }
            if (et_description.text.length == 0) {
                et_description.startAnimation(shake)
                et_description.requestFocus()
                return
            }
            // The location field can hold text copied from adresse by initView while location is
            // still null, so the geo point is checked on its own.
            if (annonce.location == null) {
                rl_location.startAnimation(shake)
                et_location.requestFocus()
                return
            } else annonce.description = et_description.text.toString()


            // The loader cannot be cancelled by the user and stays open until one of the save
            // callbacks below dismisses it.
            var dialog = LoaderDialog(this, resources.getString(R.string.pleaseWait))
            dialog.setCancelable(false)
            dialog.show()

            val parseFiles = ArrayList<ParseFile>()
            nbFiles = 0
            // The annonce is saved first, with its stored images; only after that succeeds are
            // images re-added and uploaded, and the annonce is saved a second time with the final
            // image URLs.
            annonce.saveInBackground {e: ParseException? ->
                if (e == null) {
                    // The images array is cleared and rebuilt from listPickedImage. Kept URLs go
                    // in by addUnique, so a repeated URL is stored once.
                    annonce.images = arrayListOf()
                    for (path in listPickedImage) {
                        // A network URL is an image already stored remotely and is kept as is. Any
                        // other path is a local file to be scaled, compressed and uploaded.
                        if(URLUtil.isNetworkUrl(path)) {
                            annonce.addUnique("images", path)
                        }else {
                            val myfile = getParseFile(path)
                            if (myfile != null) parseFiles.add(myfile)
                            else {
                                // A local path that getParseFile cannot read yields null and
                                // stops the save. The loader is dismissed and an error shown.
                                dialog.dismiss()
                                Toast.makeText(this, R.string.connectionError, Toast.LENGTH_SHORT).show()
                                return@saveInBackground
                            }
                        }
                    }

                    // With no local files to upload, a single further save stores the rebuilt URL
                    // list and opens the details screen.
                    if (parseFiles.isEmpty())
                        annonce.saveInBackground {e: ParseException? ->
                            dialog.dismiss()
                            if (e == null) {
                                val intent = Intent(this, AnnonceDetailsActivity::class.java)
                                intent.putExtra("annonce",annonce)
                                startActivity(intent)
                                finish()
                            } else {
                                Toast.makeText(this, getString(R.string.connectionError), Toast.LENGTH_SHORT).show()
                                Log.e(TAG, e.message)
                            }
                        }
                    else {
                        // Uploads run concurrently. Each success increments nbFiles and adds its
                        // URL, and the upload that brings nbFiles up to parseFiles.size starts the
                        // final save. For example, with three local files the third completed
                        // upload triggers it. If any upload fails, the count never reaches the
                        // size and the final save does not run. New URLs are added in the order
                        // the uploads finish.
                        for (myFile in parseFiles)
                            myFile.saveInBackground { e: ParseException? ->
                                if (e == null) {
                                    nbFiles++
                                    Log.d(TAG, "fileUrl = " + myFile.url)
                                    annonce.addUnique("images", myFile.url)
                                    if (nbFiles == parseFiles.size)
                                        annonce.saveInBackground { e1: ParseException? ->
                                            dialog.dismiss()
                                            if (e1 == null){
                                                val intent = Intent(this, AnnonceDetailsActivity::class.java)
                                                intent.putExtra("annonce",annonce)
                                                startActivity(intent)
                                            }
                                            else {
                                                Toast.makeText(this, getString(R.string.connectionError), Toast.LENGTH_SHORT).show()
                                                Log.e(TAG, e1.message)
                                            }
                                        }
                                } else {
                                    dialog.dismiss()
                                    Toast.makeText(this, R.string.connectionError, Toast.LENGTH_SHORT).show()
                                    Log.e(TAG, e.message)
                                }
                            }
                    }

                } else {
                    dialog.dismiss()
                    Toast.makeText(this, getString(R.string.connectionError), Toast.LENGTH_SHORT).show()
                }
            }

        } else {
            // With no images picked, the image list shakes and a toast asks for a picture; nothing
            // is saved.
            rv_image_picked.startAnimation(shake)
            rv_image_picked.requestFocus()
            Toast.makeText(this, getString(R.string.pickPicture), Toast.LENGTH_SHORT).show()
        }
    }



    /**
     * Decodes the image through MediaStore, scales it, rotates it to match its EXIF orientation
     * and compresses it to JPEG at quality 50. Any exception, from decoding, reading EXIF or a
     * null path, is logged and yields null, which makes submit stop.
     */
    fun getParseFile(paths: String?): ParseFile? {
        try {
            val    bitmap = MediaStore.Images.Media.getBitmap(contentResolver, Uri.parse(paths))
            val ratio = bitmap.width.toFloat() / bitmap.height
            // Scale so that the longer side is 600 px, keeping the aspect ratio
            var height = 600
            val width: Int
            // Example: 1200x800 gives ratio 1.5, so width is 600 and height is 400. 800x1200 gives
            // ratio about 0.667, so height stays 600 and width is 400. A square image takes the
            // else branch and becomes 600x600.
            if (ratio > 1) {
                width = 600
                height = (width / ratio).toInt()
            } else {
                width = (height * ratio).toInt()
            }
            var bitmap1 = Bitmap.createScaledBitmap(bitmap, width, height, true)
            // Path is a "file://" URI; skip the scheme to read the EXIF data
            val exif = ExifInterface(paths!!.substring(7, paths.length))
            val orientation = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_UNDEFINED)
            when (orientation) {
                // Rotation is applied to the already scaled bitmap. Orientations other than these
                // three, including flips and undefined, leave it unrotated.
                ExifInterface.ORIENTATION_ROTATE_90 -> bitmap1 = TransformationUtils.rotateImage(bitmap1, 90)
                ExifInterface.ORIENTATION_ROTATE_180 -> bitmap1 = TransformationUtils.rotateImage(bitmap1, 180)
                ExifInterface.ORIENTATION_ROTATE_270 -> bitmap1 = TransformationUtils.rotateImage(bitmap1, 270)
            }
            val bytearrayoutputstream = ByteArrayOutputStream()
            bitmap1.compress(Bitmap.CompressFormat.JPEG, 50, bytearrayoutputstream)
            // The file is named with the current time in milliseconds, so two files built in the
            // same millisecond get the same name.
            return  ParseFile("" + Date().time, bytearrayoutputstream.toByteArray(), "image/jpeg")
        } catch (e: Exception) {
            Log.e(TAG, e.message)
        }
        return null
    }


    fun initView(){
        et_title.setText(annonce.name)
        et_price.setText(annonce.price.toString())
        et_description.setText(annonce.description)
        et_location.setText(annonce.adresse)
        // Refreshes the adapter so the image URLs copied into listPickedImage in onCreate are
        // displayed.
        imagePickedAdapter?.notifyDataSetChanged()
    }

}
