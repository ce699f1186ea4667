/*
 * Stand-in for the operator's notifications channel (part of the backoffice stand-in): a WebSocket
 * hub. Every text a subscriber sends, and every text given to publish(), goes to all subscribers.
 */
package backoffice;

import java.io.IOException;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import fi.iki.elonen.NanoHTTPD.IHTTPSession;
import fi.iki.elonen.NanoWSD.WebSocket;
import fi.iki.elonen.NanoWSD.WebSocketFrame;

public class Notifications {
    private final List<WebSocket> subscribers = new CopyOnWriteArrayList<>();

    public void publish(String text) {
        for (WebSocket subscriber : subscribers) {
            try {
                subscriber.send(text);
            } catch (IOException e) {
                subscribers.remove(subscriber);
            }
        }
    }

    public int subscribers() {
        return subscribers.size();
    }

    WebSocket open(IHTTPSession handshake) {
        return new WebSocket(handshake) {
            @Override protected void onOpen() { subscribers.add(this); }
            @Override protected void onClose(WebSocketFrame.CloseCode code, String reason, boolean remote) { subscribers.remove(this); }
            @Override protected void onMessage(WebSocketFrame frame) { publish(frame.getTextPayload()); }
            @Override protected void onPong(WebSocketFrame frame) { }
            @Override protected void onException(IOException e) { subscribers.remove(this); }
        };
    }
}
