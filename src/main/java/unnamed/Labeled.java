package unnamed;

/** 
 * Interface for objects with multiple descriptors
 * 
 */
public interface Labeled {
    /**
     * Implementers supply a title and a summary as separate descriptors.
     */
    String getTitle();

    String getSummary();

    public int getCount();
}
