/*
 * STAND-IN, not a real server. The device grid, the execution host and the test manager cannot be
 * had here, so this one plain loopback HTTP server plays all three for the tests and the README's
 * example: the grid's REST API under /api/v1/grid, the execution host's XML-RPC calls and file
 * transfer (under the host's URL prefix when it has one), and the manager under /manager. It holds
 * the devices and credentials it is given at start and computes every answer from them and from
 * what it is sent. It drives no device: a device is a name and attributes.
 */
package com.torlelin.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

import org.apache.commons.io.IOUtils;
import org.apache.xmlrpc.XmlRpcHandler;
import org.apache.xmlrpc.XmlRpcRequest;
import org.apache.xmlrpc.common.ServerStreamConnection;
import org.apache.xmlrpc.common.XmlRpcHttpRequestConfigImpl;
import org.apache.xmlrpc.server.XmlRpcHandlerMapping;
import org.apache.xmlrpc.server.XmlRpcStreamServer;
import org.boon.json.JsonFactory;
import org.boon.json.ObjectMapper;

/**
 * Stand-in for the grid, the execution host and the test manager, on one loopback port.
 */
public class GridStandIn implements HttpHandler, XmlRpcHandler, XmlRpcHandlerMapping {

    /** A device of the grid. */
    public static class Device {
        public final Map<String, String> attributes = new LinkedHashMap<String, String>();
        /** False: the host fails to lock it. */
        public boolean responding = true;
        public Session session;
    }

    /** A grid session, and its state on the execution host. */
    public static class Session {
        public final String id;
        public final File folder;
        public Device device;
        public boolean queued;
        public boolean active;
        public String reporterDirectory;
        public final Map<String, String> properties = new HashMap<String, String>();
        public final List<String> paths = new ArrayList<String>();
        public final List<String> commands = new ArrayList<String>();

        Session(String id, File root) {
            this.id = id;
            this.folder = new File(root, id.replace(':', '_'));
        }
    }

    private static final Pattern QUERY_CONDITION = Pattern.compile("@(\\w+)\\s*=\\s*'([^']*)'");

    public final List<Device> devices = new ArrayList<Device>();
    public final Map<String, Session> sessions = new LinkedHashMap<String, Session>();
    public final Map<String, Map<String, Object>> managerTests = new LinkedHashMap<String, Map<String, Object>>();
    /** Non-empty: the execution host is handed out, and served, under this URL path prefix. */
    public String urlPrefix = "";
    /** The execution host's address as handed out; a port of 0 is this server's. */
    public String ehmHost = "localhost";
    public int ehmPort;
    /** The external address handed out beside it; null is the same as the internal one. */
    public String ehmExternalHost;
    public int ehmExternalPort;

    private final String user;
    private final String password;
    private final String project;
    private final String accessKey;
    private final ObjectMapper mapper = JsonFactory.create();
    private final XmlRpcStreamServer rpcServer = new XmlRpcStreamServer() {
    };
    private File root;
    private HttpServer server;

    /**
     * @param user      the user the grid and the manager accept, with the password and project
     * @param password  the user's password
     * @param project   the user's project
     * @param accessKey the access key they accept instead
     */
    public GridStandIn(String user, String password, String project, String accessKey) {
        this.user = user;
        this.password = password;
        this.project = project;
        this.accessKey = accessKey;
        rpcServer.setHandlerMapping(this);
    }

    /**
     * Starts the stand-in with two Android devices and one iOS device, user "user", password
     * "password", project "default" and access key "access-key", on the port given (8765 if none).
     */
    public static void main(String[] args) throws IOException {
        GridStandIn standIn = new GridStandIn("user", "password", "default", "access-key");
        standIn.addDevice("Pixel-1", "android");
        standIn.addDevice("Pixel-2", "android");
        standIn.addDevice("iPhone-1", "ios");
        int port = standIn.start(args.length > 0 ? Integer.parseInt(args[0]) : 8765);
        System.out.println("Grid stand-in listening on http://localhost:" + port);
    }

    /**
     * Adds a free device.
     */
    public Device addDevice(String name, String os) {
        Device device = new Device();
        device.attributes.put("name", name);
        device.attributes.put("os", os);
        devices.add(device);
        return device;
    }

