/*
 * Configures and starts a protocol remoting daemon from command-line options and an INI
 * configuration file. buildOptions defines the accepted options, parseArguments parses arguments
 * against them, and startRemotingServer merges the settings. The merge order is built-in defaults,
 * then the protocol-specific INI section, then command-line values for port, limits, logging,
 * database, user and password; the INI common protocol overrides the command-line one. The method
 * then registers users, databases and grants on the session, tests a connection string through
 * runScript, and only then applies the port, limits and timeouts and calls connectAndLogin.
 */
package LanneTro;

import java.util.Hashtable;
import java.util.Vector;

public class DaemonLauncher
{
   /**
    * Long names also serve as INI keys, e.g. port or max-connections; the section names select INI
    * sections, and the two protocol names are compared case-insensitively.
    */
   public  static String connectionShort = "c";
   public  static String connection = "connection";
   public  static String databaseShort = "d";
   public  static String database = "database";
   public  static String configFileShort = "f";
   public  static String configFile = "config-file";
   public  static String logFileShort = "g";
   public  static String logFile = "logfile";
   public  static String logFormat = "logformat";
   public  static String logFormatShort = "F";
   public  static String logRotationScheme = "logrotationscheme";
   public  static String helpShort = "h";
   public  static String help = "help";
   public  static String licenseShort = "l";
   public  static String license = "license";
   public  static String maxConnectionsShort = "m";
   public  static String maxConnections = "max-connections";
   public  static String nodeIdShort = "n";
   public  static String nodeId = "nodeid";
   public  static String buildShort = "b";
   public  static String build = "build";
   public  static String portShort = "P";
   public  static String port = "port";
   public  static String passwordShort = "p";
   public  static String password = "password";
   public  static String sessionTimeout = "session-timeout";
   public  static String clientTimeout = "client-timeout";
   public  static String protocolShort = "t";
   public  static String protocol = "protocol";
   public  static String test = "test";
   public  static String userShort = "u";
   public  static String user = "user";
   public  static String verbosityShort = "v";
   public  static String verbosity = "verbosity";
   public  static String version = "version";
   public  static String tdsProtocol = "TDS";
   public  static String mysqlProtocol = "MYSQL";
   public  static String sslCert = "ssl-cert";
   public  static String sslSubject = "ssl-subject";
   public  static String sslPassword = "ssl-password";
   public  static String installService = "install-service";
   public  static String uninstallService = "uninstall-service";
   public  static String runAsService = "runAsAService";
   public  static String mysqldSection = "mysqld";
   public  static String tdsdSection = "tdsd";
   public  static String usersSection = "users";
   public  static String commonSection = "common";
   public  static String databasesSection = "databases";
   public  static String aclSection = "acl";
   public  static String mysqlVarsSection = "mysql_vars";
   public  static String configSection = "config";
   /**
    * Used when no config-file option is given; it is loaded only if the file exists, so its
    * absence is not an error.
    */
   public  static String defaultConfigFile = "ExampleVendor.JDBC.Redis.Remoting.ini";


   /**
    * Registers a flag that takes no argument.
    */
   static void addOption(BufferedReadStream options, String longOpt, String shortOpt, String desc) throws FunctionException
   {
      addOptionFull(options, longOpt, shortOpt, desc, false, false, null);
   }
   /**
    * With hasArg true, the option requires an argument whose display name is the long name.
    */
   static void addOption(BufferedReadStream options, String longOpt, String shortOpt, String desc, boolean hasArg) throws FunctionException
   {
      addOptionFull(options, longOpt, shortOpt, desc, hasArg, false, null);
   }
   static void addOptionWithDefault(BufferedReadStream options, String longOpt, String shortOpt, String desc, String argName) throws FunctionException
   {
      addOptionFull(options, longOpt, shortOpt, desc, true, true, argName);
   }
   /**
    * Builds one of three shapes: optional-argument options are created without the short name, so
    * they exist by long name only and show argName; required-argument options use the long name as
    * their argument name; flags take no argument.
    */
   static void addOptionFull(BufferedReadStream options, String longOpt, String shortOpt, String desc, boolean hasArg, boolean optionalArg, String argName) throws FunctionException
   {
      if (hasArg)
      {
         if (optionalArg)
         {
            CommandLineOption opt = new OptionBuilder()
                  .longOpt(longOpt).hasArg().argName(argName).hasOptionalArg().description(
                        desc).create();
            options.add(opt);
         }
         else
         {
            CommandLineOption opt = new OptionBuilder()
                  .longOpt(longOpt).hasArg().argName(longOpt).description(desc).create(
                        shortOpt);
            options.add(opt);
         }
      }
      else
      {
         CommandLineOption opt = new OptionBuilder().longOpt(longOpt).description(desc).create(shortOpt);
         options.add(opt);
      }
   }

