/*
 * Client proxy for a Binder service that can report whether it is running, start a command as a
 * process and exit. newProcess sends the command and wraps the returned binder as a RemoteProcess,
 * so the process is then controlled through RemoteProcess calls. Transaction codes 8, 15 and 16
 * are fixed and must match the service for each call to land on the right method.
 */
package server.ipc;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;

public interface ServerService extends IInterface {
    void exit() throws android.os. RemoteException;
    boolean isRunning() throws android.os. RemoteException;
    server.ipc.RemoteProcess newProcess(java.lang.String[] cmd) throws android.os.RemoteException;

    public static abstract class Stub extends Binder implements server.ipc.ServerService {
        /**
         * Public, and written as the interface token of every request from this proxy.
         */
        public final static java.lang.String DESCRIPTOR = "moe.shizuku.server.IShizukuService";

        public static final class Proxy implements server.ipc.ServerService {
            public final IBinder remote;
            public Proxy(IBinder remote) {this.remote = remote;}
            @Override
            public final IBinder asBinder() {return this.remote;}

            @Override
            public final boolean isRunning() throws android.os.RemoteException {
                android.os.Parcel _data = android.os.Parcel.obtain();
                android.os.Parcel _reply = android.os.Parcel.obtain();
                boolean _result;
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);

                    remote.transact(16, _data, _reply, 0);
                    _reply.readException();
                    // Any nonzero int means running.
                    _result = (0 != _reply.readInt());
                } finally {_reply.recycle();_data.recycle();}
                return _result;
            }

            @Override
            public final server.ipc.RemoteProcess newProcess(java.lang.String[] cmd) throws android.os.RemoteException {
                android.os.Parcel _data = android.os.Parcel.obtain();
                android.os.Parcel _reply = android.os.Parcel.obtain();
                server.ipc.RemoteProcess _result = null;
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    // Parcel fields are positional: after the command come a null string array and
                    // a null string, and adding, removing or reordering these writes changes what
                    // the receiver reads.
                    _data.writeStringArray(cmd);
                    _data.writeStringArray(null);
                    _data.writeString(null);

                    remote.transact(8, _data, _reply, 0);
                    _reply.readException();
                    // A null binder leaves the result null instead of throwing.
                    IBinder binder = _reply.readStrongBinder();
                    if (binder != null) {
                        // Uses the same descriptor as RemoteProcess.Stub; a binder living in this
                        // process returns its own object, otherwise a Proxy routes calls through
                        // transact.
                        IInterface iin = binder.queryLocalInterface("moe.shizuku.server.IRemoteProcess");
                        _result = iin != null && iin instanceof server.ipc.RemoteProcess
                                ? (server.ipc.RemoteProcess) iin
                                : new server.ipc.RemoteProcess.Stub.Proxy(binder);
                    }
                } finally {_reply.recycle();_data.recycle();}
                return _result;
            }

            @Override
            public final void exit() throws android.os.RemoteException {
                android.os.Parcel _data = android.os.Parcel.obtain();
                android.os.Parcel _reply = android.os.Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    // A single int 1 is the only argument written for this call.
                    _data.writeInt(1);

                    remote.transact(15, _data, _reply, 0);
                    // The reply carries nothing except a possible remote exception.
                    _reply.readException();
                } finally {_reply.recycle();_data.recycle();}
            }
        }
    }
}
