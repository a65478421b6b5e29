package gms.cert;

import android.os.IBinder;
import android.os.Parcel;
import android.os.RemoteException;

// Binder proxy for the remote certificates API.
public final class GoogleCertificatesApiProxy extends j4.a_2 implements GoogleCertificatesApi {

    GoogleCertificatesApiProxy(IBinder iBinder) {
        super(iBinder, "com.google.android.gms.common.internal.IGoogleCertificatesApi");
    }

    @Override
    public final r3.e0_2 queryCertificates(r3.c0_2 accountRequest) throws RemoteException {

        // The methods differ mainly by transaction code; 6 and 8 take the same argument and reply
        // types, so swapping them compiles but calls the other remote method.
        Parcel obtainParcel = f();

        j4.c_2.c(obtainParcel, accountRequest);

        Parcel transact = a(6, obtainParcel);

        r3.e0_2 queryCertificateReply = (r3.e0_2)j4.c_2.a(transact, r3.e0_2.CREATOR);

        // The reply is read fully before it is recycled.
        transact.recycle();

        return queryCertificateReply;
    }

    @Override
    public final boolean isAvailable() throws RemoteException {

        Parcel transact = a(7, f());

        boolean readBoolean = j4.c_2.e(transact);

        transact.recycle();

        return readBoolean;
    }

    @Override
    public final boolean verifyCertificate(r3.g0_2 certificateRequest, c4.a_2 iObjectWrapper) throws RemoteException {

        Parcel obtainParcel = f();

        j4.c_2.c(obtainParcel, certificateRequest);
        // Arguments are written in the order the remote reads them: request first, then the
        // wrapper.
        j4.c_2.d(obtainParcel, iObjectWrapper);

        Parcel transact = a(5, obtainParcel);

        boolean readBoolean = j4.c_2.e(transact);

        transact.recycle();

        return readBoolean;
    }

    @Override
    public final r3.e0_2 queryCertificatesForPackage(r3.c0_2 accountRequest) throws RemoteException {

        Parcel obtainParcel = f();

        j4.c_2.c(obtainParcel, accountRequest);

        Parcel transact = a(8, obtainParcel);

        r3.e0_2 queryCertificateReply = (r3.e0_2)j4.c_2.a(transact, r3.e0_2.CREATOR);

        transact.recycle();

        return queryCertificateReply;
    }
}
