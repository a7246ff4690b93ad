package GardeZa;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.Hashtable;
import java.util.LinkedHashMap;
import java.util.Vector;

/**
 * Reads the command line of the remoting daemon and starts it with the settings taken from its
 * config file and the command line.
 */
public class CommandLine {

    public static final String OPT_HELP = "help";
    public static final String OPT_DATABASE = "database";
    public static final String OPT_USER = "user";
    public static final String OPT_PASSWORD = "password";
    public static final String OPT_CONNECTION = "connection";
    public static final String OPT_PORT = "port";
    public static final String OPT_MAX_CONNECTIONS = "max-connections";
    public static final String OPT_SESSION_TIMEOUT = "session-timeout";
    public static final String OPT_CLIENT_TIMEOUT = "client-timeout";
    public static final String OPT_CONFIG_FILE = "config-file";
    public static final String OPT_PROTOCOL = "protocol";
    public static final String OPT_LOGFILE = "logfile";
    public static final String OPT_VERBOSITY = "verbosity";
    public static final String OPT_TEST = "test";
    public static final String OPT_NODEID = "nodeid";
    public static final String OPT_BUILD = "build";
    public static final String OPT_LICENSE = "license";
    public static final String OPT_VERSION = "version";

    private static final String LOG_FORMAT = "logformat";
    private static final String LOG_ROTATION_SCHEME = "logrotationscheme";
    private static final String SSL_CERT = "ssl-cert";
    private static final String SSL_SUBJECT = "ssl-subject";
    private static final String SSL_PASSWORD = "ssl-password";
    private static final String TDS_PROTOCOL = "TDS";
    private static final String MYSQL_PROTOCOL = "MYSQL";
    private static final String MYSQLD_SECTION = "mysqld";
    private static final String TDSD_SECTION = "tdsd";
    private static final String USERS_SECTION = "users";
    private static final String COMMON_SECTION = "common";
    private static final String DATABASES_SECTION = "databases";
    private static final String ACL_SECTION = "acl";
    private static final String MYSQL_VARS_SECTION = "mysql_vars";
    private static final String CONFIG_SECTION = "config";
    private static final String DEFAULT_CONFIG_FILE = "Acme.JDBC.CSV.Remoting.ini";

    /**
     * The options: long name, short name (or null), whether a value follows ("" none, "required",
     * "optional") and the help text.
     */
    private static final String[][] OPTIONS = {
        { OPT_HELP, "h", "", "Display this help and exit." },
        { OPT_DATABASE, "d", "required", "The database that clients will use to connect. If multiple databases are specified in the config file, connections are allowed to only the database specified on the command line." },
        { OPT_USER, "u", "required", "The user allowed to connect. Use a configuration file to configure multiple users. If a user is specified on the command line, then only that user is given access." },
        { OPT_PASSWORD, "p", "required", "The password for the user specified with the user option. If both user and password are set on the command line, the users section in the config file is ignored." },
        { OPT_CONNECTION, "c", "required", "The connection string used to connect to the data source being surfaced.  If no connection string is specified on the command line, the connection string is read from the config file." },
        { OPT_PORT, "P", "required", "The port number to use to listen for TCP/IP connections. The default is 3306." },
        { OPT_MAX_CONNECTIONS, "m", "required", "The maximum number of allowed TCP/IP connections. The default value is 25 connections." },
        { OPT_SESSION_TIMEOUT, null, "required", "The session timeout time in seconds. The default is 20." },
        { OPT_CLIENT_TIMEOUT, null, "required", "The client inactivity timeout time in seconds. The default is 7200." },
        { OPT_CONFIG_FILE, "f", "required", "The path of the configuration file for the daemon." },
        { OPT_PROTOCOL, "t", "required", "The protocol used for remoting. The options are MYSQL or TDS. The default value is MYSQL." },
        { OPT_LOGFILE, "g", "required", "The path of the logfile." },
        { OPT_VERBOSITY, "v", "required", "The verbosity of the log. The options are 1 (errors only) or 2 (informational). The default is 1." },
        { OPT_TEST, null, "optional", "The database to test the connection with. If this property is not specified, the default database is used." },
        { OPT_NODEID, "n", "", "Displays the NodeId of this machine." },
        { OPT_BUILD, "b", "", "Displays the build number of this JDBC driver." },
        { OPT_LICENSE, "l", "", "Installs the license on this machine. This option will prompt you for the type of license and other details." },
        { OPT_VERSION, null, "", "Displays the version of the driver." }
    };

