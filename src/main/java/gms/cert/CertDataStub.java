/*
 * Subclasses supply getCertificateWrapper and getVersion. The zza override maps incoming codes 1
 * and 2 to them, the same codes CertDataProxy sends. asInterface picks the local object or a
 * proxy.
 */
package gms.cert;

import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public abstract class CertDataStub extends com.google.android.gms.internal.common.zzb implements CertData {

    public CertDataStub() {
        super("com.google.android.gms.common.internal.ICertData");
    }

    /**
     * Casts a Binder object into an CertData interface, generating
     * a proxy if needed.
     */
    public static CertData asInterface(IBinder iBinder) {

        IInterface queryLocalInterface = iBinder.queryLocalInterface("com.google.android.gms.common.internal.ICertData");

        // A binder from the same process returns its own CertData object directly, so calls skip
        // parcel marshalling.
        if (queryLocalInterface instanceof CertData) {
            return (CertData)queryLocalInterface;
        }

        return new CertDataProxy(iBinder);
    }

    @Override
    protected final boolean zza(int i, Parcel parcel, Parcel parcel2, int i2) throws RemoteException {

        if (i == 1) {

            com.google.android.gms.dynamic.IObjectWrapper certificateWrapper = getCertificateWrapper();

            parcel2.writeNoException();

            com.google.android.gms.internal.common.zzc.zze(parcel2, certificateWrapper);

            return true;

        } else if (i != 2) {
            return false;
        }

        int version = getVersion();

        parcel2.writeNoException();
        parcel2.writeInt(version);

        return true;
    }
}
