package GardeZa;

class SimpleNode extends OidDecoder {}
