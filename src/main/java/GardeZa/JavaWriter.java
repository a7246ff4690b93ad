package GardeZa;

/**
 * Writes a script as Java source: each nested tag becomes an anonymous RSBCallback run by its
 * context.
 */
class JavaWriter extends Visitor2 {
    @Override
    public String getTitle() {
        return "Java Code Builder";
    }
}
