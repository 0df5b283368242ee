/*
 * Typed wrapper around the Parse "Category" class, where parent points to another Category to form
 * a hierarchy. The annonces list is held only in memory and is never read from or written to the
 * record.
 */
package com.obtero.istibdel.model

import com.parse.ParseClassName
import com.parse.ParseObject

@ParseClassName("Category")
class Category : ParseObject() {

    var name: String
        get() = getString("name")
        set(value) { put("name", value)}

    var parent: Category?
        get() = getParseObject("parent") as Category?
        set(value) { put("parent", value)}

    var annonces: List<Annonce?>? = null

    var thumbnail: String?
        get() = getString("thumbnail")
        set(value) { put("thumbnail", value)}

    var isHidden: Boolean
        get() = getBoolean("isHidden")
        set(value) { put("isHidden", value)}

    /**
     * getInt yields 0 when the field is absent, and annonceCount behaves the same way.
     */
    var range: Int
        get() = getInt("range")
        set(value) { put("range", value)}

    var icon: String?
        get() = getString("icon")
        set(value) { put("icon", value)}

    var annonceCount: Int
        get() = getInt("annonceCount")
        set(value) {
            put("annonceCount", value)
        }
}
