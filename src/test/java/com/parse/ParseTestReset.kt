package com.parse

/** Clears the Parse SDK's static state so that each Robolectric test application starts it anew. */
object ParseTestReset {
    fun reset() {
        val queue = Parse.eventuallyQueue
        if (queue != null) {
            queue.pause()
            try { queue.onDestroy() } catch (e: Exception) { }
        }
        Parse.eventuallyQueue = null
        ParseCorePlugins.getInstance().reset()
        ParsePlugins.reset()
    }
}
