/*
 * getCertificateWrapper and getVersion use codes 1 and 2, matching CertDataStub's dispatch. Each
 * reads its single result from the parcel returned by zzB and recycles that parcel before
 * returning.
 */
package gms.cert;

import android.os.IBinder;
import android.os.Parcel;
import android.os.RemoteException;

// Binder proxy for the remote certificate data interface.
public final class CertDataProxy extends com.google.android.gms.internal.common.zza implements CertData {

    CertDataProxy(IBinder iBinder) {
        super(iBinder, "com.google.android.gms.common.internal.ICertData");
    }

    @Override
    public final com.google.android.gms.dynamic.IObjectWrapper getCertificateWrapper() throws RemoteException {

        Parcel transact = zzB(1, zza());

        // The strong binder read here is converted by IObjectWrapper.Stub.asInterface before the
        // parcel is recycled.
        com.google.android.gms.dynamic.IObjectWrapper asInterface = com.google.android.gms.dynamic.IObjectWrapper.Stub.asInterface(transact.readStrongBinder());

        transact.recycle();

        return asInterface;
    }

    @Override
    public final int getVersion() throws RemoteException {

        Parcel transact = zzB(2, zza());

        int readInt = transact.readInt();

        transact.recycle();

        return readInt;
    }
}
