/*
 * Holds a plain title and subtitle for a card; subclasses may override the getters to compute
 * these values instead.
 */
package unnamed;

public abstract class CardItem {
    protected String title;
    protected String subtitle;

    public String getTitle() {
        return title;
    }
    public void setSubtitle(String subtitle) {
        this.subtitle  = subtitle;
    }

    public String getSubtitle() {
        return subtitle;
    }

    public void setTitle(String title) {
        this.title = title;
    }
}
