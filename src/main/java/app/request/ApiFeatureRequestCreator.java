/*
 * Rebuilds an ApiFeatureRequest from a safe-parcel. Each field header is read and dispatched by id
 * until the object's declared end. Ids 1 to 4 give the feature list, the boolean and two strings,
 * and unknown ids are skipped. Fields absent from the parcel stay null or false.
 */
package app.request;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.android.gms.common.Feature;
import com.google.android.gms.common.internal.safeparcel.SafeParcelReader;
import com.google.android.gms.common.moduleinstall.internal.ApiFeatureRequest;

import java.util.ArrayList;

public final class ApiFeatureRequestCreator implements Parcelable.Creator {
    @Override
    public final Object createFromParcel(Parcel parcel) {
        int end = SafeParcelReader.validateObjectHeader(parcel);
        String secondString = null;
        String firstString = null;
        ArrayList features = null;
        boolean flag = false;
        // Reading stops at the end position from the object header, so fields written by another
        // object after this one are never consumed.
        while (parcel.dataPosition() < end) {
            int header = SafeParcelReader.readHeader(parcel);
            int fieldId = SafeParcelReader.getFieldId(header);
            if (fieldId == 1) {
                features = SafeParcelReader.createTypedList(parcel, header, Feature.CREATOR);
            } else if (fieldId == 2) {
                flag = SafeParcelReader.readBoolean(parcel, header);
            } else if (fieldId == 3) {
                firstString = SafeParcelReader.createString(parcel, header);
            } else if (fieldId != 4) {
                SafeParcelReader.skipUnknownField(parcel, header);
            } else {
                secondString = SafeParcelReader.createString(parcel, header);
            }
        }
        // Checks that the read position matches the declared end before the object is built.
        SafeParcelReader.ensureAtEnd(parcel, end);
        // Id 3 becomes the third constructor argument and id 4 the fourth, whatever order they
        // appear in the parcel.
        return new ApiFeatureRequest(features, flag, firstString, secondString);
    }

    @Override
    public final Object[] newArray(int i) {
        return new ApiFeatureRequest[i];
    }
}
