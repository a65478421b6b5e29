/*
 * Each method writes its arguments into the parcel from zza() through zzc helpers and passes it to
 * zzB with a fixed code: 6 for queryCertificates, 7 for isAvailable, 5 for verifyCertificate and 8
 * for queryCertificatesForPackage. It then reads one result and recycles the returned parcel
 * before returning.
 */
package gms.cert;

import app.common.AccountRequest;
import app.common.StatusRecord;

import android.os.IBinder;
import android.os.Parcel;
import android.os.RemoteException;

// Binder proxy for the remote certificates API.
public final class GoogleCertificatesApiProxy extends com.google.android.gms.internal.common.zza implements GoogleCertificatesApi {

    GoogleCertificatesApiProxy(IBinder iBinder) {
        super(iBinder, "com.google.android.gms.common.internal.IGoogleCertificatesApi");
    }

    @Override
    public final StatusRecord queryCertificates(AccountRequest accountRequest) throws RemoteException {

        Parcel obtainParcel = zza();

        com.google.android.gms.internal.common.zzc.zzc(obtainParcel, accountRequest);

        Parcel transact = zzB(6, obtainParcel);

        // The StatusRecord is built through StatusRecord.CREATOR before recycle, because a
        // recycled parcel must not be read.
        StatusRecord queryCertificateReply = (StatusRecord)com.google.android.gms.internal.common.zzc.zza(transact, StatusRecord.CREATOR);

        transact.recycle();

        return queryCertificateReply;
    }

    @Override
    public final boolean isAvailable() throws RemoteException {

        // No argument is written beyond what zza() supplies.
        Parcel transact = zzB(7, zza());

        boolean readBoolean = com.google.android.gms.internal.common.zzc.zzf(transact);

        transact.recycle();

        return readBoolean;
    }

    @Override
    public final boolean verifyCertificate(com.google.android.gms.common.zzs certificateRequest, com.google.android.gms.dynamic.IObjectWrapper iObjectWrapper) throws RemoteException {

        Parcel obtainParcel = zza();

        com.google.android.gms.internal.common.zzc.zzc(obtainParcel, certificateRequest);
        // The request is written before the wrapper, and the remote side must read them in that
        // order.
        com.google.android.gms.internal.common.zzc.zze(obtainParcel, iObjectWrapper);

        Parcel transact = zzB(5, obtainParcel);

        boolean readBoolean = com.google.android.gms.internal.common.zzc.zzf(transact);

        transact.recycle();

        return readBoolean;
    }

    @Override
    public final StatusRecord queryCertificatesForPackage(AccountRequest accountRequest) throws RemoteException {

        Parcel obtainParcel = zza();

        com.google.android.gms.internal.common.zzc.zzc(obtainParcel, accountRequest);

        // Same shape as queryCertificates, but with code 8.
        Parcel transact = zzB(8, obtainParcel);

        StatusRecord queryCertificateReply = (StatusRecord)com.google.android.gms.internal.common.zzc.zza(transact, StatusRecord.CREATOR);

        transact.recycle();

        return queryCertificateReply;
    }
}
