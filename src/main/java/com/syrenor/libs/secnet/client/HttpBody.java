/*
 * Holds a message body as raw bytes, text, or both. The single-argument constructors leave the
 * other form null.
 */
package com.syrenor.libs.secnet.client;

public class HttpBody {

  final byte[] rawBody;
  final String stringBody;

  HttpBody(String body) {
    this(null, body);
  }

  HttpBody(byte[] body) {
    this(body, null);
  }

  HttpBody(byte[] rawBody, String stringBody) {
    this.rawBody = rawBody;
    this.stringBody = stringBody;
  }

  public byte[] getRawBody() {
    return rawBody;
  }

  public String getStringBody() {
    return stringBody;
  }
}
