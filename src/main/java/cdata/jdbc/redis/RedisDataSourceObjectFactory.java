/*
 * JNDI object factory that rebuilds a RedisDataSource from the Reference produced by
 * RedisDataSource.createReference. It requires a "class" address whose content equals the
 * RedisDataSource class name, reads the "_url" address, and builds the data source with the
 * RedisDriver class. Every failure ends in the same DataException, including a missing address, a
 * non-Reference argument or a driver load error.
 */
package cdata.jdbc.redis;

import LanneTro.DataException;

import java.util.Hashtable;

import javax.naming.Context;
import javax.naming.Name;
import javax.naming.RefAddr;
import javax.naming.Reference;
import javax.naming.spi.ObjectFactory;

public class RedisDataSourceObjectFactory implements ObjectFactory {
  public Object getObjectInstance(Object obj, Name name, Context nameCtx, Hashtable environment) throws Exception {
    try {
      Reference ref = (Reference)obj;
      RefAddr refAddrClass = ref.get("class");
      if (null == refAddrClass)
        throw new DataException("Invalid DataSource Reference."); 
      String className = (String)refAddrClass.getContent();
      if (null == className)
        throw new DataException("Invalid DataSource Reference."); 
      if (!className.equals("cdata.jdbc.redis.RedisDataSource"))
        throw new DataException("Invalid RedisDataSource Reference."); 
      String url = (String)ref.get("_url").getContent();
      return new RedisDataSource("cdata.jdbc.redis.RedisDriver", url);
    } catch (Exception e) {
      throw new DataException("Invalid RedisDataSource Reference.");
    } 
  }
}
