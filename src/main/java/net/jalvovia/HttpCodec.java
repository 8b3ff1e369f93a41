/*
 * CallServerInterceptor drives one exchange through these methods in order: writeRequestHeaders,
 * then optionally sendExpectContinue and createRequestBody, then flushRequest, readResponseHeaders
 * and openResponseBody.
 */
package net.jalvovia;

import ci.q_2;

import java.io.IOException;

import th.a0_2;
import th.x_2;
import th.z_2;

/** Encodes HTTP requests and decodes HTTP responses. */
public interface HttpCodec {
  q_2 createRequestBody(x_2 request, long contentLength);

  void writeRequestHeaders(x_2 request) throws IOException;

  void flushRequest() throws IOException;

  void sendExpectContinue() throws IOException;

  /**
   * CallServerInterceptor passes true only right after sendExpectContinue, and a non-null builder
   * at that point means the request body is never written.
   */
  z_2.a readResponseHeaders(boolean expectContinue) throws IOException;

  a0_2 openResponseBody(z_2 response) throws IOException;
}