   public static void startRemotingServer(AbstractProtocolSession session, CommandLine commandLine, String host) throws Exception
   {
      session.setHost(host);
      BufferedReadStream options = DaemonLauncher.buildOptions();
      HelpFormatter helpFormatter = new HelpFormatter();
      try
      {
         // Help is checked before the session is opened, so asking for help prints usage and
         // returns without any other setup.
         if (commandLine.hasOption( helpShort))
         {
            helpFormatter.printHelp(host, options);
            return;
         }

         // These locals shadow the static option names of the same name, which is why the statics
         // are written DaemonLauncher.port and so on below. The values here are the defaults used
         // when neither the INI file nor the command line sets them.
         String database = "";
         String user = "";
         String password = "";
         int port = 3306;
         int maxConnections = 25;
         int sessionTimeout = 20;
         int clientTimeout = 7200;
         String protocol =  DaemonLauncher.mysqlProtocol;
         String connectionString = null;
         String host1 = "";
         int verbosityLevel = 1;
         int logFormatInt = 2;
         String logFilePath = null;
         String configFile = defaultConfigFile;
         IniFile iniFile = null;

         // Maps trimmed, upper-cased database names to their built connection strings, so the test
         // option and the logging lookups are case-insensitive.
         Hashtable connStrings = new Hashtable();
         Vector databases = null;
         Vector users = null;
         Vector dbAclValues = null;
         Hashtable dbAcl = new Hashtable();

         // Empty certificate settings mean no SSL certificate is loaded later.
         String certPath = "";
         String certSubject = "";
         String certPassword = "";

         if (commandLine.hasOption( protocolShort))
         {
            protocol = commandLine.getOptionValue( protocolShort);
         }
         // The session is opened with the command-line or default protocol, then set up and opened
         // again below if the INI common section names a protocol.
         session.setUser(protocol);
         if (commandLine.hasOption( configFileShort))
         {
            configFile = commandLine.getOptionValue( configFileShort);
         }
         session.open();


         // The INI file is read only when its path is non-empty and exists; otherwise every
         // setting comes from the defaults and the command line.
         if (!FunctionUtil.isEmpty(configFile) &&  FunctionUtil.exists(configFile))
         {
            iniFile = IniFile.load(configFile);
            if (iniFile != null)
            {
               // A protocol in the common section replaces the one from the command line or
               // default.
               if (iniFile.hasSection( commonSection) && !FunctionUtil.isEmpty(
                     iniFile.getValue( commonSection, DaemonLauncher.protocol)))
               {
                  protocol = iniFile.getValue( commonSection, DaemonLauncher.protocol);
                  session.setUser(protocol);
                  session.open();
               }
               // Settings come from the mysqld section unless the protocol is TDS in any case,
               // e.g. "tds", which reads tdsd instead.
               String section = mysqldSection;
               if (protocol != null && protocol.equalsIgnoreCase(tdsProtocol))
               {
                  section = tdsdSection;
               }
               if (iniFile.hasSection(section))
               {

                  // A non-numeric value makes Integer.parseInt throw NumberFormatException, which
                  // reaches the outer catch and aborts startup.
                  if (!FunctionUtil.isEmpty(iniFile.getValue(section, DaemonLauncher.port)))
                     port = Integer.parseInt(iniFile.getValue( section, DaemonLauncher.port));
                  if (!FunctionUtil.isEmpty(iniFile.getValue(section, DaemonLauncher.maxConnections)))
                     maxConnections = Integer.parseInt(iniFile.getValue( section, DaemonLauncher.maxConnections));
                  if (!FunctionUtil.isEmpty(iniFile.getValue(section, DaemonLauncher.sessionTimeout)))
                     sessionTimeout = Integer.parseInt(iniFile.getValue( section, DaemonLauncher.sessionTimeout));
                  if (!FunctionUtil.isEmpty(iniFile.getValue(section,  DaemonLauncher.clientTimeout)))
                     clientTimeout = Integer.parseInt(iniFile.getValue( section,  DaemonLauncher.clientTimeout));

                  if (!FunctionUtil.isEmpty(iniFile.getValue( section, verbosity)))
                     verbosityLevel = Integer.parseInt(iniFile.getValue( section, verbosity));
                  // Taken even when missing, so logFilePath may be null here unless the command
                  // line sets it.
                  logFilePath = iniFile.getValue( section, logFile);

                  if (!FunctionUtil.isEmpty(iniFile.getValue( section, sslCert)))
                  {
                     certPath = iniFile.getValue( section, sslCert);
                  }
                  if (!FunctionUtil.isEmpty(iniFile.getValue( section, sslSubject)))
                  {
                     certSubject = iniFile.getValue( section, sslSubject);
                  }

                  if (!FunctionUtil.isEmpty(iniFile.getValue( section, sslPassword)))
                  {
                     certPassword = iniFile.getValue( section, sslPassword);

                  }
                  if (!FunctionUtil.isEmpty(iniFile.getValue(section, logFormat)))
                  {
                     logFormatInt = Integer.parseInt(iniFile.getValue(section, logFormat));
                     logFormatInt = clampLogFormat(logFormatInt);
                  }
                  // If both logformat and logrotationscheme are set, logrotationscheme wins
                  // because it is read second; both feed the same value and are clamped to 0–3.
                  if (!FunctionUtil.isEmpty(iniFile.getValue(section, logRotationScheme)))
                  {
                     logFormatInt = Integer.parseInt(iniFile.getValue(section, logRotationScheme));
                     logFormatInt = clampLogFormat(logFormatInt);
                  }
               }

               // getValues yields the key names of a section; each key's value is fetched
               // separately with getValue, e.g. a user name and its password.
               if (iniFile.hasSection( usersSection))
               {
                  users = iniFile.getValues( usersSection);
               }

               if (iniFile.hasSection( databasesSection))
               {
                  databases = iniFile.getValues( databasesSection);
               }
               if (iniFile.hasSection( aclSection) )
               {
                  // Each ACL key maps to its comma-separated value split into an array, e.g.
                  // "sales=u1, u2" gives ["u1", " u2"]; entries are trimmed when grants are added.
                  dbAclValues = iniFile.getValues( aclSection);
                  for (int i = 0; i<dbAclValues.size(); i++)
                  {
                     dbAcl.put(dbAclValues.elementAt(i), FunctionUtil.split(iniFile.getValue( aclSection, (String)dbAclValues.elementAt(i)), ","));
                  }
               }
               // Every mysql_vars entry is passed to the session as a trimmed option whatever the
               // protocol, while the config section below is applied only for TDS.
               if (iniFile.hasSection( mysqlVarsSection))
               {
                  Vector varNames = iniFile.getValues( mysqlVarsSection);
                  if (varNames != null)
                  {
                     for (int i = 0; i<varNames.size(); i++)
                     {
                        String name = (String)varNames.elementAt(i);
                        String val = iniFile.getValue( mysqlVarsSection, name);
                        session.setOption(name.trim(), val.trim());
                     }
                  }
               }

               if (protocol.equalsIgnoreCase(DaemonLauncher.tdsProtocol))
               {
                  if (iniFile.hasSection( configSection))
                  {
                     Vector varNames = iniFile.getValues( configSection);
                     if (varNames != null)
                     {
                        for (int i = 0; i<varNames.size(); i++)
                        {
                           String name = (String)varNames.elementAt(i);
                           String val = iniFile.getValue( configSection, name);
                           session.setOption(name.trim(), val.trim());
                        }
                     }
                  }
               }
            }
         }

         // Read after the INI file, so these command-line values take precedence over it.
         if (commandLine.hasOption( connectionShort))
         {
            connectionString = commandLine.getOptionValue( connectionShort);
         }
         if (commandLine.hasOption( databaseShort))
         {
            database = commandLine.getOptionValue( databaseShort);
         }
         if (commandLine.hasOption( userShort))
         {
            user = commandLine.getOptionValue( userShort);
         }
         if (commandLine.hasOption( passwordShort))
         {
            password = commandLine.getOptionValue( passwordShort);
         }


         if (commandLine.hasOption( portShort))
         {
            port = Integer.parseInt(commandLine.getOptionValue( portShort));
         }
         if (commandLine.hasOption( maxConnectionsShort))
         {
            maxConnections = Integer.parseInt(commandLine.getOptionValue( maxConnectionsShort));
         }
         if (commandLine.hasOption( DaemonLauncher.sessionTimeout))
         {
            sessionTimeout = Integer.parseInt(commandLine.getOptionValue( DaemonLauncher.sessionTimeout));
         }
         if (commandLine.hasOption( DaemonLauncher.clientTimeout))
         {
            clientTimeout = Integer.parseInt(commandLine.getOptionValue( DaemonLauncher.clientTimeout));
         }


         if (commandLine.hasOption( verbosityShort))
         {
            verbosityLevel = Integer.parseInt(commandLine.getOptionValue( verbosityShort));
         }
         if (commandLine.hasOption( logFileShort))
         {
            logFilePath = commandLine.getOptionValue( logFileShort);
         }
         if (commandLine.hasOption( logFormatShort))
         {
            logFormatInt = Integer.parseInt(commandLine.getOptionValue( logFormatShort));
            logFormatInt = clampLogFormat(logFormatInt);
         }

         // Logging options hold the merged values and must be set before openLogFile.
         session.setOption(AbstractProtocolSession.VERBOSITY_KEY, verbosityLevel);
         session.setOption(AbstractProtocolSession.LOG_FILE_KEY, logFilePath);
         session.setOption(AbstractProtocolSession.LOG_FORMAT_KEY, logFormatInt);
         session.openLogFile();


         // A certificate is loaded only if its path is set and the file exists; a .pfx extension
         // in any case selects message type 2, and any other file uses 6.
         if (!FunctionUtil.isEmpty(certPath) && FunctionUtil.exists(certPath))
         {
            int messageType = 6;
            if (FunctionUtil.equalsIgnoreCase(".pfx", FunctionUtil.getExtension(certPath)))
            {
               messageType = 2;
            }
            session.setSslCertificate(messageType, certPath, certPassword, certSubject);
         }

         // With no command-line user, every INI user is added with its INI password.
         if (FunctionUtil.isEmpty(user))
         {
            if (iniFile != null && users!= null)
            {
               for (int i = 0; i<users.size(); i++)
               {
                  session.addUser(((String)users.elementAt(i)).trim(), iniFile.getValue( usersSection, (String)users.elementAt(i)));
               }
            }
         }
         else if (!FunctionUtil.isEmpty(password))
         {
            session.addUser(user.trim(), password);
         }
         else if (iniFile != null && users != null)
         {
            for (int i = 0; i<users.size(); i++)
            {
               if (FunctionUtil.equalsIgnoreCase(((String)users.elementAt(i)).trim(), user.trim()))
               {
                  session.addUser(((String)users.elementAt(i)).trim(), iniFile.getValue( usersSection, (String)users.elementAt(i)));
               }
            }
         }

         // With no database option, every INI database is added. If a connection option was given,
         // its string is used for all of them; otherwise each uses its own INI value, and the
         // first INI database's string becomes the default connection string.
         if (FunctionUtil.isEmpty(database))
         {
            if (iniFile != null && databases != null)
            {
               // With a command-line connection string, connectionString itself stays as typed;
               // only the registered copies go through buildConnectionString.
               boolean fromCmd = FunctionUtil.isEmpty(connectionString) ? false : true;
               for (int i = 0; i<databases.size(); i++)
               {
                  String fromDB = fromCmd ? connectionString : iniFile.getValue( databasesSection, (String)databases.elementAt(i));
                  String connWithHost = ConnectionStringBuilder.buildConnectionString(fromDB);
                  session.addDatabase(((String)databases.elementAt(i)).trim(), connWithHost.trim());
                  connStrings.put(((String)databases.elementAt(i)).trim().toUpperCase(), connWithHost.trim());
               }
               if (!fromCmd && (databases != null && databases.size() > 0))
               {
                 connectionString = (String)connStrings.get(((String)databases.elementAt(0)).trim().toUpperCase());
               }
            }
         }
         else if (!FunctionUtil.isEmpty(connectionString))
         {
            connectionString = ConnectionStringBuilder.buildConnectionString(connectionString);
            session.addDatabase(database.trim(), connectionString.trim());
            connStrings.put(database.trim().toUpperCase(), connectionString.trim());
         }
         else
         {
            // Scans the INI databases for a case-insensitive name match. connectionString is
            // overwritten on each pass, so with no match it ends as the last entry's string and no
            // database is added.
            if (iniFile != null && databases != null)
            {
               for (int i = 0; i<databases.size(); i++)
               {
                  String fromDB = iniFile.getValue( databasesSection, (String)databases.elementAt(i));
                  String connWithHost = ConnectionStringBuilder.buildConnectionString(fromDB);
                  connectionString = connWithHost;
                  if (FunctionUtil.equalsIgnoreCase(((String)databases.elementAt(i)).trim(), database.trim()))
                  {
                     session.addDatabase(((String)databases.elementAt(i)).trim(), connWithHost.trim());
                     break;
                  }
               }
            }
            connStrings.put(database.trim().toUpperCase(), connectionString.trim());
         }


         // With an acl section, EnableGrant is turned on and each ACL key is granted to each entry
         // listed for it.
         if (null != dbAclValues)
         {
            session.setOption("EnableGrant", "TRUE");
            for (int i = 0; i < dbAclValues.size(); i++)
            {
               String[] vals = (String[])dbAcl.get(dbAclValues.elementAt(i));
               if (vals != null)
               {
                  for (int j = 0; j < vals.length; j++)
                  {
                     session.addGrant(((String)dbAclValues.elementAt(i)).trim(), vals[j].trim());
                  }
               }
            }
         }
         else
         {
            // Without an acl section, every INI database is granted to every INI user, e.g. 2
            // databases and 3 users give 6 addGrant calls. When either section is absent, only the
            // command-line database and user pair is granted.
            if (databases != null && users != null)
            {
               if (databases != null && users != null)
               {
                  for (int i = 0; i < databases.size(); i++)
                  {
                     for (int j = 0; j < users.size(); j++)
                     {
                        session.addGrant(((String)databases.elementAt(i)).trim(), ((String)users.elementAt(j)).trim());
                     }
                  }
               }
            }
            else
            {
               session.addGrant(database.trim(), user.trim());
            }
         }

         try {
            // A failure to write the log file is reported through the session and does not stop
            // startup.
            FunctionUtil.writeToLog(RemotingMessages.format( "{0} remoting server is starting.", new Object[]{host} ), FileLogger.buildLogFileName(logFilePath, logFormatInt));
         } catch (FunctionException ex) {
            session.logError(RemotingMessages.format("The remoting server can't write to the log file at '{0}'. Error: {1}.", new Object[]{FileLogger.buildLogFileName(logFilePath, logFormatInt), ex.getMessage()}));
         }
         // This error is thrown inside the try block, so the outer catch logs it and replaces it
         // with the generic startup error.
         if (FunctionUtil.isEmpty(connectionString))
         {
            throw RemotingMessages.createError( "" , "The connection string cannot be empty.", new Object[0]);
         }

         // Connection strings are masked before they are logged; with several INI databases, each
         // one's stored string is looked up by its upper-cased name.
         if (!FunctionUtil.isEmpty(database))
         {
            session.logInfo( RemotingMessages.format( "The database [{0}] connection string is {1}.", new Object[]{database ,FunctionUtil.maskConnection(connectionString)}));
         }
         else if (databases != null)
         {
            for (int i = 0; i < databases.size(); i++)
            {
               String connectionStringFromHash = (String)connStrings.get(((String)databases.elementAt(i)).trim().toUpperCase());
               session.logInfo( RemotingMessages.format( "The database [{0}] connection string is {1}.", new Object[]{(String)databases.elementAt(i) ,FunctionUtil.maskConnection(connectionStringFromHash)}));

            }
         }

         // A test value that matches a stored name case-insensitively, e.g. "sales" against key
         // "SALES", tests that database's string; an empty or unknown value falls back to the
         // default connection string.
         if (commandLine.hasOption( test))
         {
            String dbToTest = commandLine.getOptionValue( test);
            if (FunctionUtil.isEmpty(dbToTest) || !connStrings.containsKey(dbToTest.toUpperCase()))
            {
               session.runScript(connectionString);
            }
            else
            {
               session.runScript((String)connStrings.get(dbToTest.toUpperCase()));
            }
         }
         else
         {
            session.runScript(connectionString);
         }

         session.logInfo( RemotingMessages.format( "Connection test successful."));

         // Port, limits and timeouts are applied only after the connection test succeeds. A client
         // timeout of 0 or less leaves the session's timeout unset by this code.
         session.setListeningPort(port);
         session.setMaxConnections(maxConnections);
         session.setIdleCheckMinutes(sessionTimeout);
         if (clientTimeout > 0)
         {
            session.setTimeoutSeconds(clientTimeout);
         }
         session.connectAndLogin();
         session.logInfo( RemotingMessages.format( "{0} running on port {1}." , new Object[]{session.getProtocolName(), port + ""}));
      }
      catch (Exception ex)
      {
         // Every exception from the try block ends here: it is logged with its stack trace, help
         // is printed, and disconnect failures are ignored, so the caller always sees the generic
         // error below.
         session.logError( RemotingMessages.format( "Error: {0}" , new Object[]{FunctionUtil.stackTraceOf( ex)}));
         helpFormatter.printHelp(host, options);
         if (session != null)
         {
            try
            {
               session.disconnect();
            }
            catch (Exception ignore)
            {
            }
         }
         throw RemotingMessages.createError( "RemotingException", "The remoting daemon cannot be started.", new Object[0]);
      }
   }


