// Compile-time stand-in for the hidden platform interface, declared as apps declare it. On a phone
// the platform's own class is loaded instead.
package com.android.internal.telephony;

import android.os.IBinder;
import android.os.RemoteException;

public interface ITelephony {
    boolean endCall() throws RemoteException;

    abstract class Stub {
        public static ITelephony asInterface(IBinder binder) {
            // Throws, whereas the platform's Stub returns a proxy.
            throw new UnsupportedOperationException("hidden platform interface");
        }
    }
}
