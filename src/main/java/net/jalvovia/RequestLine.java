package net.jalvovia;

import java.net.Proxy;

import th.r_2;
import th.x_2;

/** An HTTP request line containing method, request path, and protocol. */
public final class RequestLine {

  public static String buildRequestLine(x_2 request, Proxy.Type proxyType) {
    StringBuilder requestLine = new StringBuilder();
    requestLine.append(request.f());
    requestLine.append(' ');
    // The full URL is written only for an HTTP proxy when request.e() is false. Otherwise only the
    // path and query are written.
    if (shouldUseAbsoluteForm(request, proxyType)) {
      requestLine.append(request.h());
    } else {
      requestLine.append(requestPath(request.h()));
    }
    // The version is always HTTP/1.1, e.g. "GET /foo?a=1 HTTP/1.1".
    requestLine.append(" HTTP/1.1");
    return requestLine.toString();
  }

  /**
   * Returns the path to request, like the '/' in 'GET / HTTP/1.1'. Includes the query component if
   * it exists.
   */
  public static String requestPath(r_2 url) {
    String path = url.h();
    String query = url.j();
    // Path "/foo" with query "a=1" gives "/foo?a=1"; a null query gives "/foo", and an empty one
    // gives "/foo?".
    return query != null ? (path + '?' + query) : path;
  }

  /**
   * Returns true if the request line should contain the full URL with host and port (like "GET
   * http://android.com/foo HTTP/1.1") or only the path (like "GET /foo HTTP/1.1").
   */
  private static boolean shouldUseAbsoluteForm(x_2 request, Proxy.Type proxyType) {
    return !request.e() && proxyType == Proxy.Type.HTTP;
  }
}
