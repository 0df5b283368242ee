/*
 * Lists picked or captured images so the user can delete them, with a header row at position 0
 * that opens the camera picker. Entries in data are either remote addresses, loaded through the
 * shared image loader, or file-scheme paths that are decoded and rotated by their EXIF
 * orientation. Every adapter position above 0 maps to data[position - 1], so getItemCount adds one
 * for the header and the delete handler subtracts one.
 */
package com.obtero.istibdel.adapter

import android.app.Activity
import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Typeface
import android.media.ExifInterface
import android.net.Uri
import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView

import com.bumptech.glide.load.resource.bitmap.TransformationUtils
import com.obtero.istibdel.IstibdelApplication
import com.obtero.istibdel.R
import com.sandrios.sandriosCamera.internal.SandriosCamera

import java.io.File

class ListCaptureAdapter(context: Context, activity: Activity, val data: ArrayList<String>, maxSize: Int) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    internal var context: Context = context; internal var activity: Activity = activity

    /**
     * Request code passed to the camera launcher together with activity.
     */
    internal val CAPTURE_MEDIA = 368
    private var avatarBitmap: Bitmap? = null
    private var imageUri: Uri? = null
    internal var inflater: LayoutInflater; internal var maxSize: Int = maxSize;
    var type = Typeface.createFromAsset(context.assets, "fonts/agcregular.ttf");

    init {
        inflater = LayoutInflater.from(context);
    }


    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        // getItemViewType returns the position itself, so only position 0 gets type 0 and the
        // header layout, and every other position inflates the image row.
        if (viewType == 0) {
            val view = inflater.inflate(R.layout.item_image_picked_header, parent, false);

            return Header(view);
        } else {
            val view = inflater.inflate(R.layout.item_image_picked, parent, false);
            return MViewHolder(view);

        }

    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        // The header binds nothing here, because its click handler is set once when the Header
        // holder is created.
        if (position != 0) {
            val item = data.get(position - 1)
            holder as MViewHolder
            // The check on the first letter ignores case. Anything starting with h or H goes to
            // the image loader as an address, and everything else is treated as a local file.
            if (item.startsWith("h", true)) {
                IstibdelApplication.imageLoader?.displayImage(item, holder.ivImage)
            } else {

                // drop the "file://" prefix
                val path = item.substring(7, item.length)
                val imageFile = File(path)
                // If the file is missing, the bitmap update is skipped entirely.
                if (imageFile.exists()) {
                    var bitmap = BitmapFactory.decodeFile(imageFile.absolutePath)
                    val exif = ExifInterface(path)
                    val orientation = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_UNDEFINED)
                    // Only the 90, 180 and 270 degree orientations are corrected. Undefined,
                    // normal and mirrored values leave the decoded bitmap as it is.
                    when (orientation) {
                        ExifInterface.ORIENTATION_ROTATE_180 -> bitmap = TransformationUtils.rotateImage(bitmap, 180)
                        ExifInterface.ORIENTATION_ROTATE_90 -> bitmap = TransformationUtils.rotateImage(bitmap, 90)
                        ExifInterface.ORIENTATION_ROTATE_270 -> bitmap = TransformationUtils.rotateImage(bitmap, 270)
                    }
                    holder.ivImage.setImageBitmap(bitmap)
                }

            }
            // The position is read at click time, and the click removes that image's entry from
            // data.
            holder.ivDelete.setOnClickListener {
                val position = holder.adapterPosition
                // Position 0 is the header, so tapping delete on adapter position 3 removes
                // data[2].
                data.removeAt(position - 1)
                notifyItemRemoved(position);
                // Rebinds the rows from the removed position onward so they show their shifted
                // entries.
                notifyItemRangeChanged(position, data.size);
            }

        }


    }


    override fun getItemCount(): Int {
        return data.size + 1

    }

    override fun getItemViewType(position: Int): Int {
        return position;
    }

    inner class MViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        var ivImage: ImageView; var ivDelete: ImageView;

        init {
            ivImage = itemView.findViewById(R.id.iv_image);
            ivDelete = itemView.findViewById(R.id.iv_delete)
        }
    }

    inner class Header(itemView: View) : RecyclerView.ViewHolder(itemView) {
        var tvAdd: TextView; var ivAdd: ImageView
        init {
            ivAdd = itemView.findViewById(R.id.iv_add_pic);
            tvAdd = itemView.findViewById(R.id.tv_add_pic);
            tvAdd.typeface = type
            // The picker's limit is the room left under maxSize, recomputed on each tap from the
            // current size of data.
            ivAdd.setOnClickListener {
                SandriosCamera(activity, CAPTURE_MEDIA)
                        .setShowPicker(true)
                        .setVideoFileSize(20)
                        .setMediaAction(101)
                        .setMaxPic(maxSize - data.size)
                        .setNbPic(0)
                        .enableImageCropping(false)
                        .launchCamera()
            }

        }
    }


}
