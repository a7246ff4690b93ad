package GardeZa;

/**
 * What the MySQL remoting server tells its clients about itself: the name error messages refer
 * to, the default character set of a session and the text of @@version_comment.
 */
class ServerProduct {
	public static final String NAME = "MySQL server version";
	public static final String CHARSET = "utf8";
	public static final String VERSION_COMMENT = "MySQL protocol remoting server";
}