    /**
     * Starts serving on the loopback address.
     *
     * @param port the port, 0 for a free one
     * @return the port it serves on
     */
    public int start(int port) throws IOException {
        root = Files.createTempDirectory("grid-stand-in").toFile();
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", this);
        server.start();
        return server.getAddress().getPort();
    }

    /**
     * Stops serving.
     */
    public void stop() {
        server.stop(0);
    }

    @Override
    public synchronized void handle(HttpExchange exchange) throws IOException {
        try {
            String path = exchange.getRequestURI().getPath();
            Map<String, String> query = parseForm(exchange.getRequestURI().getRawQuery());
            if (path.startsWith("/api/v1/grid/")) {
                handleGrid(exchange, path.substring("/api/v1/grid".length()));
            } else if (path.equals("/manager/api/v1/tests")) {
                handleManager(exchange);
            } else if (!path.startsWith(urlPrefix + "/")) {
                send(exchange, 404, "Not found: " + path);
            } else if (path.equals(urlPrefix + "/xmlrpc")) {
                handleRpc(exchange);
            } else if (path.equals(urlPrefix + "/files/upload")) {
                handleUpload(exchange, query);
            } else if (path.equals(urlPrefix + "/files/download")) {
                handleDownload(exchange, query);
            } else {
                send(exchange, 404, "Not found: " + path);
            }
        } finally {
            exchange.close();
        }
    }

    // ---- grid ----

    private void handleGrid(HttpExchange exchange, String operation) throws IOException {
        Map<String, String> form = parseForm(IOUtils.toString(exchange.getRequestBody(), "UTF-8"));
        if (!isAuthorized(exchange, exchange.getRequestHeaders().getFirst("projectName"))) {
            sendJson(exchange, 401, answer("ERROR", "Authentication failed", null));
        } else if (operation.equals("/wait-for-device")) {
            sendJson(exchange, 200, waitForDevice(form));
        } else if (operation.equals("/get-devices-information")) {
            List<Object> list = new ArrayList<Object>();
            for (Device device : devices) {
                Map<String, Object> info = new LinkedHashMap<String, Object>(device.attributes);
                info.put("state", device.session == null ? "Available" : "In use");
                list.add(info);
            }
            sendJson(exchange, 200, answer("SUCCESS", "", mapper.toJson(list)));
        } else if (operation.equals("/release-device")) {
            Session session = sessions.get(form.get("sessionId"));
            if (session == null) {
                sendJson(exchange, 200, answer("ERROR", "Unknown session " + form.get("sessionId"), null));
                return;
            }
            if (session.device != null) {
                session.device.session = null;
            }
            session.active = false;
            sendJson(exchange, 200, answer("SUCCESS", "Session " + session.id + " released", null));
        } else {
            send(exchange, 404, "Unknown grid operation " + operation);
        }
    }

    private Map<String, Object> waitForDevice(Map<String, String> form) throws IOException {
        List<Device> matching = new ArrayList<Device>();
        for (Device device : devices) {
            boolean matches = true;
            Matcher condition = QUERY_CONDITION.matcher(String.valueOf(form.get("deviceQuery")));
            while (condition.find()) {
                matches &= condition.group(2).equals(device.attributes.get(condition.group(1)));
            }
            if (matches) {
                matching.add(device);
            }
        }
        if (matching.isEmpty()) {
            return answer("ERROR", "No device matches the query " + form.get("deviceQuery"), null);
        }
        Session session = sessions.get(form.get("sessionId"));
        if (session == null) {
            session = new Session("grid:session:" + (sessions.size() + 1), root);
            sessions.put(session.id, session);
        }
        Map<String, Object> data = new LinkedHashMap<String, Object>();
        data.put("sessionId", session.id);
        for (Device device : matching) {
            if (device.session == null) {
                device.session = session;
                session.device = device;
                session.active = true;
                session.folder.mkdirs();
                String port = "" + (ehmPort != 0 ? ehmPort : server.getAddress().getPort());
                data.put("ehmHostOrIp", ehmHost);
                data.put("ehmPort", port);
                data.put("ehmExternalHostOrIp", ehmExternalHost != null ? ehmExternalHost : ehmHost);
                data.put("ehmExternalPort", ehmExternalHost != null ? "" + ehmExternalPort : port);
                data.put("ehmSecured", "false");
                data.put("managerUrl", managerUrl());
                if (!urlPrefix.isEmpty()) {
                    data.put("ehmUrlPrefix", urlPrefix);
                }
                return answer("SUCCESS", "Device " + device.attributes.get("name") + " reserved for test '"
                        + form.get("testName") + "'. Link for view: ", data);
            }
        }
        session.queued = true;
        return answer("QUEUED", "All devices that match the query are in use", data);
    }

