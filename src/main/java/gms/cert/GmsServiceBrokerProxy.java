/*
 * Marshals getService by hand onto a raw IBinder. It writes the IGmsServiceBroker token, the
 * callback binder and an optional GetServiceRequest, then sends transaction 46. A RemoteException
 * is rethrown without being declared.
 */
package gms.cert;

import android.os.IBinder;
import android.os.Parcel;
import android.os.RemoteException;

import com.google.android.gms.common.internal.GetServiceRequest;
import com.google.android.gms.common.internal.IGmsCallbacks;
import com.google.android.gms.common.internal.IGmsServiceBroker;

// Binder proxy for the remote service broker.
final class GmsServiceBrokerProxy implements IGmsServiceBroker {

    private final IBinder remote;

    GmsServiceBrokerProxy(IBinder remote) {
        this.remote = remote;
    }

    @Override
    public final void getService(IGmsCallbacks serviceCallback, GetServiceRequest getServiceRequest) {

        Parcel obtain = Parcel.obtain();
        Parcel obtain2 = Parcel.obtain();

        try {

            obtain.writeInterfaceToken("com.google.android.gms.common.internal.IGmsServiceBroker");
            // A null callback is written as a null binder.
            obtain.writeStrongBinder(serviceCallback != null ? serviceCallback.asBinder() : null);

            // A flag of 1 followed by the request, or a lone 0 when it is null, tells the receiver
            // whether a parcelable follows.
            if (getServiceRequest != null) {
                obtain.writeInt(1);
                getServiceRequest.writeToParcel(obtain, 0);

            } else {
                obtain.writeInt(0);
            }
            this.remote.transact(46, obtain, obtain2, 0);
            // readException rethrows any exception the remote side wrote into the reply.
            obtain2.readException();

        } catch (RemoteException e) {
            throw rethrowUnchecked(e);
        } finally {

            // Both parcels are recycled even when the transaction throws.
            obtain2.recycle();
            obtain.recycle();
        }
    }

    @Override
    public final IBinder asBinder() {
        return this.remote;
    }

    // Rethrows a checked exception without declaring it.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrowUnchecked(Throwable thrown) throws T {
        // The call always throws, so nothing is returned. The RuntimeException return type lets
        // callers write throw in front of it.
        throw (T) thrown;
    }
}
