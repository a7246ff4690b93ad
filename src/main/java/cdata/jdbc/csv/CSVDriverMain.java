/*
 * Command-line entry point that parses the arguments. For the node-id, build, version or license
 * options it prints the requested information, or runs the interactive license installer, and then
 * returns. With none of these options it starts a RemotingDaemon through CommandLine.run. Any
 * exception prints "Error: " with its message and exits with status -1.
 */
package cdata.jdbc.csv;

import GardeZa.AliasRegistry;
import GardeZa.CommandLine;
import GardeZa.LicenseChecker;
import GardeZa.RemotingDaemon;

import java.io.InputStreamReader;

/**
 * <p>This class is used to run the JDBC 2018 server via the command line.</p>
 */

public class CSVDriverMain {

  public static void main(String[] args) {
    try{
      AliasRegistry arguments = CommandLine.parse(args);
      if(arguments.hasEntry(CommandLine.OPT_NODEID)){
        // Fallback host name used if the lookup throws; the node id is still computed from it, and
        // the lookup error is printed after the result.
        String nodeId = "00000000";
        Exception error = null;
        try{
          nodeId = LicenseChecker.LIC_GETHOSTNAME();
        }catch(Exception e){error = e;}
        String id = LicenseChecker.LIC_GETNODEID(nodeId);
        System.out.println("Hostname: " + nodeId + "\tNodeId: " + id);
        if(error != null){
          System.out.println("Error getting hostname: " + error.getMessage());
        }
        return;
      }else if(arguments.hasEntry(CommandLine.OPT_BUILD)){
        System.out.println(6705);
        return;
      }else if(arguments.hasEntry(CommandLine.OPT_VERSION)){
        StringBuffer buf = new StringBuffer();
        buf.append("\r\nAcme JDBC Driver for CSV 2018");
         buf.append(" (Build: ").append("18.0")
             .append(".").append("6705")
             .append(".").append(0).append(")");
          buf.append("\r\nCopyright (c) 2018 Acme Corp. - All rights reserved.");
        System.out.println(buf.toString());
        return;
      }
      else if(arguments.hasEntry(CommandLine.OPT_LICENSE)){
        csv2018LicenseInstaller installer = new csv2018LicenseInstaller();
        // The installer reads name, email, product key and the final keypress from standard input.
        installer.setResponseReader(new InputStreamReader(System.in));
        installer.install();
        return;
      }
      RemotingDaemon r = new RemotingDaemon();
      CommandLine.run(r,arguments,"Acme JDBC Driver For CSV 2018");
    }catch(Exception e){
      System.out.println("Error: " + e.getMessage());
      System.exit(-1);
    }
  }

}
