/*
 * In-memory record that combines one purchase or exchange with its parties, announcement, price
 * and quantity, plus a check on the current user's role in it.
 */
package com.obtero.istibdel.model

import com.parse.ParseUser
import java.util.Date

class Notif(
     var purchase: Purchase?,
     var createdAt: Date,
     var purchaser: User,
     var vendor:User,
     var annonce: Annonce,
     var price: String,
     var unitPrice: Int,
     var quantite: Int,
     var exchangeAnnonce: Annonce?,
     var isExchange: Boolean ) {


    /**
     * Returns true when the announcement author is the logged-in user, and any exception, such as
     * having no current user, also yields true.
     */
    fun isPurshase(): Boolean {
        var isPurshase: Boolean
        try {
            isPurshase = annonce.author.objectId.equals(ParseUser.getCurrentUser().objectId)
        } catch (e: Exception) {
            isPurshase = true
        }
        return isPurshase
    }
}
