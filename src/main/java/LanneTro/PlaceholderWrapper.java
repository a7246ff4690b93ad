package LanneTro;

class PlaceholderWrapper extends ObjectIdentifier2
{
}
