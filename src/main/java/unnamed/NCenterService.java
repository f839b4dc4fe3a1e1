package unnamed;

import android.os.IInterface;

/**
 * Remote control interface for NCenter; NCenterServiceStub maps each method to a transaction code.
 */
public interface NCenterService extends IInterface {

    void connect();

    void removeTag(String topic);

    void sendMessage(String to, String session, String data);

    void setAlias(String alias);

    void setCallback(NCenterCallback callback);

    void setSession(String custom);

    void setState(int value);

    void setTagValue(int value, String tag);

    void setTags(String tag);

    void start();

    void stop();

    void subscribe(String tag, String chatId);

    void unsubscribe(String chatId);
}
