/*
 * Holds one name/value string pair that works both as an Apache NameValuePair and as a Parcelable,
 * so it can be written to a Parcel and rebuilt through CREATOR.
 */
package com.melvovio.app.modules.askaquestion;

import android.os.Parcel;
import android.os.Parcelable;

import org.apache.http.NameValuePair;

/**
 * One request parameter of a Q&A call; it travels in the loader arguments, so it is Parcelable.
 */
public class ParcelableNameValuePair implements NameValuePair, Parcelable {
    private final String name;
    private final String value;

    public ParcelableNameValuePair(String name, String value) {
        this.name = name;
        this.value = value;
    }

    /**
     * Reads name and then value, the order writeToParcel writes them; either may be null, since
     * writeString and readString carry null.
     */
    protected ParcelableNameValuePair(Parcel in) {
        name = in.readString();
        value = in.readString();
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public String getValue() {
        return value;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(name);
        dest.writeString(value);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Creator<ParcelableNameValuePair> CREATOR = new Creator<ParcelableNameValuePair>() {
        @Override
        public ParcelableNameValuePair createFromParcel(Parcel in) {
            return new ParcelableNameValuePair(in);
        }

        @Override
        public ParcelableNameValuePair[] newArray(int size) {
            return new ParcelableNameValuePair[size];
        }
    };
}
