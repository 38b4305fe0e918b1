/*
 * Defines a Binder IPC contract with four calls: a signing call that takes date and amount
 * strings, two report calls that return strings, and a report call that returns nothing. A client
 * turns an IBinder into this interface with Stub.asInterface. That returns the object itself when
 * it lives in the same process, and otherwise wraps it in Proxy. Proxy writes the descriptor token
 * and the arguments into a Parcel and sends it with a numeric code; Stub.onTransact checks the
 * token, reads the arguments in the same order, runs the concrete method and writes back an
 * exception slot plus the result. A static fallback implementation, settable once, serves Proxy
 * calls whose transaction returns false.
 */
package gr.ralmeto.nanotax;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public interface INanoService extends IInterface {
    public String getSign(String date, String amount) throws RemoteException;
    public String zReport() throws RemoteException;
    public String ZReportForce24hPass() throws RemoteException;
    public void xReport() throws RemoteException;

    public static abstract class Stub extends Binder implements INanoService {

        /**
         * These codes are shared by Proxy and onTransact, so changing one side alone would route
         * calls to the wrong method.
         */
        static final int TRANSACTION_getSign = 1;
        static final int TRANSACTION_zReport = 2;
        static final int TRANSACTION_ZReportForce24hPass = 3;
        static final int TRANSACTION_xReport = 4;
        /**
         * Proxy writes this string as the interface token and onTransact checks it; it is also the
         * key used by attachInterface and queryLocalInterface.
         */
        private static final String DESCRIPTOR = "gr.ralmeto.nanotax.INanoService";

        public Stub() {
            // Registering under the descriptor lets queryLocalInterface on this binder return this
            // object, so in-process callers skip parceling.
            attachInterface(this, DESCRIPTOR);
        }

        public static INanoService asInterface(IBinder obj) {
            if ((obj == null)) {
                return null;
            }
            // A non-null match means the binder is local and is used directly; otherwise every
            // call goes across the process boundary through a new Proxy.
            IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
            if (((iin != null) && (iin instanceof INanoService))) {
                return ((INanoService) iin);
            }
            return new INanoService.Stub.Proxy(obj);
        }

        @Override
        public IBinder asBinder() {
            return this;
        }

        @Override
        public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            String descriptor = DESCRIPTOR;
            switch (code) {
                case TRANSACTION_getSign: {
                    // Rejects a parcel whose leading token is not this descriptor; the two strings
                    // are then read in the order Proxy wrote them, date first and amount second.
                    data.enforceInterface(descriptor);
                    String _arg0 = data.readString();
                    String _arg1 = data.readString();
                    String _result = this.getSign(_arg0, _arg1);
                    // The exception slot must come before the result because Proxy calls
                    // readException before readString.
                    reply.writeNoException();
                    reply.writeString(_result);
                    return true;
                }
                case TRANSACTION_zReport: {
                    data.enforceInterface(descriptor);
                    String _result = this.zReport();
                    reply.writeNoException();
                    reply.writeString(_result);
                    return true;
                }
                case TRANSACTION_ZReportForce24hPass: {
                    data.enforceInterface(descriptor);
                    String _result = this.ZReportForce24hPass();
                    reply.writeNoException();
                    reply.writeString(_result);
                    return true;
                }
                case TRANSACTION_xReport: {
                    data.enforceInterface(descriptor);
                    this.xReport();
                    reply.writeNoException();
                    return true;
                }
                // Descriptor queries are answered without an interface check, since the caller is
                // asking which interface this is.
                case IBinder.INTERFACE_TRANSACTION: {
                    reply.writeString(descriptor);
                    return true;
                }
            }
            // Codes not matched above fall through to Binder's own handling.
            return super.onTransact(code, data, reply, flags);
        }

        private static class Proxy implements INanoService {

            private IBinder mRemote;

            Proxy(IBinder remote) {
                mRemote = remote;
            }

            @Override
            public IBinder asBinder() {
                return mRemote;
            }

            public String getInterfaceDescriptor() {
                return DESCRIPTOR;
            }

            @Override
            public String getSign(String date, String amount) throws RemoteException {
                // Both parcels come from the pool and are recycled in finally, including on the
                // early fallback return and when an exception is thrown.
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                String _result;
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    data.writeString(date);
                    data.writeString(amount);
                    boolean _status = mRemote.transact(Stub.TRANSACTION_getSign, data, reply, 0);
                    // A false status with a fallback set sends the same arguments to that fallback
                    // instead of reading the reply; with no fallback, the empty reply is still
                    // read.
                    if (!_status && Stub.getDefaultImpl() != null) {
                        return Stub.getDefaultImpl().getSign(date, amount);
                    }
                    // Rethrows here any exception the service side recorded in the reply, before
                    // the string is read.
                    reply.readException();
                    _result = reply.readString();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
                return _result;
            }

            @Override
            public String zReport() throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                String _result;
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    boolean _status = mRemote.transact(Stub.TRANSACTION_zReport, data, reply, 0);
                    if (!_status && Stub.getDefaultImpl() != null) {
                        return Stub.getDefaultImpl().zReport();
                    }
                    reply.readException();
                    _result = reply.readString();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
                return _result;
            }

            @Override
            public String ZReportForce24hPass() throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                String _result;
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    boolean _status = mRemote.transact(Stub.TRANSACTION_ZReportForce24hPass, data, reply, 0);
                    if (!_status && Stub.getDefaultImpl() != null) {
                        return Stub.getDefaultImpl().ZReportForce24hPass();
                    }
                    reply.readException();
                    _result = reply.readString();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
                return _result;
            }

            @Override
            public void xReport() throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    // No arguments go out and no result comes back; only the exception slot is
                    // read.
                    boolean _status = mRemote.transact(Stub.TRANSACTION_xReport, data, reply, 0);
                    if (!_status && Stub.getDefaultImpl() != null) {
                        Stub.getDefaultImpl().xReport();
                        return;
                    }
                    reply.readException();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            /**
             * One static fallback is shared by every Proxy instance.
             */
            public static INanoService sDefaultImpl;
        }

        /**
         * Any call after a non-null fallback has been stored throws, whatever the argument;
         * passing null stores nothing and returns false, so a later call can still set it.
         */
        public static boolean setDefaultImpl(INanoService impl) {
            if (Stub.Proxy.sDefaultImpl != null) {
                throw new IllegalStateException("setDefaultImpl() called twice");
            }
            if ((impl != null)) {
                Stub.Proxy.sDefaultImpl = impl;
                return true;
            }
            return false;
        }

        public static INanoService getDefaultImpl() {
            return Stub.Proxy.sDefaultImpl;
        }
    }

    /**
     * Every method returns null or does nothing, and asBinder returns null, so this can stand in
     * where no service is bound.
     */
    public static class Default implements INanoService {
        @Override
        public String getSign(String date, String amount) throws RemoteException {
            return null;
        }

        @Override
        public String zReport() throws RemoteException {
            return null;
        }

        @Override
        public String ZReportForce24hPass() throws RemoteException {
            return null;
        }

        @Override
        public void xReport() throws RemoteException {
        }

        @Override
        public IBinder asBinder() {
            return null;
        }
    }
}
