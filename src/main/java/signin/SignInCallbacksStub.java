package signin;

import android.os.Parcel;

import binder.BinderStub;
import binder.ParcelCodec;

import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.signin.internal.zaa;
import com.google.android.gms.signin.internal.zag;
import com.google.android.gms.signin.internal.zak;

/**
 * Binder endpoint for sign-in callbacks; subclasses only implement onAccountResolved.
 */
public abstract class SignInCallbacksStub extends BinderStub implements SignInCallbacks {
    public SignInCallbacksStub() {
        super("com.google.android.gms.signin.internal.ISignInCallbacks");
    }

    // Reads every known callback transaction; only the resolved-account callback is forwarded.
    @Override
    protected final boolean dispatchTransaction(int code, Parcel data, Parcel reply, int flags) {
        // Codes without a case return false without writing a reply, so they are left unhandled.
        switch (code) {
            case 3:
                ConnectionResult connectionResult = (ConnectionResult) ParcelCodec.readParcelable(data, ConnectionResult.CREATOR);
                zaa authResult = (zaa) ParcelCodec.readParcelable(data, zaa.CREATOR);
                // Each case reads its arguments in the order the sender wrote them, then checks
                // that nothing trails them.
                ParcelCodec.enforceNoDataAvail(data);
                break;
            case 4:
                Status status = (Status) ParcelCodec.readParcelable(data, Status.CREATOR);
                ParcelCodec.enforceNoDataAvail(data);
                break;
            case 6:
                Status status2 = (Status) ParcelCodec.readParcelable(data, Status.CREATOR);
                ParcelCodec.enforceNoDataAvail(data);
                break;
            case 7:
                Status status3 = (Status) ParcelCodec.readParcelable(data, Status.CREATOR);
                GoogleSignInAccount googleSignInAccount = (GoogleSignInAccount) ParcelCodec.readParcelable(data, GoogleSignInAccount.CREATOR);
                ParcelCodec.enforceNoDataAvail(data);
                break;
            case 8:
                zak response = (zak) ParcelCodec.readParcelable(data, zak.CREATOR);
                ParcelCodec.enforceNoDataAvail(data);
                // Forwarded only after the parcel has been fully read and checked.
                onAccountResolved(response);
                break;
            case 9:
                zag result = (zag) ParcelCodec.readParcelable(data, zag.CREATOR);
                ParcelCodec.enforceNoDataAvail(data);
                break;
            default:
                return false;
        }
        // Every handled code gets an empty success reply, including the ones that are read and
        // dropped.
        reply.writeNoException();
        return true;
    }
}
