/*
 * Empty subclass of AlgorithmIdentifier that adds no members of its own.
 */
package GardeZa;

class CipherSupport extends AlgorithmIdentifier  
{ 

};
