package GardeZa;

public interface TextListener
{
	void onValueA(String value);


	void onValueB(String value);


	void onValueC(String value);


	void onValueD(String value);


	void onValueE(String value);


	void onIndexedValue(int index, String value);
}
