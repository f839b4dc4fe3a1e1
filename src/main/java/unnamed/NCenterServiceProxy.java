/*
 * Each NCenterService method becomes one binder transaction, numbered 1 to 13 in declaration
 * order. The numbers and the argument order form the wire contract, so changing either here needs
 * the same change on the receiving side. The static transact is shared with NCenterCallbackProxy,
 * which passes its own descriptor.
 */
package unnamed;

import android.os.IBinder;
import android.os.Parcel;
import android.os.RemoteException;

import java.util.function.Consumer;

/**
 * Calling side of NCenterService for a binder of another process: each call goes out under
 * NCenterServiceStub's transaction code, its arguments in the order the stub reads them.
 */
class NCenterServiceProxy implements NCenterService {

    private static final String DESCRIPTOR = "ir.alletix.service.INCenterService";

    private final IBinder remote;

    NCenterServiceProxy(IBinder remote) {
        this.remote = remote;
    }

    /**
     * Writes the interface token and the arguments, sends them and rethrows what the other side
     * threw.
     */
    static void transact(IBinder remote, String descriptor, int code, Consumer<Parcel> arguments) throws RemoteException {
        // Both parcels come from the pool and are recycled in finally, even when transact or
        // readException throws.
        Parcel data = Parcel.obtain();
        Parcel reply = Parcel.obtain();
        try {
            data.writeInterfaceToken(descriptor);
            arguments.accept(data);
            // Flags 0 make it a two-way call that blocks until the other side has replied.
            remote.transact(code, data, reply, 0);
            // Rethrows an exception the other side wrote into the reply; nothing else is read,
            // since no method returns a value.
            reply.readException();
        } finally {
            reply.recycle();
            data.recycle();
        }
    }

    private void transact(int code, Consumer<Parcel> arguments) throws RemoteException {
        transact(remote, DESCRIPTOR, code, arguments);
    }

    @Override
    public IBinder asBinder() {
        return remote;
    }

    @Override
    public void setCallback(NCenterCallback callback) throws RemoteException {
        // A null callback is written as a null binder rather than calling asBinder on null.
        transact(1, data -> data.writeStrongBinder(callback == null ? null : callback.asBinder()));
    }

    @Override
    public void start() throws RemoteException {
        // start, stop and unregisterDevice carry only the interface token, with no arguments.
        transact(2, data -> { });
    }

    @Override
    public void stop() throws RemoteException {
        transact(3, data -> { });
    }

    @Override
    public void changeAlias(String alias) throws RemoteException {
        transact(4, data -> data.writeString(alias));
    }

    @Override
    public void unregisterDevice() throws RemoteException {
        transact(5, data -> { });
    }

    @Override
    public void addTag(int tag, String value) throws RemoteException {
        // Writes tag as an int, then value as a string; swapping them would make the other side
        // misread both.
        transact(6, data -> {
            data.writeInt(tag);
            data.writeString(value);
        });
    }

    @Override
    public void removeTag(int tag) throws RemoteException {
        transact(7, data -> data.writeInt(tag));
    }

    @Override
    public void sendMessage(String to, String session, String body) throws RemoteException {
        // Three strings in parameter order: to, session, body.
        transact(8, data -> {
            data.writeString(to);
            data.writeString(session);
            data.writeString(body);
        });
    }

    @Override
    public void registerToDevicePresenceEvents(String installId) throws RemoteException {
        // Codes 9 to 12 come in register/unregister pairs, each carrying a single string.
        transact(9, data -> data.writeString(installId));
    }

    @Override
    public void unregisterFromDevicePresenceEvents(String installId) throws RemoteException {
        transact(10, data -> data.writeString(installId));
    }

    @Override
    public void registerToUserEvents(String tag) throws RemoteException {
        transact(11, data -> data.writeString(tag));
    }

    @Override
    public void unregisterFromUserEvents(String tag) throws RemoteException {
        transact(12, data -> data.writeString(tag));
    }

    @Override
    public void sendUserEvent(String category, String context) throws RemoteException {
        transact(13, data -> {
            data.writeString(category);
            data.writeString(context);
        });
    }
}