    /**
     * The option that an argument names as --longName or -shortName, or null.
     */
    private static String[] findOption(String argument) {
        boolean isLong = argument.startsWith("--");
        String name = argument.substring(isLong ? 2 : 1);
        for (String[] option : OPTIONS) {
            if (isLong ? name.equals(option[0]) : name.equals(option[1])) {
                return option;
            }
        }
        return null;
    }

    /**
     * Reads the options of the arguments. A token after an option that takes a value is its
     * value unless the token is itself a known option.
     * @throws ApiException2 for an unknown option, or a required value that is missing
     */
    public static AliasRegistry parse(String[] args) throws ApiException2 {
        AliasRegistry result = new AliasRegistry();
        if (args == null) {
            return result;
        }
        for (int i = 0; i < args.length; i++) {
            String arg = args[i];
            if (!arg.startsWith("-")) {
                continue;
            }
            String[] option = findOption(arg);
            if (option == null) {
                throw new ApiException2("CommandLine", StringUtil.format("Unrecognized option: {0}", new String[] { arg }));
            }
            Vector<String> values = new Vector<String>();
            if (option[2].length() > 0) {
                String value = (i < args.length - 1) ? args[i + 1] : null;
                if (value != null && !(value.startsWith("-") && findOption(value) != null)) {
                    values.add(value);
                    i++;
                } else if (option[2].equals("required")) {
                    throw new ApiException2("CommandLine", StringUtil.format("Missing argument for option: {0}", new String[] { arg }));
                }
            }
            result.addEntry(new AliasEntry(option[0], option[1], values));
        }
        return result;
    }

    /**
     * Prints the options and their help text.
     */
    private static void printHelp(String host) {
        PrintWriter pw = new PrintWriter(System.out);
        pw.println(host);
        for (String[] option : OPTIONS) {
            StringBuilder line = new StringBuilder(" ");
            line.append(option[1] == null ? "   --" + option[0] : "-" + option[1] + ",--" + option[0]);
            if (option[2].length() > 0) {
                line.append(" <").append(option[0]).append(">");
            }
            pw.println(line.append("   ").append(option[3]));
        }
        pw.flush();
    }

    /**
     * The first value of the option, or null when it was not given.
     */
    private static String valueOf(AliasRegistry commandLine, String option) {
        return commandLine.getFirstValue(option);
    }

    /**
     * The sections of an ini file, by lower-cased name; each maps its keys to their values in file
     * order. Lines starting with ';' or '#' are comments.
     */
    private static LinkedHashMap<String, LinkedHashMap<String, String>> loadIni(String path) throws Exception {
        LinkedHashMap<String, LinkedHashMap<String, String>> sections = new LinkedHashMap<String, LinkedHashMap<String, String>>();
        LinkedHashMap<String, String> current = new LinkedHashMap<String, String>();
        sections.put("", current);
        BufferedReader reader = new BufferedReader(new FileReader(path));
        try {
            String line;
            while ((line = reader.readLine()) != null) {
                line = line.trim();
                if (line.length() == 0 || line.startsWith(";") || line.startsWith("#")) {
                    continue;
                }
                if (line.startsWith("[") && line.endsWith("]")) {
                    current = new LinkedHashMap<String, String>();
                    sections.put(line.substring(1, line.length() - 1).trim().toLowerCase(), current);
                } else {
                    int eq = line.indexOf('=');
                    current.put(eq < 0 ? line : line.substring(0, eq).trim(), eq < 0 ? "" : line.substring(eq + 1).trim());
                }
            }
        } finally {
            reader.close();
        }
        return sections;
    }

    private static String iniValue(LinkedHashMap<String, LinkedHashMap<String, String>> ini, String section, String key) {
        LinkedHashMap<String, String> values = ini.get(section);
        return values == null ? null : values.get(key);
    }

    /**
     * Maps a log format value to one of the known values 0 to 3; any other value gives 1.
     */
    private static int clampLogFormat(int value) {
        return (value >= 0 && value <= 3) ? value : 1;
    }

