/*
 * Declares a remote certificates Binder interface. It has StatusRecord queries for an account
 * request, a general availability check, and verification of a certificate request against a
 * wrapped object. Every call can throw RemoteException.
 */
package gms.cert;

import android.os.IInterface;
import android.os.RemoteException;

import app.common.AccountRequest;
import app.common.StatusRecord;

import com.google.android.gms.dynamic.IObjectWrapper;

// Remote certificates API (com.google.android.gms.common.internal.IGoogleCertificatesApi).
public interface GoogleCertificatesApi extends IInterface {
    StatusRecord queryCertificates(AccountRequest accountRequest) throws RemoteException;

    boolean isAvailable() throws RemoteException;

    boolean verifyCertificate(com.google.android.gms.common.zzs certificateRequest, IObjectWrapper iObjectWrapper) throws RemoteException;

    StatusRecord queryCertificatesForPackage(AccountRequest accountRequest) throws RemoteException;
}
