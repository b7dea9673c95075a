package question;

/**
 * QuestionCallbacks under the names QuestionListFragment2 implements; each callback name leads to
 * its request name.
 */
public interface QuestionActions extends QuestionCallbacks {
    void requestLike(Object item);

    void requestRemoveLike(Object item);

    void requestDislike(Object item);

    void requestRemoveDislike(Object item);

    void requestMarkAnswered(Object item);

    void requestSetAnswered(Object item);

    void requestApprove(Object item);

    void requestDeny(Object item);

    void requestSendToSpeaker(Object item);

    void requestShowOnExternal(Object item);

    void requestDelete(Object item);

    void requestPin(Object item);

    void requestSetStatus(Object item);

    void loadPage(int offset, int limit);

    @Override
    default void sendLikeRequest(Object item) {
        requestLike(item);
    }

    @Override
    default void sendUnlikeRequest(Object item) {
        requestRemoveLike(item);
    }

    @Override
    default void sendDislikeRequest(Object item) {
        requestDislike(item);
    }

    @Override
    default void sendUndislikeRequest(Object item) {
        requestRemoveDislike(item);
    }

    @Override
    default void sendMarkAnsweredRequest(Object item) {
        requestMarkAnswered(item);
    }

    @Override
    default void sendUnmarkAnsweredRequest(Object item) {
        requestSetAnswered(item);
    }

    @Override
    default void sendApproveRequest(Object item) {
        requestApprove(item);
    }

    @Override
    default void sendDenyRequest(Object item) {
        requestDeny(item);
    }

    @Override
    default void sendForwardToSpeakerRequest(Object item) {
        requestSendToSpeaker(item);
    }

    @Override
    default void sendShowOnExternalRequest(Object item) {
        requestShowOnExternal(item);
    }

    @Override
    default void sendMarkAskedRequest(Object item) {
        requestDelete(item);
    }

    @Override
    default void sendUnshowOnExternalRequest(Object item) {
        requestPin(item);
    }

    @Override
    default void sendUnapproveRequest(Object item) {
        requestSetStatus(item);
    }

    @Override
    default void loadMore(int offset, int limit) {
        loadPage(offset, limit);
    }
}
