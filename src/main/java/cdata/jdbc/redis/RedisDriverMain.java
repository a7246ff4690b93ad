/*
 * Command-line entry point that parses the arguments and acts only on the first matching option,
 * in this order: node id, build number, version banner, license install. When none of these
 * options is present, it starts a remoting daemon. Any exception that reaches the outer handler
 * prints its message and exits with status -1.
 */
package cdata.jdbc.redis;

import LanneTro.CommandLine;
import LanneTro.DaemonLauncher;
import LanneTro.LicenseChecker;
import LanneTro.RemotingDaemon;

import java.io.InputStreamReader;

public class RedisDriverMain {
  public static void main(String[] args) {
    try {
      CommandLine cmd = DaemonLauncher.parseArguments(args);
      if (cmd.hasOption(DaemonLauncher.nodeIdShort)) {
        // This default is kept when the hostname lookup throws, so a node id is still computed and
        // printed, followed by the error message.
        String hostname = "00000000";
        Exception ex = null;
        try {
          hostname = LicenseChecker.LIC_GETHOSTNAME();
        } catch (Exception e) {
          ex = e;
        } 
        String nodeId = LicenseChecker.LIC_GETNODEID(hostname);
        System.out.println("Hostname: " + hostname + "\tNodeId: " + nodeId);
        if (ex != null)
          System.out.println("Error getting hostname: " + ex.getMessage()); 
        return;
      } 
      if (cmd.hasOption(DaemonLauncher.buildShort)) {
        System.out.println(6684);
        return;
      } 
      if (cmd.hasOption(DaemonLauncher.version)) {
        System.out.println("\r\nBrightwater JDBC Driver for Redis 2018 (Build: 18.0.6684.0)\r\nCopyright (c) 2018 Brightwater Ltd. - All rights reserved.");
        return;
      } 
      if (cmd.hasOption(DaemonLauncher.licenseShort)) {
        // The installer reads all its answers from standard input and prints its own messages for
        // the failures it catches.
        redis2018LicenseInstaller installer = new redis2018LicenseInstaller();
        installer.setResponseReader(new InputStreamReader(System.in));
        installer.install();
        return;
      } 
      RemotingDaemon daemon = new RemotingDaemon();
      DaemonLauncher.startRemotingServer(daemon, cmd, "Brightwater JDBC Driver For Redis 2018");
    } catch (Exception e) {
      System.out.println("Error: " + e.getMessage());
      System.exit(-1);
    }
  }
}
