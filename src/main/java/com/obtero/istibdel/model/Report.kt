/*
 * Typed accessors for the Report Parse class. The getters cast, so reading user or annonce while
 * it is unset throws instead of returning null.
 */
package com.obtero.istibdel.model

import com.parse.ParseClassName
import com.parse.ParseObject

@ParseClassName("Report")
class Report : ParseObject() {
    var user: User
        get() = getParseUser("user") as User
        set(value) { put("user", value)}

    var annonce: Annonce
        get() = getParseObject("annonce") as Annonce
        set(value) { put("annonce", value)}

    var message: String
        get() = getString("message")
        set(value) { put("message", value)}
}
