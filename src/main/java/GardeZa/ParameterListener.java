package GardeZa;

public interface ParameterListener
{
	void onValueA(String value);


	void onValueB(String value);


	void onValueC(String value);


	void onValueD(String value);


	void onValueE(String value);


	void onIndexedValue(int index, String value);
}
