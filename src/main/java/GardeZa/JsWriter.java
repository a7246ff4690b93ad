package GardeZa;

/**
 * Writes a script as JavaScript source, its calls made on the host variable.
 */
class JsWriter extends Visitor2 {
    @Override
    public String getTitle() {
        return "JavaScript Code Builder";
    }
}
