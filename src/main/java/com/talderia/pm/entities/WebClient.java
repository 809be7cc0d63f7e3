/*
 * Streams bus readings to a WebSocket server once the connection opens. onOpen starts a
 * ThreadCommit thread that waits five seconds. Until StopCommit is called or a send finds the
 * socket closed, it then walks every bus from 1 to the bus count and reads each device node's
 * registers from the LoopCard parameter map. For each batch of up to 20 nodes it builds two text
 * payloads: measurements with state bits, and limits. Each payload goes into a reused JSON
 * envelope under the key lines and is sent as text, with 500 ms pauses around sends. The working
 * strings, iterator and current node are fields of the client, shared by every ThreadCommit it
 * starts.
 */
package com.talderia.pm.entities;

import android.util.Log;

import com.talderia.mcframe.MCFacade;
import com.talderia.pm.DeviceNode;
import com.talderia.pm.LoopCard;

import java.net.URI;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Iterator;
import java.util.Map;

import org.java_websocket.client.WebSocketClient;
import org.java_websocket.drafts.Draft;
import org.java_websocket.exceptions.WebsocketNotConnectedException;
import org.java_websocket.handshake.ServerHandshake;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * WebSocket client whose outgoing traffic comes only from the ThreadCommit started in onOpen;
 * incoming messages are only printed.
 */
public class WebClient extends WebSocketClient {
    /**
     * Set only by the two-argument constructor; the other constructors leave uri and draft null.
     */
    private URI uri;
    private Draft draft;

    /**
     * Device of the bus being read, fetched again at the start of each bus with both arguments
     * equal to the bus number.
     */
    private LoopCard device;
    private DeviceNode dn;
    /**
     * Iterator over the current device's node map; each node is taken once per pass, in the map's
     * own order.
     */
    private Iterator<Map.Entry<Integer, DeviceNode>> it;
    private Map.Entry<Integer, DeviceNode> entry;
    /**
     * stopCommit is read at the top of each pass and is never set back to false, so once it is set
     * any later ThreadCommit ends before reading anything. hasDevice becomes true once the buffers
     * hold a line header, and it decides whether a batch is closed with ']}' and sent.
     */
    private boolean stopCommit = false, hasDevice = false;
    /**
     * Payload text for the current batch: each starts as '[' and grows one node object at a time,
     * so a length of 1 means nothing has been appended.
     */
    String poll = "", meas = "", limit = "";
    /**
     * Envelopes reused for every send; put replaces each key, so id, type, timestamp and lines are
     * rewritten per bus or batch. jsonlimit never gets a version key.
     */
    JSONObject jsonmea = new JSONObject();
    JSONObject jsonlimit = new JSONObject();
    /**
     * Formats send timestamps to the second in the default time zone.
     */
    SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

    /**
     * Leaves uri and draft unset; the library's default draft applies.
     */
    public WebClient(URI serverURI) {
    super( serverURI ); 
    }

    public WebClient(URI serverUri , Draft draft ) {
    super( serverUri, draft );
    this.uri = serverUri;
    this.draft = draft;
    }

    /**
     * Passes extra handshake headers and a connect timeout to the library; uri and draft stay
     * unset here too.
     */
    public WebClient(URI serverUri, Draft draft, Map<String,String> headers, int connecttimeout) {
    super(serverUri, draft, headers, connecttimeout);
    }

    /**
     * Only raises the flag: the loop sees it at the start of its next pass, and nothing here
     * closes the socket.
     */
    public void StopCommit(){
    stopCommit = true;
    }

    @Override
    public void onOpen( ServerHandshake handshakedata ) {
        System.out.println( "opened connection" );
        // A new sender thread starts on every open, and each one shares this client's buffers and
        // flags.
        ThreadCommit tc = new ThreadCommit(this);
        tc.start();
    }

    /**
     * Server replies are printed and otherwise ignored; no send waits for an acknowledgement.
     */
    @Override
    public void onMessage( String message ) {
        System.out.println( "received: " + message );
    }

    /**
     * Errors are dropped here; a dead connection shows up instead as
     * WebsocketNotConnectedException inside the sender thread, which stops it.
     */
    @Override
    public void onError( Exception ex ) {

    }

    @Override
    public void onClose( int code, String reason, boolean remote ) {
        System.out.println( "Connection closed by " + ( remote ? "remote peer" : "us" ) + ";" + reason );
    }

