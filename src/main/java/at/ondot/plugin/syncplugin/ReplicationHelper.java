/*
 * Interprets a replication payload, made of a type name and a JSON array, and acts on it according
 * to the type. unpackResponse maps the type to a ReplicationTypes constant and dispatches to a
 * handler. Shipments are stored through ModuleHandler.processShipments, and log requests export
 * the log via Logger and zip it into the upload folder. Transport-status and message payloads are
 * parsed into id and arg. When data is rejected, the deserializers may overwrite type with a
 * marker string such as FOREIGN_TRANSPORT, so getType, getId and getArg reflect the outcome only
 * after unpackResponse has run.
 */
package at.ondot.plugin.syncplugin;

import android.content.ContentValues;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ReplicationHelper {
    private static final String TAG = "ReplicationHelper";
    public enum ReplicationTypes {
        LogRequest,
        Shipment,
        TransportStatus,
        Message
    }

    private JSONArray data;
    /**
     * Starts as the requested type name and may be replaced by a rejection marker during
     * unpacking.
     */
    private String type;
    /**
     * Set only by a transport-status payload; it stays 0 otherwise.
     */
    private int id = 0;
    /**
     * Filled by transport-status and message payloads; a message payload replaces it with the
     * message object itself.
     */
    private JSONObject arg = new JSONObject();

    /**
     * A null or empty type throws at once. A null data array is replaced by an empty one, so later
     * length checks need no null test.
     */
    public ReplicationHelper(String type, JSONArray data) {
        if (type == null || type.isEmpty()) {
            throw new ReplicationException("Replication Type \"" + type + "\" is unknown");
        }

        this.type = type;
        if (data == null) {
            data = new JSONArray();
        }

        this.data = data;
    }

    public String getType() {
        return type;
    }

    public int getId() {
        return id;
    }

    public JSONObject getArg() {
        return arg;
    }

    /**
     * The type must match a constant name exactly, case included, or ReplicationException is
     * thrown; e.g. "shipment" fails. Exceptions from a deserializer are logged and give false.
     * True means the deserializer finished, even if it rejected the data and only changed type.
     */
    public boolean unpackResponse() throws ReplicationException {
        boolean success = false;
        ReplicationTypes syncType;
        try {
            syncType = ReplicationTypes.valueOf(type);
        } catch (IllegalArgumentException e) {
            throw new ReplicationException("Replication Type \"" + type + "\" not found");
        }
        try {
            switch (syncType) {
                case Shipment:
                    deserializeShipments();
                    success = true;
                    break;
                case LogRequest:
                    deserializeLogRequest();
                    success = true;
                    break;
                case TransportStatus:
                    deserializeTransportStatus();
                    success = true;
                    break;
                case Message:
                    deserializeMessage();
                    success = true;
                    break;
                default:
                    break;
            }
        } catch (Exception e) {
            Logger.getInstance().e(TAG, "Error while unpacking response", e);
        }

        return success;
    }

    /**
     * Exports every level over the whole time range.
     */
    public static int writeLogToFile(){
        return writeLogToFile(0);
    }

    /**
     * Keeps the full time range, from 0 to Long.MAX_VALUE.
     */
    public static int writeLogToFile(int minLevel){
        return writeLogToFile(minLevel, 0, Long.MAX_VALUE);
    }

    /**
     * Moves the matching entries out of the logger into the log file, then zips that file; the
     * returned count is the number of entries exported.
     */
    public static int writeLogToFile(int minLevel, long minTime, long maxTime) {
        int numEntriesInserted = Logger.getInstance().logToFileAndRemove(minLevel, minTime, maxTime);
        Logger.getInstance().d(TAG, "Successfully exported " + numEntriesInserted + " Log entries!");

        zipLogFile();

        return numEntriesInserted;
    }

    /**
     * Writes the log file as the single entry of a new archive in the upload folder, then deletes
     * the log file. Any error is only logged, and the delete is skipped because it comes after the
     * archive is written.
     */
    public static void zipLogFile() {
        try {
            byte[] buffer = new byte[1024];
            String uploadFolderPath = SettingsManager.getInstance().getPreferenceString("uploadFolderPath");

            File input = new File(SettingsManager.getInstance().getPreferenceString("logfilePath"));

            String timeStamp = new SimpleDateFormat("yyyyMMdd-HHmmss").format(new Date());

            // The folder path is joined without a separator, so uploadFolderPath must end with
            // one. The archive name carries a yyyyMMdd-HHmmss timestamp in the default time zone.
            try (ZipOutputStream zos = new ZipOutputStream(new FileOutputStream(uploadFolderPath + "Log_" + timeStamp + ".zip"))) {
                String name;
                int deviceId = SettingsManager.getInstance().getPreferenceInt("deviceId");
                // With a positive deviceId the entry is named, e.g., 42.csv; otherwise it keeps
                // the log file's own name.
                if (deviceId > 0) {
                    name = deviceId + ".csv";
                } else {
                    name = input.getName();
                }

                ZipEntry ze = new ZipEntry(name);
                zos.putNextEntry(ze);

                // Copies in 1024-byte chunks until read reports the end of the stream.
                try (FileInputStream in = new FileInputStream(input)) {
                    int len;
                    while ((len = in.read(buffer)) > 0) {
                        zos.write(buffer, 0, len);
                    }
                }
                zos.closeEntry();
            }

            //remove the csv file as it is no longer needed.
            Logger.getInstance().d(TAG, "Successfully zipped the file, deleting Logfile");
            input.delete();
        } catch (Exception e) {
            Logger.getInstance().e(TAG, "Error while compressing the Logfile", e);
        }

    }

    /**
     * Expects data as [level, from, to]. For example, [3, 100, 200] exports level 3 from 100 to
     * 200, [3, 0, 0] exports level 3 over all time, and [0, ...] exports everything. Fewer than
     * three elements or non-numeric values land in the catch and also export everything.
     */
    private void deserializeLogRequest() {
        try{
            int loglevel = data.getInt(0);
            long from = data.getLong(1);
            long to = data.getLong(2);
            Logger.getInstance().i(TAG, "Received Log Request with params: Loglevel " + loglevel + ", From " + from +", To " + to);
            if (loglevel > 0 && from> 0 && to > 0) {
                writeLogToFile(loglevel, from, to);
            } else if (loglevel > 0) {
                writeLogToFile(loglevel);
            } else {
                writeLogToFile();
            }
        } catch (JSONException e) {
            Logger.getInstance().i(TAG, "Received Log Request without params", e);
            writeLogToFile();
        }
    }

    /**
     * Builds one ContentValues per shipment with ID, Operation and the full JSON text. A missing
     * ID or TransportID becomes 0, and a missing Operation becomes "", which processShipments
     * later rejects, failing the batch.
     */
    private void deserializeShipments() throws Exception {
        ContentValues[] cv = new ContentValues[data.length()];

        SettingsManager.getInstance().getPreferenceInt("transportId");
        for (int i = 0; i < data.length(); i++) {
            int shipId = 0;
            int transportId = 0;

            JSONObject shipment = data.getJSONObject(i);

            if (!shipment.isNull("ID"))
                shipId = shipment.getInt("ID");
            String operation = "";
            if (!shipment.isNull("Operation"))
                operation = shipment.getString("Operation");
            if (!shipment.isNull("TransportID"))
                transportId = shipment.getInt("TransportID");

            int currentTransportId = SettingsManager.getInstance().getPreferenceInt("transportId");
            // Only shipments for the transport stored in settings are kept. A single mismatch sets
            // type to FOREIGN_TRANSPORT, which skips processShipments for the whole batch,
            // matching shipments included.
            if (transportId == currentTransportId) {
                cv[i] = new ContentValues();

                cv[i].put("ID", shipId);
                cv[i].put("Operation", operation);
                cv[i].put("JsonContent", shipment.toString());
            } else {
                Logger.getInstance().e(TAG, "Received Shipments for Transport " + transportId + ", but current Transport = " +
                        currentTransportId);
                type = "FOREIGN_TRANSPORT";
            }

        }
        // type is still Shipment only if no shipment was rejected; it then also serves as the
        // table name.
        if ("Shipment".equalsIgnoreCase(type)) {
            ModuleHandler.getInstance().processShipments(type, cv);
        }
    }

    /**
     * Accepts exactly one status object; zero or several set type to a rejection marker. An object
     * lacking ID or StatusID changes nothing and still counts as success.
     */
    private void deserializeTransportStatus() throws Exception {
        //DTO only has one Transport Status
        if (data.length() > 1) {
            Logger.getInstance().e(TAG, "Received multiple Transport Stati - ignoring them");
            type = "MULTIPLE_TRANSPORT_STATI";
        } else if (data.length() < 1) {
            Logger.getInstance().e(TAG, "Did not receive a Transport Status - ignoring it");
            type = "EMPTY_TRANSPORT_STATUS";
        } else {
            JSONObject transportStatus = data.getJSONObject(0);

            if (!transportStatus.isNull("ID") && !transportStatus.isNull("StatusID")) {
                this.id = transportStatus.getInt("ID");
                String newStatus = transportStatus.getString("StatusID");
                int currentTransportId = SettingsManager.getInstance().getPreferenceInt("transportId");
                // An ID of 0 is accepted for any current transport. For example, with transportId
                // 7 in settings, ID 0 or 7 sets arg.StatusID, while ID 8 is rejected; id keeps the
                // received value in both cases.
                if (this.id == 0 || currentTransportId == this.id) {
                    arg.put("StatusID", newStatus);
                    Logger.getInstance().d(TAG,"Status of Transport " + this.id + " has been changed to: "+newStatus);
                } else {
                    Logger.getInstance().e(TAG, "Ignoring Status Update " + newStatus + " for Transport " + this.id +
                            ". Current TransportID is " + currentTransportId);
                    type = "FOREIGN_TRANSPORT";
                }
            }
        }
    }

    /**
     * Unlike the transport status, a wrong element count is only logged and type stays Message, so
     * the call still reports success with arg untouched.
     */
    private void deserializeMessage() throws Exception {
        if(this.data.length() > 1){
            Logger.getInstance().e(TAG, "Received multiple Messages - ignoring them");
        }else if( this.data.length() < 1){
            Logger.getInstance().e(TAG, "Did not receive a Message - ignoring it");
        }else{
            JSONObject message = this.data.getJSONObject(0);
            String messageText = "";
            String subject = "";
            int prioprity = 0;
            String userName = "";


            if (!message.isNull("Body"))
                messageText = message.getString("Body");
            if (!message.isNull("Subject"))
                subject = message.getString("Subject");
            if (!message.isNull("Priority"))
                prioprity = message.getInt("Priority");

            // optJSONObject yields null when Sender is absent or not an object, which leaves
            // userName empty.
            JSONObject sender = message.optJSONObject("Sender");

            if (sender != null ){
                if (!sender.isNull("UserName")) {
                    userName = sender.getString("UserName");
                }
            }

            Logger.getInstance().d(TAG, "Received Message \"" + messageText + "\" (Subject: \"" + subject + "\") with Priority " + prioprity +" from User: " + userName);

            // arg becomes the received message object itself, with Message and User keys added so
            // the body and the sender name can be read under fixed keys.
            this.arg = message;

            this.arg.put("Message", messageText);
            this.arg.put("User", userName);

        }

    }
}
