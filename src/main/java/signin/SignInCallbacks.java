/*
 * Declares a single IInterface callback, onAccountResolved, which receives a zak object.
 */
package signin;

import android.os.IInterface;

import com.google.android.gms.signin.internal.zak;

public interface SignInCallbacks extends IInterface {
    void onAccountResolved(zak response);
}
