/*
 * Rebuilds a zag from a SafeParcel-encoded parcel. Field 1 becomes a string list, field 2 becomes
 * a string, and any other field is skipped.
 */
package signin;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.android.gms.signin.internal.zag;

import java.util.ArrayList;

import com.google.android.gms.common.internal.safeparcel.SafeParcelReader;

public final class StringListResultCreator implements Parcelable.Creator {
    public final Object createFromParcel(Parcel parcel) {
        int end = SafeParcelReader.validateObjectHeader(parcel);
        ArrayList<String> list = null;
        String str = null;
        // Reads fields until the end offset given by the object header; a field that never appears
        // stays null in the built zag.
        while (parcel.dataPosition() < end) {
            int header = SafeParcelReader.readHeader(parcel);
            int fieldId = SafeParcelReader.getFieldId(header);
            if (fieldId == 1) {
                list = SafeParcelReader.createStringList(parcel, header);
            } else if (fieldId != 2) {
                SafeParcelReader.skipUnknownField(parcel, header);
            } else {
                str = SafeParcelReader.createString(parcel, header);
            }
        }
        // Checks that reading stopped exactly at that end offset.
        SafeParcelReader.ensureAtEnd(parcel, end);
        return new zag(list, str);
    }

    public final Object[] newArray(int i) {
        return new zag[i];
    }
}
