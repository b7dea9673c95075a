package callbacks;

/** What an agenda page (SessionListFragment) tells the agenda screen that holds it. */
public interface SessionListCallback {
    void onDataLoaded(boolean result);

    void showLoading();

    void hideLoading();

    void setDateToToday();

    void setPosition(String posX, String posY);

    void postRefresh(boolean forceFetch);

    void refreshOnFocus();
}
