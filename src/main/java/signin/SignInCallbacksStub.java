/*
 * Binder stub for sign-in callbacks. The constructor passes the interface descriptor to the zab
 * base, and zaa decodes each incoming transaction by its code. For codes 3, 4, 6, 7 and 9 the
 * parcelables are read and then discarded. Code 8 reads a zak and passes it to onAccountResolved,
 * which subclasses implement.
 */
package signin;

import android.os.Parcel;

import com.google.android.gms.internal.base.zab;
import com.google.android.gms.internal.base.zac;

import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.signin.internal.zaa;
import com.google.android.gms.signin.internal.zag;
import com.google.android.gms.signin.internal.zak;

public abstract class SignInCallbacksStub extends zab implements SignInCallbacks {
    public SignInCallbacksStub() {
        super("com.google.android.gms.signin.internal.ISignInCallbacks");
    }

    // Reads every known callback transaction; only the resolved-account callback is forwarded.
    @Override
    protected final boolean zaa(int code, Parcel data, Parcel reply, int flags) {
        switch (code) {
            case 3:
                ConnectionResult connectionResult = (ConnectionResult) zac.zaa(data, ConnectionResult.CREATOR);
                zaa authResult = (zaa) zac.zaa(data, zaa.CREATOR);
                zac.zab(data);
                break;
            case 4:
                Status status = (Status) zac.zaa(data, Status.CREATOR);
                zac.zab(data);
                break;
            case 6:
                Status status2 = (Status) zac.zaa(data, Status.CREATOR);
                zac.zab(data);
                break;
            case 7:
                // Parcels are read sequentially, so the Status has to be read before the account;
                // reordering the reads would misread both values.
                Status status3 = (Status) zac.zaa(data, Status.CREATOR);
                GoogleSignInAccount googleSignInAccount = (GoogleSignInAccount) zac.zaa(data, GoogleSignInAccount.CREATOR);
                zac.zab(data);
                break;
            case 8:
                zak response = (zak) zac.zaa(data, zak.CREATOR);
                zac.zab(data);
                onAccountResolved(response);
                break;
            case 9:
                zag result = (zag) zac.zaa(data, zag.CREATOR);
                zac.zab(data);
                break;
            default:
                // Unknown codes return false without writing a reply, so the transaction counts as
                // unhandled.
                return false;
        }
        // Every handled code, including those whose data is discarded, replies with no exception.
        reply.writeNoException();
        return true;
    }
}
