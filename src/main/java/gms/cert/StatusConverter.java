package gms.cert;

import com.google.android.gms.common.api.Status;

public class StatusConverter {

    public static s3.b_2 toApiException(Status status) {

        // s3.k_2 is returned only when status.U() is true.
        if (status.U()) {
            return new s3.k_2(status);
        }

        return new s3.b_2(status);
    }
}
