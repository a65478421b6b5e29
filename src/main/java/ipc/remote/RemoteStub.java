/*
 * Base Binder stub that attaches itself under a descriptor and passes incoming transactions to
 * dispatchRequest, which subclasses override.
 */
package ipc.remote;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public class RemoteStub extends Binder implements IInterface {

	protected RemoteStub(final String descriptor) {
		this.attachInterface(this, descriptor);
	}

	@Override
	public final IBinder asBinder() {
		return this;
	}

	@Override
	public final boolean onTransact(final int code, final Parcel request, final Parcel reply, final int flags) throws RemoteException {
		// Codes up to 0xffffff are the user transaction range, so the caller's interface token
		// must match; higher codes go to Binder's built-in handling first.
		if (code <= 0xffffff) {
			request.enforceInterface(getInterfaceDescriptor());
		} else if (super.onTransact(code, request, reply, flags)) {
			return true;
		}

		return dispatchRequest(code, request, reply, flags);
	}

	/**
	 * Subclasses must override this, because the base version throws a NullPointerException.
	 */
	protected boolean dispatchRequest(
			final int code,
			final Parcel request,
			final Parcel reply,
			final int flags
	) {
		throw null;
	}

}
