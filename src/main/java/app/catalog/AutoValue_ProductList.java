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

	@Override
	public String toString() {
		return "ProductList{items=" + items + "}";
	}

	@Override
	public boolean equals(Object o) {
		if (o == this) {
			return true;
		}
		if (o instanceof ProductList) {
			return this.items.equals(((ProductList) o).getItems());
		}
		return false;
	}

	@Override
	public int hashCode() {
		return 1000003 ^ items.hashCode();
	}
}
