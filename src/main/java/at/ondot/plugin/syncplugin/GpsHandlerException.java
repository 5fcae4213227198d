package at.ondot.plugin.syncplugin;

/**
 * This will hold GPS-Errors related to this Plugin
 */
class GpsHandlerException extends UnsupportedOperationException{
    /**
     * Extends UnsupportedOperationException, so it is unchecked and needs no throws clause.
     */
    public GpsHandlerException(String message) {
            super(message);
        }
}
