/*
 * Declares the client side of a Binder interface for a process hosted by a remote service, with
 * calls to fetch three stream descriptors, wait for the process, read its exit value and destroy
 * it. Proxy turns each call into a transact on the wrapped IBinder: it writes the interface token,
 * sends a fixed transaction code, rethrows any exception reported in the reply and then reads the
 * result. The codes 1 to 6 and the descriptor must agree with the receiving side for each call to
 * reach the intended method.
 */
package server.ipc;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;

public interface RemoteProcess extends IInterface {
    android.os.ParcelFileDescriptor getInputStream() throws android.os.RemoteException;
    android.os.ParcelFileDescriptor getErrorStream() throws android.os.RemoteException;
    android.os.ParcelFileDescriptor getOutputStream() throws android.os.RemoteException;
    int exitValue() throws android.os.RemoteException;
    int waitFor() throws android.os.RemoteException;
    void destroy() throws android.os.RemoteException;


    public static abstract class Stub extends Binder implements server.ipc.RemoteProcess {
        /**
         * Written as the first field of every request; the receiving side checks it, so it must be
         * identical on both ends.
         */
        private static final java.lang.String DESCRIPTOR = "moe.shizuku.server.IRemoteProcess";

        public static final class Proxy implements server.ipc.RemoteProcess {
            public final IBinder remote;
            /**
             * Only stores the binder; no call is made until a method runs.
             */
            public Proxy(IBinder remote) {this.remote = remote;}
            @Override
            public final IBinder asBinder() { return this.remote; }

            @Override
            public final android.os.ParcelFileDescriptor getInputStream() throws android.os.RemoteException {
                // Parcels come from the shared pool and are recycled in finally on every path,
                // including when transact or readException throws.
                android.os.Parcel _data = android.os.Parcel.obtain();
                android.os.Parcel _reply = android.os.Parcel.obtain();
                android.os.ParcelFileDescriptor _result;
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);

                    // Flag 0 makes the call synchronous, so the caller blocks until the reply
                    // arrives.
                    remote.transact(1, _data, _reply, 0);
                    // Rethrows an exception raised by the remote implementation before any result
                    // is read.
                    _reply.readException();
                    // A 0 int marks a null descriptor; any other value means a
                    // ParcelFileDescriptor follows in the reply.
                    if ((0 != _reply.readInt())) {
                        _result = android.os.ParcelFileDescriptor.CREATOR.createFromParcel(_reply);
                    } else {
                        _result = null;
                    }
                } finally {_reply.recycle();_data.recycle();}
                return _result;
            }

            @Override
            public final android.os.ParcelFileDescriptor getErrorStream() throws android.os.RemoteException {
                android.os.Parcel _data = android.os.Parcel.obtain();
                android.os.Parcel _reply = android.os.Parcel.obtain();
                android.os.ParcelFileDescriptor _result;
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);

                    // Code 2 selects the error stream; the reply is read as in getInputStream.
                    remote.transact(2, _data, _reply, 0);
                    _reply.readException();
                    if ((0 != _reply.readInt())) {
                        _result = android.os.ParcelFileDescriptor.CREATOR.createFromParcel(_reply);
                    } else {
                        _result = null;
                    }
                } finally {_reply.recycle();_data.recycle();}
                return _result;
            }

            @Override
            public final android.os.ParcelFileDescriptor getOutputStream() throws android.os.RemoteException {
                android.os.Parcel _data = android.os.Parcel.obtain();
                android.os.Parcel _reply = android.os.Parcel.obtain();
                android.os.ParcelFileDescriptor _result;
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);

                    // Code 3 selects the output stream; the reply is read as in getInputStream.
                    remote.transact(3, _data, _reply, 0);
                    _reply.readException();
                    if ((0 != _reply.readInt())) {
                        _result = android.os.ParcelFileDescriptor.CREATOR.createFromParcel(_reply);
                    } else {
                        _result = null;
                    }
                } finally {_reply.recycle();_data.recycle();}
                return _result;
            }

            @Override
            public final int waitFor() throws android.os.RemoteException {
                android.os.Parcel _data = android.os.Parcel.obtain();
                android.os.Parcel _reply = android.os.Parcel.obtain();
                int _result;
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);

                    // waitFor uses code 4 and exitValue uses code 5, the reverse of their declaration
                    // order in the interface.
                    remote.transact(4, _data, _reply, 0);
                    _reply.readException();
                    // Read as a bare int with no presence marker, unlike the descriptor calls.
                    _result = _reply.readInt();
                } finally {_reply.recycle();_data.recycle();}
                return _result;
            }

            @Override
            public final int exitValue() throws android.os.RemoteException {
                android.os.Parcel _data = android.os.Parcel.obtain();
                android.os.Parcel _reply = android.os.Parcel.obtain();
                int _result;
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);

                    // Code 5 is read the same way as waitFor's reply.
                    remote.transact(5, _data, _reply, 0);
                    _reply.readException();
                    _result = _reply.readInt();
                } finally {_reply.recycle();_data.recycle();}
                return _result;
            }

            @Override
            public final void destroy() throws android.os.RemoteException {
                android.os.Parcel _data = android.os.Parcel.obtain();
                android.os.Parcel _reply = android.os.Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);

                    remote.transact(6, _data, _reply, 0);
                    // No result follows; only a remote exception is passed on.
                    _reply.readException();
                } finally {_reply.recycle();_data.recycle();}
            }


        }
    }
}
