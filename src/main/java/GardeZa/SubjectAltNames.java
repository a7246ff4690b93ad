package GardeZa;

/**
 * GeneralNames, the value of a subject alternative name extension: the SEQUENCE of
 * SubjectAltNameExtension entries that ExtensionsNode reads and writes, under the name the
 * certificate helpers use.
 */
class SubjectAltNames extends ExtensionsNode
{
}
