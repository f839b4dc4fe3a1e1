/*
 * Receives NCenterCallback calls from other processes. onTransact reads each call's arguments from
 * the parcel and hands them to the abstract notify methods a subclass supplies. asInterface is the
 * client-side entry: it returns the local object when the binder lives in this process and a proxy
 * otherwise.
 */
package unnamed;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public abstract class NCenterCallbackStub extends Binder implements NCenterCallback {

    /**
     * These are the transaction codes. The sending proxy must use the same numbers and write
     * arguments in the order onTransact reads them.
     */
    static final int ACTION_MESSAGE = 1;
    static final int ACTION_EVENT = 2;
    static final int ACTION_PRESENCE = 3;

    public NCenterCallbackStub() {
        // Registering under the descriptor lets queryLocalInterface return this object to callers
        // in the same process.
        attachInterface(this, "ir.alletix.service.INCenterCallback");
    }

    public static NCenterCallback asInterface(IBinder binder) {
        if (binder == null) {
            return null;
        }
        IInterface iin = binder.queryLocalInterface("ir.alletix.service.INCenterCallback");
        if (iin != null && (iin instanceof NCenterCallback)) {
            return (NCenterCallback) iin;
        }
        return new NCenterCallbackProxy(binder);
    }

    @Override
    public IBinder asBinder() {
        return this;
    }

    @Override
    public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
        switch (code) {
            case INTERFACE_TRANSACTION:
                reply.writeString("ir.alletix.service.INCenterCallback");
                return true;
            case ACTION_MESSAGE:
                // enforceInterface rejects a parcel whose interface token does not match this
                // descriptor.
                data.enforceInterface("ir.alletix.service.INCenterCallback");
                notifyMessage(data.readString(), data.readString(), data.readString(), data.readLong());
                reply.writeNoException();
                return true;
            case ACTION_EVENT:
                data.enforceInterface("ir.alletix.service.INCenterCallback");
                // Arguments read in order: type, data, uuid, time.
                notifyEvent(data.readInt(), data.readString(), data.readString(), data.readLong());
                reply.writeNoException();
                return true;
            case ACTION_PRESENCE:
                data.enforceInterface("ir.alletix.service.INCenterCallback");
                // Reads uuid, channel, data and source, then the time.
                notifyPresence(data.readString(), data.readString(), data.readString(), data.readString(), data.readLong());
                reply.writeNoException();
                return true;
            default:
                return super.onTransact(code, data, reply, flags);
        }
    }
}
