package GardeZa;

import java.util.List;

/**
 * A labelled value: its label, its kind, the column that holds it and the keys it is found under.
 */
public interface JweHeader {
	String getLabel();

	EnvironmentUtils.Kind getType();

	Column getValue();

	List<String> getKeys();

	void setLabel(String label);

	void setType(EnvironmentUtils.Kind type);

	void setValue(Column value);

	void setKeys(List<String> keys);
}
