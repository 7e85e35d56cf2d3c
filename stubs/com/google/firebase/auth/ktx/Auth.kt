// Stand-in for the Firebase Auth Kotlin extension (auth-ktx) in this project (not Google's code):
// `Firebase.auth` on the old `com.google.firebase.ktx.Firebase`; see ../FirebaseAuth.kt.
package com.google.firebase.auth.ktx

import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.ktx.Firebase

val Firebase.auth: FirebaseAuth get() = FirebaseAuth.getInstance()
