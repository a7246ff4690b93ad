/*
 * Base for builders holding a config, an engine and handlers; subclasses implement build, and
 * apply visits a statement with a ProviderParamsSelector over the handlers.
 */
package GardeZa;

abstract class CipherContext
{
	protected final DeleteHandler[] handlers;
	protected final ColumnList engine;
	protected final ObjectStatement config;
	
	protected CipherContext(ObjectStatement config, ColumnList engine, DeleteHandler[] handlers)
	{
		this.config = config;
		this.engine = engine;
		this.handlers = handlers;
	}

	public abstract ResultCursor build() throws Exception;
	
	protected void apply(Statement2 sql) throws Exception
	{ 
		sql.visit(new ProviderParamsSelector(handlers)); 
	}
}
