/*
 * onMeasure and onLayout walk the visible children with the same line-breaking rule, first to size
 * the view and then to place the children, so a change to wrapping must be made in both. Children
 * get no margins or spacing, and GONE children take no room.
 */
package com.obtero.istibdel.view

import android.content.Context
import android.util.AttributeSet
import android.view.View
import android.view.ViewGroup

/**
 * Lays its children out left to right, starting a new line when the next one does not fit.
 */
class FlowLayout(context: Context, attrs: AttributeSet?) : ViewGroup(context, attrs) {

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        val maxWidth = MeasureSpec.getSize(widthMeasureSpec) - paddingLeft - paddingRight
        var x = 0
        var y = 0
        var lineHeight = 0
        var width = 0
        for (i in 0 until childCount) {
            val child = getChildAt(i)
            if (child.visibility == View.GONE) continue
            measureChild(child, widthMeasureSpec, heightMeasureSpec)
            // A child wider than the line still goes alone on a fresh line, because wrapping
            // requires x > 0. With maxWidth 100 and widths 60, 50 and 30, the first line holds 60
            // and the second holds 50 and 30 (80).
            if (x > 0 && x + child.measuredWidth > maxWidth) {
                x = 0
                y += lineHeight
                lineHeight = 0
            }
            x += child.measuredWidth
            width = Math.max(width, x)
            lineHeight = Math.max(lineHeight, child.measuredHeight)
        }
        setMeasuredDimension(resolveSize(width + paddingLeft + paddingRight, widthMeasureSpec),
                resolveSize(y + lineHeight + paddingTop + paddingBottom, heightMeasureSpec))
    }

    override fun onLayout(changed: Boolean, l: Int, t: Int, r: Int, b: Int) {
        val maxRight = r - l - paddingRight
        var x = paddingLeft
        var y = paddingTop
        var lineHeight = 0
        for (i in 0 until childCount) {
            val child = getChildAt(i)
            if (child.visibility == View.GONE) continue
            if (x > paddingLeft && x + child.measuredWidth > maxRight) {
                x = paddingLeft
                y += lineHeight
                lineHeight = 0
            }
            // Positions are in this view's own coordinates, starting inside the top and left
            // padding.
            child.layout(x, y, x + child.measuredWidth, y + child.measuredHeight)
            x += child.measuredWidth
            lineHeight = Math.max(lineHeight, child.measuredHeight)
        }
    }
}
