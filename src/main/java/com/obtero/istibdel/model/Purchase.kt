/*
 * Typed wrapper around the Parse "Purchase" class that records who bought an Annonce from whom, at
 * what price and in what quantity. Like Exchange, its annonce getter casts to non-null Annonce, so
 * a missing pointer throws despite the nullable type.
 */
package com.obtero.istibdel.model

import com.parse.ParseClassName
import com.parse.ParseObject

@ParseClassName("Purchase")
class Purchase : ParseObject() {
     var purchaser: User
        get() = getParseUser("purchaser") as User
        set(value) { put("purchaser", value)}

     var vendor: User
        get() = getParseUser("vendor") as User
        set(value) { put("vendor", value)}

     var annonce: Annonce?
        get() = getParseObject("annonce") as Annonce
        set(value) { put("annonce", value)}

     var price: Number
        get() = getNumber("price")
        set(value) { put("price", value)}

     var quantity: Number
        get() = getNumber("quantity")
        set(value) { put("quantity", value)}

       /**
        * Fixed text is concatenated on both sides of price, so the number appears between the two
        * labels.
        */
       fun getFullPrice(): String{
           return " ريال" + price + "  شراء المنتج ب "
       }
}
