// Stand-in for the Firestore Kotlin extensions (firestore-ktx) in this project (not Google's code):
// only the reified toObject<T>() the app calls; see ../FirebaseFirestore.kt.
package com.google.firebase.firestore.ktx

import com.google.firebase.firestore.DocumentSnapshot

inline fun <reified T> DocumentSnapshot.toObject(): T? = toObject(T::class.java)