   /**
    * The session-timeout, client-timeout and version options get a null short name, and test uses
    * the optional-argument form, so it can be given by long name with or without a database.
    */
   public static BufferedReadStream buildOptions() throws FunctionException
   {
      BufferedReadStream options = new BufferedReadStream();

      addOption(options, help, helpShort,  RemotingMessages.format( "Display this help and exit."));
      addOption(options, database, databaseShort,   RemotingMessages.format( "The database that clients will use to connect. If multiple databases are specified in the config file, connections are allowed to only the database specified on the command line."), true);
      addOption(options, user, userShort,   RemotingMessages.format( "The user allowed to connect. Use a configuration file to configure multiple users. If a user is specified on the command line, then only that user is given access."), true);
      addOption(options, password, passwordShort,   RemotingMessages.format( "The password for the user specified with the user option. If both user and password are set on the command line, the users section in the config file is ignored."), true);
      addOption(options, connection, connectionShort,   RemotingMessages.format( "The connection string used to connect to the data source being surfaced.  If no connection string is specified on the command line, the connection string is read from the config file."), true);
      addOption(options, port, portShort,   RemotingMessages.format( "The port number to use to listen for TCP/IP connections. The default is 3306."), true);
      addOption(options, maxConnections, maxConnectionsShort,   RemotingMessages.format( "The maximum number of allowed TCP/IP connections. The default value is 25 connections."), true);

      addOption(options, sessionTimeout, null,   RemotingMessages.format( "The session timeout time in seconds. The default is 20."), true);
      addOption(options, clientTimeout, null,   RemotingMessages.format( "The client inactivity timeout time in seconds. The default is 7200."), true);

      addOption(options, configFile, configFileShort,   RemotingMessages.format( "The path of the configuration file for the daemon."), true);
      addOption(options, protocol, protocolShort,   RemotingMessages.format( "The protocol used for remoting. The options are MYSQL or TDS. The default value is MYSQL."), true);
      addOption(options, logFile, logFileShort,   RemotingMessages.format( "The path of the logfile."), true);
      addOption(options, verbosity, verbosityShort,   RemotingMessages.format( "The verbosity of the log. The options are 1 (errors only) or 2 (informational). The default is 1."), true);
      addOptionWithDefault(options, test, "",   RemotingMessages.format( "The database to test the connection with. If this property is not specified, the default database is used."), "Database");
      addOption(options, nodeId, nodeIdShort,   RemotingMessages.format( "Displays the NodeId of this machine."));
      addOption(options, build, buildShort,   RemotingMessages.format( "Displays the build number of this JDBC driver."));
      addOption(options, license, licenseShort,   RemotingMessages.format( "Installs the license on this machine. This option will prompt you for the type of license and other details."));
      addOption(options, version, null,  RemotingMessages.format( "Displays the version of the driver."));
      return options;
   }

   /**
    * Parses with a freshly built option set, the same definitions that startRemotingServer prints
    * in its help output.
    */
   public static CommandLine parseArguments(String[] argsX) throws Exception
   {
      CommandLineParser parser = new CommandLineParser();
      return parser.parse(buildOptions(), argsX);
   }

   /**
    * Maps a log format value to one of the known log format values 0 to 3.
    *
    * Returns 1 for any value outside that range.
    *
    * @param value the log format value parsed from the CLI args or config file
    * @return one of the known log format values
    */
   private static int clampLogFormat(int value) {
      switch (value) {
         case 0:
            return 0;
         case 1:
            return 1;
         case 2:
            return 2;
         case 3:
            return 3;
      }
      return 1;
   }
}
