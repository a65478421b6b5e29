package text.tags;

import com.google.common.base.Joiner;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.Queues;

import java.util.Deque;

/**
 * <code>TagParser</code> parses a string of reversed segments separated by the characters
 * <code>&amp; ? ! : ,</code> into a map from the joined keys to their {@link DelimiterKind}.
 */
final class TagParser {

	/**
	 * Returns a new reversed copy and leaves the input unchanged.
	 */
	private static final CharSequence reverse(final CharSequence input) {
		return new StringBuilder(input).reverse();
	}


	/**
	 * Empty separator: a key is the plain concatenation of the stacked segments.
	 */
	private static final Joiner joiner = Joiner.on("");

	/**
	 * Parses the whole input into a map of keys to their delimiter kind.
	 *
	 * @param input The input string to parse
	 * @return The map of keys to their delimiter kind
	 */
	static ImmutableMap<String, DelimiterKind> parse(final String input) {
		final ImmutableMap.Builder<String, DelimiterKind> valueMap = ImmutableMap.builder();
		for (int i = 0, l = input.length(); i < l; ) {
			// Each top-level call starts with an empty stack and consumes at least one character,
			// so the loop always advances.
			i += parseSegment(Queues.<CharSequence>newArrayDeque(), input, i, valueMap);
		}
		return valueMap.build();
	}


	/**
	 * Joins the given sequences and parses the result.
	 *
	 * @param chars The character sequences to parse
	 * @return The map of keys to their delimiter kind
	 */
	static ImmutableMap<String, DelimiterKind> parseAll(final CharSequence... chars) {
		return parse(joiner.join(chars));
	}


	/**
	 * @param sub The stack of reversed segments seen so far.
	 * @param buf the buffer to parse
	 * @param pos the position to start at
	 * @param map the builder that receives the keys and their kinds
	 * @return the number of characters consumed
	 */
	private static int parseSegment(
			final Deque<CharSequence> sub,
			final CharSequence buf,
			final int pos,
			final ImmutableMap.Builder<String, DelimiterKind> map
	) {
		// Get the offset for the cursor
		int off = pos;
		// If the scan reaches the end, code holds a non-delimiter (or this value), so a trailing
		// segment stores no key.
		char code = Character.MIN_VALUE;

		// Get the length of the buffer
		final int len = buf.length();

		// Loop forward until we encounter a delimiter that requires us to stop
		while (off < len && !((code = buf.charAt(off)) == 0x26 || code == 0x3f || code == 0x21 || code == 0x3a || code == 0x2c))
			off++;
		// Each segment is pushed reversed; the key joins all segments still on the stack.
		sub.push(reverse(buf.subSequence(pos, off)));

		// Every delimiter except '&' ends a key: store the joined stack under its kind
		if (code == 0x21 || code == 0x3f || code == 0x3a || code == 0x2c) {
			final String key = joiner.join(sub);
			// A key that joins to the empty string is not stored.
			if (key.length() > 0)
				map.put(key, DelimiterKind.fromCode(code));
		}
		// Increment the offset to continue beyond the delimiter that caused us to stop above
		off = off + 1;

		// Parse nested segments unless the marker for the end of the branch was encountered.
		if (code != 0x3f && code != 0x2c) {
			while (off < len) {
				off += parseSegment(sub, buf, off, map);
				if (off < len && (buf.charAt(off) == 0x3f || buf.charAt(off) == 0x2c)) {
					// The branch terminator is consumed here so the caller resumes after it.
					off = off + 1;
					break;
				}
			}
		}

		// Pop our segment from the stack and return the number of characters processed.
		sub.pop();
		return off - pos;
	}
}
