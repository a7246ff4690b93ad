/*
 * Contract for actions run against a request context and visited.
 */
package GardeZa;

interface Directive {
    void apply(RequestContext context) throws ApiException2;
    void accept(Visitor2 visitor) throws ApiException2;
}
