/*
 * Keeps the editable state of one passenger form and carries it through a Parcel so the forms can
 * be restored. Callers fill it through setters and read it back through getters. The Parcel
 * constructor must consume fields in exactly the sequence writeToParcel produces: the boolean as
 * an int, the title int, six strings, a serialized Calendar, a string, a second Calendar, then the
 * bag count string. getTitleValue is separate from the instance and turns a stored title position
 * into the label from the resource array.
 */
package com.rallerex.main;

import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;

import java.util.Calendar;

/**
 * The data of one passenger form. Title is the position in R.array.passenger_title (0 is the
 * empty choice); the dates are null until picked. Parcelable so the forms survive recreation.
 */
public class Passenger implements Parcelable {

    /**
     * Travels in the Parcel as the int 1 or 0.
     */
    private boolean first;
    private int title;
    private String firstName;
    private String lastName;
    private String phone;
    private String email;
    private String idType;
    private String id;
    /**
     * Both Calendars travel through Java serialization, so a null or a Calendar with its own time
     * zone comes back as it was written.
     */
    private Calendar expirationDate;
    private String nationality;
    private Calendar birthDate;
    private String numberOfBags;

    public Passenger() {
    }

    public Passenger(Parcel in) {
        // Any non-zero int reads back as true, matching the 1 written for true.
        first = in.readInt() != 0;
        title = in.readInt();
        firstName = in.readString();
        lastName = in.readString();
        phone = in.readString();
        email = in.readString();
        idType = in.readString();
        id = in.readString();
        // readSerializable gives back null when null was written; otherwise the cast restores the
        // Calendar.
        expirationDate = (Calendar) in.readSerializable();
        nationality = in.readString();
        birthDate = (Calendar) in.readSerializable();
        numberOfBags = in.readString();
    }

    /**
     * The title label sent with a booking, e.g. position 1 gives the first real title.
     */
    public static String getTitleValue(int title, Context context) {
        // Indexes the resource array directly, so a title below 0 or at or past the array length
        // throws ArrayIndexOutOfBoundsException.
        return context.getResources().getStringArray(R.array.passenger_title)[title];
    }

    public boolean isFirst() {
        return first;
    }

    public void setFirst(boolean first) {
        this.first = first;
    }

    public int getTitle() {
        return title;
    }

    public void setTitle(int title) {
        this.title = title;
    }

    public String getFirstName() {
        return firstName;
    }

    public void setFirstName(String firstName) {
        this.firstName = firstName;
    }

    public String getLastName() {
        return lastName;
    }

    public void setLastName(String lastName) {
        this.lastName = lastName;
    }

    public String getPhone() {
        return phone;
    }

    public void setPhone(String phone) {
        this.phone = phone;
    }

    public String getEmail() {
        return email;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public String getIdType() {
        return idType;
    }

    public void setIdType(String idType) {
        this.idType = idType;
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public Calendar getExpirationDate() {
        return expirationDate;
    }

    public void setExpirationDate(Calendar expirationDate) {
        this.expirationDate = expirationDate;
    }

    public String getNationality() {
        return nationality;
    }

    public void setNationality(String nationality) {
        this.nationality = nationality;
    }

    public Calendar getBirthDate() {
        return birthDate;
    }

    public void setBirthDate(Calendar birthDate) {
        this.birthDate = birthDate;
    }

    public String getNumberOfBags() {
        return numberOfBags;
    }

    public void setNumberOfBags(String numberOfBags) {
        this.numberOfBags = numberOfBags;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The boolean goes out as 1 or 0, because the constructor reads it back with readInt.
        dest.writeInt(first ? 1 : 0);
        dest.writeInt(title);
        dest.writeString(firstName);
        dest.writeString(lastName);
        dest.writeString(phone);
        dest.writeString(email);
        dest.writeString(idType);
        dest.writeString(id);
        // writeSerializable accepts null, which keeps an unpicked date null after restoring.
        dest.writeSerializable(expirationDate);
        dest.writeString(nationality);
        dest.writeSerializable(birthDate);
        dest.writeString(numberOfBags);
    }

    /**
     * Android finds this field by the name CREATOR when it rebuilds saved passenger lists, so it
     * must stay public and static.
     */
    public static final Parcelable.Creator<Passenger> CREATOR = new Parcelable.Creator<Passenger>() {
        public Passenger createFromParcel(Parcel in) {
            return new Passenger(in);
        }

        public Passenger[] newArray(int size) {
            return new Passenger[size];
        }
    };
}
