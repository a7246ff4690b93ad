package GardeZa;

/**
 * The code generators of Visitor2, under the name the tag and operation classes use.
 */
public abstract class ClassNameUtil extends Visitor2 {

    public static String getSimpleName(String templateName) throws ApiException2 { return getClassName(templateName); }
}
