package com.melvovio.app.modules.askaquestion;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;
import java.util.List;

/**
 * What one Q&A load runs: either an SQL query on the local store or the parameters of a server
 * call (signedAction: the parameters carry the login signature). QuestionLoader puts the call's
 * result here, and the list screens read it back with the parameters that asked for it.
 */
public class QuestionRequestObject implements Parcelable {
    private final String sql;
    private final List<ParcelableNameValuePair> params;
    private final boolean signedAction;
    private Object result;

    public QuestionRequestObject(String sql) {
        this.sql = sql;
        this.params = new ArrayList<>();
        this.signedAction = false;
    }

    public QuestionRequestObject(List<ParcelableNameValuePair> params, boolean signedAction) {
        this.sql = null;
        this.params = params;
        this.signedAction = signedAction;
    }

    protected QuestionRequestObject(Parcel in) {
        sql = in.readString();
        params = in.createTypedArrayList(ParcelableNameValuePair.CREATOR);
        signedAction = in.readByte() != 0;
    }

    public String getSql() {
        return sql;
    }

    public boolean isSignedAction() {
        return signedAction;
    }

    public List<ParcelableNameValuePair> getParams() {
        return params;
    }

    /** The value of the first parameter with this name, or null. */
    public String getParam(String name) {
        for (ParcelableNameValuePair pair : params) {
            if (pair.getName().equals(name)) {
                return pair.getValue();
            }
        }
        return null;
    }

    public Object getResult() {
        return result;
    }

    public void setResult(Object result) {
        this.result = result;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(sql);
        dest.writeTypedList(params);
        dest.writeByte((byte) (signedAction ? 1 : 0));
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Creator<QuestionRequestObject> CREATOR = new Creator<QuestionRequestObject>() {
        @Override
        public QuestionRequestObject createFromParcel(Parcel in) {
            return new QuestionRequestObject(in);
        }

        @Override
        public QuestionRequestObject[] newArray(int size) {
            return new QuestionRequestObject[size];
        }
    };
}
