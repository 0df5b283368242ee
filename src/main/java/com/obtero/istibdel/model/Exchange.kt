/*
 * Typed wrapper around the Parse "Exchange" class that ties a purchaser and a vendor to the
 * offered Annonce and to the Annonce given in return.
 */
package com.obtero.istibdel.model

import com.parse.ParseClassName
import com.parse.ParseObject

@ParseClassName("Exchange")
class Exchange : ParseObject() {
     var purchaser: User
        get() = getParseUser("purchaser") as User
        set(value) { put("purchaser", value)}

     var vendor: User
        get() = getParseUser("vendor") as User
        set(value) { put("vendor", value)}

     /**
      * Although the type is nullable, the getter casts to non-null Annonce, so a missing pointer
      * throws instead of returning null, and exchangeAnnonce does the same.
      */
     var annonce: Annonce?
        get() = getParseObject("annonce") as Annonce
        set(value) { put("annonce", value)}

     var exchangeAnnonce: Annonce?
        get() = getParseObject("exchangeAnnonce") as Annonce
        set(value) { put("exchangeAnnonce", value)}
}
