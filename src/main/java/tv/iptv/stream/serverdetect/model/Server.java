/*
 * Builds server records, each an ip and a name, from JSON objects. The array form passes each
 * element through the object form and collects the results in a new list.
 */
package tv.iptv.stream.serverdetect.model;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Server {
    private String ip;
    private String name;

    public Server() {
    }

    /**
     * An element that is not a JSON object throws, ends the loop and is only printed, so the
     * servers parsed before it are returned. An empty array, or a bad first element, gives an
     * empty list.
     */
    public static ArrayList<Server> fromJsonArray(JSONArray jsonArray) {
        ArrayList<Server> servers = new ArrayList<>();

        try {
            for (int i = 0; i < jsonArray.length(); i++) {
                servers.add(Server.fromJsonObject(jsonArray.getJSONObject(i)));
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return servers;
    }

    public static Server fromJsonObject(JSONObject jsonObject) {
        Server server = new Server();

        try {
            // The server_ prefixed keys win over the plain ones. If neither ip key exists,
            // getString throws before the name is read, and a Server with both fields null is
            // returned.
            if(jsonObject.has("server_ip")) {
                server.setIp(jsonObject.getString("server_ip"));
            } else {
                server.setIp(jsonObject.getString("ip"));
            }
            if(jsonObject.has("server_name")) {
                server.setName(jsonObject.getString("server_name"));
            } else {
                server.setName(jsonObject.getString("name"));
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return server;
    }

    public String getIp() {
        return ip;
    }

    public void setIp(String ip) {
        this.ip = ip;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }
}
