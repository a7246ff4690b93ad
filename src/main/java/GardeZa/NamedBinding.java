package GardeZa;

/**
 * Copies the setting named by key from the context into value.
 */
class NamedBinding implements RowConsumer {

    public String key;
    public String value;
    
	@Override
	public void handle(ConnectionSettings4 context) throws ApiException2 {
		value = context.getSetting(key);
	}
}
