/*
 * Acknowledgement of one message by one user. It is serialized with MessagePack as a five-element
 * array (message ID, user ID, app ID, group, ack type) and is also Java-serializable.
 */
package ir.alletix.entities;

import java.io.Serializable;

import org.msgpack.annotation.Index;
import org.msgpack.annotation.Message;

@Message
public class MessageAckPacket implements Serializable {

    private static final long serialVersionUID = -4656093513413194854L;

    @Index(value = 0)
    private String msgid;

    @Index(value = 1)
    private String userid;

    /**
     * application ID
     */
    @Index(value = 2)
    private String appid;

    /**
     * Group UID
     */
    @Index(value = 3)
    private String ackgroup;

    /**
     * type of ack
     */
    @Index(value = 4)
    private int acktype;


    /**
     * MessagePack decoding needs this no-argument constructor.
     */
    public MessageAckPacket() {
    }

    public MessageAckPacket(String msgid, String userid, String appid, String ackgroup, int acktype) {
        this.msgid = msgid;
        this.userid = userid;
        this.appid = appid;
        this.ackgroup = ackgroup;
        this.acktype = acktype;
    }

    public String getAckgroup() {
        return ackgroup;
    }

    public int getAcktype() {
        return acktype;
    }

    public String getAppid() {
        return appid;
    }

    public String getMsgid() {
        return msgid;
    }

    public String getUserid() {
        return userid;
    }

    @Override
    public int hashCode() {
        // Mixes only the message ID and user ID, with null counting as 0. With both null the
        // result is 11 * (0 + 55) + 0 = 605; app ID, group and type never change it.
        return 11 * ((msgid != null ? msgid.hashCode() : 0) + 55) + (userid != null ? userid.hashCode() : 0);
    }

    @Override
    public String toString() {
        return String.format("Message ID: %s user: %s", msgid, userid);
    }
}
