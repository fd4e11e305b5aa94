/*
 * Reports start, finish, error messages, and page-numbered base64 results.
 */
package app.ui.menu;

public interface ResultCallback {
    void onResult(String pageNo, String base64String);
    void onError(String msg);

    void onStart();

    void onFinish();
}
