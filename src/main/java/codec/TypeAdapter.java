/*
 * An abstract converter between one Java type and Gson's JSON streams, with subclasses supplying
 * write and read. nullSafe wraps an adapter so JSON null is handled before the wrapped methods are
 * called. toJsonTree reuses write against an in-memory tree writer to build a JsonElement.
 */
package codec;

import com.google.gson.JsonElement;
import com.google.gson.JsonIOException;
import com.google.gson.internal.bind.JsonTreeWriter;
import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonToken;
import com.google.gson.stream.JsonWriter;

import java.io.IOException;

public abstract class TypeAdapter<T> {
  public abstract void write(JsonWriter out, T value) throws IOException;
  public abstract T read(JsonReader reader) throws IOException;

  /**
   * The returned wrapper delegates to the outer adapter through TypeAdapter.this. A null value is
   * written as JSON null. A null token is consumed with skipValue so the reader advances. The
   * wrapped adapter therefore never sees null in either direction.
   */
  public final TypeAdapter<T> nullSafe() {
    return new TypeAdapter<T>() {
      @Override
      public void write(JsonWriter writer, T value) throws IOException {
        if (value == null) {
          writer.nullValue();
        } else {
          TypeAdapter.this.write(writer, value);
        }
      }

      @Override
      public T read(JsonReader reader) throws IOException {
        if (reader.peek() == JsonToken.NULL) {
          reader.skipValue();
          return null;
        }
        return TypeAdapter.this.read(reader);
      }
    };
  }

  /**
   * Writes the value into an in-memory tree instead of a stream; any IOException is rethrown as
   * JsonIOException.
   */
  public final JsonElement toJsonTree(T value) {
    try {
      JsonTreeWriter jsonTreeWriter = new JsonTreeWriter();
      write(jsonTreeWriter, value);
      return jsonTreeWriter.get();
    } catch (IOException e) {
      throw new JsonIOException(e);
    }
  }
}
