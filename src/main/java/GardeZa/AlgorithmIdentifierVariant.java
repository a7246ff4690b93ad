package GardeZa;

class AlgorithmIdentifierVariant extends AlgorithmIdentifier3 {
}
