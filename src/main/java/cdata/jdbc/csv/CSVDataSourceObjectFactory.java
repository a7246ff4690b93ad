package cdata.jdbc.csv;

import GardeZa.GeneralSqlException;

import java.util.Hashtable;

import javax.naming.Context;
import javax.naming.Name;
import javax.naming.RefAddr;
import javax.naming.Reference;
import javax.naming.spi.ObjectFactory;

/**
 * <p>This class is used by JNDI environments to instantiate a configured CSVDataSource.</p>
 */
public class CSVDataSourceObjectFactory implements ObjectFactory {

  /**
   * <p>Takes a Reference Object that contains a JDBC connection URL and uses
   * it to create a CSVDataSource Object.</p>
   *
   * @param obj The Reference Object.
   */
  public Object getObjectInstance(Object obj, Name name, Context nameContext, Hashtable environment) throws Exception {
    // Any failure, including a non-Reference object or a missing _url entry, is reported as the
    // same invalid-reference error.
    try{
    	Reference ref = (Reference)obj;
        RefAddr refAddr = ref.get("class");
		if(null == refAddr)
			throw new GeneralSqlException("Invalid DataSource Reference.");
		String className = (String) refAddr.getContent();
		if(null == className)
			throw new GeneralSqlException("Invalid DataSource Reference.");
		// Only references built by CSVDataSource.getReference are accepted.
		if (!className.equals("cdata.jdbc.csv.CSVDataSource")) {
			throw new GeneralSqlException("Invalid CSVDataSource Reference.");
		}
      
      String url = (String) ref.get("_url").getContent();
      return new CSVDataSource("cdata.jdbc.csv.CSVDriver",url);
    }catch(Exception e){
      throw new GeneralSqlException("Invalid CSVDataSource Reference.");
    }
  }
}
