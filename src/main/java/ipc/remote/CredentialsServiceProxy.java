package ipc.remote;

import android.os.IBinder;

import app.ipc.RemoteProxyBase;

// Binder proxy for the remote credentials service.
final class CredentialsServiceProxy extends RemoteProxyBase {
	CredentialsServiceProxy(final IBinder binder) {
		super(binder, "com.google.android.gms.auth.api.credentials.internal.ICredentialsService");
	}
}
