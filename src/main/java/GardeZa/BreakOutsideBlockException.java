package GardeZa;

/** Thrown when rsb:break is used outside an enum or call. */
public class BreakOutsideBlockException extends LocatedException {
    /**
     * The element is passed on so the error can carry its location.
     */
    public BreakOutsideBlockException(Element breakContext) {
        super("rsb:break", "rsb:break can only be used within a enum or call", breakContext);
    }
}
