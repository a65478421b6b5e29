package gms.cert;

import android.os.IBinder;
import android.os.Parcel;
import android.os.RemoteException;

// Binder proxy for the remote certificate data interface.
public final class CertDataProxy extends j4.a_2 implements CertData {

    CertDataProxy(IBinder iBinder) {
        super(iBinder, "com.google.android.gms.common.internal.ICertData");
    }

    @Override
    public final c4.a_2 getCertificateWrapper() throws RemoteException {

        // Codes 1 and 2 must stay paired with CertDataStub, which writes a binder for 1 and an int
        // for 2.
        Parcel transact = a(1, f());

        c4.a_2 asInterface = c4.a_2.a_3.f(transact.readStrongBinder());

        // Recycle only after reading the result.
        transact.recycle();

        return asInterface;
    }

    @Override
    public final int getVersion() throws RemoteException {

        Parcel transact = a(2, f());

        int readInt = transact.readInt();

        transact.recycle();

        return readInt;
    }
}
