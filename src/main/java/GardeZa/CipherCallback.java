package GardeZa;

/**
 * The handler of a script tag: runs the tag against a request, and writes it out through a
 * visitor (the code generators).
 */
public interface CipherCallback
{
    void execute(RequestContext context) throws ApiException2;

    void generate(Visitor2 visitor) throws ApiException2;

    default void accept(Visitor2 visitor) throws ApiException2 { generate(visitor); }

    default void compile(Visitor2 visitor) throws ApiException2 { generate(visitor); }

    default void render(RequestContext context) throws ApiException2 { execute(context); }
}
