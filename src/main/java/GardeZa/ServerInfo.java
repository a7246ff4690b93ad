/*
 * Default server description values: a type, zero flags, a numeric version and a product name, all
 * public and mutable.
 */
package GardeZa;

class ServerInfo {
	public String type = "Acme";
	public short flags = 0;
	public int version = 1074147850;
	public String product = "Microsoft SQL Server";
}
