package app.service;

/**
 * Listener that a {@link ServiceBridge} registers and unregisters.
 */
public interface ServiceListener {
}
