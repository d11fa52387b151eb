/*
 * Wraps an Apache HttpResponse and reads its content once. fill downloads the entity, logs it when
 * NetworkManager.DEBUG is set, then throws a RequestException carrying the status line and body
 * for any status outside 200–299. Content whose type contains "image" is decoded to a Bitmap;
 * anything else becomes the string body, so at most one of getBody and getBitmap is non-null.
 * NetworkManager calls fill before shutting its client down, because the content stream is
 * consumed here.
 */
package com.alrara.connectivity;

import android.annotation.SuppressLint;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.alrara.system.L;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.StatusLine;

public class Response {

  private static final String TAG = "Response";

  private static final int BUFFER_SIZE = 2048;

  protected HttpResponse mResponse = null;
  protected String mBody = null;
  protected Bitmap mBitmap = null;


  public Response(HttpResponse response) throws RequestException {

    this.mResponse = response;
  }

  /**
   * Fill data from response
   */
  public Response fill() throws RequestException {

    download();
    logResponse();

    StatusLine status = mResponse.getStatusLine();
    // Integer division groups codes by hundreds: 204 / 100 = 2 passes, while 404 / 100 = 4 throws
    // with the body read above, which is null when an image was decoded.
    if ((mResponse.getStatusLine().getStatusCode() / 100) != 2) {
      throw new RequestException(status, getBody());
    }

    return this;
  }

  /**
   * Downloads the response content as text or, for image content, as a bitmap.
   */
  @SuppressLint("DefaultLocale")
  protected void download() throws RequestException {
    InputStream is = null;
    try {
      HttpEntity entity = mResponse.getEntity();
      // A response without content, e.g. 204, leaves the body and the bitmap null.
      if (entity == null) {
        return;
      }
      is = entity.getContent();

      // The check ignores case: a Content-Type of "Image/PNG" lowercases to "image/png" and yields
      // a bitmap, leaving mBody null; a response with no Content-Type is read as text.
      if(entity.getContentType() != null && entity.getContentType().getValue().toLowerCase().contains("image")){
        mBitmap = downloadBitmap(is);
      }
      else{
        mBody = downloadText(is);
      }
    } catch (IOException e) {
      // throw an exception so callee knows we can't help her
      throw new RequestException(600, "Error during downloading data from server");
    } finally {
      if (is != null) {
        try {
          is.close();
        } catch (IOException e) {
          // the content has been read, or its reading has failed already
        }
      }
    }
  }

  protected String downloadText(InputStream is) throws IOException {
    InputStreamReader isr = new InputStreamReader(is);
    int charRead;
    StringBuilder strB = new StringBuilder();
    char[] inputBuffer = new char[BUFFER_SIZE];
    // The reader decodes with the platform default charset; read returns -1 at the end of the
    // stream, which ends the loop.
    while (((charRead = isr.read(inputBuffer)) > 0)) {
      // convert the chars to a String
      strB.append(String.copyValueOf(inputBuffer, 0, charRead));
      inputBuffer = new char[BUFFER_SIZE];
    }
    return strB.toString();
  }

  protected Bitmap downloadBitmap(InputStream is) throws IOException {
    return BitmapFactory.decodeStream(is);
  }

  public String getBody() {
    return mBody;
  }

  public String getHeader(String header) {
    Header[] headers = mResponse.getHeaders(header);
    // Only the first of repeated headers with this name is returned; null when there is none.
    return headers.length > 0 ? headers[0].getValue() : null;
  }

  public Bitmap getBitmap(){
    return mBitmap;
  }

  private void logResponse() {
    if (NetworkManager.DEBUG) {
      StatusLine status = mResponse.getStatusLine();
      L.d(TAG, "Response:" + Request.NEW_LINE
          + String.format("%s %d %s", mResponse.getProtocolVersion(),
              status.getStatusCode(), status.getReasonPhrase())
          + Request.NEW_LINE
          + getBody());
    }
  }

}
