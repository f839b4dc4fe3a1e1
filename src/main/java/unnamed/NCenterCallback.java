/*
 * Binder interface through which the service pushes events, messages and presence changes back to
 * a client; every call can throw RemoteException across processes.
 */
package unnamed;

import android.os.IInterface;
import android.os.RemoteException;

public interface NCenterCallback extends IInterface {

    void notifyEvent(int type, String data, String uuid, long time) throws RemoteException;

    void notifyMessage(String uuid, String sender, String data, long timetoken) throws RemoteException;

    void notifyPresence(String uuid, String channel, String data, String source, long time) throws RemoteException;
}
