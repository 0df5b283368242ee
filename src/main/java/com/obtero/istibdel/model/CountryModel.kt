/*
 * Plain in-memory holder for one country's names, flag images and codes, with every field
 * nullable.
 */
package com.obtero.istibdel.model

class CountryModel (
    var id: String?,
    var nameAR: String?,
    var nameEN: String?,
    var flag_32: String?,
    var flag_128: String?,
    var codeISO2l: String?,
    var codeISO3l: String?,
    var codeISD: String?
) {
}
