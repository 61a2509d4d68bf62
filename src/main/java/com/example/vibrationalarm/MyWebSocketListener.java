/*
 * Handles websocket events for MainActivity. On open it sends a hello with the client id and a
 * role message from the settings, then calls onConnected. Text frames are parsed as JSON:
 * phoneMoved goes to onAlert and other types are only logged. A close reaches onDisconnected only
 * when this listener is still the activity's current one, and a failure reports the disconnect and
 * then asks for a reconnect.
 */
package com.example.vibrationalarm;

import android.util.Log;

import okhttp3.Response;
import okhttp3.WebSocket;
import okhttp3.WebSocketListener;

import okio.ByteString;

import org.json.JSONException;
import org.json.JSONObject;

public class MyWebSocketListener extends WebSocketListener {

    private MainActivity mainActivity;

    private JSONObject settings; // Declare the settings field

    // Constructor to pass the settings
    MyWebSocketListener(MainActivity activity, JSONObject settings) {
        this.settings = settings; // Initialize the settings field
        this.mainActivity = activity;
    }

    @Override
    public void onOpen(WebSocket webSocket, Response response) {
        // A missing clientId or role, or an exception from onConnected, is printed here, and in
        // those cases onConnected may not have run or finished.
        try {


            JSONObject helloJson = new JSONObject();
            helloJson.put("type", "hello");
            helloJson.put("clientId", settings.getString("clientId"));

            webSocket.send(helloJson.toString());


            JSONObject roleJson = new JSONObject();
            roleJson.put("type", "role");
            roleJson.put("role", settings.getString("role"));

            webSocket.send(roleJson.toString());


            mainActivity.onConnected();
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    @Override
    public void onMessage(WebSocket webSocket, String text) {


        try {
            // Text that is not JSON or lacks a type is logged, not rethrown, and the raw text is
            // printed in every case.
            JSONObject response = new JSONObject(text);
            String type = response.getString("type");


            switch (type) {

                case "phoneMoved":
                    mainActivity.onAlert(response);
                    break;

                default:
                    Log.d("onMessage", "Received following message:" + response.toString());
                    break;

            }
        } catch (JSONException e) {
            Log.e("onMessage", "Couldn't parse message: " + e.getMessage());
        }
        System.out.println("Received message: " + text);
    }

    @Override
    public void onMessage(WebSocket webSocket, ByteString bytes) {
        // Binary frames are only printed as hex.
        System.out.println("Received bytes: " + bytes.hex());
    }

    @Override
    public void onClosing(WebSocket webSocket, int code, String reason) {
        // Notifies the activity first, unless a newer connect has replaced this socket, then
        // answers the close with 1000 to finish the handshake.
        if (mainActivity.listener == this)
            mainActivity.onDisconnected();
        webSocket.close(1000, null);
        System.out.println("Closing: " + code + " / " + reason);

    }

    @Override
    public void onFailure(WebSocket webSocket, Throwable t, Response response) {
        Log.e("WebSocket", "Connection error: " + t.getMessage());
        // Runs for every failure of this socket: the disconnect is reported first, then a
        // reconnect is requested.
        mainActivity.onDisconnected();
        t.printStackTrace();
        mainActivity.reconnect();
    }
}
