/*
 * Unchecked exception that carries only a message, built on UnsupportedOperationException.
 */
package at.ondot.plugin.syncplugin;

class SyncPluginException extends UnsupportedOperationException {
	public SyncPluginException(String message) {
		super(message);
	}
}
