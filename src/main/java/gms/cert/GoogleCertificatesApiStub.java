/*
 * asInterface returns null for a null binder. In the same process it returns the local
 * implementation; otherwise it returns a GoogleCertificatesApiProxy.
 */
package gms.cert;

import android.os.IBinder;
import android.os.IInterface;

public abstract class GoogleCertificatesApiStub extends com.google.android.gms.internal.common.zzb implements GoogleCertificatesApi {

    /**
     * Casts a Binder object into an IGoogleCertificatesApi interface, generating
     * a proxy if needed.
     */
    public static GoogleCertificatesApi asInterface(IBinder iBinder) {

        if (iBinder == null) {
            return null;
        }

        IInterface queryLocalInterface = iBinder.queryLocalInterface("com.google.android.gms.common.internal.IGoogleCertificatesApi");

        if (queryLocalInterface instanceof GoogleCertificatesApi) {
            return (GoogleCertificatesApi)queryLocalInterface;
        }

        return new GoogleCertificatesApiProxy(iBinder);
    }

    protected GoogleCertificatesApiStub() {
        // The descriptor matches the string used by asInterface and GoogleCertificatesApiProxy.
        super("com.google.android.gms.common.internal.IGoogleCertificatesApi");
    }
}
