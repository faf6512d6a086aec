package unnamed;

/**
 * A node of a parsed XML document: the document itself, an element with children, or an element
 * holding only text.
 */
public abstract class XmlNode {

    private final String name;

    protected XmlNode(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }
}
