/*
 * A typed accessor for the title column of the Parse Tag class.
 */
package com.obtero.istibdel.model

import com.parse.ParseClassName
import com.parse.ParseObject

@ParseClassName("Tag")
class Tag : ParseObject() {
    var title: String
        get() = getString("title")
        set(value) { put("title", value)}
}
