package net.jalvovia;

import ci.e_2;

import th.a0_2;
import th.q_2;
import th.t_2;

/** A response body whose content type and length are read from the given headers. */
public final class RealResponseBody extends a0_2 {
  private final q_2 headers;
  private final e_2 source;

  public RealResponseBody(q_2 headers, e_2 source) {
    this.headers = headers;
    this.source = source;
  }

  @Override public t_2 d() {
    String contentType = headers.a("Content-Type");
    // Null when the headers have no Content-Type.
    return contentType != null ? t_2.c(contentType) : null;
  }

  @Override public long b() {
    // Read from the headers, not from the bytes available in the source.
    return HeaderUtils.contentLength(headers);
  }

  @Override public e_2 g() {
    return source;
  }
}
