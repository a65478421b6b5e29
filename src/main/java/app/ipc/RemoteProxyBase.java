package app.ipc;

import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

/**
 * Base class for Binder proxies that write an interface token and send transactions to a remote binder.
 */
public class RemoteProxyBase implements IInterface {
    private final IBinder binder;
    private final String descriptor;

    // Always sends transaction code 1 one-way; the code argument is not used.
    protected final void sendOneway(int code, Parcel data) {
        // The data parcel is recycled even if transact throws, so callers must not use it after
        // this call. Any throwable is rethrown unchanged.
        try {
            try {
                binder.transact(IBinder.FIRST_CALL_TRANSACTION, data, null, IBinder.FLAG_ONEWAY);
            } finally {
                data.recycle();
            }
        } catch (Throwable thrown) {
            throw sneakyThrow(thrown);
        }
    }

    /**
     * The interface token is written first so the stub's enforceInterface check can read it.
     * Callers append arguments after it.
     */
    protected final Parcel createRequestParcel() {
        Parcel data = Parcel.obtain();
        data.writeInterfaceToken(descriptor);
        return data;
    }

    // Always sends transaction code 2; the code argument is not used.
    protected final Parcel transactForReply(int code, Parcel data) throws RemoteException {
        // The caller owns the returned reply and must recycle it. The request parcel is always
        // recycled here, and readException rethrows an exception written by the remote side.
        Parcel reply = Parcel.obtain();
        try {
            binder.transact(IBinder.FIRST_CALL_TRANSACTION + 1, data, reply, 0);
            reply.readException();
        } catch (RuntimeException e) {
            reply.recycle();
            throw e;
        } finally {
            data.recycle();
        }

        return reply;
    }

    /**
     * Unlike the other senders, this one passes the given code through. Both parcels are recycled
     * whether or not the call throws.
     */
    protected final void transactVoid(int code, Parcel data) throws RemoteException {
        Parcel reply = Parcel.obtain();
        try {
            binder.transact(code, data, reply, 0);
            reply.readException();
        } finally {
            data.recycle();
            reply.recycle();
        }
    }


    @Override
    public final IBinder asBinder() {
        return binder;
    }

    protected RemoteProxyBase(IBinder binder, String descriptor) {
        this.binder = binder;
        this.descriptor = descriptor;
    }

    // Rethrows a checked exception without declaring it.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // The cast is unchecked at run time, so the original throwable, including RemoteException,
        // propagates as it is.
        throw (T) thrown;
    }
}
