/*
 * Declares an empty abstract base with only a protected constructor.
 */
package GardeZa;

public abstract class XmlWriterBase{

        protected XmlWriterBase(){

        }

}
