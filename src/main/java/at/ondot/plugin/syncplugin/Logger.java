/*
 * Records log messages in a SQLite Log table and appends them to a text file, both as a fallback
 * and for export. Every level method goes through addToLogQueue into log, which inserts one row
 * per call in its own transaction; when the handle is null or read-only the entry goes to the file
 * instead. logToFileAndRemove moves a filtered range from the table to the file and commits the
 * delete only when the counts match. Static synchronized methods and logToFile lock Logger.class,
 * while instance methods lock the singleton.
 */
package at.ondot.plugin.syncplugin;

import android.app.Application;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.util.Log;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.util.LinkedList;
import java.util.Queue;

/**
 * This Class will be used to write entries into LogDB / Logfile
 *
 * Example:
 *  Logger.getInstance().e(TAG, "FATAL ERROR LIKE", e);
 */

public class Logger extends Application{

    private static Logger instance;
    private static SQLiteDatabase logDb;
    /**
     * Static, so it can be switched before an instance exists; when true, each entry is also
     * printed to logcat under the caller's tag.
     */
    private static boolean outputLog = false;

    private static final String TAG = Logger.class.getSimpleName();

    private Logger(){
        // A failed open is reported only to logcat and the file, and the singleton is still
        // created with a null or closed handle.
        openDB();
    }

    public static void setOutputLog(boolean output) {
        outputLog = output;
    }

    public static synchronized Logger getInstance(){
        if (instance == null){
            instance = new Logger();
        } else {
            // Reopens the shared handle after close() or a failed open.
            if (logDb==null || !logDb.isOpen())
                openDB();
        }
        return instance;
    }

    private static void openDB(){
        String dbPath = "";
        try {
            dbPath = SettingsManager.getInstance().getPreferenceString("logDatabasePath");
            logDb = SQLiteDatabase.openDatabase(dbPath, null, SQLiteDatabase.CREATE_IF_NECESSARY);
            Log.i(TAG, "Successfully opened Log DB: "+ dbPath);

            // Runs on every open, including the reopens triggered by getInstance.
            SQLiteHelper.createTable(logDb, SQLiteHelper.CREATE_TABLE_LOG);
        } catch (Exception e) {
            String message = "Could not open Log Database " + dbPath;
            Log.e(TAG, message, e);
            logStringToFile(message, e);
            //Can't use Logger class because logDB !!!
        }
    }

    /**
     * Writes the byte sizes of the database file and its -journal file to the log file;
     * File.length gives 0 for a file that does not exist, and any exception is ignored.
     */
    private static void logDbSizes(){
        try {
            String logPath = SettingsManager.getInstance().getPreferenceString("logDatabasePath");
            String message = "Logsize = " + new File(logPath).length() + " Bytes" + ", Journal = " + new File(logPath+"-journal").length() + " Bytes";
            logStringToFile(message);
        } catch (Exception ignore){}
    }

    public synchronized void close() {
        try {
            if (logDb!=null && logDb.isOpen())
                logDb.close();
        } catch (SQLiteException e) {
            String errorMessage = "Could not close Log Database";
            Log.e(TAG, errorMessage, e);
            logStringToFile(errorMessage, e);
        }
    }

    /**
     * Counts the rows of the Log table by fetching every ID and taking the cursor size; returns 0
     * if the read fails.
     */
    public int getLogFileCount(){
        int count = 0;
        try {
            Cursor countCursor = SQLiteHelper.readData(logDb, "Log", new String[]{"ID"}, null, null, null, null);
            count = countCursor.getCount();
            countCursor.close();
        } catch (Exception e) {
            String errorMessage = "Error reading Log Table Row Count";
            Log.e(TAG, errorMessage, e);
            logStringToFile(errorMessage, e);
        }
        return count;
    }

    public void g(String source, String message) {
        // Level 1 sits one below Log.VERBOSE, which is 2; GPSHandler uses it for its insert
        // messages.
        addToLogQueue(source, 1, message);
    }

    public void v(String source, String message) {
        addToLogQueue(source, Log.VERBOSE, message);
    }

    public void d(String source, String message) {
        addToLogQueue(source, Log.DEBUG, message);
    }

    public void i(String source, String message) {
        addToLogQueue(source, Log.INFO, message);
    }

    public void w(String source, String message) {
        addToLogQueue(source, Log.WARN, message);
    }

    public void e(String source, String message) {
        addToLogQueue(source, Log.ERROR, message);
    }