    // ---- execution host ----

    private void handleRpc(final HttpExchange exchange) throws IOException {
        try {
            rpcServer.execute(new XmlRpcHttpRequestConfigImpl(), new ServerStreamConnection() {
                public InputStream newInputStream() {
                    return exchange.getRequestBody();
                }

                public OutputStream newOutputStream() throws IOException {
                    exchange.getResponseHeaders().set("Content-Type", "text/xml");
                    exchange.sendResponseHeaders(200, 0);
                    return exchange.getResponseBody();
                }

                public void close() {
                }
            });
        } catch (Exception e) {
            send(exchange, 500, e.toString());
        }
    }

    @Override
    public XmlRpcHandler getHandler(String methodName) {
        return this;
    }

    @Override
    public Object execute(XmlRpcRequest request) {
        String method = request.getMethodName();
        Map<?, ?> caller = (Map<?, ?>) request.getParameter(0);
        List<Object> args = new ArrayList<Object>();
        for (int i = 1; i < request.getParameterCount(); i++) {
            args.add(request.getParameter(i));
        }
        if (caller.get("clientType") == null || caller.get("version") == null) {
            return failure("The caller did not say what client it is");
        }
        if (method.equals("pingServer")) {
            return result("pong");
        }
        Session session = sessions.get(caller.get("sessionId"));
        if (session == null || !session.active) {
            return failure("No active session " + caller.get("sessionId"));
        }
        session.commands.add(method + " " + args);
        if (method.equals("lockPreReservedDevice")) {
            return session.device.responding ? result(session.device.attributes.get("name"))
                    : failure("Device " + session.device.attributes.get("name") + " does not respond");
        } else if (method.equals("setReporter")) {
            session.reporterDirectory = (String) args.get(1);
            return result(session.reporterDirectory);
        } else if (method.equals("setProperty")) {
            session.properties.put((String) args.get(0), (String) args.get(1));
            return result(null);
        } else if (Arrays.asList("setProjectBaseDirectory", "install", "startAudioPlay", "simulateCapture",
                "installWithCustomKeystore").contains(method)) {
            List<Object> paths = method.equals("installWithCustomKeystore") ? Arrays.asList(args.get(0), args.get(3))
                    : args.subList(0, 1);
            for (Object path : paths) {
                if (!isInFolder(session, String.valueOf(path))) {
                    return failure("File " + path + " is not in the session's folder on the host");
                }
                session.paths.add((String) path);
            }
            return result(null);
        } else if (method.equals("generateReport")) {
            return generateReport(session);
        } else if (method.equals("releaseClient")) {
            session.active = false;
            return result(null);
        }
        return failure("Unknown method " + method);
    }

    private Map<String, Object> generateReport(Session session) {
        String testId = session.properties.get("manager.test.id");
        File zip = new File(session.folder, "report-" + session.commands.size() + ".zip");
        try {
            ZipOutputStream out = new ZipOutputStream(new FileOutputStream(zip));
            out.putNextEntry(new ZipEntry("report.txt"));
            for (String command : session.commands) {
                out.write((command + "\n").getBytes("UTF-8"));
            }
            out.close();
        } catch (IOException e) {
            return failure("Failed to write the report: " + e);
        }
        Map<String, Object> result = result(managerUrl() + "/#/tests/" + (testId != null ? testId : session.folder.getName()));
        if (session.reporterDirectory != null) {
            result.put("download-file", true);
            result.put("client-file", session.reporterDirectory);
            result.put("remote-file", zip.getAbsolutePath());
            result.put("decompress-file", true);
        }
        return result;
    }

    private static Map<String, Object> result(String text) {
        Map<String, Object> result = new HashMap<String, Object>();
        result.put("status", true);
        if (text != null) {
            result.put("text", text);
        }
        return result;
    }

    private static Map<String, Object> failure(String message) {
        Map<String, Object> result = new HashMap<String, Object>();
        result.put("status", false);
        result.put("errorMessage", message);
        return result;
    }

    // ---- file transfer ----

