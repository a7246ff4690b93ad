package GardeZa;

/**
 * Copies the setting named by name from the context into value.
 */
class NamedBinding implements RowConsumer {

    public String name;
    public String value;
    
	@Override
	public void handle(ConnectionSettings4 context) throws ApiException2 {
		value = context.getSetting(name);
	}
}
