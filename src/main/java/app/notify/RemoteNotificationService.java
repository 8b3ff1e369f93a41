/*
 * Implements the receiving side of a Binder IPC interface with one call, registerCallback, which
 * passes an IBinder handle to the service. Stub ties itself to the interface descriptor in its
 * constructor and, in onTransact, answers descriptor queries and turns the first call code into a
 * registerCallback call; all other codes go to Binder's default handling. Subclasses supply
 * registerCallback.
 */
package app.notify;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

/**
 * 远程通知服务
 */
public interface RemoteNotificationService extends IInterface {
    /**
     * 注册回调
     */
    void registerCallback(IBinder handler) throws RemoteException;

    /**
     * 远程通知存根
     */
    abstract class Stub extends Binder implements RemoteNotificationService {
        /**
         * Must be the same on the sending side, because enforceInterface rejects parcels written
         * with another token.
         */
        private static final String DESCRIPTOR = "com.belrazo.binder.ui.notification.IRemoteNotificationService";

        public Stub() {
            // Lets queryLocalInterface return this object for callers in the same process, so they
            // skip parceling.
            this.attachInterface(this, DESCRIPTOR);
        }

        @Override
        public IBinder asBinder() {
            return this;
        }

        /**
         * 请求处理
         */
        @Override
        public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            switch (code) {
                case INTERFACE_TRANSACTION: {
                    reply.writeString(DESCRIPTOR);
                    return true;
                }
                case FIRST_CALL_TRANSACTION: {
                    // Checks the interface token the caller wrote first, before any argument is
                    // read from the parcel.
                    data.enforceInterface(DESCRIPTOR);
                    IBinder handler = data.readStrongBinder();
                    this.registerCallback(handler);
                    // Writes a success marker so the caller's reply reading finds the status it
                    // expects before any result.
                    reply.writeNoException();
                    return true;
                }
            }

            return super.onTransact(code, data, reply, flags);
        }
    }
}
