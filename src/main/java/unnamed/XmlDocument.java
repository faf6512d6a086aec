package unnamed;

/**
 * A parsed XML document, holding its root element.
 */
public class XmlDocument extends XmlNode {

    private final XmlNode root;

    public XmlDocument(XmlNode root) {
        super("#document");
        this.root = root;
    }

    /**
     * Returns the root element when it has the given name.
     *
     * @throws ServerListException when the document has no such element
     */
    public XmlNode getElement(String name) throws ServerListException {
        if (root == null || !root.getName().equals(name)) {
            throw new ServerListException("Document has no element " + name);
        }
        return root;
    }
}
