package com.syrenor.libs.secnet.client;

/**
 * HTTP verbs an {@link HttpRequest} can use; {@code toString()} gives the verb itself.
 */
public enum HttpMethod {
  GET, POST, PUT, DELETE, HEAD, OPTIONS, TRACE
}
