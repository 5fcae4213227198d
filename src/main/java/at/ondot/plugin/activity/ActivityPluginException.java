/*
 * Unchecked exception carrying a message, thrown when action arguments are missing or invalid.
 */
package at.ondot.plugin.activity;

class ActivityPluginException extends UnsupportedOperationException  {
	public ActivityPluginException(final String message) {
        super(message);
    }
}
