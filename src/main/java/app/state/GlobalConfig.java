package app.state;

/**
 * Configs globales de l'application
 * 
 */

public class GlobalConfig {
	/**
	 * Null until assigned; no default is given.
	 */
	public static String label;
}
