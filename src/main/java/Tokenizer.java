public final class Tokenizer {
	private String source;
	private String delimiter;
	private int matchIndex;
	private int cursor;

	/**
	 * A null string, or one equal to the delimiter, leaves found() false and nextToken() null.
	 */
	public Tokenizer(String str, String delim) {
		if (str == null || str.equals(delim)) {
			matchIndex = -1;
			cursor = -1;
		} else {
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
			// With no further delimiter, the rest of the string is returned, found() turns false
			// and later calls return null.
			token = source.substring(cursor);
			cursor = -1;
			return token;
		}
		token = source.substring(cursor, matchIndex);
		cursor = matchIndex + delimiter.length();
		return token;
	}
}
