// Stand-in for Firebase Analytics: the app only holds an instance; nothing is sent.
package com.google.firebase.analytics

class FirebaseAnalytics
