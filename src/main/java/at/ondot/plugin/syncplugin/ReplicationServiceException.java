/*
 * Unchecked exception that carries only a message, built like ReplicationException.
 */
package at.ondot.plugin.syncplugin;

class ReplicationServiceException extends UnsupportedOperationException {
    public ReplicationServiceException(String ex) {
        super(ex);
    }
}
