/*
 * Typed accessors over the _User class, registered in IstibdelApplication so that users come back
 * as this type. getCredit returns the stored Number, or null when unset. isBlocked and getBlocked
 * read the same column, which reads as false when unset.
 */
package com.obtero.istibdel.model;

import com.parse.ParseClassName;
import com.parse.ParseUser;

@ParseClassName("_User")
public class User extends ParseUser {
    public String getPseudo() { return getString("pseudo"); }
    public void setPseudo(String value) { put("pseudo", value); }

    public String getFullName() { return getString("fullName"); }
    public void setFullName(String value) { put("fullName", value); }

    public String getAdresse() { return getString("adresse"); }
    public void setAdresse(String value) { put("adresse", value); }

    public String getAvatar() { return getString("avatar"); }
    public void setAvatar(String value) { put("avatar", value); }

    public Number getCredit() { return getNumber("credit"); }
    public void setCredit(Number value) { put("credit", value); }

    public boolean isBlocked() { return getBoolean("blocked"); }
    public boolean getBlocked() { return getBoolean("blocked"); }
    public void setBlocked(boolean value) { put("blocked", value); }
}