    public void v(String source, String message, Throwable exception){
        // Each exception overload appends the exception's class, message and stack frames to the
        // text on one line; exception must be non-null.
        v(source, message + " " +
                exception.getClass().getSimpleName() + " " + exception.getMessage() + " " + stackTraceToString(exception));
    }

    public void d(String source, String message, Throwable exception){
        d(source, message + " " +
                exception.getClass().getSimpleName() + " " + exception.getMessage() + " " + stackTraceToString(exception));
    }

    public void i(String source, String message, Throwable exception){
        i(source, message + " " +
                exception.getClass().getSimpleName() + " " + exception.getMessage() + " " + stackTraceToString(exception));
    }

    public void w(String source, String message, Throwable exception){
        w(source, message + " " +
                exception.getClass().getSimpleName() + " " + exception.getMessage() + " " + stackTraceToString(exception));
    }

    public void e(String source, String message, Throwable exception){
        e(source, message + " " +
                exception.getClass().getSimpleName() + " " + exception.getMessage() + " " + stackTraceToString(exception));
    }

    /**
     * Writes the entry at once through log(). Entries built here always carry SyncPlugin as their
     * source, and the caller's tag is stored as AdditionalInfo.
     */
    private void addToLogQueue (String source, int logLevel, String information) {
        LogEntry l = new LogEntry(System.currentTimeMillis(),
                logLevel,
                "SyncPlugin",
                information,
                source);
        if (outputLog) {
            Log.println(logLevel, source, information);
        }
        log(l);
   }

    /**
     * Each call commits its single row in its own transaction. When the insert fails, the entry
     * text goes to logcat and the file instead of being lost.
     */
    public synchronized void log(LogEntry logEntry) {
        if (logDb==null || logDb.isReadOnly()){
            // We have a very big problem here - if we can't Log to the DB we should at least
            // write into the logfile for debugging the root cause
            logStringToFile("Could write following entry to LogDB: " + logEntry.toString());
            return;
        }

        ContentValues cv = new ContentValues();
        cv.put("Timestamp", logEntry.getTimeStamp());
        cv.put("Loglevel", logEntry.getLogLevel());
        cv.put("Source", logEntry.getSource());
        cv.put("Message", logEntry.getMessage());
        cv.put("AdditionalInfo", logEntry .getAdditionalInfo());

        try {
            logDb.beginTransaction();
            SQLiteHelper.insertData(logDb, "Log", cv);
            logDb.setTransactionSuccessful();
        } catch (Exception e) {
            Log.e(TAG, "Could not insert Log-Entry: " + logEntry.toString(), e);
            logStringToFile("Could not insert Log-Entry \"" + logEntry.toString() + "\"", e);
        } finally {
            try {
                logDb.endTransaction();
            } catch (IllegalStateException e) {
                // Can be ignored cause can't log to DB !!
            }
        }
    }

    /**
     * Moves the entries with Loglevel at or above level and Timestamp between timeFrom and timeTo,
     * both ends inclusive, from the table to the file, oldest first. Returns the number moved, or
     * 0 when there is no handle, no match or an exception. It returns -1 when the delete count
     * differs from the export count; the delete is then rolled back and the rows stay in the
     * table, but lines already appended to the file are not removed.
     */
    public synchronized int logToFileAndRemove (int level, long timeFrom, long timeTo) {
        if (logDb == null)
            return 0;
        int result = 0;
        int deletedRows = 0;
        int exportedRows = 0;
        String[] whereArgs = new String[] {level + "", timeFrom + "", timeTo + ""};
        try {
            logDb.beginTransaction();

            Queue<LogEntry> logEntries = new LinkedList<>();

             // First get the data into the queue

            Cursor logDataCursor = SQLiteHelper.readData( logDb,
                                "Log",
                                new String[]{"ID", "Timestamp", "Loglevel", "Source", "Message", "AdditionalInfo"},
                                "Loglevel >= ? AND Timestamp BETWEEN ? and ?",
                                        whereArgs,
                                "Timestamp",null);

            long lastTimeStamp = 0;
            if (logDataCursor.moveToFirst()) {
                do {
                    logEntries.add(new LogEntry(logDataCursor.getLong(1), logDataCursor.getInt(2), logDataCursor.getString(3), logDataCursor.getString(4), logDataCursor.getString(5)));
                    // lastTimeStamp ends as the largest timestamp read, which is the last row
                    // because of the ORDER BY Timestamp.
                    if (lastTimeStamp < logDataCursor.getLong(1))
                        lastTimeStamp = logDataCursor.getLong(1);
                } while (logDataCursor.moveToNext());
            }

            logDataCursor.close();

            exportedRows = logEntries.size();

            // When logToFile returns false, nothing is deleted. Example: 5 entries read and a
            // failed file write give 5 exported and 0 deleted, so the result is -1. No entries at
            // all give 0 and 0, which commits and returns 0.
            if (logEntries.size() > 0 && logToFile(logEntries)) {
                whereArgs[2] = lastTimeStamp + ""; // So we don't remove newly added log entries if some are added while creating the file
                deletedRows = SQLiteHelper.deleteData(logDb, "Log", "Loglevel >= ? AND Timestamp BETWEEN ? and ?", whereArgs);
            }

            if (exportedRows == deletedRows) {
                logDb.setTransactionSuccessful();
                result = exportedRows;
            } else {
                result = -1;
            }

        } catch (Exception e){
            e(TAG, "Could not read Log data for export", e);
        } finally {
            logDb.endTransaction();

        }
        // Logged after the rollback, so the error entry itself is kept.
        if (result == -1) {
            e(TAG, "Error exporting Log Entries" + ": exportedRows = " + exportedRows + " and deletedRows = " +deletedRows);
        }
        // Number of exported rows, -1 if exported and deleted rows differ
        return result;
    }

