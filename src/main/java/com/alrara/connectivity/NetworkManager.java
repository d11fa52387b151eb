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
   * The setting that points every server URL of the app at one server, e.g.
   * -Dalrara.server=http://127.0.0.1:8080. Without it the URLs stay as written.
   */
  public static final String SERVER_PROPERTY = "alrara.server";

  /**
   * Builds a new client and context per call and shuts the client down when the response has been
   * read. Protocol and I/O failures become RequestException with status -1. A non-2xx status is
   * thrown from fill with its own code.
   */
  public static Response execute(Request request) throws RequestException {
    HttpClient httpclient = new DefaultHttpClient();
    HttpContext localContext = new BasicHttpContext();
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
    } finally {
      httpclient.getConnectionManager().shutdown();
    }
  }


  /**
   * Gives the URL the scheme, host and port of the server setting, keeping its path and query:
   * "https://a.example/api/x?y=1" with the setting "http://127.0.0.1:8080" gives
   * "http://127.0.0.1:8080/api/x?y=1".
   */
  public static String serverUrl(String url) {
    String server = System.getProperty(SERVER_PROPERTY);
    if (server == null || server.isEmpty()) {
      return url;
    }
    int pathStart = url.indexOf('/', url.indexOf("://") + 3);
    return server + (pathStart < 0 ? "" : url.substring(pathStart));
  }

  private static void logRequest(Request request) {
    // DEBUG defaults to true, so the full request, including headers and post body, is logged.
    if (DEBUG) {
      L.d(TAG, "Request:\n-- " + request.toString());
    }
  }

}
