package unnamed;

import java.util.Collections;
import java.util.List;

/**
 * An element with child elements (or none at all).
 */
public class XmlElement extends XmlNode {

    private final List<XmlNode> children;

    public XmlElement(String name, List<XmlNode> children) {
        super(name);
        this.children = Collections.unmodifiableList(children);
    }

    public List<XmlNode> getChildren() {
        return children;
    }
}
