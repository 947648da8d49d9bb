package com.peldaro.android.social.fenvato.call.voip;

import android.app.Service;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;

/**
 * Bound service that keeps the app's process alive while BBPortSIPManager holds a SIP session.
 * Binding hands out a MyBinder that gives the service itself.
 */
public class BBPortSIPService extends Service {

    private final IBinder mBinder = new MyBinder();

    @Override
    public IBinder onBind(Intent intent) {
        return mBinder;
    }

    /**
     * Binder returned to BBPortSIPManager's service connection.
     */
    public class MyBinder extends Binder {
        public BBPortSIPService getService() {
            return BBPortSIPService.this;
        }
    }
}
