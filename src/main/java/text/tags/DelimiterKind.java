package text.tags;

/**
 * <code>DelimiterKind</code> is the kind of a parsed key, with the two delimiter characters
 * that mark it.
 */
public enum DelimiterKind {
	/**
	 * The four characters must stay distinct across kinds, because fromCode returns the first kind
	 * that matches.
	 */
	PRIVATE(':', ','),
	REGISTRY('!', '?');

	private final char primaryCode;
	private final char secondaryCode;

	DelimiterKind(final char primaryCode, final char secondaryCode) {
		this.primaryCode = primaryCode;
		this.secondaryCode = secondaryCode;
	}

	/**
	 * Matches either character of a kind; any other character throws, so callers pass only
	 * delimiter characters.
	 */
	static DelimiterKind fromCode(final char code) {
		for (final DelimiterKind d : DelimiterKind.values())
			if (d.getPrimaryCode() == code || d.getSecondaryCode() == code)
				return d;
		throw new IllegalArgumentException("No enum corresponding to given code: " + code);
	}

	/**
	 * The primary symbol used for delimiting
	 *
	 * @return The primary code-symbol
	 */
	char getPrimaryCode() {
		return primaryCode;
	}

	/**
	 * The secondary symbol used for delimiting
	 *
	 * @return The secondary code-symbol
	 */
	char getSecondaryCode() {
		return secondaryCode;
	}
}
