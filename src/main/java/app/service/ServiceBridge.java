/*
 * Interface for activity and readiness checks, value scaling and ServiceListener registration.
 */
package app.service;

public interface ServiceBridge {
	boolean isActive();
	boolean isReady();
	boolean isSupported(int old, int to);
	double scale(double value);
	void register(ServiceListener appTrialListener);
	void unregister(ServiceListener appTrialListener);
}
