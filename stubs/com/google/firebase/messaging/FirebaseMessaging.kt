// Stand-in for the push service's FirebaseMessaging, which is not rebuilt here: the real package
// runs only with Android's Gradle plugin. It has just the members the app calls; no push message
// ever arrives, so the periodic UpdateJob is what finds new releases.
package com.google.firebase.messaging

class FirebaseMessaging private constructor() {
    fun subscribeToTopic(topic: String) {}

    companion object {
        private val instance = FirebaseMessaging()

        fun getInstance() = instance
    }
}
