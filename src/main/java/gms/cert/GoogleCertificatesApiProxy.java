package gms.cert;

import app.ipc.RemoteProxyBase;
import app.common.AccountRequest;
import app.common.StatusRecord;

import android.os.IBinder;
import android.os.Parcel;
import android.os.RemoteException;

// Binder proxy for the remote certificates API.
public final class GoogleCertificatesApiProxy extends RemoteProxyBase implements GoogleCertificatesApi {

    GoogleCertificatesApiProxy(IBinder iBinder) {
        super(iBinder, "com.google.android.gms.common.internal.IGoogleCertificatesApi");
    }

    @Override
    public final StatusRecord queryCertificates(AccountRequest accountRequest) throws RemoteException {

        // The methods differ mainly by transaction code; 6 and 8 take the same argument and reply
        // types, so swapping them compiles but calls the other remote method.
        Parcel obtainParcel = createRequestParcel();

        com.google.android.gms.internal.common.zzc.zzc(obtainParcel, accountRequest);

        Parcel transact = transactForReply(6, obtainParcel);

        StatusRecord queryCertificateReply = (StatusRecord)com.google.android.gms.internal.common.zzc.zza(transact, StatusRecord.CREATOR);

        // The reply is read fully before it is recycled.
        transact.recycle();

        return queryCertificateReply;
    }

    @Override
    public final boolean isAvailable() throws RemoteException {

        Parcel transact = transactForReply(7, createRequestParcel());

        boolean readBoolean = com.google.android.gms.internal.common.zzc.zzf(transact);

        transact.recycle();

        return readBoolean;
    }

    @Override
    public final boolean verifyCertificate(com.google.android.gms.common.zzs certificateRequest, com.google.android.gms.dynamic.IObjectWrapper iObjectWrapper) throws RemoteException {

        Parcel obtainParcel = createRequestParcel();

        com.google.android.gms.internal.common.zzc.zzc(obtainParcel, certificateRequest);
        // Arguments are written in the order the remote reads them: request first, then the
        // wrapper.
        com.google.android.gms.internal.common.zzc.zze(obtainParcel, iObjectWrapper);

        Parcel transact = transactForReply(5, obtainParcel);

        boolean readBoolean = com.google.android.gms.internal.common.zzc.zzf(transact);

        transact.recycle();

        return readBoolean;
    }

    @Override
    public final StatusRecord queryCertificatesForPackage(AccountRequest accountRequest) throws RemoteException {

        Parcel obtainParcel = createRequestParcel();

        com.google.android.gms.internal.common.zzc.zzc(obtainParcel, accountRequest);

        Parcel transact = transactForReply(8, obtainParcel);

        StatusRecord queryCertificateReply = (StatusRecord)com.google.android.gms.internal.common.zzc.zza(transact, StatusRecord.CREATOR);

        transact.recycle();

        return queryCertificateReply;
    }
}
