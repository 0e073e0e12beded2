// Stand-in for the Amazon Device Messaging handler base (ADM): a service that turns each intent its receiver passes on into onRegistered or onMessage.
package com.amazon.device.messaging;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public abstract class ADMMessageHandlerBase extends Service {

    protected ADMMessageHandlerBase(String className) {
    }

    protected abstract void onMessage(Intent intent);

    protected abstract void onRegistered(String registrationId);

    protected abstract void onUnregistered(String registrationId);

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            if (ADM.ACTION_REGISTRATION.equals(intent.getAction())) {
                String id = intent.getStringExtra(ADM.EXTRA_REGISTRATION_ID);
                if (id != null) {
                    onRegistered(id);
                }
            } else if (ADM.ACTION_RECEIVE.equals(intent.getAction())) {
                onMessage(intent);
            }
        }
        stopSelf(startId);
        return START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
