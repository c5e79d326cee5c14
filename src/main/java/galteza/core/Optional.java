package galteza.core;

/**
 * Nullable-value holder: optional(t) returns a Present wrapping t, or one shared Absent for null;
 * ref reads the value and throws on Absent.
 */
public abstract class Optional <T> {
	public static <T> Optional<T> optional(T t) {	
		// The unchecked cast lets a single Absent serve every T, since Absent holds no value.
		return t == null ? (Optional<T>)ABSENT_INSTANCE : new Present<>(t);
	}
	public abstract int hashCode();	
	public abstract String toString();
	public abstract T ref();
	public abstract boolean isPresent();
	public static final class   Present <T> extends Optional<T> {
		private final T ref;
		Present(T ref) {
			this.ref=ref;
		}
		public T ref() {
			return ref;
		}
		public boolean isPresent() {
			return true;
		}
		public int hashCode() {
			// Values passed through optional are never null, so ref.hashCode() has an object to
			// call on.
			return ref.hashCode();
		}
		
		public String toString() {
			return "Optional.of("+ref+")";
		}
	}
	static final Absent<Object> ABSENT_INSTANCE = new Absent<Object>();
	public static final class Absent<T> extends Optional <T>{
		Absent() {
		}
		
		public T ref() {
			throw new IllegalStateException("Optional.ref() cannot be called on an absent value");
		}

		// easy access
		static <T> Optional<T> cast() {
			// Returns the same shared instance that optional(null) returns.
			return (Optional<T>) ABSENT_INSTANCE;
		}
				
		@Override
		public boolean isPresent() {
			return false;
		}
		@Override
		public int hashCode() {
			return 0;
		}
		@Override
		public String toString() {
			return "Optional.absent()";
		}				
	}
}
