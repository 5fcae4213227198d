package at.ondot.plugin.syncplugin;

/**
 * This will hold the exception if the GPS is not enabled at a critical point
 */

class GpsNotEnabledException extends UnsupportedOperationException{
    /**
     * Extends UnsupportedOperationException, so it is unchecked and needs no throws clause.
     */
    public GpsNotEnabledException(String message) {
            super(message);
        }
}