    private void handleUpload(HttpExchange exchange, Map<String, String> query) throws IOException {
        Session session = getActiveSession(query.get("session"));
        if (session == null) {
            send(exchange, 404, "Unknown session " + query.get("session"));
            return;
        }
        File file = new File(session.folder, new File(query.get("name")).getName());
        Files.copy(exchange.getRequestBody(), file.toPath(), StandardCopyOption.REPLACE_EXISTING);
        if ("true".equals(query.get("unzip"))) {
            File folder = new File(session.folder, file.getName().replaceAll("\\.zip$", ""));
            ZipInputStream in = new ZipInputStream(Files.newInputStream(file.toPath()));
            for (ZipEntry entry = in.getNextEntry(); entry != null; entry = in.getNextEntry()) {
                File target = new File(folder, entry.getName());
                if (entry.isDirectory()) {
                    target.mkdirs();
                } else {
                    target.getParentFile().mkdirs();
                    Files.copy(in, target.toPath(), StandardCopyOption.REPLACE_EXISTING);
                }
            }
            in.close();
            file.delete();
            file = folder;
        }
        send(exchange, 200, file.getAbsolutePath());
    }

    private void handleDownload(HttpExchange exchange, Map<String, String> query) throws IOException {
        Session session = getActiveSession(query.get("session"));
        String path = query.get("path");
        if (session == null || path == null || !isInFolder(session, path) || new File(path).isDirectory()) {
            send(exchange, 404, "No file " + path + " for session " + query.get("session"));
            return;
        }
        exchange.sendResponseHeaders(200, new File(path).length());
        Files.copy(new File(path).toPath(), exchange.getResponseBody());
    }

    private Session getActiveSession(String folderName) {
        for (Session session : sessions.values()) {
            if (session.active && session.folder.getName().equals(folderName)) {
                return session;
            }
        }
        return null;
    }

    private static boolean isInFolder(Session session, String path) {
        try {
            File file = new File(path);
            return file.exists() && file.getCanonicalPath().startsWith(session.folder.getCanonicalPath() + File.separator);
        } catch (IOException e) {
            return false;
        }
    }

    // ---- test manager ----

    private void handleManager(HttpExchange exchange) throws IOException {
        Map<?, ?> test = (Map<?, ?>) mapper.fromJson(IOUtils.toString(exchange.getRequestBody(), "UTF-8"));
        if (!isAuthorized(exchange, (String) test.get("project"))) {
            sendJson(exchange, 401, answer("ERROR", "Authentication failed", null));
            return;
        }
        String id = "" + (managerTests.size() + 1);
        managerTests.put(id, new HashMap<String, Object>((Map<String, Object>) test));
        Map<String, Object> answer = new HashMap<String, Object>();
        answer.put("id", id);
        sendJson(exchange, 200, answer);
    }

    private String managerUrl() {
        return "http://localhost:" + server.getAddress().getPort() + "/manager";
    }

    // ---- HTTP ----

    private boolean isAuthorized(HttpExchange exchange, String projectName) throws IOException {
        String authorization = String.valueOf(exchange.getRequestHeaders().getFirst("Authorization"));
        String basic = "Basic " + Base64.getEncoder().encodeToString((user + ":" + password).getBytes("UTF-8"));
        return authorization.equals("Bearer " + accessKey) || (authorization.equals(basic) && project.equals(projectName));
    }

    private static Map<String, Object> answer(String status, String message, Object data) {
        Map<String, Object> answer = new LinkedHashMap<String, Object>();
        answer.put("status", status);
        answer.put("message", message);
        if (data != null) {
            answer.put("data", data);
        }
        return answer;
    }

    private static Map<String, String> parseForm(String form) throws IOException {
        Map<String, String> values = new HashMap<String, String>();
        if (form != null && !form.isEmpty()) {
            for (String pair : form.split("&")) {
                int equals = pair.indexOf('=');
                values.put(URLDecoder.decode(pair.substring(0, equals), "UTF-8"),
                        URLDecoder.decode(pair.substring(equals + 1), "UTF-8"));
            }
        }
        return values;
    }

    private void sendJson(HttpExchange exchange, int code, Object value) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        send(exchange, code, mapper.toJson(value));
    }

    private static void send(HttpExchange exchange, int code, String body) throws IOException {
        byte[] bytes = body.getBytes("UTF-8");
        exchange.sendResponseHeaders(code, bytes.length);
        exchange.getResponseBody().write(bytes);
    }
}
