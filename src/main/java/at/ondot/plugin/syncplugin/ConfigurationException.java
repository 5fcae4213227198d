/*
 * Unchecked error raised when no configuration row matches a requested id.
 */
package at.ondot.plugin.syncplugin;

class ConfigurationException extends UnsupportedOperationException {

    public ConfigurationException(String message) {
        super(message);
    }
}
