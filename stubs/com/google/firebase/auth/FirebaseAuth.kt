// Stand-in for Firebase Auth in this project (not Google's code): a plain in-process sign-in
// service with only the members the app calls. No network, no persistence beyond the process.
// - signInAnonymously(): a new anonymous user with a random uid (the signed-in anonymous user, if
//   there is one).
// - A Google credential carries an ID token, a JWT (header.payload.signature in base64url);
//   signInWithCredential reads `sub`, `email` and `name` from its payload and signs in a
//   non-anonymous user whose uid is derived from `sub` (the same every time), or the user that
//   account was linked to.
// - FirebaseUser.linkWithCredential keeps the uid, takes email and name from the token and makes
//   the user non-anonymous; it fails if that Google account is already linked to another user.
// - Results come as real, already completed play-services Tasks.
// Controls for the start command and tests (not Firebase members): signOut() forgets the user;
// `reachable = false` makes sign-in calls fail with FirebaseNetworkException, as offline.
package com.google.firebase.auth

import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks
import com.google.firebase.Firebase
import com.google.firebase.FirebaseException
import com.google.firebase.FirebaseNetworkException
import org.json.JSONObject
import java.security.MessageDigest
import java.util.Base64
import java.util.UUID

/** `Firebase.auth` for `com.google.firebase.Firebase` (the ktx form is in the .ktx package). */
val Firebase.auth: FirebaseAuth get() = FirebaseAuth.getInstance()

class FirebaseAuth private constructor() {

    var currentUser: FirebaseUser? = null
        private set

    /** Stand-in control: while false, sign-in and link calls fail as they would offline. */
    @Volatile
    var reachable: Boolean = true

    /** Google `sub` -> uid of the user that Google account belongs to. */
    private val googleAccounts = HashMap<String, String>()

    fun signInAnonymously(): Task<AuthResult> = answer {
        val user = currentUser?.takeIf { it.isAnonymous }
            ?: FirebaseUser(UUID.randomUUID().toString().replace("-", "").take(28), isAnonymous = true)
        currentUser = user
        AuthResult(user)
    }

    fun signInWithCredential(credential: AuthCredential): Task<AuthResult> = answer {
        val token = GoogleToken.of(credential)
        val uid = synchronized(googleAccounts) { googleAccounts.getOrPut(token.sub) { uidFor(token.sub) } }
        val user = FirebaseUser(uid, isAnonymous = false).apply {
            email = token.email
            displayName = token.name
        }
        currentUser = user
        AuthResult(user)
    }

    fun signOut() {
        currentUser = null
    }

    internal fun link(user: FirebaseUser, credential: AuthCredential): Task<AuthResult> = answer {
        val token = GoogleToken.of(credential)
        synchronized(googleAccounts) {
            val owner = googleAccounts[token.sub]
            if (owner != null && owner != user.uid) {
                throw FirebaseException("This credential is already associated with a different user account.")
            }
            googleAccounts[token.sub] = user.uid
        }
        user.email = token.email
        user.displayName = token.name
        user.isAnonymous = false
        AuthResult(user)
    }

    private fun answer(block: () -> AuthResult): Task<AuthResult> =
        try {
            if (!reachable) throw FirebaseNetworkException("A network error has occurred (the sign-in service is unreachable).")
            Tasks.forResult(block())
        } catch (e: Exception) {
            Tasks.forException(e)
        }

    private fun uidFor(sub: String): String {
        val digest = MessageDigest.getInstance("SHA-256").digest("google:$sub".toByteArray())
        return Base64.getUrlEncoder().withoutPadding().encodeToString(digest).filter { it.isLetterOrDigit() }.take(28)
    }

    companion object {
        private val instance = FirebaseAuth()

        @JvmStatic
        fun getInstance(): FirebaseAuth = instance
    }
}

class FirebaseUser internal constructor(val uid: String, isAnonymous: Boolean) {
    var isAnonymous: Boolean = isAnonymous
        internal set
    var email: String? = null
        internal set
    var displayName: String? = null
        internal set

    fun linkWithCredential(credential: AuthCredential): Task<AuthResult> =
        FirebaseAuth.getInstance().link(this, credential)

    override fun toString(): String = "FirebaseUser(uid=$uid, anonymous=$isAnonymous, email=$email)"
}

class AuthResult internal constructor(val user: FirebaseUser?)

open class AuthCredential internal constructor(val provider: String)

internal class GoogleAuthCredential(val idToken: String?, val accessToken: String?) :
    AuthCredential(GoogleAuthProvider.PROVIDER_ID)

object GoogleAuthProvider {
    const val PROVIDER_ID = "google.com"

    @JvmStatic
    fun getCredential(idToken: String?, accessToken: String?): AuthCredential =
        GoogleAuthCredential(idToken, accessToken)
}

/** The claims of a Google ID token (a JWT) that sign-in uses. */
private class GoogleToken(val sub: String, val email: String?, val name: String?) {
    companion object {
        fun of(credential: AuthCredential): GoogleToken {
            val idToken = (credential as? GoogleAuthCredential)?.idToken
                ?: throw FirebaseException("Unsupported credential: only Google ID tokens are accepted.")
            val payload = try {
                val parts = idToken.split('.')
                require(parts.size == 3)
                JSONObject(String(Base64.getUrlDecoder().decode(parts[1].trimEnd('=')), Charsets.UTF_8))
            } catch (e: Exception) {
                throw FirebaseException("The supplied auth credential is malformed.", e)
            }
            fun claim(name: String) = if (payload.has(name) && !payload.isNull(name)) payload.getString(name) else null
            val sub = claim("sub")?.takeIf { it.isNotEmpty() }
                ?: throw FirebaseException("The supplied auth credential has no subject.")
            return GoogleToken(sub, claim("email"), claim("name"))
        }
    }
}
