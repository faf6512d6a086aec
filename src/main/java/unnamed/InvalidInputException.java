package unnamed;

/**
 * Thrown when user-supplied input, such as scanned registration data, is not usable.
 */
public class InvalidInputException extends RuntimeException {

    public InvalidInputException(String message) {
        super(message);
    }
}
