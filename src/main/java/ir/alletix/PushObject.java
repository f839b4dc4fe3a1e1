/*
 * Carries the contents of one push notification between Android components as a Parcelable. Only
 * the message UID, title and body travel through the parcel, and the parcel constructor reads them
 * back in the order writeToParcel writes them, so the two must change together. The remaining
 * fields (show ID, icons, picture, sound, target activity class) are filled only through setters.
 * After a parcel round trip they hold their defaults: 0 for the show ID and null for the rest.
 */
package ir.alletix;

import android.os.Parcel;
import android.os.Parcelable;

import unnamed.PushObjectCreator;

/**
 * this class will contains contents of push notification
 */
public final class PushObject implements Parcelable {

    /**
     * Android rebuilds Parcelable objects through a public static field named CREATOR, so this
     * field must keep that exact name.
     */
    public static final Creator CREATOR = new PushObjectCreator();

    private int    showID;
    private String messageUID;
    private String title;
    private String body;
    private String bigIcon;
    private String icon;
    private String picture;
    private String sound;
    private Class  activityClass;

    public PushObject() {
    }

    /**
     * Reads the strings in the order messageUID, title, body, matching writeToParcel; reading them
     * in any other order would swap the values between fields.
     */
    public PushObject(Parcel parcel) {
        messageUID = parcel.readString();
        title = parcel.readString();
        body = parcel.readString();
    }

    /**
     * @param messageUID the UID of the message
     * @param title      the title of the notification
     * @param body       the body of the notification
     */
    public PushObject(String messageUID, String title, String body) {
        this.messageUID = messageUID;
        this.title = title;
        this.body = body;

    }

    @Override
    public int describeContents() {
        // Zero means the parcel holds no file descriptors.
        return 0;
    }

    public Class getActivityClass() {
        return activityClass;
    }

    public String getBigIcon() {
        return bigIcon;
    }

    public String getBody() {
        return body;
    }

    public String getIcon() {
        return icon;
    }

    public String getMessageUID() {
        return messageUID;
    }

    public String getPicture() {
        return picture;
    }

    public int getShowID() {
        return showID;
    }

    public String getSound() {
        return sound;
    }

    public String getTitle() {
        return title;
    }

    public void setActivityClass(Class activityClass) {
        this.activityClass = activityClass;
    }

    public void setBigIcon(String bigIcon) {
        this.bigIcon = bigIcon;
    }

    public void setBody(String body) {
        this.body = body;
    }

    public void setIcon(String icon) {
        this.icon = icon;
    }

    public void setMessageUID(String messageUID) {
        this.messageUID = messageUID;
    }

    public void setPicture(String picture) {
        this.picture = picture;
    }

    public void setShowID(int showID) {
        this.showID = showID;
    }

    public void setSound(String sound) {
        this.sound = sound;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    /**
     * Only the message UID, title and body are written to the parcel.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(messageUID);
        dest.writeString(title);
        dest.writeString(body);

    }
}
