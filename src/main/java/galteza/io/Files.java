package galteza.io;

/**
 * File name helpers.
 */
class Files {
	
	private Files() {
	}

	/** The name without its last extension: "a.tar.gz" gives "a.tar"; a leading dot is kept. */
	static CharSequence name_without_extension(CharSequence name) {
		String s = name.toString();
		int dot = s.lastIndexOf('.');
		return dot > 0 ? s.substring(0, dot) : s;
	}
}
