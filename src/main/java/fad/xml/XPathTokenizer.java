package fad.xml;

/**
 * A tokenizer for an XPath string.
 */
public final class XPathTokenizer {

	/**
	 * A token represents a non-empty part of the XPath string. Therefore each
	 * token has a type, a value, and an optional position.
	 * 
	 */
	public static final class XPathToken {

		/** Type of a token. Either an attribute or an element. */
		public static enum TokenType {
			ATTRIBUTE, ELEMENT
		};

		private final TokenType type;
		private final int index;
		private final String xpath;
		private final String name;
		private final XPathToken parent;

		private XPathToken(TokenType type, String name, XPathToken parent,
				int index) {
			this.type = type;
			this.index = index;
			this.parent = parent;
			// An index of 0 means none was given and adds no "[n]". For "def" with 1 the result is
			// "def[1]", while the name stays "def".
			this.xpath = (index > 0) ? name + "[" + index + "]" : name;
			this.name = (name.charAt(0) != '/' && name.charAt(0) != '@') ? name
					: name.substring(1);
		}

		/**
		 * Returns the type of the token, whether it is an attribute node or an
		 * element node.
		 * 
		 * @return {@link TokenType#ATTRIBUTE} or {@link TokenType#ELEMENT}
		 */
		public TokenType getType() {
			return type;
		}

		/**
		 * Returns the name of the token without the node type indicator
		 * (/ or @).
		 * 
		 * @return XPath name
		 */
		public String getName() {
			return name;
		}

		/**
		 * Returns the index within the parent node context.
		 * 
		 * @return Index or 0 if not given.
		 */
		public int getIndex() {
			return index;
		}

		/**
		 * Returns the relative XPath representation.
		 * 
		 * @return Relative XPath
		 */
		public String getXPath() {
			return xpath;
		}

		/**
		 * Returns the absolute XPath representation.
		 * 
		 * @return Absolute XPath
		 */
		public String getAbsoluteXPath() {
			return parent != null ? parent.getAbsoluteXPath() + "/" + getXPath()
					: getXPath();
		}

		/**
		 * Returns the parent token or null if there is none.
		 * 
		 * @return Parent token
		 */
		public XPathToken getParent() {
			return parent;
		}

		public boolean isRoot() {
			return (parent == null)
					&& xpath.charAt(0) == '/';
		}
	}

	private final String fullXpath;
	private int currentIndex;
	private XPathToken lastToken;

	/**
	 * Creates a new XPath tokenizer.
	 * 
	 * @param fullXpath
	 *            XPath string to tokenize.
	 */
	public XPathTokenizer(String fullXpath) {
		this.fullXpath = fullXpath;
	}

	/**
	 * Returns the next token from the XPath string.
	 * 
	 * @return {@link XPathToken} or <code>null</code> if all tokens have been
	 *         found.
	 */
	public XPathToken findNextToken() {
		// An empty XPath gives null on the first call. Once the end is reached, every later call
		// returns null too.
		if (this.currentIndex == this.fullXpath.length())
			return null;

		// The '/' before a later step is skipped, but the one at position 0 is kept, so only the
		// first token's name starts with '/' and isRoot can tell an absolute path.
		if (this.fullXpath.charAt(this.currentIndex) == '/'
				&& this.currentIndex > 0)
			this.currentIndex++;

		XPathToken.TokenType type = XPathToken.TokenType.ATTRIBUTE;
		String remainingXpath = this.fullXpath.substring(this.currentIndex);
		String name;
		int index = 0;

		// An attribute takes the whole rest of the string, so it must be the last step.
		if (this.fullXpath.charAt(this.currentIndex) == '@') {
			this.currentIndex = this.fullXpath.length();
			name = remainingXpath;
		} else {
			type = XPathToken.TokenType.ELEMENT;

			// The search starts one past currentIndex so that a leading '/' is not taken as the
			// end of the first token.
			this.currentIndex = this.fullXpath.indexOf('/',
					this.currentIndex + 1);
			if (this.currentIndex == -1)
				this.currentIndex = this.fullXpath.length();
			name = this.fullXpath.substring(
					this.fullXpath.length() - remainingXpath.length(),
					this.currentIndex);

			if (this.fullXpath.charAt(this.currentIndex - 1) == ']') {
				int indexStart = this.fullXpath.lastIndexOf('[',
						this.currentIndex);
				try {
					index = Integer.parseInt(this.fullXpath.substring(
							indexStart + 1, this.currentIndex - 1));
				} catch (Exception ignore) {
				}
				// Cuts the bracket part off the name. For "def[1]" ending at 11 with '[' at 8: 6 -
				// 11 + 8 = 3, which gives "def".
				name = name.substring(0, name.length() - this.currentIndex
						+ indexStart);
			}
		}

		// Each token's parent is the one returned before it, which lets getAbsoluteXPath rebuild
		// the path step by step.
		return this.lastToken = new XPathToken(type, name, this.lastToken,
				index);
	}

	/**
	 * Returns the last XPath token.
	 * 
	 * @return Last XPath token.
	 */
	public XPathToken getLastToken() {
		return this.lastToken;
	}

	public static void main(String[] args) {
		XPathTokenizer tokenizer = new XPathTokenizer(
				"/abc/def[1]/ghi[2]/@jkl");
		System.out.println("-- START --");
		XPathToken token;
		while ((token = tokenizer.findNextToken()) != null) {
			System.out.printf("%s - %s (%s)\n", token.getName(), token
					.getXPath(), token.getAbsoluteXPath());
		}
		System.out.println("--- END ---");
	}

}
