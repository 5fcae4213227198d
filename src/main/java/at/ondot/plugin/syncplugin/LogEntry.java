/*
 * Holds one log record with fixed values and renders it as a single semicolon-separated line for
 * the log file. Logger builds these entries both for database inserts and for file output, and
 * logToFile writes the toString of each one.
 */
package at.ondot.plugin.syncplugin;

/**
 * This Class represents every Entry in the Log Database
 *
 * Line format: Timestamp;Loglevel;Source;Message;AdditionalInfo
 */

public class LogEntry {

    private long timeStamp;
    private int logLevel;
    private String source;
    private String message;
    private String additionalInfo;

    public LogEntry(long timeStamp, int logLevel, String source, String message, String additionalInfo) {
        this.timeStamp = timeStamp;
        this.logLevel = logLevel;
        this.source = source;
        this.message = message;
        this.additionalInfo = additionalInfo;
    }

    public long getTimeStamp() {
        return this.timeStamp;
    }

    public int getLogLevel() {
        return this.logLevel;
    }

    public String getSource() {
        return this.source;
    }

    public String getMessage() {
        return this.message;
    }

    public String getAdditionalInfo() {
        return this.additionalInfo;
    }

    @Override
    public String toString() {
        // Sanitize String - ReplaceAll needed cause use of regex
        String sanitizedMessage = message.replace(';' , ',').replaceAll("[\r\n]", "");
        // Only the message is sanitized: semicolons become commas and CR/LF are dropped, so a
        // message cannot break the line format. Source and additionalInfo are written as they are,
        // and a null message throws. Example: the message "a;b\nc" is written as a,bc, and the
        // line ends with CRLF.
        return timeStamp + ";" +
               logLevel  + ";" +
               source + ";" +
               sanitizedMessage + ";" +
               additionalInfo + "\r\n";
    }
}
