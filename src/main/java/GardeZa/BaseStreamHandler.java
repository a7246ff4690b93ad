/*
 * Declares a package-private subclass of GeneralNameValue that adds no members.
 */
package GardeZa;

class BaseStreamHandler extends GeneralNameValue 
{	
}
