package GardeZa;

class SubpacketBlock extends SubpacketBase 
{
}
