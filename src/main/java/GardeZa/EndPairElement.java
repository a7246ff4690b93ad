/*
 * Reads a two-ended relation element from XML and finds an end by its role name. The constructor
 * moves the parser to End[1] and then End[2], building a RelationRoleInfo at each, and finally
 * returns the parser to the element's own path.
 */
package GardeZa;

class EndPairElement extends NamedDocumentedItem {
    private RelationRoleInfo firstEnd;
    private RelationRoleInfo secondEnd;

    public EndPairElement(String name, XmlParser parser) {
        super(name, parser, 1);
        String path = parser.getCurrentXPath();
        parser.requireXPath(path + "/End[1]");
        this.firstEnd = new RelationRoleInfo(this.getPrefix(), parser);
        parser.requireXPath(path + "/End[2]");
        this.secondEnd = new RelationRoleInfo(this.getPrefix(), parser);
        parser.requireXPath(path);
    }

    /**
     * Matches role case-insensitively against the first end, then the second; null when neither
     * matches.
     */
    public RelationRoleInfo findEnd(String role) {
        if(ODataRequest.isSameIgnoreCase(role, this.firstEnd.getRole())) {
            return this.firstEnd;
        } else {
            return ODataRequest.isSameIgnoreCase(role, this.secondEnd.getRole())?this.secondEnd:null;
        }
    }

    public RelationRoleInfo getFirstEnd() {
        return this.firstEnd;
    }

    public RelationRoleInfo getSecondEnd() {
        return this.secondEnd;
    }
}
