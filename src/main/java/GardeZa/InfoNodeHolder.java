package GardeZa;

/**
 * The rsb:info keyword, under the name the keyword factory uses; InfoTag does the work.
 */
public class InfoNodeHolder extends InfoTag {
    public InfoNodeHolder(Element tag) throws LocatedException {
        super(tag);
    }
}
