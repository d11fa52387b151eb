/*
 * Carries a failed request's status code, reason phrase, response body and underlying exception;
 * -1 marks failures where no response was read. Constructors chain down to the one taking only the
 * code, so each optional part stays null unless passed in, and getReason and getResponseBody turn
 * null into an empty string. show puts toString into a long toast and prints the stack trace.
 */
package com.alrara.connectivity;

import android.content.Context;
import android.widget.Toast;

import java.util.Locale;

import org.apache.http.StatusLine;

public class RequestException extends Exception {

  public static final int INTERNAL_ERROR_STATUS_CODE = -1;

  private static final long serialVersionUID = 5495935010276508381L;
  private final int mStatusCode;
  private String mReason;
  private String mResponseBody;
  private Exception mCause = null;

  public RequestException(int statusCode) {
    this.mStatusCode = statusCode;
  }

  public RequestException(int statusCode, String reason) {
    this(statusCode);
    mReason = reason;
  }

  public RequestException(StatusLine statusLine, String body) {
    this(statusLine.getStatusCode(), statusLine.getReasonPhrase());
    mResponseBody = body;
  }

  public RequestException(int statusCode, Exception cause) {
    // The cause's message becomes the reason, so toString shows that text twice: once as the
    // reason and again in the Cause line.
    this(statusCode, cause.getMessage(), cause);
  }

  public RequestException(int statusCode, String reason, Exception cause) {
    this(statusCode, reason);
    mCause = cause;
  }

  public int getStatusCode() {
    return mStatusCode;
  }

  public String getReason() {
    return mReason == null ? "" : mReason;
  }

  public String getResponseBody() {
    return mResponseBody == null ? "" : mResponseBody;
  }

  @Override
  public Exception getCause() {
    return mCause;
  }

  public void show(Context context) {
    Toast.makeText(context, toString(), Toast.LENGTH_LONG).show();
    printStackTrace();
  }

  @Override
  public String toString() {
    StringBuffer buffer = new StringBuffer(String.format("RequestException %d: %s",
        getStatusCode(), getReason()));
    if (getCause() != null) {
      buffer.append(String.format("\nCause: %s", getCause().toString()));
    }
    return buffer.toString();
  }

  /**
   * Unlike toString, leaves out the cause and formats the code with US locale digits.
   */
  public String toNiceString() {
    return String.format(Locale.US, "RequestException %d: %s.",
        getStatusCode(), getReason());
  }

}
