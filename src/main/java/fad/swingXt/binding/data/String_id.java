package fad.swingXt.binding.data;

/**
 * A record id given by a string; it compares and equals by that string.
 */
public class String_id implements ID {

	private final String id;

	public String_id(String id) {
		this.id = id;
	}

	@Override
	public int compareTo(ID other) {
		if (other == null)
			return 1;
		String o = other.toString();
		if (id == null)
			return o == null ? 0 : -1;
		return o == null ? 1 : id.compareTo(o);
	}

	@Override
	public boolean equals(Object obj) {
		return obj instanceof String_id && java.util.Objects.equals(id, ((String_id) obj).id);
	}

	@Override
	public int hashCode() {
		return id == null ? 0 : id.hashCode();
	}

	@Override
	public String toString() {
		return id;
	}
}
