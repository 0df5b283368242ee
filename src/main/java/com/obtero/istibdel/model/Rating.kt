/*
 * Typed wrapper around the Parse "Rating" class holding a review text and a numeric rate that
 * user_id gives to user_id_to.
 */
package com.obtero.istibdel.model

import com.parse.ParseClassName
import com.parse.ParseObject

@ParseClassName("Rating")
class Rating : ParseObject() {

     var review: String
         get() = getString("review")
         set(value) { put("review", value)}

     /**
      * This is nullable because getNumber returns null when the rate was never set.
      */
     var rate: Number?
        get() = getNumber("rate")
        set(value) { put("rate", value)}

     var user_id: User
        get() = getParseUser("user_id") as User
        set(value) { put("user_id", value)}

     var user_id_to: User
        get() = getParseUser("user_id_to") as User
        set(value) { put("user_id_to", value)}

    override fun equals(other: Any?): Boolean {
        if (other is Annonce)
        {
            // the comparison result is not used; equality is decided by ParseObject
            other.objectId == objectId
        }
        return super.equals(other)
    }
}
