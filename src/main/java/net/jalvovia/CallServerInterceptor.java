package net.jalvovia;

import java.io.IOException;
import java.net.ProtocolException;

import ci.d_2;
import ci.k_2;
import th.s_2;
import th.x_2;
import th.z_2;
import wh.g_2;

/** This is the last interceptor in the chain. It makes a network call to the server. */
public final class CallServerInterceptor implements s_2 {
  private final boolean forWebSocket;

  public CallServerInterceptor(boolean forWebSocket) {
    this.forWebSocket = forWebSocket;
  }

  @Override public z_2 a(s_2.a chain) throws IOException {
    RealInterceptorChain realChain = (RealInterceptorChain) chain;
    HttpCodec httpCodec = realChain.httpStream();
    g_2 streamAllocation = realChain.streamAllocation();
    x_2 request = chain.b();

    // Taken before the headers are written, so the recorded send time includes the time spent
    // writing headers and body.
    long sentRequestMillis = System.currentTimeMillis();

    httpCodec.writeRequestHeaders(request);

    z_2.a responseBuilder = null;
    // A body is written only when the method permits one and the request actually carries a body.
    if (HttpMethod.permitsRequestBody(request.f()) && request.a() != null) {
      // If there's a "Expect: 100-continue" header on the request, wait for a "HTTP/1.1 100
      // Continue" response before transmitting the request body. If we don't get that, return what
      // we did get (such as a 4xx response) without ever transmitting the request body.
      if ("100-continue".equalsIgnoreCase(request.c("Expect"))) {
        httpCodec.sendExpectContinue();
        responseBuilder = httpCodec.readResponseHeaders(true);
      }

      // Write the request body unless an "Expect: 100-continue" expectation failed.
      if (responseBuilder == null) {
        d_2 bufferedRequestBody = k_2.a(
            httpCodec.createRequestBody(request, request.a().a()));
        request.a().f(bufferedRequestBody);
        bufferedRequestBody.close();
      }
    }

    httpCodec.flushRequest();

    // When a 100-continue exchange already returned headers, those are reused and nothing more is
    // read.
    if (responseBuilder == null) {
      responseBuilder = httpCodec.readResponseHeaders(false);
    }

    z_2 response = responseBuilder
        .o(request)
        .h(streamAllocation.c().k())
        .p(sentRequestMillis)
        .n(System.currentTimeMillis())
        .c();

    int code = response.d();
    if (forWebSocket && code == 101) {
      // Connection is upgrading, but we need to ensure interceptors see a non-null response body.
      response = response.i()
          .b(uh.c_2.c)
          .c();
    } else {
      response = response.i()
          .b(httpCodec.openResponseBody(response))
          .c();
    }

    // Both the request and the response headers are checked, case-insensitively.
    if ("close".equalsIgnoreCase(response.k().c("Connection"))
        || "close".equalsIgnoreCase(response.f("Connection"))) {
      streamAllocation.i();
    }

    // 204 and 205 responses must carry no body. A positive length throws even though the response
    // is already built, while zero or less passes.
    if ((code == 204 || code == 205) && response.a().b() > 0) {
      throw new ProtocolException(
          "HTTP " + code + " had non-zero Content-Length: " + response.a().b());
    }

    return response;
  }
}
