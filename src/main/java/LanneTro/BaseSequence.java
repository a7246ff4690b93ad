package LanneTro;

/**
 * A SET OF or SEQUENCE OF element: the constructed element whose children come from createChild,
 * as TlvSequence decodes it. Subclasses give the tag, the child type and how the children are
 * encoded.
 */
abstract class BaseSequence extends TlvSequence {
}
