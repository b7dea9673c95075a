/*
 * Carries a Q&A operation id and its QuestionRequestObject through an Android Bundle by writing
 * both into a Parcel and rebuilding them through CREATOR.
 */
package com.melvovio.app.modules.askaquestion;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One Q&A operation handed to QuestionLoader through the loader arguments: the operation id (the
 * loader id the screens use, e.g. 10003 list, 10001 ask) and its request.
 */
public class AsyncInputOperations implements Parcelable {
    private final int operationId;
    private final QuestionRequestObject requestObject;

    public AsyncInputOperations(int operationId, QuestionRequestObject requestObject) {
        this.operationId = operationId;
        this.requestObject = requestObject;
    }

    /**
     * Reads in the order writeToParcel writes, the int first and then the request; changing one
     * order without the other corrupts the rebuilt object. The request's class loader is passed so
     * the framework can find its CREATOR.
     */
    protected AsyncInputOperations(Parcel in) {
        operationId = in.readInt();
        requestObject = in.readParcelable(QuestionRequestObject.class.getClassLoader());
    }

    public int getOperationId() {
        return operationId;
    }

    public QuestionRequestObject getRequestObject() {
        return requestObject;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(operationId);
        // writeParcelable also records a null, so a missing request comes back as null.
        dest.writeParcelable(requestObject, flags);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Creator<AsyncInputOperations> CREATOR = new Creator<AsyncInputOperations>() {
        @Override
        public AsyncInputOperations createFromParcel(Parcel in) {
            return new AsyncInputOperations(in);
        }

        @Override
        public AsyncInputOperations[] newArray(int size) {
            return new AsyncInputOperations[size];
        }
    };
}
