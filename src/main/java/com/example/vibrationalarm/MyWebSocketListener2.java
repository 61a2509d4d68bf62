/*
 * Relays websocket events to MyForegroundService. When the socket opens it sends hello with the
 * clientId and then the role from the settings before calling onConnected. Text frames are parsed
 * as JSON and phoneMoved leads to onAlert, while other types are logged. On close the service is
 * told only if this is still its current listener, and a failure always calls onDisconnected and
 * then reconnect.
 */
package com.example.vibrationalarm;

import android.util.Log;

import okhttp3.Response;
import okhttp3.WebSocket;
import okhttp3.WebSocketListener;

import okio.ByteString;

import org.json.JSONException;
import org.json.JSONObject;

public class MyWebSocketListener2 extends WebSocketListener {

    private MyForegroundService foregroundService;
    /**
     * The service's settings object, read only when the socket opens.
     */
    private JSONObject settings; // Declare the settings field

    // Constructor to pass the settings
    MyWebSocketListener2(MyForegroundService service, JSONObject settings) {
        this.settings = settings; // Initialize the settings field
        this.foregroundService = service;
    }

    @Override
    public void onOpen(WebSocket webSocket, Response response) {
        // Exceptions here are printed, including the RuntimeException onConnected throws when role
        // is missing, so a bad setting does not end the socket's thread.
        try {


            JSONObject helloJson = new JSONObject();
            helloJson.put("type", "hello");
            helloJson.put("clientId", settings.getString("clientId"));

            webSocket.send(helloJson.toString());


            JSONObject roleJson = new JSONObject();
            roleJson.put("type", "role");
            roleJson.put("role", settings.getString("role"));

            webSocket.send(roleJson.toString());


            foregroundService.onConnected();
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    @Override
    public void onMessage(WebSocket webSocket, String text) {


        try {
            // Malformed text or a missing type is logged and dropped, while the raw text is
            // printed regardless.
            JSONObject response = new JSONObject(text);
            String type = response.getString("type");


            switch (type) {

                case "phoneMoved":
                    foregroundService.onAlert(response);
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
        // Binary frames are only printed as hex and never handled.
        System.out.println("Received bytes: " + bytes.hex());
    }

    @Override
    public void onClosing(WebSocket webSocket, int code, String reason) {
        // Notifies the service before answering the close with code 1000, unless a newer connect
        // has replaced this socket.
        if (foregroundService.listener == this)
            foregroundService.onDisconnected();
        webSocket.close(1000, null);
        System.out.println("Closing: " + code + " / " + reason);

    }

    @Override
    public void onFailure(WebSocket webSocket, Throwable t, Response response) {
        // The service disconnects first, and reconnect then schedules the next connect unless the
        // scheduler is already shut down.
        foregroundService.onDisconnected();
        t.printStackTrace();
        foregroundService.reconnect();
    }
}
