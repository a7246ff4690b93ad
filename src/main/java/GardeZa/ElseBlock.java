package GardeZa;

/**
 * The handler KeywordActionFactory makes for rsb:else; the tag's behaviour is in NestedDirective.
 */
public class ElseBlock extends NestedDirective {

    public ElseBlock(Element element) throws LocatedException {
        super(element);
    }
}
