/*
 * Shows a swipeable pager of center-cropped images, one per string in data, loaded through the
 * application's shared image loader. Each page's ImageView is itself the key object, so
 * isViewFromObject compares by identity and destroyItem just removes it. Tapping a page opens
 * ImageViewer with that string under "imageURL".
 */
package com.obtero.istibdel.adapter

import android.content.Context
import android.content.Intent
import android.support.v4.view.PagerAdapter
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView

import com.obtero.istibdel.IstibdelApplication
import com.obtero.istibdel.activity.ImageViewer

class GalleryPagerAdapter (context: Context,private var data :List<String>):PagerAdapter(){
    /**
     * The page count comes from this counter rather than from data, so addItem and removeItem
     * change how many pages show without touching the list.
     */
    private var mSize = data.size
    private var context: Context? = context
    override fun getCount(): Int {
        return mSize
    }

    override fun destroyItem(view: ViewGroup, position: Int, `object`: Any) {
        view.removeView(`object` as View)
    }

    override fun instantiateItem(view: ViewGroup, position: Int): Any {
        val imageView = ImageView(view.context)

        imageView.scaleType = ImageView.ScaleType.CENTER_CROP

        IstibdelApplication.imageLoader?.displayImage(data[position], imageView, IstibdelApplication.optionsPost)

        imageView.setOnClickListener {
            val intent = Intent(context, ImageViewer::class.java)
            intent.putExtra("imageURL", data[position])
            context!!.startActivity(intent)

        }


        view.addView(imageView, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
        return imageView
    }

    fun addItem() {
        mSize++
        notifyDataSetChanged()
    }

    fun removeItem() {
        mSize--
        mSize = if (mSize < 0) 0 else mSize
        notifyDataSetChanged()
    }

    override fun isViewFromObject(view: View, `object`: Any): Boolean {
        return view === `object`
    }
}
