/*
 * Callbacks that report whether a connection was made or lost.
 */
package unnamed;

public interface ConnectionListener {
    void onConnected();

    void onDisconnected();
}
