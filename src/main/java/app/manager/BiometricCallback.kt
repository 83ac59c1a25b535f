package app.manager

import androidx.biometric.BiometricPrompt

/**
 * Callback interface for biometric authentication success or failure.
 */
interface BiometricCallback {
    /**
     * Called upon successful authentication
     */
    fun onAuthSucceeded(result: BiometricPrompt.AuthenticationResult)

    /**
     * Called when authentication reports an error
     */
    fun onAuthError(errorCode: Int, errString: String)
}
