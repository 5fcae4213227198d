/*
 * Stand-in for the shippingNET web service, which cannot be had here: an HTTP server on 127.0.0.1
 * with a free port, serving what ReplicationService, transferLog and the uploads call below the
 * base URL they are given. It keeps everything in memory.
 */
package at.ondot.webservice;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class WebServiceStandIn implements Closeable {
    private static final String API = "/MobileHtml/api/Delivery/";
    private static final String UPLOAD = "/MobileHtml/Upload/FileUploadReceiver.ashx";

    private final HttpServer server;
    private final Deque<String> transports = new ArrayDeque<>();
    private final Map<Integer, JSONObject> replications = new LinkedHashMap<>();
    private final Map<Integer, Integer> replicationDevices = new HashMap<>();
    private final Map<Integer, Map<String, String>> records = new LinkedHashMap<>();
    private final Map<String, byte[]> uploads = new LinkedHashMap<>();
    private int lastId;
    private boolean refuseNextPost;
    private String refuseNextUpload;

    public WebServiceStandIn() throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    /** The base URL to give the app as its WebserviceBasePath. */
    public String getBaseUrl() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/";
    }

    /** Queues a transport for the next driver that asks. */
    public synchronized void queueTransport(JSONObject transport) {
        transports.add(transport.toString());
    }

    /** Queues a replication for a device and returns its id. */
    public synchronized int queueReplication(int deviceId, String type, JSONArray data) throws JSONException {
        int id = ++lastId;
        replications.put(id, new JSONObject().put("ReplicationID", id).put("Type", type).put("Data", data));
        replicationDevices.put(id, deviceId);
        return id;
    }

    /** The ids of the replications not yet confirmed. */
    public synchronized List<Integer> getReplicationIds() {
        return new ArrayList<>(replications.keySet());
    }

    /** The next posted record is rejected with 0. */
    public synchronized void refuseNextPost() {
        refuseNextPost = true;
    }

    /** The next upload is answered with this text, which the app takes as a failure. */
    public synchronized void refuseNextUpload(String answer) {
        refuseNextUpload = answer;
    }

    /** The posted records by id: their form fields Data, Type and Direction. */
    public synchronized Map<Integer, Map<String, String>> getRecords() {
        return new LinkedHashMap<>(records);
    }

    /** The uploaded files by directory path and file name, as "directory\name". */
    public synchronized Map<String, byte[]> getUploads() {
        return new LinkedHashMap<>(uploads);
    }

    @Override
    public void close() {
        server.stop(0);
    }

    private void handle(HttpExchange exchange) throws IOException {
        String answer;
        int status = 200;
        try {
            answer = answer(exchange.getRequestURI().getPath(), parse(exchange.getRequestURI().getRawQuery()), read(exchange.getRequestBody()));
        } catch (Exception e) {
            answer = e.toString();
            status = 500;
        }
        if (answer == null) {
            answer = "not found";
            status = 404;
        }
        byte[] body = answer.getBytes(StandardCharsets.UTF_8);
        exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    private synchronized String answer(String path, Map<String, String> query, byte[] body) throws JSONException {
        if (path.endsWith(UPLOAD)) {
            if (refuseNextUpload != null) {
                String refusal = refuseNextUpload;
                refuseNextUpload = null;
                return refusal;
            }
            uploads.put(query.get("directorypath") + "\\" + query.get("filename"), body);
            return "";
        }
        int api = path.lastIndexOf(API);
        if (api < 0) {
            return null;
        }
        switch (path.substring(api + API.length())) {
            case "TransportGetByDriver":
                return transports.isEmpty() ? "" : transports.poll();
            case "GetJsonListForDevice":
                JSONArray list = new JSONArray();
                String type = query.getOrDefault("replicationType", "");
                int deviceId = Integer.parseInt(query.get("deviceID"));
                for (Map.Entry<Integer, JSONObject> replication : replications.entrySet()) {
                    if (replicationDevices.get(replication.getKey()) == deviceId
                            && (type.isEmpty() || type.equals(replication.getValue().getString("Type")))) {
                        list.put(replication.getValue());
                    }
                }
                return list.toString();
            case "ConfirmDataForDevice":
                int id = Integer.parseInt(query.get("replicationID"));
                replications.remove(id);
                replicationDevices.remove(id);
                return "";
            case "ReplicationSendDataToServer":
                if (refuseNextPost) {
                    refuseNextPost = false;
                    return "0";
                }
                records.put(++lastId, parse(new String(body, StandardCharsets.UTF_8)));
                return String.valueOf(lastId);
            default:
                return null;
        }
    }

    private static byte[] read(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        int count;
        while ((count = in.read(buffer)) != -1) {
            out.write(buffer, 0, count);
        }
        return out.toByteArray();
    }

    /** Parses "a=1&b=2" (a query or a form body) into its decoded fields. */
    private static Map<String, String> parse(String encoded) {
        Map<String, String> fields = new LinkedHashMap<>();
        if (encoded == null || encoded.isEmpty()) {
            return fields;
        }
        for (String pair : encoded.split("&")) {
            String[] field = pair.split("=", 2);
            fields.put(URLDecoder.decode(field[0], StandardCharsets.UTF_8),
                    field.length > 1 ? URLDecoder.decode(field[1], StandardCharsets.UTF_8) : "");
        }
        return fields;
    }
}
