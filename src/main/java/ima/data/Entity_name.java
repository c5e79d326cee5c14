/*
 * Wraps a name that is lowercased on construction, so equality, hashing and ordering all ignore
 * case, while toString shows it capitalized.
 */
package ima.data;

import fad.util.StringUtil;

public final class Entity_name implements Comparable {
	
	private final String
		value;
	
	public Entity_name(String name) {
		value = name.toLowerCase();
	}
	
 	private volatile int
 		hashCode = 0;
	
	@Override
	public int hashCode() {
		// Zero means not yet computed; a name whose hash really is zero is recomputed on each
		// call, with the same result.
		if(hashCode == 0) hashCode = value.hashCode();
		return hashCode;
	}

	@Override
	public int compareTo(Object o) {
		Entity_name e = (Entity_name)o;
		return String.CASE_INSENSITIVE_ORDER.compare(this.value, e.value);
	}

	@Override
	public boolean equals(Object o) {
		return		o instanceof Entity_name
				&&	((Entity_name)o).value.equalsIgnoreCase(value);
	}

	@Override
	public String toString() {
		return StringUtil.capitalize(value);
	}

	
}
