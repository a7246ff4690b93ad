/*
 * Concrete ComponentBase that adds nothing and only passes the owner to the base constructor.
 */
package GardeZa;

public class DefaultComponent extends ComponentBase {
    public DefaultComponent(Object owner) {
        super(owner);
    }
}
