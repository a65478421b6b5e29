package codec;

import codec.stream.ValueReader;

/**
 * Turns the next value from the reader into a Number; the Number subclass is chosen by the
 * implementation.
 */
public interface ToNumberStrategy {
  Number readNumber(ValueReader reader);
}
