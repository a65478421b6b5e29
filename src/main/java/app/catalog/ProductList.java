package app.catalog;

import com.google.auto.value.AutoValue;

import java.util.List;

@AutoValue
public abstract class ProductList {
	public abstract List<JsonUtils> getItems();

	/**
	 * AutoValue generates equals and hashCode from items and rejects null items.
	 */
	public static ProductList create(List<JsonUtils> items) {
		return new AutoValue_ProductList(items);
	}

	public static f6.a_2 createDefaultRequest() {
		return new h6.d_2()
				.j(ProductListEncoder.CONFIG)
				.k(true)
				.i();
	}
}
