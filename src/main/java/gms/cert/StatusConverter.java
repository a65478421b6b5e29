package gms.cert;

import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.common.api.ResolvableApiException;
import com.google.android.gms.common.api.Status;

public class StatusConverter {

    public static ApiException toApiException(Status status) {

        // ResolvableApiException is returned only when the status has a resolution.
        if (status.hasResolution()) {
            return new ResolvableApiException(status);
        }

        return new ApiException(status);
    }
}
