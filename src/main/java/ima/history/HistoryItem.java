package ima.history;

import java.io.Serializable;
import java.util.Objects;
import java.util.Optional;

import managed_data.Managed_document_id;

/**
 * One visited document in the history queues. It is written to the file queue by Java
 * serialisation, so it keeps only strings and the visiting time. Items of one day are sorted
 * newest first, and two items are equal when they name the same document.
 */
public class HistoryItem implements Serializable, Comparable<HistoryItem>
{
    private static final long serialVersionUID = 1L;

    public final String id;
    public final String customerId;
    public final long timestamp;

    public HistoryItem(Managed_document_id id, Optional customerId, long timestamp)
    {
        this.id = id.absolute_id();
        this.customerId = customerId.isPresent() ? customerId.get().toString() : null;
        this.timestamp = timestamp;
    }

    public boolean equals(HistoryItem other)
    {
        return other != null && id.equals(other.id);
    }

    @Override
    public boolean equals(Object other)
    {
        return other instanceof HistoryItem && equals((HistoryItem) other);
    }

    @Override
    public int hashCode()
    {
        return id.hashCode();
    }

    @Override
    public int compareTo(HistoryItem other)
    {
        if (equals(other) && timestamp == other.timestamp) {
            return 0;
        }
        int by_time = Long.compare(other.timestamp, timestamp);
        return by_time != 0 ? by_time : id.compareTo(other.id);
    }

    @Override
    public String toString()
    {
        return id + "@" + timestamp + (customerId != null ? " (" + customerId + ")" : "");
    }
}
