/*
 * Defines how a JSON number token is read from a Gson reader.
 */
package codec;

import com.google.gson.stream.JsonReader;

import java.io.IOException;

public interface ToNumberStrategy {
  Number readNumber(JsonReader reader) throws IOException;
}
