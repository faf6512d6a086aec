package unnamed;

/**
 * The server list document does not have the expected structure.
 */
public class ServerListException extends Exception {

    public ServerListException(String message) {
        super(message);
    }
}
