package com.alrara.connectivity;

import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.Header;
import org.apache.http.client.methods.HttpDelete;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.message.BasicHeader;

/**
 * Wrapper for HTTP GET and DELETE requests.
 */
public class Request {

  private static final String TAG = "Request";

  public static final String GET = "GET";
  public static final String DELETE = "DELETE";

  public static final String NEW_LINE = "\n-- ";

  /**
   * Only GET or DELETE are handled by toHttpRequest. Subclasses report their own method through
   * getMethod.
   */
  private String mMethod = GET;

  private String m_url;

  private ArrayList<String> m_params;

  private ArrayList<Header> m_headers;

  public Request(String url) {
    this.m_url = url;
    m_params = new ArrayList<String>();
    m_headers = new ArrayList<Header>();
  }

  /**
   * Compose parameter string for this request
   */
  private String compileParamsToURL() {

    // Gives "" with no params, otherwise "?a=1&b=2" in insertion order. Values arrive already
    // encoded, and keys are used as given.
    StringBuilder paramString = new StringBuilder();
    String prefix = "?";

    if (m_params != null && m_params.size() > 0) {
      for (final String param : m_params) {
        paramString.append(prefix + param);
        if (prefix.contentEquals("?")) {
          prefix = "&";
        }
      }
    }

    return paramString.toString();
  }

  /**
   * Use URLEncoder.encode to encode parameter values.
   *
   * @param key
   * @param value
   */
  public Request addUrlParam(String key, String value) {
    // A null value becomes "key=". The single-argument encode uses form encoding with the platform
    // default charset, so a space becomes "+".
    m_params.add(key + "=" + URLEncoder.encode(value == null ? "" : value));
    return this;
  }

  /**
   * Adds multiple values to parameter list. Encodes values.
   * If there is more than 1 value in list, appends "[]" to key name
   *
   * @param key
   * @param values
   */
  public Request addUrlParam(String key, List<String> values) {
    // For example, key "ids" with ["1","2"] gives "ids[]=1&ids[]=2". A single value keeps "ids=1",
    // and an empty list adds nothing.
    String paramKey = key;
    if (values.size() > 1 && !key.endsWith("[]")) {
      paramKey = paramKey.concat("[]");
    }
    for (String value : values) {
      addUrlParam(paramKey, value);
    }
    return this;
  }

  /**
   * Composes request url with added parameters. Don't use this until
   * all parameters are already added.
   */
  public String getUrl() {
    // param string starts with '?' when there are any parameters
    return NetworkManager.serverUrl(m_url) + compileParamsToURL();
  }

  /**
   * @param key   - name of header
   * @param value - value of header
   */
  public void addHeader(String key, String value) {
    // Duplicate names stay in the list. fillHeaders uses setHeader, though, so the last one added
    // wins on the wire.
    m_headers.add(new BasicHeader(key, value));
  }

  public List<Header> getHeaders() {
    // Returns the live list, so changes to it alter this request.
    return m_headers;
  }

  protected HttpRequestBase fillHeaders(HttpRequestBase instance) {
    for (Header header : m_headers) {
      instance.setHeader(header);
    }
    return instance;
  }

  /**
   * Reads the URL and headers at call time, so all params and headers must be added first.
   */
  public HttpRequestBase toHttpRequest() {
    HttpRequestBase httpRequest = null;
    if (getMethod().contentEquals(GET)) {
      httpRequest = new HttpGet(getUrl());
    } else if (getMethod().contentEquals(DELETE)) {
      httpRequest = new HttpDelete(getUrl());
    }

    fillHeaders(httpRequest);

    return httpRequest;
  }

  @Override
  public String toString() {
    StringBuilder sb = new StringBuilder();
    // Calls getMethod rather than reading the field so a subclass logs its own method.
    sb.append(String.format("%s %s", getMethod(), getUrl()));
    sb.append(NEW_LINE);
    for (Header h : m_headers) {
      sb.append(String.format("%s: %s", h.getName(), h.getValue()));
      sb.append(NEW_LINE);
    }
    return sb.toString();
  }

  public String getMethod() {
    return mMethod;
  }

}
