package LanneTro;

public abstract class Connector extends ConnectionBase {
	public abstract Response open(boolean isSsl) throws ProcessingException;
}
