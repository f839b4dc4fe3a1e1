/*
 * Passes null as AlletixMessage's second constructor argument. newArray only allocates an empty
 * array of the requested size for the Parcelable machinery.
 */
package unnamed;

import android.os.Parcel;
import android.os.Parcelable;

import ir.alletix.entities.AlletixMessage;

/**
 * AlletixMessage.CREATOR: reads an AlletixMessage back from a Parcel.
 */
public class AlletixMessageCreator implements Parcelable.Creator<AlletixMessage> {

    @Override
    public AlletixMessage createFromParcel(Parcel source) {
        return new AlletixMessage(source, null);
    }

    @Override
    public AlletixMessage[] newArray(int size) {
        return new AlletixMessage[size];
    }
}
