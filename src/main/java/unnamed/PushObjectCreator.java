/*
 * Rebuilds a PushObject through its Parcel constructor, the path by which getParcelable in the
 * apps' onMessage gets the object back out of the Bundle.
 */
package unnamed;

import android.os.Parcel;
import android.os.Parcelable;

import ir.alletix.PushObject;

/**
 * PushObject.CREATOR: reads a PushObject back from a Parcel.
 */
public class PushObjectCreator implements Parcelable.Creator<PushObject> {

    @Override
    public PushObject createFromParcel(Parcel source) {
        return new PushObject(source);
    }

    @Override
    public PushObject[] newArray(int size) {
        return new PushObject[size];
    }
}
