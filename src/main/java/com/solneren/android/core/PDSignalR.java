package com.solneren.android.core;

import d.f.c.p;
import d.f.c.r;
import d.f.c.s;
import d.l.a.a_2;
import d.l.a.b_2;
import d.l.a.d_2;
import d.l.a.f_2;

import java.util.ArrayList;
import java.util.List;

/**
 * Handles SignalR hub connections between client and server.
 **/
public class PDSignalR
{
    public PDMainActivity mActivity;
    public static final String TAG = "#PDSIGNALR";

    public List<a_2> connections = new ArrayList<a_2>();

    public PDSignalR( PDMainActivity activity ) {
        mActivity = activity;
    }

    public void connect(String host, String path, String token, final int chan ) 
    {
        String url = d.c.b.a.a_2.a(host, path, "?", token);

        f_2 hubConnection = new f_2(url, "");

        // Each hub sits at its channel's index. Missing lower channels are filled with null, and a
        // hub already on chan is replaced, so no other hub moves.
        while (connections.size() <= chan) connections.add( null );
        connections.set( chan, hubConnection );

        f_2 hub = (f_2)connections.get(chan);

        hub.b.add(new b_2() {
            @Override
            public void onConnected()
            {
            }

            @Override
            public void onDisconnected()
            {
            }

            @Override
            public void onMessage(d_2 message) {
                String text = "onMessage message:" + message;

                p[] jsons = message.b;
                // Every entry of the message is forwarded to native separately, as its string
                // form.
                for (int i=0; i<jsons.length; i++) {
                    d.c.b.a.a_2.b("json[", i, "]:|").append(jsons[i].toString()).append("|").toString();
                    mActivity.getNativeMethods().JNISignalRCallback(jsons[i].toString(), 0);
                }
            }

            @Override
            public void onError(Exception exception) {
                d.c.b.a.a_2.a("onError exception:").append(exception.toString()).toString();
            }
        });

        hub.a();
    }

    public void disconnect( int chan )
    {
        d.c.b.a.a_2.c("disconnect chan:", chan);

        f_2 hub = (f_2)connections.get(chan);
        hub.c();
        // The slot is emptied rather than removed, so the hubs on later channels keep their index.
        connections.set(chan, null);
    }

    public void send( final String target, final String json, int chan )
    {
        String args = "send chan:"+chan+" target:"+target+" data:"+json;
        // A parse failure or a bad chan is caught here, and nothing is sent.
        try 
        {
            r parsed = new s().a(json).d();

            f_2 hub = (f_2)connections.get(chan);
            hub.a(target, new Object[]{parsed}); 
        } 
        catch (Exception exception) 
        {
            d.c.b.a.a_2.a("Exception ").append(exception.toString()).toString();
        }
    }
}
