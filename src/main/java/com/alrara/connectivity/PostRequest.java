/*
 * Builds a POST request whose body is a string sent as UTF-8, with the URL parameters and headers
 * kept by Request; toString appends the body to the base log text.
 */
package com.alrara.connectivity;

import com.alrara.system.L;

import java.nio.charset.UnsupportedCharsetException;

import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.entity.StringEntity;

/**
 * Wrapper for HTTP Post requests.
 */
public class PostRequest extends Request {

  private static final String TAG = "PostRequest";

  private static final String UTF_8 = "UTF-8";
  private static final String POST = "POST";

  private String postBody;

  public PostRequest(String url) {
    super(url);
  }

  public void setPostEntity(String postBody) {
    this.postBody = postBody;
  }

  @Override
  public HttpRequestBase toHttpRequest() {
    HttpPost post = new HttpPost(getUrl());
    try {
      // The body is read when toHttpRequest runs, so setPostEntity has to be called before it.
      post.setEntity(new StringEntity(postBody, UTF_8));
    } catch (UnsupportedCharsetException e) {
      L.e(TAG, "SHOULD NOT HAPPEN", e);
    }
    // Headers go on through setHeader, so when addHeader was used twice with one name, the later
    // value wins.
    fillHeaders(post);
    return post;
  }

  @Override
  public String toString() {
    StringBuilder sb = new StringBuilder(super.toString());
    sb.append(postBody);
    return sb.toString();
  }

  @Override
  public String getMethod() {
    return POST;
  }
}
