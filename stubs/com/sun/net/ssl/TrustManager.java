/*
 * Stand-in for the legacy com.sun.net.ssl API, which left the JDK: only the members this
 * program calls, handing on to javax.net.ssl.
 */
package com.sun.net.ssl;

public interface TrustManager {
}
