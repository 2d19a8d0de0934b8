public final class Tokenizer {
	private String source;
	private String delimiter;
	private int matchIndex;
	private int cursor;

	/**
	 * A null string leaves found() false. A string equal to the delimiter leaves source null.
	 */
	public Tokenizer(String str, String delim) {
		if (str == null) {
			matchIndex = -1;
		} else if (!str.equals(delim)) {
			source = str;
		}
		delimiter = delim;
	}

	public final boolean found() {
		return matchIndex != -1;
	}

	public final String nextToken() {
		if (cursor == -1) {
			return null;
		}
		String token = null;
		matchIndex = source.indexOf(delimiter, cursor);
		if (matchIndex == -1) {
			// With no further delimiter, the rest of the string is returned and found() turns
			// false.
			return source.substring(cursor);
		}
		token = source.substring(cursor, matchIndex);
		cursor = matchIndex + delimiter.length();
		return token;
	}
}
