package ipc.remote;

import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public class RemoteProxy implements IInterface {

	/** The remote Binder. */
	private final IBinder remote;

	/** The remote interface descriptor. */
	private final String descriptor;

	/**
	 * Sets up a new remote proxy for calling the remote stub.
	 */
	protected RemoteProxy(final IBinder remote, final String descriptor) {
		this.remote = remote;
		this.descriptor = descriptor;
	}

	/**
	 * Returns a new Parcel to exchange data with the remote.
	 */
	protected final Parcel newRequest() {
		final Parcel parcel = Parcel.obtain();
		// The stub side enforces this token for ordinary call codes, so every request must begin
		// with it.
		parcel.writeInterfaceToken(descriptor);
		return parcel;
	}

	/**
	 * Performs the request through the remote Binder, and performs validation
	 * and clean-up of the Parcel.
	 */
	protected final void transact(final int code, final Parcel send) throws RemoteException {
		final Parcel reply = Parcel.obtain();
		try {
			remote.transact(code, send, reply, 0);
			// Rethrows any exception the remote side wrote into the reply.
			reply.readException();
		} finally {
			// Both parcels are recycled even when the call fails, so callers must not touch send
			// afterwards.
			send.recycle();
			reply.recycle();
		}
	}

	/**
	 * Returns the remote Binder.
	 */
	@Override
	public final IBinder asBinder() {
		return remote;
	}
}
