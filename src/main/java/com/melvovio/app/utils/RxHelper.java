package com.melvovio.app.utils;

import android.content.Context;

import io.reactivex.Observable;
import io.reactivex.subjects.PublishSubject;

/** The app's message stream, and the link of a push registration id to the logged-in user. */
public class RxHelper {

    public static final RxHelper instance = new RxHelper();

    /** Sends the push registration id with the user's id (server path push/user). */
    public void sendRegistrationId(String regId, long userId) {
        Context context = EventSession.appContext();
        if (context == null)
            return;
        new RequestBuilder(context, "push/user")
                .addParam("appid", Logger.appId)
                .addParam("eventid", EventSession.getInstance().getEventId())
                .addParam("token", regId)
                .addParam("userid", Long.toString(userId))
                .usePost()
                .execute();
    }

    public static class MessageStream {
        private static final MessageStream stream = new MessageStream();
        private final PublishSubject<MessageData> subject = PublishSubject.create();

        public static MessageStream get() {
            return stream;
        }

        /** Hands a message to whoever shows messages to the user. */
        public void post(String message) {
            subject.onNext(new MessageData(message));
        }

        /** Messages for the user, as they come. */
        public Observable<MessageData> messages() {
            return subject;
        }
    }
}
