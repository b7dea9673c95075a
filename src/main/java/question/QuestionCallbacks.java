package question;

/**
 * What a question row asks of its list screen: the question actions (each takes the row's item)
 * and the next page.
 */
public interface QuestionCallbacks {
    void sendLikeRequest(Object item);

    void sendUnlikeRequest(Object item);

    void sendDislikeRequest(Object item);

    void sendUndislikeRequest(Object item);

    void sendMarkAnsweredRequest(Object item);

    void sendUnmarkAnsweredRequest(Object item);

    void sendApproveRequest(Object item);

    void sendDenyRequest(Object item);

    void sendForwardToSpeakerRequest(Object item);

    void sendShowOnExternalRequest(Object item);

    void sendMarkAskedRequest(Object item);

    void sendUnshowOnExternalRequest(Object item);

    void sendUnapproveRequest(Object item);

    void loadMore(int offset, int limit);
}
