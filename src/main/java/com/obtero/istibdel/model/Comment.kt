/*
 * Typed wrapper around the Parse "Comment" class that links a text message and its author to the
 * Annonce it belongs to, with quantity, price and two boolean flags carried on the same record.
 */
package com.obtero.istibdel.model

import com.parse.ParseClassName
import com.parse.ParseObject

@ParseClassName("Comment")
class Comment: ParseObject() {
    var content: String
        get() = getString("content")
        set(value) { put("content", value)}

    var quantity: Int
        get() = getInt("quantity")
        set(value) { put("quantity", value)}

    var price: Int
        get() = getInt("price")
        set(value) { put("price", value)}

    var confirmPurchase: Boolean
        get() = getBoolean("confirmPurchase")
        set(value) { put("confirmPurchase", value)}

    var productPurchase: Boolean
        get() = getBoolean("productPurchase")
        set(value) { put("productPurchase", value)}

    var annonce: Annonce
        get() = getParseObject("annonce") as Annonce
        set(value) { put("annonce", value)}

    /**
     * This reads through the generic get with a cast instead of getParseUser, so a missing author
     * fails the non-null cast.
     */
    var author: User
        get() = get("author") as User
        set(value) { put("author", value)}
}
