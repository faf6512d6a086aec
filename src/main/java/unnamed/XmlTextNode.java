package unnamed;

/**
 * An element holding only text, such as {@code <server>name</server>}.
 */
public class XmlTextNode extends XmlNode {

    private final String text;

    public XmlTextNode(String name, String text) {
        super(name);
        this.text = text;
    }

    public String getText() {
        return text;
    }
}
