// Stand-in for the device's Google account as credential provider (what Google Play services
// would answer through androidx.credentials) in this project; our own plain code, not Google's.
// androidx.credentials finds it the way it finds a provider library: a manifest <service> (here
// declared under this class's name; it is never bound, androidx.credentials only reads its
// meta-data) carries androidx.credentials.CREDENTIAL_PROVIDER_KEY naming this class, built with a
// (Context).
// It answers a Google ID request with one test account's Google ID credential. Its ID token is a
// JWT (base64url header.payload.signature, unsigned) whose payload holds `sub`, `email` and
// `name`, which the Firebase Auth stand-in reads. A request without a Google ID option gets
// NoCredentialException; creating credentials is unsupported; clearing always succeeds.
package device

import android.content.Context
import android.os.CancellationSignal
import android.util.Base64
import androidx.credentials.ClearCredentialStateRequest
import androidx.credentials.CreateCredentialRequest
import androidx.credentials.CreateCredentialResponse
import androidx.credentials.CredentialManagerCallback
import androidx.credentials.CredentialProvider
import androidx.credentials.CustomCredential
import androidx.credentials.GetCredentialRequest
import androidx.credentials.GetCredentialResponse
import androidx.credentials.exceptions.ClearCredentialException
import androidx.credentials.exceptions.CreateCredentialException
import androidx.credentials.exceptions.CreateCredentialUnsupportedException
import androidx.credentials.exceptions.GetCredentialException
import androidx.credentials.exceptions.NoCredentialException
import com.google.android.libraries.identity.googleid.GoogleIdTokenCredential
import org.json.JSONObject
import java.util.concurrent.Executor

class GoogleAccountCredentialProvider(private val context: Context) : CredentialProvider {

    override fun isAvailableOnDevice(): Boolean = true

    override fun onGetCredential(
        context: Context,
        request: GetCredentialRequest,
        cancellationSignal: CancellationSignal?,
        executor: Executor,
        callback: CredentialManagerCallback<GetCredentialResponse, GetCredentialException>
    ) {
        val asksGoogleId = request.credentialOptions.any {
            it.type == GoogleIdTokenCredential.TYPE_GOOGLE_ID_TOKEN_CREDENTIAL
        }
        executor.execute {
            if (!asksGoogleId) {
                callback.onError(NoCredentialException("No Google account credential was asked for."))
            } else {
                val credential = GoogleIdTokenCredential.Builder()
                    .setId(TEST_EMAIL)
                    .setIdToken(idToken())
                    .setDisplayName(TEST_NAME)
                    .build()
                callback.onResult(
                    GetCredentialResponse(
                        CustomCredential(GoogleIdTokenCredential.TYPE_GOOGLE_ID_TOKEN_CREDENTIAL, credential.data)
                    )
                )
            }
        }
    }

    override fun onCreateCredential(
        context: Context,
        request: CreateCredentialRequest,
        cancellationSignal: CancellationSignal?,
        executor: Executor,
        callback: CredentialManagerCallback<CreateCredentialResponse, CreateCredentialException>
    ) {
        executor.execute { callback.onError(CreateCredentialUnsupportedException("The Google account stand-in creates no credentials.")) }
    }

    override fun onClearCredential(
        request: ClearCredentialStateRequest,
        cancellationSignal: CancellationSignal?,
        executor: Executor,
        callback: CredentialManagerCallback<Void?, ClearCredentialException>
    ) {
        executor.execute { callback.onResult(null) }
    }

    companion object {
        const val TEST_SUB = "100000000000000000001"
        const val TEST_EMAIL = "test.user@example.com"
        const val TEST_NAME = "Test User"

        private fun base64Url(text: String): String =
            Base64.encodeToString(text.toByteArray(Charsets.UTF_8), Base64.URL_SAFE or Base64.NO_PADDING or Base64.NO_WRAP)

        /** An unsigned JWT for the test account: header.payload.signature, each base64url. */
        fun idToken(): String {
            val header = JSONObject().put("alg", "none").put("typ", "JWT")
            val payload = JSONObject()
                .put("iss", "https://accounts.google.com")
                .put("sub", TEST_SUB)
                .put("email", TEST_EMAIL)
                .put("name", TEST_NAME)
            return base64Url(header.toString()) + "." + base64Url(payload.toString()) + "." + base64Url("stand-in")
        }
    }
}

