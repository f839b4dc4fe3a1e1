package unnamed;

import android.os.IInterface;
import android.os.RemoteException;

/**
 * Remote control interface for NCenter; NCenterServiceStub maps each method to a transaction code.
 */
public interface NCenterService extends IInterface {

    void connect() throws RemoteException;

    void removeTag(String topic) throws RemoteException;

    void sendMessage(String to, String session, String data) throws RemoteException;

    void setAlias(String alias) throws RemoteException;

    void setCallback(NCenterCallback callback) throws RemoteException;

    void setSession(String custom) throws RemoteException;

    void setState(int value) throws RemoteException;

    void setTagValue(int value, String tag) throws RemoteException;

    void setTags(String tag) throws RemoteException;

    void start() throws RemoteException;

    void stop() throws RemoteException;

    void subscribe(String tag, String chatId) throws RemoteException;

    void unsubscribe(String chatId) throws RemoteException;
}
