/*
 * Holds an immutable list of log requests through an AutoValue class, and builds a JSON encoder
 * for batched log requests.
 */
package app.catalog;

import com.google.android.datatransport.cct.internal.AutoBatchedLogRequestEncoder;
import com.google.android.datatransport.cct.internal.LogRequest;
import com.google.auto.value.AutoValue;
import com.google.firebase.encoders.DataEncoder;
import com.google.firebase.encoders.json.JsonDataEncoderBuilder;

import java.util.List;

@AutoValue
public abstract class ProductList {
	public abstract List<LogRequest> getItems();

	public static ProductList create(List<LogRequest> items) {
		return new AutoValue_ProductList(items);
	}

	/**
	 * The encoder skips null fields instead of writing them as JSON nulls.
	 */
	public static DataEncoder createDefaultRequest() {
		return new JsonDataEncoderBuilder()
				.configureWith(AutoBatchedLogRequestEncoder.CONFIG)
				.ignoreNullValues(true)
				.build();
	}
}