    /**
     * Deletes up to amountToRemove rows whose Loglevel is below loglevel, oldest Timestamp first,
     * through a subquery with LIMIT. Exceptions from SQLiteHelper.deleteData propagate. Example:
     * (100, 3) removes the 100 oldest rows of levels 1 and 2.
     */
    public static int removeOldestEntries(int amountToRemove, int loglevel) throws Exception {
        String[] parameter = new String[] {loglevel + "", amountToRemove + ""};

        return SQLiteHelper.deleteData(logDb, "Log", "ID in (select ID from Log where Loglevel < ?  order by Timestamp limit ?)", parameter);
    }

    public static synchronized boolean logStringToFile (String message) {
        return logStringToFile(message, null);
    }

    /**
     * Writes a single entry at Log.ASSERT level with empty AdditionalInfo straight to the file,
     * bypassing the database. Returns whether the file write succeeded.
     */
    public static synchronized boolean logStringToFile (String message, Throwable exception) {
        Queue<LogEntry> queue = new LinkedList<>();

        if (exception != null) {
            message += " " +
                    exception.getClass().getSimpleName() + " " + exception.getMessage() + " " + stackTraceToString(exception);
        }

        LogEntry le = new LogEntry(System.currentTimeMillis(),
                Log.ASSERT,
                "SyncPlugin",
                message, "");
        queue.add(le);
        return logToFile(queue);
    }

    /**
     * Appends each entry's line to the file named by logfilePath, creating the file if it is
     * absent, and drains the passed queue as it writes. Returns false if the file is not writable
     * or any step throws; such errors go only to logcat through Log.wtf. The block locks
     * Logger.class, the same monitor as the static synchronized methods.
     */
    private static boolean logToFile(Queue<LogEntry> toLog) {
        boolean successful = false;
        String logFile = "";
        synchronized(Logger.class) {
            BufferedWriter bw = null;
        try {
            logFile = SettingsManager.getInstance().getPreferenceString("logfilePath");
            File file = new File(logFile);
            if (!file.exists()) {
                file.createNewFile();
            }

            if (file.canWrite()) {
                LogEntry le = toLog.poll();
                FileWriter fw = new FileWriter(file.getAbsoluteFile(), true);
                bw = new BufferedWriter(fw);
                while (le != null) {
                    bw.append(le.toString());
                    le = toLog.poll();
                }
                successful = true;
            }
        } catch(Exception e) {
            Log.wtf(TAG, "Error while writing to Logfile \"" + logFile + "\"", e);
        } finally {
            try {
                if(bw != null)
                    bw.close();
            } catch(Exception e2) {
                Log.wtf(TAG, "Error while closing Log", e2);
            }
        }
        return successful;
        }
    }

    /**
     * This will return stacktrace as string for error logging
     */
    private static String stackTraceToString(Throwable throwable){
        // Joins only this throwable's own frames with spaces on one line; its causes are not
        // included.
        StringBuilder stackTrace = new StringBuilder();
        StackTraceElement[] stackTraceElement = throwable.getStackTrace();

        for(StackTraceElement stackTraceItem : stackTraceElement){
            stackTrace.append(stackTraceItem.toString() + " ");
        }
        return stackTrace.toString();
    }



}
