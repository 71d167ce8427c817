package com.torlelin.client;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;

import org.apache.xmlrpc.XmlRpcException;
import org.apache.xmlrpc.client.XmlRpcClient;
import org.apache.xmlrpc.client.XmlRpcClientConfigImpl;

/**
 * The XML-RPC connection to an execution host. Every call sends, before its own arguments, a
 * struct that identifies the caller: client type, version and, where there is one, the session id.
 * The host answers a struct whose "status" tells whether the call succeeded.
 */
class JavaClientInternals {

    private final XmlRpcClient rpcClient = new XmlRpcClient();
    /**
     * One struct built at creation and sent as the first parameter of every call.
     */
    private final Map<String, Object> caller = new HashMap<String, Object>();

    /**
     * Connects to the host for calls without a session.
     *
     * @param withSession whether the calls belong to a session; this connection has none to name,
     *                    so PingJavaClient passes false
     */
    JavaClientInternals(String host, int port, boolean secured, boolean withSession, JavaClientBase base) {
        this(host, port, secured, null, null, base);
    }

    JavaClientInternals(String host, int port, boolean secured, String sessionId, String urlPrefix, JavaClientBase base) {
        XmlRpcClientConfigImpl config = new XmlRpcClientConfigImpl();
        try {
            config.setServerURL(new URL((secured ? "https" : "http") + "://" + host + ":" + port
                    + Utils.fixUrlPathPrefix(urlPrefix) + "/xmlrpc"));
        } catch (MalformedURLException e) {
            throw new InternalException(e, "Invalid execution host address: " + host + ":" + port,
                    InternalException.USER_INPUT_ERROR);
        }
        rpcClient.setConfig(config);
        caller.put("clientType", base.getClientType());
        caller.put("version", base.getVersion());
        // XML-RPC has no null value, so without a session id the key is left out rather than set
        // to null.
        if (sessionId != null) {
            caller.put("sessionId", sessionId);
        }
    }

    void pingServer() {
        execute("pingServer");
    }

    /**
     * Calls the method on the host.
     *
     * @return the host's result struct
     * @throws InternalException with the XmlRpcException as cause when the call fails in XML-RPC,
     *                           or with the host's message when the host reports failure
     */
    @SuppressWarnings("unchecked")
    Map<String, Object> execute(String methodName, Object... args) {
        // For example execute("install", path, true, false) sends caller, path, true, false.
        Object[] params = new Object[args.length + 1];
        params[0] = caller;
        System.arraycopy(args, 0, params, 1, args.length);
        Object result;
        try {
            result = rpcClient.execute(methodName, params);
        } catch (XmlRpcException e) {
            throw new InternalException(e, "The call " + methodName + " failed: " + e.getMessage(),
                    InternalException.INTERNAL_ERROR);
        }
        Map<String, Object> map = (Map<String, Object>) result;
        // A missing status, or anything but Boolean TRUE, is failure; without errorMessage the
        // message ends in null.
        if (!Boolean.TRUE.equals(map.get("status"))) {
            throw new InternalException(null, "The call " + methodName + " failed: " + map.get("errorMessage"),
                    InternalException.OPERATION_FAILURE);
        }
        return map;
    }
}
