/*
 * Counts and lists the ids of stored mail, follow-up, news, conflict and broker documents. Each
 * public method builds an id-only fetch request from an entity name and field predicates, runs it
 * through ids, and returns either the ids or their number. Nothing is cached, so every call
 * queries the store anew. A missing store gives zero, and a query error is passed to the debug
 * logger and swallowed rather than thrown.
 */
package model;

import fad.swingXt.binding.data.Predicate;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

import managed_data.Managed_document_id;
import managed_data.Managed_exception;
import managed_data.Managed_fetch_request;
import managed_data.Persistent_store;

/**
 * The counts the dashboard, the navigation and the licence show: unread mails by kind, the
 * outbox, drafts, follow-ups, unread news, sync conflicts, INEX transfers and brokers. Each count
 * is asked of the persistent store when it is read, so it is always current. A failing query
 * counts as nothing.
 */
public class IMA_counters
{
    /**
     * May be null; ids then returns an empty list, so every count is zero and every id list is
     * empty.
     */
    private final Persistent_store persistent_store;

    public IMA_counters(Persistent_store persistent_store)
    {
        this.persistent_store = persistent_store;
    }

    private static Managed_fetch_request<Managed_document_id> request(String entity, Predicate... predicates)
    {
        // Only document ids are fetched, not whole documents; each predicate is added in the order
        // given, so count("FollowUp") with no predicates fetches every id of that entity.
        Managed_fetch_request<Managed_document_id> request = new Managed_fetch_request.ManagedIdFetchRequest(entity);
        for (Predicate predicate : predicates) {
            request.add(predicate);
        }
        return request;
    }

    private List<Managed_document_id> ids(Managed_fetch_request<Managed_document_id> request)
    {
        if (persistent_store == null) {
            return Collections.emptyList();
        }
        List<Managed_document_id> result = new ArrayList<>();
        // Ids read before an exception stay in the result, so a query that fails midway yields a
        // partial count rather than zero.
        try {
            for (Iterator<Managed_document_id> iter = persistent_store.iterator(request); iter.hasNext();) {
                result.add(iter.next());
            }
        } catch (Managed_exception | RuntimeException e) {
            fad.util.Assert.debug(e);
        }
        return result;
    }

    private int count(String entity, Predicate... predicates)
    {
        // All matching ids are collected into a list just to take its size, so the cost grows with
        // the number of matches.
        return ids(request(entity, predicates)).size();
    }

    private static Predicate unread()
    {
        // Matches documents whose Gelesen field is not "true"; the news count and the three
        // unread-mail counts share this one definition.
        return new Predicate("Gelesen", "ne", "true");
    }

    public int unread_system_mail_count()
    {
        return count("Mail", new Predicate("Type", "eq", "system"), unread());
    }

    public int unread_incoming_mail_count()
    {
        return count("Mail", new Predicate("Type", "eq", "incoming"), unread());
    }

    public int unread_incoming_kima_mail_count()
    {
        return count("Mail", new Predicate("Type", "eq", "kima"), unread());
    }

    public Iterable<Managed_document_id> outbox_mail_ids()
    {
        // Uses the same predicate as outbox_mails_count; change both together so the list and the
        // count agree.
        return ids(request("Mail", new Predicate("State", "eq", "outbox")));
    }

    public int outbox_mails_count()
    {
        return count("Mail", new Predicate("State", "eq", "outbox"));
    }

    public int draft_mails_count()
    {
        return count("Mail", new Predicate("Type", "eq", "outgoing"), new Predicate("State", "eq", "draft"));
    }

    public int followups_count()
    {
        return count("FollowUp");
    }

    public int unread_news_count()
    {
        return count("News", unread());
    }

    public int conflicts_count()
    {
        return count("Conflict");
    }

    public int inex_transfer_depot_count()
    {
        // Counts mails with Aktion Transfer whose Status is any value other than imported.
        return count("Mail", new Predicate("Aktion", "eq", "Transfer"), new Predicate("Status", "ne", "imported"));
    }

    public Iterable<Managed_document_id> brokers()
    {
        return ids(request("Broker"));
    }

    public int brokers_count()
    {
        return count("Broker");
    }
}
