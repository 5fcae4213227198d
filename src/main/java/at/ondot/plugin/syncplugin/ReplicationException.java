/*
 * Unchecked exception signalling an unknown or missing replication type.
 */
package at.ondot.plugin.syncplugin;

class ReplicationException extends UnsupportedOperationException {
    public ReplicationException(String ex) {
        super(ex);
    }
}
