package com.obtero.istibdel

import android.app.Activity
import android.content.Intent
import android.os.Looper
import org.json.JSONObject
import org.robolectric.Shadows.shadowOf
import java.net.HttpURLConnection
import java.net.URL
import java.time.Duration

/** Runs the main looper (Parse callbacks arrive there) until the condition holds. */
fun until(timeoutMs: Long = 20000, cond: () -> Boolean) {
    val end = System.currentTimeMillis() + timeoutMs
    while (!cond()) {
        if (System.currentTimeMillis() > end) throw AssertionError("timed out")
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50))
        Thread.sleep(10)
    }
}

/** Waits for the activity to start another one, and returns that intent. */
fun nextStarted(activity: Activity): Intent {
    var intent: Intent? = null
    until { intent = shadowOf(activity).nextStartedActivity; intent != null }
    return intent!!
}

/** Calls the local Parse Server's REST API with the master key (allowed from loopback only). */
fun rest(method: String, path: String, body: JSONObject? = null): JSONObject {
    val c = URL("http://127.0.0.1:1337/parse/$path").openConnection() as HttpURLConnection
    c.requestMethod = method
    c.setRequestProperty("X-Parse-Application-Id", "istibdel")
    c.setRequestProperty("X-Parse-Master-Key", "istibdel-master")
    c.setRequestProperty("Content-Type", "application/json")
    if (body != null) { c.doOutput = true; c.outputStream.use { it.write(body.toString().toByteArray()) } }
    val stream = if (c.responseCode < 400) c.inputStream else c.errorStream
    return JSONObject(stream.bufferedReader().readText())
}

/** A new user whose username and password are both a fresh phone number; returns that number. */
fun newUser(fields: JSONObject = JSONObject()): String {
    val phone = "+966" + (500000000 + (Math.random() * 99999999).toLong())
    rest("POST", "users", fields.put("username", phone).put("password", phone).put("pseudo", "p$phone"))
    return phone
}

fun pointer(className: String, id: String) = JSONObject().put("__type", "Pointer").put("className", className).put("objectId", id)
