package codec;

import codec.stream.ValueReader;
import codec.stream.ValueToken;
import codec.stream.ValueWriter;
import codec.tree.TreeWriter;

import java.io.IOException;

/**
 * Converts values of T to and from the stream writer and reader.
 */
public abstract class TypeAdapter<T> {
  public abstract void write(ValueWriter out, T value);
  public abstract T read(ValueReader reader);

  /**
   * The returned adapter writes null as a null value and consumes a NULL token, returning null, so
   * this adapter never receives null.
   */
  public final TypeAdapter<T> nullSafe() {
    return new TypeAdapter<T>() {
      @Override
      public void write(ValueWriter writer, T value) {
        if (value == null) {
          writer.nullValue();
        } else {
          TypeAdapter.this.write(writer, value);
        }
      }

      @Override
      public T read(ValueReader reader) {
        if (reader.peek() == ValueToken.NULL) {
          reader.skipValue();
          return null;
        }
        return TypeAdapter.this.read(reader);
      }
    };
  }

  /**
   * Writes the value into an in-memory tree instead of a stream; any IOException is rethrown as
   * CodecException.
   */
  public final TreeNode toJsonTree(T value) {
    try {
      // write declares no checked exception; this keeps the IOException handler legal
      if (false) {
        throw (IOException) null;
      }
      TreeWriter jsonTreeWriter = new TreeWriter();
      write(jsonTreeWriter, value);
      return jsonTreeWriter.getResult();
    } catch (IOException e) {
      throw new CodecException(e);
    }
  }
}
