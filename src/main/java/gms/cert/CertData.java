/*
 * Declares a two-call Binder interface for remote certificate data: a wrapped certificate object
 * and an int version, each of which can throw RemoteException.
 */
package gms.cert;

import android.os.IInterface;
import android.os.RemoteException;

import com.google.android.gms.dynamic.IObjectWrapper;

// Remote certificate data interface (com.google.android.gms.common.internal.ICertData).
public interface CertData extends IInterface {
    IObjectWrapper getCertificateWrapper() throws RemoteException;

    int getVersion() throws RemoteException;
}