    /**
     * Starts the remoting daemon. Settings are layered in a fixed order: built-in defaults, then
     * the config file section, then the command-line options, so a command-line value always
     * overrides the file. Any failure prints the help, closes the daemon and is rethrown as one
     * start-up error.
     */
    public static void run(RemotingDaemon session, AliasRegistry commandLine, String host) throws Exception {
        session.setHost(host);
        try {
            if (commandLine.hasEntry(OPT_HELP)) {
                printHelp(host);
                return;
            }

            // Defaults used when neither the config file nor the command line sets a value.
            String database = "";
            String user = "";
            String password = "";
            int port = 3306;
            int maxConnections = 25;
            int sessionTimeout = 20;
            int clientTimeout = 7200;
            String protocol = MYSQL_PROTOCOL;
            String connectionString = null;
            int verbosityLevel = 1;
            int logFormatInt = 2;
            String logFilePath = null;
            String configFile = DEFAULT_CONFIG_FILE;
            LinkedHashMap<String, LinkedHashMap<String, String>> iniFile = null;

            Hashtable<String, String> connStrings = new Hashtable<String, String>();
            LinkedHashMap<String, String> databases = null;
            LinkedHashMap<String, String> users = null;
            LinkedHashMap<String, String> dbAcl = null;

            String certPath = "";
            String certSubject = "";
            String certPassword = "";

            // The protocol is read before the config file so the file's protocol key can still
            // override it and so the right section is chosen below.
            if (commandLine.hasEntry(OPT_PROTOCOL)) {
                protocol = valueOf(commandLine, OPT_PROTOCOL);
            }
            session.setUserName(protocol);
            if (commandLine.hasEntry(OPT_CONFIG_FILE)) {
                configFile = valueOf(commandLine, OPT_CONFIG_FILE);
            }
            session.initializeConnection();

            // A missing config file is not an error; start-up then relies on command-line values.
            if (!StringUtil.isEmpty(configFile) && new File(configFile).exists()) {
                iniFile = loadIni(configFile);
                if (!StringUtil.isEmpty(iniValue(iniFile, COMMON_SECTION, OPT_PROTOCOL))) {
                    protocol = iniValue(iniFile, COMMON_SECTION, OPT_PROTOCOL);
                    session.setUserName(protocol);
                    session.initializeConnection();
                }
                // Only one of the mysqld or tdsd sections is read, chosen by protocol.
                String section = (protocol != null && protocol.equalsIgnoreCase(TDS_PROTOCOL)) ? TDSD_SECTION : MYSQLD_SECTION;
                if (iniFile.containsKey(section)) {
                    if (!StringUtil.isEmpty(iniValue(iniFile, section, OPT_PORT)))
                        port = Integer.parseInt(iniValue(iniFile, section, OPT_PORT));
                    if (!StringUtil.isEmpty(iniValue(iniFile, section, OPT_MAX_CONNECTIONS)))
                        maxConnections = Integer.parseInt(iniValue(iniFile, section, OPT_MAX_CONNECTIONS));
                    if (!StringUtil.isEmpty(iniValue(iniFile, section, OPT_SESSION_TIMEOUT)))
                        sessionTimeout = Integer.parseInt(iniValue(iniFile, section, OPT_SESSION_TIMEOUT));
                    if (!StringUtil.isEmpty(iniValue(iniFile, section, OPT_CLIENT_TIMEOUT)))
                        clientTimeout = Integer.parseInt(iniValue(iniFile, section, OPT_CLIENT_TIMEOUT));
                    if (!StringUtil.isEmpty(iniValue(iniFile, section, OPT_VERBOSITY)))
                        verbosityLevel = Integer.parseInt(iniValue(iniFile, section, OPT_VERBOSITY));
                    logFilePath = iniValue(iniFile, section, OPT_LOGFILE);
                    if (!StringUtil.isEmpty(iniValue(iniFile, section, SSL_CERT)))
                        certPath = iniValue(iniFile, section, SSL_CERT);
                    if (!StringUtil.isEmpty(iniValue(iniFile, section, SSL_SUBJECT)))
                        certSubject = iniValue(iniFile, section, SSL_SUBJECT);
                    if (!StringUtil.isEmpty(iniValue(iniFile, section, SSL_PASSWORD)))
                        certPassword = iniValue(iniFile, section, SSL_PASSWORD);
                    if (!StringUtil.isEmpty(iniValue(iniFile, section, LOG_FORMAT)))
                        logFormatInt = clampLogFormat(Integer.parseInt(iniValue(iniFile, section, LOG_FORMAT)));
                    // Both keys write the log format, so when both are present the rotation scheme wins.
                    if (!StringUtil.isEmpty(iniValue(iniFile, section, LOG_ROTATION_SCHEME)))
                        logFormatInt = clampLogFormat(Integer.parseInt(iniValue(iniFile, section, LOG_ROTATION_SCHEME)));
                }
                users = iniFile.get(USERS_SECTION);
                databases = iniFile.get(DATABASES_SECTION);
                dbAcl = iniFile.get(ACL_SECTION);
                if (iniFile.containsKey(MYSQL_VARS_SECTION)) {
                    for (String name : iniFile.get(MYSQL_VARS_SECTION).keySet()) {
                        session.addUser(name.trim(), iniValue(iniFile, MYSQL_VARS_SECTION, name).trim());
                    }
                }
                // The config section is applied only for TDS.
                if (protocol.equalsIgnoreCase(TDS_PROTOCOL) && iniFile.containsKey(CONFIG_SECTION)) {
                    for (String name : iniFile.get(CONFIG_SECTION).keySet()) {
                        session.addUser(name.trim(), iniValue(iniFile, CONFIG_SECTION, name).trim());
                    }
                }
            }

            if (commandLine.hasEntry(OPT_CONNECTION))
                connectionString = valueOf(commandLine, OPT_CONNECTION);
            if (commandLine.hasEntry(OPT_DATABASE))
                database = valueOf(commandLine, OPT_DATABASE);
            if (commandLine.hasEntry(OPT_USER))
                user = valueOf(commandLine, OPT_USER);
            if (commandLine.hasEntry(OPT_PASSWORD))
                password = valueOf(commandLine, OPT_PASSWORD);
            if (commandLine.hasEntry(OPT_PORT))
                port = Integer.parseInt(valueOf(commandLine, OPT_PORT));
            if (commandLine.hasEntry(OPT_MAX_CONNECTIONS))
                maxConnections = Integer.parseInt(valueOf(commandLine, OPT_MAX_CONNECTIONS));
            if (commandLine.hasEntry(OPT_SESSION_TIMEOUT))
                sessionTimeout = Integer.parseInt(valueOf(commandLine, OPT_SESSION_TIMEOUT));
            if (commandLine.hasEntry(OPT_CLIENT_TIMEOUT))
                clientTimeout = Integer.parseInt(valueOf(commandLine, OPT_CLIENT_TIMEOUT));
            if (commandLine.hasEntry(OPT_VERBOSITY))
                verbosityLevel = Integer.parseInt(valueOf(commandLine, OPT_VERBOSITY));
            if (commandLine.hasEntry(OPT_LOGFILE))
                logFilePath = valueOf(commandLine, OPT_LOGFILE);

            // Logging settings must be stored before the logger is created so it uses the merged values.
            session.applyProperty(AbstractConnection.VERBOSITY_PROPERTY, Integer.valueOf(verbosityLevel));
            session.applyProperty(AbstractConnection.LOG_FILE_PROPERTY, logFilePath);
            session.applyProperty(AbstractConnection.LOG_FORMAT_PROPERTY, Integer.valueOf(logFormatInt));
            session.initLogger();

            // A .pfx certificate is sent as type 2; any other existing certificate file as type 6.
            if (!StringUtil.isEmpty(certPath) && new File(certPath).exists()) {
                int messageType = certPath.toLowerCase().endsWith(".pfx") ? 2 : 6;
                session.setSslCertificate(messageType, certPath, certPassword, certSubject);
            }

            // Users: with no user on the command line every configured user is sent; a user with a
            // password uses only that pair; a user without one is looked up in the users section.
            if (StringUtil.isEmpty(user)) {
                if (users != null) {
                    for (String name : users.keySet()) {
                        session.addUser(name.trim(), users.get(name));
                    }
                }
            } else if (!StringUtil.isEmpty(password)) {
                session.addUser(user.trim(), password);
            } else if (users != null) {
                for (String name : users.keySet()) {
                    if (StringUtil.equalsIgnoreCase(name.trim(), user.trim())) {
                        session.addUser(name.trim(), users.get(name));
                    }
                }
            }

            // Databases: with none named, every configured database is registered, all with the
            // command-line connection string when one was given; with a database and a connection
            // string only that pair is used; otherwise the matching configured database.
            if (StringUtil.isEmpty(database)) {
                if (databases != null) {
                    boolean fromCmd = !StringUtil.isEmpty(connectionString);
                    for (String name : databases.keySet()) {
                        String connWithHost = ConnectionStringBuilder.buildConnectionString(fromCmd ? connectionString : databases.get(name));
                        session.addDatabase(name.trim(), connWithHost.trim());
                        connStrings.put(name.trim().toUpperCase(), connWithHost.trim());
                    }
                    // Without a command-line string, the first configured database supplies the
                    // default connection string used for the test below.
                    if (!fromCmd && databases.size() > 0) {
                        connectionString = connStrings.get(databases.keySet().iterator().next().trim().toUpperCase());
                    }
                } else if (!StringUtil.isEmpty(connectionString)) {
                    // Without a config file the command-line string is the default connection,
                    // with the default property values under it like every other one.
                    connectionString = ConnectionStringBuilder.buildConnectionString(connectionString);
                }
            } else if (!StringUtil.isEmpty(connectionString)) {
                connectionString = ConnectionStringBuilder.buildConnectionString(connectionString);
                session.addDatabase(database.trim(), connectionString.trim());
                connStrings.put(database.trim().toUpperCase(), connectionString.trim());
            } else {
                if (databases != null) {
                    for (String name : databases.keySet()) {
                        String connWithHost = ConnectionStringBuilder.buildConnectionString(databases.get(name));
                        connectionString = connWithHost;
                        if (StringUtil.equalsIgnoreCase(name.trim(), database.trim())) {
                            session.addDatabase(name.trim(), connWithHost.trim());
                            break;
                        }
                    }
                }
                connStrings.put(database.trim().toUpperCase(), connectionString.trim());
            }

            // An acl section turns on grants and sends each listed pair; without one, every
            // database is paired with every user.
            if (dbAcl != null) {
                session.addUser("EnableGrant", "TRUE");
                for (String name : dbAcl.keySet()) {
                    for (String granted : dbAcl.get(name).split(",")) {
                        session.addGrant(name.trim(), granted.trim());
                    }
                }
            } else if (databases != null && users != null) {
                for (String name : databases.keySet()) {
                    for (String userName : users.keySet()) {
                        session.addGrant(name.trim(), userName.trim());
                    }
                }
            } else {
                session.addGrant(database.trim(), user.trim());
            }

            session.logLine(StringUtil.format("{0} remoting server is starting.", new String[] { host }));
            if (StringUtil.isEmpty(connectionString)) {
                throw new ApiException2("", "The connection string cannot be empty.");
            }

            if (!StringUtil.isEmpty(database)) {
                session.logLine(StringUtil.format("The database [{0}] connection string is {1}.",
                        new String[] { database, StringUtil.maskConnectionString(connectionString, false) }));
            } else if (databases != null) {
                for (String name : databases.keySet()) {
                    session.logLine(StringUtil.format("The database [{0}] connection string is {1}.",
                            new String[] { name, StringUtil.maskConnectionString(connStrings.get(name.trim().toUpperCase()), false) }));
                }
            }

            // The test option's value is optional; when it is empty or names no known database,
            // the default connection string is tested.
            String dbToTest = commandLine.hasEntry(OPT_TEST) ? valueOf(commandLine, OPT_TEST) : null;
            if (StringUtil.isEmpty(dbToTest) || !connStrings.containsKey(dbToTest.toUpperCase())) {
                session.executeScript(connectionString);
            } else {
                session.executeScript(connStrings.get(dbToTest.toUpperCase()));
            }
            session.logLine("Connection test successful.");

            session.setListeningPort(port);
            session.setMaxConnections(maxConnections);
            session.setIdleTimeout(sessionTimeout);
            // A client timeout of zero or less leaves the session's own timeout unchanged.
            if (clientTimeout > 0) {
                session.setTimeoutSeconds(clientTimeout);
            }
            session.openConnection();
            session.logLine(StringUtil.format("{0} running on port {1}.", new String[] { session.getProtocolName(), port + "" }));
        } catch (Exception ex) {
            StringWriter trace = new StringWriter();
            ex.printStackTrace(new PrintWriter(trace));
            session.logMessage("Error: " + trace);
            printHelp(host);
            // Close errors are ignored so the start-up error below is what the caller sees.
            try {
                session.close();
            } catch (Exception ignore) {
            }
            throw new ApiException2("RemotingException", "The remoting daemon cannot be started.");
        }
    }
}