    /**
     * Sender loop: one pass walks all buses and sends each bus's nodes in batches of up to 20,
     * then the next pass begins at once. After the first five seconds, the only pauses are the 500
     * ms sleeps around sends.
     */
    private class ThreadCommit extends Thread {
        WebClient webClient;
        /**
         * Nodes in the current batch; a batch is sent when this reaches 20, and the count is reset
         * after each send and after each bus.
         */
        int count =0;
        public ThreadCommit(WebClient webClient) {
            this.webClient = webClient;
        }
        @Override
        public void run() {
            // Five-second delay before the first pass; an interrupt only cuts it short, and the
            // loop still starts.
            try {
                sleep(5000);
            } catch (InterruptedException e) {
                Log.i("websocket","Thread Interrupted");
            }
            // Each exception caught below ends only the current pass; the loop then starts again
            // from bus 1 unless stopCommit was set.
            while (!stopCommit) {
                try{
                    // Buses are numbered from 1 to GetBusAmount inclusive, and the amount is asked
                    // again on each iteration.
                    for (int i=1;i<=MCFacade.Instance().GetBusAmount();i++){
                        // The envelopes are refreshed once per bus, so every batch of one bus
                        // carries the same timestamp even though batches are 500 ms or more apart.
                        jsonmea.put("id",MCFacade.Instance().GetSysCfgAttr("guid", "value"));
                        jsonmea.put("version","1.0");
                        jsonmea.put("series","P100");
                        jsonmea.put("type","meas");
                        jsonmea.put("timestamp",sdf.format(new Date()));
                        jsonlimit.put("id",MCFacade.Instance().GetSysCfgAttr("guid", "value"));
                        jsonlimit.put("series","P100");
                        jsonlimit.put("type","limit");
                        jsonlimit.put("timestamp",sdf.format(new Date()));
                        // The buffers restart for each bus (count went back to 0 after the previous bus).
                        meas = "[";
                        limit = "[";
                        hasDevice = false;
                        // For a null device the node loop is skipped: meas stays '[' and hasDevice
                        // false, so nothing is sent for that bus.
                        device = (LoopCard)MCFacade.Instance().GetDevice(i, i);
                    if (device!=null){
                        it = device.getDeviceNodes().entrySet().iterator();
                        while (it.hasNext()){

                            entry = it.next();
                            dn = entry.getValue();
                            // dataChange is cleared for every node read but never reported; only
                            // stateChange below reaches the payload.
                            dn.dataChange = false;

                            // Each batch opens with its own line header, so a bus with 45 nodes
                            // gives three objects with the same ln, holding 20, 20 and 5 nodes.
                            if (!hasDevice){
                                hasDevice = true;                                
                                // The header counts cover the whole bus, not the batch: the size
                                // of its node map plus its alarm and fault numbers from MCFacade.
                                // Keys are unquoted, so this text is not strict JSON; it travels
                                // as a string value.
                                meas += "{ln:"+i+",DevCountTotalBus:"+((LoopCard)MCFacade.Instance().GetDevice(i, i)).getDeviceNodes().size()+",DevCountAlarmBus:"+MCFacade.Instance().GetAlarmNum(i)+",DevCountFaultBus:"+MCFacade.Instance().GetFaultNum(i)+
                                ",devs:[";
                                limit += "{ln:"+i+",DevCountTotalBus:"+((LoopCard)MCFacade.Instance().GetDevice(i, i)).getDeviceNodes().size()+",DevCountAlarmBus:"+MCFacade.Instance().GetAlarmNum(i)+",DevCountFaultBus:"+MCFacade.Instance().GetFaultNum(i)+
                                ",devs:[";
                            }
                            // Counted before the node is appended, so the 20th node's object is
                            // already in the buffer when the batch test below fires.
                            count++;
                            // measured values: 16 registers per node from 6144; state bits: one register per node from 2816
                            meas +=
                                    "{adr:"+dn.getAddress()+
                                    ",model:"+dn.getTypeID()+
                                    ",rqc:"+dn.getMacAddr()+
                                    ",v1:"+device.getMapParms().get(""+((dn.getAddress()-1)*16+6144+4))+
                                    ",v2:"+device.getMapParms().get(""+((dn.getAddress()-1)*16+6144+5))+
                                    ",v3:"+device.getMapParms().get(""+((dn.getAddress()-1)*16+6144+6))+
                                    ",v4:"+device.getMapParms().get(""+((dn.getAddress()-1)*16+6144+7))+
                                    ",v5:"+device.getMapParms().get(""+((dn.getAddress()-1)*16+6144+8))+
                                    ",v6:"+device.getMapParms().get(""+((dn.getAddress()-1)*16+6144+9))+
                                    ",i1:"+device.getMapParms().get(""+((dn.getAddress()-1)*16+6144+10))+
                                    ",i2:"+device.getMapParms().get(""+((dn.getAddress()-1)*16+6144+11))+
                                    ",i3:"+device.getMapParms().get(""+((dn.getAddress()-1)*16+6144+12))+
                                    ",i4:"+device.getMapParms().get(""+((dn.getAddress()-1)*16+6144+13))+
                                    ",i5:"+device.getMapParms().get(""+((dn.getAddress()-1)*16+6144+14))+
                                    ",i6:"+device.getMapParms().get(""+((dn.getAddress()-1)*16+6144+15))+
                                    ",u1st:"+((device.getMapParms().get(""+(2816+dn.getAddress()-1))&0x0001)==0x0001?1:0)+
                                    ",u2st:"+((device.getMapParms().get(""+(2816+dn.getAddress()-1))&0x0002)==0x0002?1:0)+
                                    ",u3st:"+((device.getMapParms().get(""+(2816+dn.getAddress()-1))&0x0004)==0x0004?1:0)+
                                    ",u4st:"+((device.getMapParms().get(""+(2816+dn.getAddress()-1))&0x0008)==0x0008?1:0)+
                                    ",u5st:"+((device.getMapParms().get(""+(2816+dn.getAddress()-1))&0x0010)==0x0010?1:0)+
                                    ",u6st:"+((device.getMapParms().get(""+(2816+dn.getAddress()-1))&0x0020)==0x0020?1:0)+
                                    ",i1st:"+((device.getMapParms().get(""+(2816+dn.getAddress()-1))&0x0040)==0x0040?1:0)+
                                    ",i2st:"+((device.getMapParms().get(""+(2816+dn.getAddress()-1))&0x0080)==0x0080?1:0)+
                                    ",i3st:"+((device.getMapParms().get(""+(2816+dn.getAddress()-1))&0x0100)==0x0100?1:0)+
                                    ",i4st:"+((device.getMapParms().get(""+(2816+dn.getAddress()-1))&0x0200)==0x0200?1:0)+
                                    ",i5st:"+((device.getMapParms().get(""+(2816+dn.getAddress()-1))&0x0400)==0x0400?1:0)+
                                    ",i6st:"+((device.getMapParms().get(""+(2816+dn.getAddress()-1))&0x0800)==0x0800?1:0)
                            ;
                            // stateChange is reported once and then cleared, so the next pass
                            // shows change:0 unless the node changes again. For a node at address
                            // 3, the lines above read keys 6180 to 6191 for v1 to i6 and key 2818
                            // for the state bits. A state value of 0x0041 gives u1st:1 and i1st:1,
                            // with the rest 0.
                            if (dn.stateChange){
                                meas += ",change:1},";
                                dn.stateChange = false;
                            } else
                                meas += ",change:0},";

                            // thresholds: 12 registers per node from 3072
                            limit += "{adr:"+dn.getAddress()+
                                    ",model:"+dn.getTypeID()+
                                    ",rqc:"+dn.getMacAddr()+
                                    ",v1in:"+device.getMapParms().get(""+((dn.getAddress()-1)*12+3072+3))+
                                    ",v2in:"+device.getMapParms().get(""+((dn.getAddress()-1)*12+3072+3))+
                                    ",v3in:"+device.getMapParms().get(""+((dn.getAddress()-1)*12+3072+3))+
                                    ",v4in:"+device.getMapParms().get(""+((dn.getAddress()-1)*12+3072+3))+
                                    ",v5in:"+device.getMapParms().get(""+((dn.getAddress()-1)*12+3072+3))+
                                    ",v6in:"+device.getMapParms().get(""+((dn.getAddress()-1)*12+3072+3))+
                                    ",i1in:"+device.getMapParms().get(""+((dn.getAddress()-1)*12+3072+4))+
                                    ",i2in:"+device.getMapParms().get(""+((dn.getAddress()-1)*12+3072+4))+
                                    ",i3in:"+device.getMapParms().get(""+((dn.getAddress()-1)*12+3072+4))+
                                    ",i4in:"+device.getMapParms().get(""+((dn.getAddress()-1)*12+3072+4))+
                                    ",i5in:"+device.getMapParms().get(""+((dn.getAddress()-1)*12+3072+4))+
                                    ",i6in:"+device.getMapParms().get(""+((dn.getAddress()-1)*12+3072+4))+
                                    ",v1up:"+device.getMapParms().get(""+((dn.getAddress()-1)*12+3072+6))+
                                    ",v2up:"+device.getMapParms().get(""+((dn.getAddress()-1)*12+3072+6))+
                                    ",v3up:"+device.getMapParms().get(""+((dn.getAddress()-1)*12+3072+6))+
                                    ",v4up:"+device.getMapParms().get(""+((dn.getAddress()-1)*12+3072+6))+
                                    ",v5up:"+device.getMapParms().get(""+((dn.getAddress()-1)*12+3072+6))+
                                    ",v6up:"+device.getMapParms().get(""+((dn.getAddress()-1)*12+3072+6))+
                                    ",i1up:"+device.getMapParms().get(""+((dn.getAddress()-1)*12+3072+8))+
                                    ",i2up:"+device.getMapParms().get(""+((dn.getAddress()-1)*12+3072+8))+
                                    ",i3up:"+device.getMapParms().get(""+((dn.getAddress()-1)*12+3072+8))+
                                    ",i4up:"+device.getMapParms().get(""+((dn.getAddress()-1)*12+3072+8))+
                                    ",i5up:"+device.getMapParms().get(""+((dn.getAddress()-1)*12+3072+8))+
                                    ",i6up:"+device.getMapParms().get(""+((dn.getAddress()-1)*12+3072+8))+
                                    ",v1lo:"+device.getMapParms().get(""+((dn.getAddress()-1)*12+3072+7))+
                                    ",v2lo:"+device.getMapParms().get(""+((dn.getAddress()-1)*12+3072+7))+
                                    ",v3lo:"+device.getMapParms().get(""+((dn.getAddress()-1)*12+3072+7))+
                                    ",v4lo:"+device.getMapParms().get(""+((dn.getAddress()-1)*12+3072+7))+
                                    ",v5lo:"+device.getMapParms().get(""+((dn.getAddress()-1)*12+3072+7))+
                                    ",v6lo:"+device.getMapParms().get(""+((dn.getAddress()-1)*12+3072+7))+"},";


                            // send in batches of 20 nodes
                            if (count>19){
                                // Closing a batch drops the last node's trailing comma, closes
                                // devs and the header with ']}', then closes the outer array with
                                // ']'. One node gives '[{ln:1,...,devs:[{adr:3,...}]}]'. In the
                                // limit object above, address 3 reads key 3099 for every v*in,
                                // 3100 for i*in, 3102 for v*up, 3104 for i*up and 3103 for v*lo.
                                if (hasDevice){
                                    if (meas.length()>1)
                                        meas = meas.substring(0, meas.length()-1);
                                    meas += "]}";
                                    if (limit.length()>1)
                                        limit = limit.substring(0, limit.length()-1);
                                    limit += "]}";
                                }
                                // A length of 1 would mean only '[' is present; after a header it
                                // is always longer, so the outer bracket is added.
                                if (meas.length()>1)
                                    meas += "]";
                                if (limit.length()>1)
                                    limit += "]";
                                Log.i("fasf", ""+count+",,,,"+meas);
                                count = 0;
                                if (hasDevice){
                                    // lines is stored as a string, so toString sends the built
                                    // text as an escaped JSON string inside the envelope, not as
                                    // nested objects.
                                    jsonmea.put("lines", ""+meas);
                                    jsonlimit.put("lines", ""+limit);
                                    webClient.send(jsonmea.toString());
                                    // Within a full batch, measurements go first and limits follow
                                    // 500 ms later; a failed send throws
                                    // WebsocketNotConnectedException before the other one goes
                                    // out.
                                    sleep(500);
                                    webClient.send(jsonlimit.toString());
                                }

                                // After another 500 ms pause the buffers are reset, and the next
                                // node writes a new header with the same ln.
                                sleep(500);
                                meas = "[";  
                                limit = "[";
                                hasDevice = false;
                            }
                        }
                    }
                // After each bus, what is left in the buffers (fewer than 20 nodes) is closed and
                // sent.
                count = 0;
                // Same closing steps as a full batch. When a bus's node count is an exact multiple
                // of 20, its last batch has already gone out and hasDevice is false, so nothing
                // more is sent.
                if (hasDevice){
                    if (meas.length()>1)
                        meas = meas.substring(0, meas.length()-1);
                    meas += "]}";
                    if (limit.length()>1)
                        limit = limit.substring(0, limit.length()-1);
                    limit += "]}";
                }
                if (meas.length()>1)
                    meas += "]";
                if (limit.length()>1)
                    limit += "]";
                if (hasDevice){
                    Log.i("webclient", "send");
                    jsonlimit.put("lines", ""+limit);
                    jsonmea.put("lines", ""+meas);
                    // In a bus's last send, limit goes before meas.
                    webClient.send(jsonlimit.toString());
                    sleep(500);
                    webClient.send(jsonmea.toString());
                }
                }
                }
                catch (WebsocketNotConnectedException e){
                    // A lost connection abandons the rest of the pass and ends the loop for good,
                    // since stopCommit is not reset.
                    stopCommit = true;
                    Log.i("websocket","lost Connection");
                }
                catch (InterruptedException e) {
                    // An interrupt during a pause abandons the pass while the loop goes on, and a
                    // batch may have gone out only in part, for example meas without its limit.
                    Log.i("websocket","Thread Interrupted");
                }
                catch (JSONException e) {
                    // A JSON error from put also abandons the pass; the next pass starts again
                    // from bus 1, where the buffers are reset.
                    Log.i("websocket","json Exception");
                } catch (NullPointerException e){   
                    // A NullPointerException, for example from unboxing when a state register
                    // key is absent, abandons the pass the same way.
                    Log.i("websocket","NullPointerException");
                }
                
            }
        }
    }
    
}
