/*
 * Prints each WebSocket lifecycle event to standard output and then forwards it to the WebActivity
 * registered through setActivity. Until an activity is set, events are only printed. Any exception
 * thrown by the activity's handler is swallowed, so it never reaches the WebSocket library's
 * caller of these callbacks.
 */
package jp.co.seltazo.html5app;

import org.java_websocket.client.WebSocketClient;
import org.java_websocket.drafts.Draft;
import org.java_websocket.handshake.ServerHandshake;

import java.net.URI;

public class WebSocketBridge extends WebSocketClient {

    /**
     * Stays null until setActivity is called. Events arriving before then are not delivered to any
     * activity.
     */
    private WebActivity activity = null;

    public WebSocketBridge(URI serverUri, Draft draft) {
        super(serverUri, draft);
    }

    @Override
    public void onOpen(ServerHandshake handshakedata) {
        System.out.println( "opened connection" );
        if( activity!=null ){
            try{
                activity.onSocketOpen();
            }catch(Exception e){ }
        }
    }
    

    @Override
    public void onClose(int code, String reason, boolean remote) {
        // remote is true when the peer closed the connection and false when this client did.
        System.out.println( "Connection closed by " + ( remote ? "remote peer" : "us" ) );
        if( activity!=null ){
            try{
                activity.onSocketClose(code, reason, remote);
            }catch(Exception e){ }
        }
    }

    @Override
    public void onError( Exception ex ) {
        ex.printStackTrace();
        if( activity!=null ){
            try{
                activity.onSocketError(ex);
            }catch(Exception e){ }
        }
    }

    @Override
    public void onMessage(String message) {
        System.out.println("received: " + message);
        if( activity!=null ){
            try{
                activity.onSocketMessage(message);
            }catch(Exception e){ }
        }
    }
    
    /**
     * Can be called before or after connecting. Only events raised after the call reach the new
     * activity.
     */
    public void setActivity(WebActivity activity){
        this.activity = activity;
    }
}
