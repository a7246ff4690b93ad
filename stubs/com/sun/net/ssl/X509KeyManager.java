/*
 * Stand-in for the legacy com.sun.net.ssl API, which left the JDK: only the members this
 * program calls, handing on to javax.net.ssl.
 */
package com.sun.net.ssl;

import java.security.Principal;
import java.security.PrivateKey;
import java.security.cert.X509Certificate;

public interface X509KeyManager extends KeyManager {
  String[] getClientAliases(String keyType, Principal[] issuers);

  String chooseClientAlias(String keyType, Principal[] issuers);

  String[] getServerAliases(String keyType, Principal[] issuers);

  String chooseServerAlias(String keyType, Principal[] issuers);

  X509Certificate[] getCertificateChain(String alias);

  PrivateKey getPrivateKey(String alias);
}
