package com.alrara.connectivity;

import com.alrara.system.L;

import java.io.IOException;

import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.client.params.ClientPNames;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.protocol.BasicHttpContext;
import org.apache.http.protocol.HttpContext;

/**
 * The NetworkManager executes HTTP requests for Alrara.
 */
public class NetworkManager {

  private static final String TAG = "NetworkManager";

  public static boolean DEBUG = true;

  /**
   * One context instance is passed to every execute call, across all requests.
   */
  private static final HttpContext localContext = new BasicHttpContext();

  /**
   * Builds a new client per call. Protocol and I/O failures become RequestException with status
   * -1. A non-2xx status is thrown from fill with its own code.
   */
  public static Response execute(Request request) throws RequestException {
    HttpClient httpclient = new DefaultHttpClient();
    HttpRequestBase httpRequest = request.toHttpRequest();

    // Lets redirect chains revisit a URL instead of failing as circular.
    httpclient.getParams().setParameter(ClientPNames.ALLOW_CIRCULAR_REDIRECTS, true);

    try {
      logRequest(request);
      HttpResponse response = httpclient.execute(httpRequest, localContext);
      return new Response(response).fill();
    } catch (ClientProtocolException e) {
      throw new RequestException(RequestException.INTERNAL_ERROR_STATUS_CODE, e);
    } catch (IOException e) {
      throw new RequestException(RequestException.INTERNAL_ERROR_STATUS_CODE, e);
    }
  }


  private static void logRequest(Request request) {
    // DEBUG defaults to true, so the full request, including headers and post body, is logged.
    if (DEBUG) {
      L.d(TAG, "Request:\n-- " + request.toString());
    }
  }

}
