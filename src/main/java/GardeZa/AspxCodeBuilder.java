/*
 * Visitor2 subclass whose only addition is the fixed title it reports.
 */
package GardeZa;

class AspxCodeBuilder extends Visitor2 {
    @Override
    public String getTitle() {
        return "ASPX Code Builder";
    }
}
