package unnamed;

import android.os.IBinder;
import android.os.RemoteException;

/**
 * Calling side of NCenterCallback for a binder of another process, under NCenterCallbackStub's
 * transaction codes.
 */
class NCenterCallbackProxy implements NCenterCallback {

    private static final String DESCRIPTOR = "ir.alletix.service.INCenterCallback";

    private final IBinder remote;

    NCenterCallbackProxy(IBinder remote) {
        this.remote = remote;
    }

    @Override
    public IBinder asBinder() {
        return remote;
    }

    @Override
    public void notifyMessage(String data, String sender, String channel, long counter) throws RemoteException {
        NCenterServiceProxy.transact(remote, DESCRIPTOR, NCenterCallbackStub.ACTION_MESSAGE, parcel -> {
            parcel.writeString(data);
            parcel.writeString(sender);
            parcel.writeString(channel);
            parcel.writeLong(counter);
        });
    }

    @Override
    public void notifyEvent(int type, String error_cause, String id, long event_id) throws RemoteException {
        NCenterServiceProxy.transact(remote, DESCRIPTOR, NCenterCallbackStub.ACTION_EVENT, parcel -> {
            parcel.writeInt(type);
            parcel.writeString(error_cause);
            parcel.writeString(id);
            parcel.writeLong(event_id);
        });
    }

    @Override
    public void notifyPresence(String channel, String sender, String status, String status2, long presence) throws RemoteException {
        NCenterServiceProxy.transact(remote, DESCRIPTOR, NCenterCallbackStub.ACTION_PRESENCE, parcel -> {
            parcel.writeString(channel);
            parcel.writeString(sender);
            parcel.writeString(status);
            parcel.writeString(status2);
            parcel.writeLong(presence);
        });
    }
}
