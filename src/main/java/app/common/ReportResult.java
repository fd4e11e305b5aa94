/*
 * Carries a report's outcome as plain mutable fields filled through setters after the no-argument
 * constructor; being Serializable, the whole object can go through Java serialization.
 */
package app.common;

import java.io.Serializable;

public class ReportResult implements Serializable {
    private int retryCount;
    private int statusCode;
    private String message;
    private double rating;
    private String objective;
    private int count;
    private int maxCount;

    /**
     * Until a setter runs, the numeric fields read 0 and message and objective read null.
     */
    public ReportResult() {
    }

    public int getRetryCount() {
        return retryCount;
    }

    public int getStatusCode() {
        return statusCode;
    }

    public String getMessage() {
        return message;
    }

    public void setRetryCount(int retryCount) {
        this.retryCount = retryCount;
    }

    public void setRating(double rating) {
        this.rating = rating;
    }

    public void setStatusCode(int statusCode) {
        this.statusCode = statusCode;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public String getObjective() {
        return objective;
    }

    public void setObjective(String objective) {
        this.objective = objective;
    }

    public int getCount() {
        return count;
    }

    public void setCount(int count) {
        this.count = count;
    }

    public int getMaxCount() {
        return maxCount;
    }

    /**
     * maxCount is stored apart from count; nothing here keeps count at or below it.
     */
    public void setMaxCount(int maxCount) {
        this.maxCount = maxCount;
    }
}
