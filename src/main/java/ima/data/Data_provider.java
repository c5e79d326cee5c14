/*
 * Defines a data source that yields a result on query, optionally starting from an anchor value it
 * reports itself.
 */
package ima.data;

import java.io.IOException;
import java.util.Optional;

public interface Data_provider<Result_type, Anchor_type> {
	
	public default Result_type query() throws IOException {
		return query(Optional.empty());
	}
	
	public Result_type query(Optional<Anchor_type> anchor) throws IOException;
	
	public Anchor_type anchor();
	
}
