package codec;

import codec.type.TypeKey;

/**
 * Builds a TypeAdapter for the given type key, with the codec passed alongside.
 */
public interface TypeAdapterFactory {
  <T> TypeAdapter<T> create(JsonCodec gson, TypeKey<T> type);
}
