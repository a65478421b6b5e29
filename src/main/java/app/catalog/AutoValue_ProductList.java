package app.catalog;

import com.google.android.datatransport.cct.internal.LogRequest;

import java.util.List;

// The value class @AutoValue gives ProductList (no annotation processor runs in this build).
final class AutoValue_ProductList extends ProductList {
	private final List<LogRequest> items;

	AutoValue_ProductList(List<LogRequest> items) {
		if (items == null) {
			throw new NullPointerException("Null items");
		}
		this.items = items;
	}

	@Override
	public List<LogRequest> getItems() {
		return items;
	}
}
