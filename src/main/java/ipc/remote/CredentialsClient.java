package ipc.remote;

import android.content.Context;
import android.os.Bundle;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Looper;

import com.google.android.gms.auth.api.Auth;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.internal.ClientSettings;
import com.google.android.gms.common.internal.GmsClient;

/**
 * Client that binds to the credentials service and wraps its binder in a
 * {@link CredentialsServiceProxy}.
 */
public final class CredentialsClient extends GmsClient<IInterface> {

	/** The credentials options passed to the service. */
	private final Auth.AuthCredentialsOptions clientSettings;

	/**
	 * Creates a new client to the Credentials Service.
	 *
	 * @param context  The current context
	 * @param looper The looper for callbacks
	 * @param settings The client settings
	 * @param signInOptions The credentials options, or null for the defaults
	 * @param connectionCallbacks The connection callbacks
	 * @param connectionFailedListener The connection failure callbacks
	 */
	public CredentialsClient(final Context context, final Looper looper,
							 final ClientSettings settings,
							 final Auth.AuthCredentialsOptions signInOptions,
							 final GoogleApiClient.ConnectionCallbacks connectionCallbacks,
							 final GoogleApiClient.OnConnectionFailedListener connectionFailedListener) {
		super(context, looper, 68, settings,
				connectionCallbacks, connectionFailedListener);
		// A null options argument falls back to the defaults before the builder copies them.
		final Auth.AuthCredentialsOptions.Builder builder =
				new Auth.AuthCredentialsOptions.Builder(signInOptions == null
						? Auth.AuthCredentialsOptions.zba : signInOptions);
		// Every client gets a fresh session id, replacing any id in the given options.
		builder.zba(SessionIds.generate());
		clientSettings = new Auth.AuthCredentialsOptions(builder);
	}

	/**
	 * Returns the arguments used to connect to the Credentials Service.
	 */
	@Override
	protected final Bundle getGetServiceRequestExtraArgs() {
		// The service receives these options, including the session id set in the constructor.
		return clientSettings.zba();
	}

	/**
	 * Converts the binder to an <code>ICredentialsService</code> proxy suitable for use.
	 */
	@Override
	protected final IInterface createServiceInterface(final IBinder binder) {
		if (binder == null) {
			return null;
		}
		// A binder living in the same process hands back its attached local object; otherwise this
		// is null.
		final IInterface local = binder.queryLocalInterface(
				"com.google.android.gms.auth.api.credentials.internal.ICredentialsService");
		// A local object of the right type is reused; anything else, including null, gets a new
		// proxy around the binder.
		return local instanceof CredentialsServiceProxy
				? (CredentialsServiceProxy) local
				: new CredentialsServiceProxy(binder);
	}

	/**
	 * Returns the interface descriptor of the Credentials Service.
	 */
	@Override
	protected final String getServiceDescriptor() {
		// Must match the descriptor queried in createInterface, or local lookups never match.
		return "com.google.android.gms.auth.api.credentials.internal.ICredentialsService";
	}

	/**
	 * Returns the action used to start the Credentials Service.
	 */
	@Override
	protected final String getStartServiceAction() {
		return "com.google.android.gms.auth.api.credentials.service.START";
	}

	/**
	 * Returns the minimum service version required by this client.
	 */
	@Override
	public final int getMinApkVersion() {
		return 12800000;
	}

}
