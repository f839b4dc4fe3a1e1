/*
 * Marshals each notification into a Parcel and sends it over the remote binder through
 * NCenterServiceProxy.transact, which adds the interface token and rethrows remote exceptions. The
 * write order here must mirror NCenterCallbackStub's read order field for field. Otherwise the
 * other side reads values into the wrong parameters.
 */
package unnamed;

import android.os.IBinder;
import android.os.RemoteException;

/**
 * Calling side of NCenterCallback for a binder of another process, under NCenterCallbackStub's
 * transaction codes.
 */
class NCenterCallbackProxy implements NCenterCallback {

    /**
     * Written first in every call as the interface token; it differs from NCenterServiceProxy's
     * token.
     */
    private static final String DESCRIPTOR = "ir.alletix.service.INCenterCallback";

    private final IBinder remote;

    NCenterCallbackProxy(IBinder remote) {
        this.remote = remote;
    }

    @Override
    public IBinder asBinder() {
        // Returns the remote binder itself, so passing this proxy across processes again hands
        // over the original binder.
        return remote;
    }

    @Override
    public void notifyMessage(String uuid, String sender, String data, long timetoken) throws RemoteException {
        // Writes uuid, sender and data as strings, then timetoken as a long, in the same order as
        // the parameters.
        NCenterServiceProxy.transact(remote, DESCRIPTOR, NCenterCallbackStub.ACTION_MESSAGE, parcel -> {
            parcel.writeString(uuid);
            parcel.writeString(sender);
            parcel.writeString(data);
            parcel.writeLong(timetoken);
        });
    }

    @Override
    public void notifyEvent(int type, String data, String uuid, long time) throws RemoteException {
        // Here type comes first as an int, ahead of data and uuid, unlike notifyMessage's
        // uuid-first order.
        NCenterServiceProxy.transact(remote, DESCRIPTOR, NCenterCallbackStub.ACTION_EVENT, parcel -> {
            parcel.writeInt(type);
            parcel.writeString(data);
            parcel.writeString(uuid);
            parcel.writeLong(time);
        });
    }

    @Override
    public void notifyPresence(String uuid, String channel, String data, String source, long time) throws RemoteException {
        NCenterServiceProxy.transact(remote, DESCRIPTOR, NCenterCallbackStub.ACTION_PRESENCE, parcel -> {
            parcel.writeString(uuid);
            parcel.writeString(channel);
            parcel.writeString(data);
            parcel.writeString(source);
            parcel.writeLong(time);
        });
    }
}
