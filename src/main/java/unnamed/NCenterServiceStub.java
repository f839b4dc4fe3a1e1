/*
 * Receives NCenterService calls from other processes. onTransact checks the interface token and
 * reads the arguments in a fixed order. It then calls the abstract method a subclass such as
 * NCenterServiceImpl supplies and writes an empty success reply. asInterface gives clients the
 * local object when they are in the same process and a proxy otherwise.
 */
package unnamed;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public abstract class NCenterServiceStub extends Binder implements NCenterService {

    public NCenterServiceStub() {
        attachInterface(this, "ir.alletix.service.INCenterService");
    }

    /**
     * A null binder gives null. A binder from this process returns the registered object itself,
     * so calls skip parceling.
     */
    public static NCenterService asInterface(IBinder binder) {
        if (binder == null) {
            return null;
        }
        IInterface iface = binder.queryLocalInterface("ir.alletix.service.INCenterService");
        if (iface != null && (iface instanceof NCenterService)) {
            return (NCenterService) iface;
        }
        // A binder from another process is wrapped so that each method call becomes a transaction.
        return new NCenterServiceProxy(binder);
    }

    @Override
    public IBinder asBinder() {
        return this;
    }

    @Override
    public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
        switch (code) {
            // Codes 1 to 13 are this interface's transaction numbers and must match what the
            // sending proxy writes; they do not share meaning with the callback stub's codes.
            case 1:
                data.enforceInterface("ir.alletix.service.INCenterService");
                // The callback arrives as a binder and is turned into a local object or a proxy
                // before being stored.
                setCallback(NCenterCallbackStub.asInterface(data.readStrongBinder()));
                reply.writeNoException();
                return true;
            case 2:
                data.enforceInterface("ir.alletix.service.INCenterService");
                start();
                reply.writeNoException();
                return true;
            case 3:
                data.enforceInterface("ir.alletix.service.INCenterService");
                stop();
                reply.writeNoException();
                return true;
            case 4:
                data.enforceInterface("ir.alletix.service.INCenterService");
                changeAlias(data.readString());
                reply.writeNoException();
                return true;
            case 5:
                data.enforceInterface("ir.alletix.service.INCenterService");
                unregisterDevice();
                reply.writeNoException();
                return true;
            case 6:
                data.enforceInterface("ir.alletix.service.INCenterService");
                // The caller must write the int tag first, then the string value; for tag 3 and
                // value "x" the parcel holds 3, then "x".
                addTag(data.readInt(), data.readString());
                reply.writeNoException();
                return true;
            case 7:
                data.enforceInterface("ir.alletix.service.INCenterService");
                removeTag(data.readInt());
                reply.writeNoException();
                return true;
            case 8:
                data.enforceInterface("ir.alletix.service.INCenterService");
                // Arguments are read as to, session, then body.
                sendMessage(data.readString(), data.readString(), data.readString());
                reply.writeNoException();
                return true;
            case 9:
                data.enforceInterface("ir.alletix.service.INCenterService");
                registerToDevicePresenceEvents(data.readString());
                reply.writeNoException();
                return true;
            case 10:
                data.enforceInterface("ir.alletix.service.INCenterService");
                unregisterFromDevicePresenceEvents(data.readString());
                reply.writeNoException();
                return true;
            case 11:
                data.enforceInterface("ir.alletix.service.INCenterService");
                registerToUserEvents(data.readString());
                reply.writeNoException();
                return true;
            case 12:
                data.enforceInterface("ir.alletix.service.INCenterService");
                unregisterFromUserEvents(data.readString());
                reply.writeNoException();
                return true;
            case 13:
                data.enforceInterface("ir.alletix.service.INCenterService");
                // Reads category, then context.
                sendUserEvent(data.readString(), data.readString());
                reply.writeNoException();
                return true;
            // Answers the framework's descriptor query with this interface's name, without a token
            // check.
            case INTERFACE_TRANSACTION:
                reply.writeString("ir.alletix.service.INCenterService");
                return true;
            default:
                // Any other code goes to Binder's default handling, which returns false for codes
                // it does not know.
                return super.onTransact(code, data, reply, flags);
        }
    }
}
