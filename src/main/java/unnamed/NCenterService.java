/*
 * Binder interface a client uses to drive the service. Through it the client starts and stops the
 * service, sets the callback that receives its events and changes the alias. It also manages tags
 * and subscriptions to user and presence events, and sends messages and user events. Every method
 * can throw RemoteException.
 */
package unnamed;

import android.os.IInterface;
import android.os.RemoteException;

public interface NCenterService extends IInterface {

    void unregisterDevice() throws RemoteException;

    void unregisterFromUserEvents(String tag) throws RemoteException;

    void sendMessage(String to, String session, String data) throws RemoteException;

    void unregisterFromDevicePresenceEvents(String installId) throws RemoteException;

    void setCallback(NCenterCallback callback) throws RemoteException;

    void changeAlias(String alias) throws RemoteException;

    void removeTag(int tag) throws RemoteException;

    void addTag(int tag, String value) throws RemoteException;

    void registerToUserEvents(String tag) throws RemoteException;

    void start() throws RemoteException;

    void stop() throws RemoteException;

    void sendUserEvent(String category, String context) throws RemoteException;

    void registerToDevicePresenceEvents(String installId) throws RemoteException;
}
