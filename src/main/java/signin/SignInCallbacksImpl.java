package signin;

import com.google.android.gms.signin.internal.zak;

/**
 * Receives resolved-account callbacks and deliberately ignores their content.
 */
public class SignInCallbacksImpl extends SignInCallbacksStub {

    @Override
    public void onAccountResolved(zak response) {
        // Resolved accounts need no handling here.
    }
}
