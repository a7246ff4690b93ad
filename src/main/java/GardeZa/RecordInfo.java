/*
 * Groups the column, type, schema, size, naming and metadata values of one record as public
 * mutable fields with no behavior; callers read and write them directly.
 */
package GardeZa;

import java.util.Date;

class RecordInfo
{
	public CaseInsensitiveList[] columns;
	public short precision;
	public int length;
	public String name;
	public long size;
	public Asn1Encodable type;
	public ParameterSet schema;
	public String alias;
	public String comment;
	public long id;
	public String path;
	public Environment options;
	public ParameterList defaultValue;
	public Date createdAt;
	public ParameterList extra;
	public InformationProfile properties;
	public MetaDataBlock preLogin;
}
