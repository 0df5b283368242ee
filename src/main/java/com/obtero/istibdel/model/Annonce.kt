/*
 * Maps a Parse "Annonce" record onto typed Kotlin properties, each reading or writing one named
 * field of the underlying ParseObject, so changes stay local until the object is saved through
 * Parse. Related records such as Category, User, Purchase, Exchange and Report are stored as
 * pointers or lists and cast back to these subclasses when read. Only currency and fullprice()
 * live purely on the client and are never stored in the record.
 */
package com.obtero.istibdel.model

import com.parse.ParseClassName
import com.parse.ParseGeoPoint
import com.parse.ParseObject

@ParseClassName("Annonce")
class Annonce: ParseObject() {
     var name: String
        get() = getString("name")
        set(value) { put("name", value)}

     /**
      * The property name differs from the stored key annonceDescription, and queries filter on the
      * stored key.
      */
     var description: String
        get() = getString("annonceDescription")
        set(value) { put("annonceDescription", value)}

     var price: Number?
        get() = getNumber("price")
        set(value) { put("price", value)}

     var viewCount: Int
        get() = getInt("viewCount")
        set(value) { put("viewCount", value)}

     var remainingQuantity: Int
        get() = getInt("remainingQuantity")
        set(value) { put("remainingQuantity", value)}

     var quantity: Int
        get() = getInt("quantity")
        set(value) { put("quantity", value)}

     var purchases: MutableList<Purchase>?
        get() = getList("purchases")
        set(value) { put("purchases", value)}

     /**
      * Casting to the non-null User throws when the pointer is absent, and category and
      * categoryParent behave the same way.
      */
     var author: User
        get() = getParseUser("author") as User
        set(value) { put("author", value)}

     var isExchange: Boolean
        get() = getBoolean("isExchange")
        set(value) { put("isExchange", value)}

     var adresse: String?
        get() = getString("adresse")
        set(value) { put("adresse", value)}

     var status: String?
        get() = getString("status")
        set(value) { put("status", value)}


     var location: ParseGeoPoint?
        get() = getParseGeoPoint("location")
        set(value) { put("location", value)}

     var category: Category
        get() = getParseObject("category") as Category
        set(value) { put("category", value)}

     var categoryParent: Category
        get() = getParseObject("categoryParent") as Category
        set(value) { put("categoryParent", value)}

     var tags: MutableList<String>?
        get() = getList("tags")
        set(value) { put("tags", value)}

     var reports: MutableList<Report>?
        get() = getList("reports")
        set(value) { put("reports", value)}

     /**
      * The cast succeeds only when the list that Parse returns is an ArrayList instance.
      */
     var images: ArrayList<String>?
        get() = getList<String>("images") as ArrayList<String>?
        set(value) { put("images", value)}

     var exchangedAnnonce: MutableList<Annonce>?
        get() = getList("exchangedAnnonce")
        set(value) { put("exchangedAnnonce", value)}

     var exchange: Exchange?
        get() = getParseObject("exchange") as Exchange?
        set(value) { put("exchange", value)}

     var purchase: Purchase?
        get() = getParseObject("purchase") as Purchase?
        set(value) { put("purchase", value)}

     var country: String?
        get() = getString("country")
        set(value) { put("country", value)}

     var locality: String?
        get() = getString("locality")
        set(value) { put("locality", value)}

     /**
      * This is a plain Kotlin field with a fixed default label, so it is neither saved nor fetched
      * with the record.
      */
     var currency = "ريال"

     /**
      * It joins price and currency with one space, so a price of 50 gives "50" followed by the
      * label, and a missing price prints as null.
      */
     fun fullprice(): CharSequence? {
        return "$price $currency"
    }

     /**
      * getBoolean returns a primitive, so a missing field reads as false and never as null,
      * despite the nullable type.
      */
     var isArchived: Boolean?
        get() = getBoolean("isArchived")
        set(value) { put("isArchived", value)}

    override fun equals(other: Any?): Boolean {
        if (other is Annonce)
        {
            // the comparison result is not used; equality is decided by ParseObject
            other.objectId == objectId
        }
        return super.equals(other)
    }
}
