package api.client;

/**
 * A reply of the reader API: its body and HTTP status.
 */
public class ApiResponse {

    private final String body;
    private final int statusCode;

    public ApiResponse(String body, int statusCode) {
        this.body = body;
        this.statusCode = statusCode;
    }

    public String getBody() {
        return body;
    }

    public String getResponseBody() {
        return body;
    }

    public int getStatusCode() {
        return statusCode;
    }
}
