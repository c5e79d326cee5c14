/*
 * Runs a SyncML client session for one Sync_source. sync() drives the whole exchange: first an
 * initialisation message carrying the credentials, an Alert, a device-info Put and an optional
 * Get; then a mapping phase; then the send and receive of modifications; then a second mapping
 * phase; and finally the source's anchors are advanced. Each outgoing message is built as an XML
 * string and passed through message(), which records it in the Sync_report and rejects error or
 * non-SyncML replies. Status answers owed to the server are queued in status_commands and flushed
 * into whichever message is built next, while msgId numbers the messages. The server's per-source
 * alert codes from the initialisation reply, kept in serverAlerts, decide which local items are
 * sent.
 */
package fad.syncml;

import fad.app.impl.Application;
import fad.app.impl.Application_advisor;
import fad.lang.Entities;
import fad.messaging.Messaging_handler_base;
import fad.messaging.config.MessagingConfiguration;
import fad.swingXt.event.Default_message_event_bus;
import fad.swingXt.event.Default_progress_event_bus;
import fad.swingXt.event.MessageSource;
import fad.swingXt.event.Message_event_bus;
import fad.swingXt.event.Message_event_listener;
import fad.swingXt.event.ProgressSource;
import fad.swingXt.event.Progress_event_bus;
import fad.swingXt.event.Progress_event_listener;
import fad.syncml.protocol.SyncMLProtocol;
import fad.token.Token;
import fad.token.TokenManager;
import fad.token.TokenRequestException;
import fad.util.Assert;
import fad.util.StringUtil;

import fusion.lang.Objects;
import fusion.lang.Strings;

import ima.sync.Managed_document_sync_source;

import java.io.IOException;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import galteza.collection.AbstractIterable;

import net.evvemex.ima.util.Notification_Service;

/**
 * Progress and status text go to two replaceable delegate buses, and item and session events go to
 * the Sync_event_mgr. The phases share state through instance fields: msgId, status_commands,
 * serverAlerts, mapping_mgr and sync_report. sync() replaces only sync_report and msgId keeps
 * counting, so values carry over between phases and between sync() calls on the same instance.
 */
public class Sync_mgr extends Messaging_handler_base implements ProgressSource, MessageSource, Message_event_bus, Progress_event_bus {
      /**
       * Fixed session identifier passed into every message header built here (initialisation,
       * modifications, alerts and mappings).
       */
      public static final String SESSION_ID = "12345678";

      /**
       * 1 MiB (1048576). It serves as the initial buffer capacity, the per-partition content limit
       * when sending, the fill limit for map messages, and the client-to-server maximum size
       * announced in the initialisation message.
       */
      public static final int PAYLOAD_DATA_MAX_SIZE = 1024 * 1024;

      /**
       * Upper bound on items per sent partition; see the loop condition in send_modifications.
       */
      static final short MAX_ITEM_COUNT = 128;

    /**
     * These four methods only forward to the progress and message buses, so this manager can stand
     * in for the bus interfaces it implements.
     */
    @Override
    public void start_progress() {
        progress_event_bus.start_progress();
    }

    @Override
    public void increment_progress() {
        progress_event_bus.increment_progress();
    }

    @Override
    public void description(String text) {
        message_event_bus.description(text);
    }

    @Override
    public void caption(String text) {
        message_event_bus.caption(text);
    }

    /**
     * Queue of Status XML fragments the client still owes the server. create_alert and
     * processServerModifications add to it, and create_status_tags drains it into the next
     * outgoing message, so each fragment is sent once.
     */
    private final List<String> status_commands = new ArrayList<>();
    /**
     * Replaced by a new manager at the start of every mapping phase and null before the first one.
     * processServerModifications writes to it, so a mapping phase must run before the sync phase.
     */
    private Sync_mapping_mgr mapping_mgr;

    public Sync_mapping_mgr mapping_mgr() {
        return mapping_mgr;
    }

    /**
     * sichert die Alert-Codes des Servers (key=>sync target local uri)
     */
    protected Map<String, Integer> serverAlerts = new HashMap<>();
    /** mögliche Authentifizierungstypen: basic, token oder clear */
    private String authenticationType = "basic";

    private String document_id = null;

    protected void notifyItemSend(Sync_item sync_item) {
        String itemDescription = "";
        //Pruefe ob State DELETED
        String stateDeleted = " L\u00f6schen ";
        // Compares the enum constant's name as a string, so only a state literally named DELETED
        // adds the delete marker.
        if (sync_item.state().name().equals("DELETED")) {
            itemDescription = stateDeleted;
        }

        description("Sende ".concat(itemDescription).concat(sync_item.getDescription()));
    }

    /**
     * Sends local changes first and then processes the server's changes. The last server reply
     * from the send step is the first message the receive step reads. cancelSync() throws, so
     * after a cancel check control leaves through the caller's catch.
     */
    protected void perform_sync_phase(SyncMLProtocol.AlertCode code, Sync_source sync_source) throws SyncException, IOException, AuthenticationException {
        String modifications = send_modifications(code, sync_source);
        if (isSyncToBeCancelled()) {
            cancelSync();
            return;
        }
        receivingModifications(code, sync_source, modifications);
        if (isSyncToBeCancelled()) {
            cancelSync();
            return;
        }
    }

    /**
     * sets the document id
     *
     * @param document_id
     */
    public void setDocumentId(String document_id) {
        this.document_id = document_id;
    }

    /**
     * get the document id
     *
     * @return document_id
     */
    public String getDocumentId() {
        return document_id;
    }

    /**
     * Sends the local modifications in one or more partitions, each as its own SyncML message, and
     * returns the server's reply to the last one. Every reply is checked for the SyncHdr status
     * and scanned for per-item statuses, and the loop stops once all counted items are sent.
     */
    private String send_modifications(SyncMLProtocol.AlertCode code, Sync_source sync_source) throws IOException, SyncException, AuthenticationException {
        // Holds the body of one partition's message; it is cleared at the start of each partition.
        final StringBuilder sessionBuffer = new StringBuilder(PAYLOAD_DATA_MAX_SIZE); //Puffer initialisieren
        // The loop below calls next() exactly clientItemsCount() times. clientItemsCount() must
        // therefore not exceed the number of elements this iterable yields, or next() fails.
        Iterable<? extends Sync_item> items = local_modifications(sync_source);
        int itemsCount = sync_source.clientItemsCount();
    /* ###############################################
     * ## TEIL1
     * ## Ohne lokale Aenderungen wird ein leeres Sync-Tag vorbereitet.
     * ###############################################
     */
        if (itemsCount == 0) {
            // With nothing to send, an empty Sync element (carrying any pending statuses) is
            // prepared now. The partition loop then adds no items and the same buffer goes out
            // with the Final tag.
            sessionBuffer.append(prepareSyncTag(items, sync_source));
        }
        /* ###############################################
         * ## TEIL 2
         * ## Wird ausgefuehrt, wenn Items zum senden existieren, das heisst itemsCount ist groesser 0
         * ###############################################
         */
        int sentItemsCount = 0;

        // Tells the source's listener how many items will be sent before any item event fires.
        sync_source.getListener().begin_sending(itemsCount);
        Iterator<? extends Sync_item> modificationsIT = items.iterator();
        String msg;
        description("IMASync - Daten senden");

        // Runs at least once, so a message goes out even when there are no local changes.
        do {
            /* Initialize one partition */
            List<Sync_item> partition = new ArrayList<>();
            //end initialize
            int commandCounter = 0; //itemsCount pro Partition
            // Holds the content length in characters for this partition. With commandCounter it
            // bounds the inner loop: a partition ends after 128 items, once content reaches 1 MiB,
            // or when items run out. For example, 300 small items give partitions of 128, 128 and
            // 44; a single item of 1.5 million characters ends its partition on its own.
            int sessionSize = 0; //sessionSizeCounter pro Partition
            //while für die itemsCount pro Partition
            while (sentItemsCount < itemsCount && sessionSize < PAYLOAD_DATA_MAX_SIZE &&
                    (commandCounter == 0 || commandCounter % MAX_ITEM_COUNT != 0)) {
                // Clears the previous partition's message only when the first item of a new
                // partition is taken. The empty-case buffer prepared above survives because that
                // loop never enters.
                if (sessionSize == 0) {
                    sessionBuffer.setLength(0);
                }
                // sync Daten/Befehle vorbereiten
                Sync_item syncItem = modificationsIT.next();

                // Both counters increase before the null check, so a null item counts as sent and
                // toward the partition limit.
                sentItemsCount++;
                commandCounter++;
                if (syncItem == null) {
                    Assert.debug("FATAL item was null?????");
                    continue;
                }
                // Deleted items contribute no content to the message, so they do not count toward
                // the size limit.
                Sync_item.SyncItemState currentSyncItemState = syncItem.state();
                if (currentSyncItemState != Sync_item.SyncItemState.DELETED)
                    sessionSize += syncItem.content().length();
                SyncMLProtocol.AlertCode.intToAlertCode(serverAlerts.get(sync_source.getSourceURI()));

                notifyItemSend(syncItem);
                // Maps send progress onto 0..25 and fires only the difference to the bus's current
                // value. For example, with 8 items the 3rd gives 75/8 = 9; if the bar stands at 5,
                // it advances by 4.
                int percentItems = (sentItemsCount * 25) / itemsCount;
                progress_event_bus.fire_progress_increment((percentItems - progress_event_bus.currentProgressValue()));
                // Items go into the partition in iterator order: new, then updated, then deleted
                // (see fastSyncItems).
                partition.add(syncItem);
                // The matching end event is fired per item by process_mod_status once the server's
                // status for that item arrives.
                event_manager().fire_begin_send(syncItem.key(), syncItem.state());
            } //while - end for itemsCount einer Partition

            //Filter starten
            for (Sync_item_filter sitem_filter : sync_item_filters()) {
                // Filters run in the order they were added, each receiving the previous filter's
                // output, and may drop or change items before serialisation.
                List<Sync_item> newPartition = sitem_filter.filter(partition);
                partition = newPartition;
            }

            // With zero items the Sync element was already added before the loop, so it is not
            // added a second time.
            if (itemsCount != 0)
                sessionBuffer.append(prepareSyncTag(partition, sync_source));
            partition = null;

            /* Den Befehl mit </final> abschliessen, wenn keine Items mehr fuer die sessionBuffer uebrig sind. */
            if (itemsCount == sentItemsCount) {
                // The Final tag goes only into the message that carries the last counted item,
                // which also covers the zero-item case (0 == 0).
                sessionBuffer.append(SyncMLProtocol.CommonElement.FINAL.closingXmlTag());
            }
            /*
             * ###### TEIL 2 (E)
             * getMsgId fuer die
             * verpackte Session:
             * ###### TEIL 3 (A) */

            String sessionID = Sync_mgr.SESSION_ID;
            // Post-increment gives this message the current number and reserves the next one for
            // the following message.
            String msgID = Integer.toString(msgId++);
            String targetDeviceID = "ima";
            // Throws SyncException if no device id was set.
            String myDeviceID = getDeviceId();
            String emi = myDeviceID;
            String recipient = "ima";

            String content = SyncUtils.getModificationsXML(sessionID, msgID, targetDeviceID, myDeviceID, emi, recipient, sessionBuffer);

            try {
                msg = synchronizeModifications(content);
            } catch (Exception e) {
                throw e;
            }
            // Throws if the reply's SyncHdr status is an error or token code; success codes fall
            // through.
            checkStatus(sync_source.getSourceURI(), msg, "SyncHdr");

            // Fires per-item end events and advances the last anchor for each Status in the reply.
            process_mod_status(sync_source, msg);

        } while (sentItemsCount < itemsCount && !isSyncToBeCancelled());

        // Only the reply to the last partition is checked for EMI. Its numeric value becomes the
        // source's server item count, which is the divisor for receive progress.
        String targetEmi = SyncUtils.getXMLTagValue(msg, "SyncML/SyncBody/Sync/EMI");
        if (!Strings.isEmpty(targetEmi))
            sync_source.serverItemsCount(Integer.parseInt(targetEmi));
    /* ###############################################
         * TEIL 2 (E),(B) and (C)
		 * ###############################################*/
        sync_source.getListener().end_sending();

        // This reply holds the server's first batch of changes for the receive phase.
        return msg;
    }

    /**
     * Processes the server's change messages and answers each one until a reply contains the Final
     * tag. Each round sends the queued statuses back, either in an alert or in a map message, and
     * advances the last anchor.
     */
    @SuppressWarnings("unused")
    private void receivingModifications(SyncMLProtocol.AlertCode code, Sync_source sync_source, String msg) throws SyncException, IOException {
        // Set to true when the current message lacks the closing Final tag. In that case another
        // round follows with the reply to the alert sent below.
        boolean finalMsg = false;
        String mapping_msg;
        String targetUri = getConfiguration().getDestinationURL();
        String myDeviceId = getDeviceId();
        String sourceUri1 = sync_source.getSourceURI();
        int itemsNo = 0;

    /*
     * ###### TEIL 1 (B)
     * ###### */
        do {
            if (isSyncToBeCancelled()) {
                cancelSync();
                return;
            }

            finalMsg = !msg.contains(SyncMLProtocol.CommonElement.FINAL.closingXmlTag());

            // Carries the running item count across rounds so receive progress keeps growing over
            // several messages.
            itemsNo = processServerModifications(sync_source, msg, itemsNo, code);

            // Without Final in the server message, an alert carrying the pending statuses asks for
            // more. With Final, the statuses go out in a map message that itself ends with
            // <Final/>, and the loop ends.
            if (finalMsg) {
                String mapping_alert = SyncUtils.getAlertXML(SESSION_ID, Integer.toString(msgId++),
                        targetUri, myDeviceId, targetUri, myDeviceId, sourceUri1, sourceUri1,
                        create_status_tags());
                mapping_msg = sendAlertMessage(mapping_alert);
            } else
                mapping_msg = sendAlertMessage(SyncUtils.getMappingsXML(SESSION_ID, Integer.toString(msgId++),
                        targetUri, myDeviceId, myDeviceId, targetUri,
                        create_status_tags() + "<Final/>"));
            // The reply to what was just sent becomes the next message to process.
            msg = mapping_msg;
            // The anchor moves forward after every round, not only at the end of the phase.
            sync_source.lastAnchor(sync_source.nextAnchor());
        } while (finalMsg);  // Sync
        // Called once after all rounds, so the source sees the complete set of received changes
        // together.
        sync_source.notifyChangedItems();
    }

    /**
     * Applies the Add, Replace and Delete commands of one server message to the source and returns
     * itemsNo increased by the items handled. For each handled item it fires events, moves
     * progress and queues a Status answer in status_commands. Items that are skipped get no
     * status.
     */
    private int processServerModifications(Sync_source sync_source, String msg, int itemsNo,
                                           SyncMLProtocol.AlertCode code) throws SyncException {
        SyncItemEvent.SyncItemEventAction syncItemEventAction = null;
        String msgRef = "";
        String[] statusCommands;
        Map<String, List<String>> commands = new HashMap<>();

        // Each queued status refers to this message id.
        msgRef = SyncUtils.getXMLTagValue(msg, "SyncML/SyncHdr/MsgID");
        String syncMessage = SyncUtils.getXMLTagValue(msg, "SyncML/SyncBody/Sync");
        // A message without a Sync element changes nothing and keeps the count.
        if (syncMessage == null) return itemsNo;

        SyncUtils.getXMLTagValue(syncMessage, "Source/LocURI");
        SyncUtils.getXMLTagValue(syncMessage, "Target/LocURI");

        // HashMap gives no fixed order among the three command kinds, so Adds, Replaces and
        // Deletes of one message may be applied in any order relative to each other.
        commands.put("Replace", SyncUtils.getXMLTagList("Replace", syncMessage));
        commands.put("Add", SyncUtils.getXMLTagList("Add", syncMessage));
        commands.put("Delete", SyncUtils.getXMLTagList("Delete", syncMessage));
        description("IMASync - Daten empfangen");

        /* Count all pending conflicts */
        Managed_document_sync_source managed_document_sync_source = null;
        // Conflicts are counted from zero for this message only, so the notification below reports
        // what this message created.
        if (sync_source instanceof Managed_document_sync_source) {
            managed_document_sync_source = (Managed_document_sync_source) sync_source;
            managed_document_sync_source.reset_conflict_count();
        }

        for (Map.Entry<String, List<String>> e : commands.entrySet()) {
            String command = e.getKey();
            List<String> cmdXml = e.getValue();

            int ret = -1;
            String returnCode = "200";
            // Every item is applied and answered with code 200.
            ret = Integer.valueOf(returnCode);
            for (String cmd : cmdXml) {
                Sync_item syncItem = null;
                String locUri = null;
                String targetLocUri = null;
                String description = null;
                String data = null;

                // One status slot per Item. Slots of skipped items stay null and are dropped when
                // collected below.
                List<String> itemXml = SyncUtils.getXMLTagList("Item", cmd);
                statusCommands = new String[itemXml.size()];
                String cmdID = SyncUtils.getXMLTagValue(cmd, "CmdID");  //<CmdID>3</CmdID>
                for (int i = 0; i < itemXml.size(); i++) {
                    // Inner processing,  <Items>
                    String xmlItemTag = itemXml.get(i);
                    // Delete items may carry no Data, in which case data is whatever the XML
                    // helper returns for a missing tag.
                    data = SyncUtils.getXMLTagValue(xmlItemTag, "Data");

                    Sync_item new_item = null;

                    switch (command) {
                        case "Add":
                            locUri = SyncUtils.getXMLTagValue(xmlItemTag, "Source/LocURI"); //<Source><LocURI>4</LocURI></Source>
                            description = SyncUtils.getXMLTagValue(xmlItemTag, "Meta/Description");

                            new_item = new Sync_item(sync_source, locUri, data, Sync_item.SyncItemState.INSERTED, "");
                            new_item.setDescription(description);

                            // The source may replace the incoming item with its own, or return
                            // null to refuse it. A refused Add is skipped without event, progress
                            // or status.
                            syncItem = sync_source.setSyncItem(this, new_item, ret);
                            if (syncItem != null) {
                                // When the stored item's key differs from the server's key, the
                                // (local id, server key) pair is recorded so a later mapping phase
                                // reports it.
                                if (!new_item.key().equals(syncItem.key()))
                                    mapping_mgr.put(syncItem.local_id(), new_item.key());
                                syncItemEventAction = SyncItemEvent.SyncItemEventAction.ITEM_ADDED_BY_SERVER;
                            } else
                                continue;
                            break;
                        case "Replace":

                            locUri = SyncUtils.getXMLTagValue(xmlItemTag, "Source/LocURI");
                            targetLocUri = SyncUtils.getXMLTagValue(xmlItemTag, "Target/LocURI");
                            description = SyncUtils.getXMLTagValue(xmlItemTag, "Meta/Description");

                            new_item = new Sync_item(sync_source, locUri, targetLocUri, data, Sync_item.SyncItemState.UPDATED, "");
                            new_item.setDescription(description);
                            // The returned item is not used here; events and status refer to the
                            // incoming item.
                            sync_source.setSyncItem(this, new_item, ret);
                            syncItemEventAction = SyncItemEvent.SyncItemEventAction.ITEM_UPDATED_BY_SERVER;
                            break;
                        case "Delete":
                            targetLocUri = SyncUtils.getXMLTagValue(xmlItemTag, "Target/LocURI");
                            description = SyncUtils.getXMLTagValue(xmlItemTag, "Meta/Description");

                            new_item = new Sync_item(sync_source, targetLocUri, data, Sync_item.SyncItemState.DELETED, "");
                            new_item.setDescription(description);
                            // A Delete without a target key cannot be matched locally and is
                            // skipped without status.
                            if (!new_item.key().isEmpty()) {
                                sync_source.removeSyncItem(new_item);
                                syncItem = null;
                                syncItemEventAction = SyncItemEvent.SyncItemEventAction.ITEM_DELETED_BY_SERVER;
                            } else {
                                Assert.debug("could not remove item because of empty target local uri.\n");
                                continue; //Weiter in der Schleife
                            }
                            break;
                    }
                    // Prefers the item the source stored (Add) over the incoming one.
                    Sync_item itemToInform = (syncItem != null) ? syncItem : new_item;
                    // Uses the key when the item has no local id yet.
                    String local_id = itemToInform.local_id() != null ? itemToInform.local_id() : itemToInform.key();

                    itemsNo++;
                    // Maps receive progress onto 0..25 against the EMI count from the send phase.
                    // For example, 10 of 40 server items gives 250/40 = 6.
                    int percentItems = (itemsNo * 25) / sync_source.serverItemsCount();

                    progress_event_bus.fire_progress_increment((percentItems - progress_event_bus.currentProgressValue()));

                    description(itemToInform.getDescription());
                    // Server-side item events go through emgr, while the per-item end-of-receive
                    // event goes through event_manager(), which returns the same object.
                    emgr.fireSyncItemEvent(emgr.createSyncItemEvent(syncItemEventAction, itemToInform));
                    event_manager().fire_end_end_receiving(local_id);
                    // Prepare confirmation

                    if ("Add".equals(command))
                        statusCommands[i] = SyncUtils.getStatusCommandNewXML(2, msgRef, cmdID, command, new_item.key(), String.valueOf(ret), new_item.getHash());
                    else statusCommands[i] = SyncUtils.getStatusCommandChangeXML(2, msgRef, cmdID, command, new_item.key(), String.valueOf(ret), new_item.getHash());
                }
                // Status answers are appended to the shared queue in command order, to be sent
                // with the next outgoing message.
                for (String status : statusCommands)
                    if (status != null)
                        status_commands.add(status);
            } // End of for (String cmd : cmdXml) loop
        }

        //Neue Konflikte wurden erzeugt
        if (managed_document_sync_source != null) {
            // Shows a user notification only when this message created conflicts. For example, 1
            // gives "1 neuer Konflikt zu beheben" and 3 gives "3 neue Konflikte zu beheben".
            int conflict_count = managed_document_sync_source.get_conflict_count();
            if (conflict_count != 0) {
                String pl = ((conflict_count == 1) ? "neuer Konflikt" : "neue Konflikte");
                String conflict_message = String.format("%d %s zu beheben", conflict_count, pl);

                Notification_Service notification_service = new Notification_Service("Neue Konflikte erkannt", conflict_message);
                notification_service.set_ima_url("cmd_show_view", "id", "conflictPage");
                notification_service.execute();
            }
        }
        return itemsNo;
    } // end processServerModifications

    private final Sync_formatter formatter = new Sync_formatter();

    private Sync_report sync_report;

    /**
     * Appends one Map element for the source URI to buffer and fills it from mapping_it until the
     * buffer reaches PAYLOAD_DATA_MAX_SIZE or the mappings run out. It returns the last entry
     * written, or null if the iterator was already empty.
     */
    private Map.Entry<String, String> prepare_map_tag(Sync_source sync_source, int counter, StringBuffer buffer,
                                                  Iterator<Map.Entry<String, String>> mapping_it) {
        String sourceUri = sync_source.getSourceURI();

        // Ein Map Tag wird immer generiert, auch im Falle von counter = 0
        buffer.append(formatter.format_start_map_tag());
        // The count passed is the number of pending statuses plus 2 plus counter, the number of
        // map messages already built in this phase. For example, with no pending statuses and one
        // earlier map message it is 3.
        buffer.append(formatter.format_map_tag_preamble(status_commands.size() + 2/* results */ + counter, sourceUri, sourceUri));

        Map.Entry<String, String> next = null;
        while (mapping_it.hasNext()) {
            next = mapping_it.next();

            // mapping_mgr keeps the pairs as (local id, remote id)
            String local_id = next.getKey();
            String remote_id = next.getValue();

            formatter.format_mappings(buffer, local_id, remote_id);
            // The size check comes after appending, so the mapping that crosses the limit is still
            // included and the buffer can exceed 1 MiB by one entry.
            if (buffer.length() >= PAYLOAD_DATA_MAX_SIZE)
                break;
        }

        buffer.append(formatter.format_end_map_tag());

        return next;
    }

    /**
     * Sends every stored id mapping to the server in one or more map messages and removes each
     * batch once the server answers OK. The last message carries the Final element.
     */
    private void perform_mapping_phase(Sync_source sync_source) throws IOException {
        // A new manager is created on each call. The first call in sync() must come before the
        // sync phase, because processServerModifications writes into it.
        mapping_mgr = new Sync_mapping_mgr(this);
        try {
            event_manager().fire_begin_mapping();
            int mappings_count = mapping_mgr.count();
            // With nothing to map, no message is sent and the begin/end mapping events still pair
            // up.
            if (mappings_count == 0) {
                event_manager().fire_end_mapping();
                return;
            }

            StringBuffer buffer = new StringBuffer(PAYLOAD_DATA_MAX_SIZE);

            // Pending status answers go first, so the mapping message also delivers them.
            buffer.append(create_status_tags());

            int counter = 0;
            String targetLocUri = getTargetLocalURI();

            Iterator<Map.Entry<String, String>> mapping_it = mapping_mgr.mappings();
            while (mapping_it.hasNext()) {
                Map.Entry<String, String> next = prepare_map_tag(sync_source, counter, buffer, mapping_it);

                // The message that writes the last available mapping is marked final.
                if (!mapping_it.hasNext()) {
                    // Now we have the final message
                    buffer.append(formatter.format_final());
                }

                String sessionId = SESSION_ID;
                String targetLocalUri = targetLocUri;
                String deviceId = getDeviceId();
                String recipient = targetLocUri;
                String messageId = Integer.toString(msgId++);
                String data = SyncUtils.getMappingsXML(sessionId, messageId, targetLocalUri, deviceId, deviceId, recipient, buffer.toString());
                //Message hinzufuegen
                int status = sync_mapping(sync_source, data);
                // The removal loop pops entries up to and including the last key written, so it
                // relies on remove() yielding entries in the order mappings() iterated them. A
                // non-OK status keeps the buffer, and the next round appends another Map element
                // to it.
                if (status == StatusCodes.OK) {
                    //delete all sent mappings
                    Map.Entry<String, String> entry;
                    while ((entry = mapping_mgr.remove()) != null) {
                        if (next.getKey().equals(entry.getKey()))
                            break;
                    }
                    // Iteration restarts over the remaining mappings with an empty buffer.
                    mapping_it = mapping_mgr.mappings();
                    buffer = new StringBuffer(PAYLOAD_DATA_MAX_SIZE);
                }
                // Counts every message built, OK or not, and feeds the count argument of the next
                // map preamble.
                counter++;
            }
            event_manager().fire_end_mapping();
        } catch (IOException e) {
            throw e;
        } catch (SyncException e) {
            // SyncException is rethrown as IOException because this method declares only
            // IOException.
            throw new IOException(e);
        } catch (Throwable e) {
            // Any other failure deletes the stored mappings and runs the phase again from a new
            // manager.
            mapping_mgr.delete();
            perform_mapping_phase(sync_source);
        }
    }

    /**
     * Sends one map message under a status caption and returns the status code process_status
     * derives from the reply.
     */
    protected int sync_mapping(Sync_source sync_source, String data) throws IOException, SyncException {
        caption("Zuordnungen werden synchronisiert");

        String msg = message(data);
        return process_status(sync_source, msg);
    }


    /**
     * Sends the initialisation message and requires success statuses for both SyncHdr and Alert.
     * It then records the server's alerts, hands any Get results to the listener, and returns the
     * sync mode the server chose for this source.
     */
    protected SyncMLProtocol.AlertCode performInitialisationPhase(SyncMLProtocol.AlertCode code, Sync_source sync_source) throws IOException,
            SyncException, AuthenticationException {
        String message = getInitializationMessage(code, sync_source);
        String sourceURI = sync_source.getSourceURI();
        String msg = message(message);
        checkStatus(sourceURI, msg, "SyncHdr");
        checkStatus(sourceURI, msg, "Alert");
        checkServerAlerts(msg);
        processGetResults(sync_source, msg);
        return getServerAlert(sync_source);
    } // performInitialisationPhase

    /**
     * Builds the initialisation message from the configured user and authentication type. The
     * credentials go into the header, and the body holds the Alert, the device-info Put and an
     * optional Get.
     */
    protected String getInitializationMessage(SyncMLProtocol.AlertCode code, Sync_source sync_source) throws SyncException, IOException {
        String authType, credentials, userName, password;

        userName = getConfiguration().getUser();
        password = getConfiguration().getPassword();
        // The user name is required for every authentication type, including token.
        if (Strings.isEmpty(userName)) throw new IOException("Bitte geben Sie einen Benutzernamen ein.");

        StringBuilder sb;
        sb = new StringBuilder();
        String targetURI = getConfiguration().getDestinationURL();

        String authenticationType = getAuthenticationType();
        // A null, empty or "clear" type sends user:password as is. "basic" sends it
        // Base64-encoded, and "token" sends the Base64 of a token from TokenManager. Any other
        // value is a configuration error.
        if (authenticationType == null || authenticationType.length() == 0 || "clear".equals(authenticationType)) {
            authType = "auth-clear";
            credentials = userName + ":" + password;
        } else if ("basic".equals(authenticationType)) {
            authType = "auth-basic";
            credentials = StringUtil.base64_encode((userName + ":" + password).getBytes());
        } else if ("token".equals(authenticationType)) {
            authType = "auth-token";
            Token token = new TokenManager(getConfiguration()).getToken();
            credentials = StringUtil.base64_encode(token.getIdentifier());
        } else throw new SyncException("Configuration error, no authentication type is given");

        description(String.format("Anmelden als %s", userName));

        // create_alert also queues a Status for the Alert in status_commands. That status goes out
        // with the next message that calls create_status_tags, not with this one.
        sb.append(create_alert(code, sync_source));
        sb.append(createPut());
        sb.append(createGet(sync_source));
        String clientToServerMaxSize = String.valueOf(PAYLOAD_DATA_MAX_SIZE);
        // The server-to-client limit is a fixed 4000000, while the client-to-server limit is
        // PAYLOAD_DATA_MAX_SIZE.
        String serverToClientMaxSize = "4000000"; //4 MB
        return SyncUtils.getInitXML(SESSION_ID, targetURI, getDeviceId(),
                authType, credentials, clientToServerMaxSize, serverToClientMaxSize, getAddMetaData(sync_source), sb.toString());
    }

    /**
     * Uses the source's preferred sync mode.
     */
    public void sync(Sync_source sync_source) throws Exception {
        sync(sync_source, Optional.empty());
    }

    /**
     * Runs one complete session and always stores a Sync_report. Token errors restart the session
     * once the token is cleared, and other errors go to exception_occurred, which may retry or
     * throw. END_SYNC is fired only when this call returns normally.
     */
    public void sync(Sync_source sync_source, Optional<SyncMLProtocol.AlertCode> requested_code) throws SyncException {

        message_event_bus.setText("IMASync - Initialisierung");
        message_event_bus.setDescription("Initialisierung");
        // The bar runs from 0 to 100; each transfer direction moves it through 0..25.
        progress_event_bus.fire_progress_start(0, 100);

        // Registered for the length of the session; the finally block removes it again.
        event_manager().addSyncListener(sync_source.getListener());

        // A new report per call. Nested retries replace this field with their own report.
        sync_report = new Sync_report(sync_source);
        sync_report.sessionStart(System.currentTimeMillis());

        sync_source.getListener().begin_session(); //Event
        transport().reset();
        emgr.fireSyncEvent(emgr.createSyncEvent(SyncEvent.SyncEventAction.BEGIN_SYNC));
        try {
            // An explicitly requested mode wins over the source's preference.
            SyncMLProtocol.AlertCode code = requested_code.isPresent() ? requested_code.get() : sync_source.preferredSyncMode();
            sync_report.requestedSyncMode(code);
            // The source is marked successful up front; exception_occurred switches it to error.
            sync_source.setSyncStarted(); //Starte Synchronisation
            sync_source.setSyncSuccess();
            sync_source.setSyncErrorMsg("");
            // Leaves without cancelSync(). The finally block still stores the report and ends the
            // session.
            if (isSyncToBeCancelled()) return; //Check
            sync_source.getListener().begin_init(code, this);
            // From here on the mode the server alerted is used, not the requested one.
            code = performInitialisationPhase(code, sync_source);
            sync_report.alertedSyncMode(code);
            if (isSyncToBeCancelled()) {
                cancelSync();
                return;
            }
            sync_source.getListener().endInit();
            message_event_bus.setText("IMASync - Datenaustausch");
            sync_source.getListener().begin_sync(code);

            // Sends mappings left over from earlier sessions before new changes are exchanged.
            perform_mapping_phase(sync_source);
            perform_sync_phase(code, sync_source);
            if (isSyncToBeCancelled()) {
                cancelSync();
                return;
            }
            sync_source.getListener().end_sync();

            // Sends the mappings created by server Adds during this sync phase.
            perform_mapping_phase(sync_source);

            //if success store next anchor

            sync_source.lastAnchor(sync_source.nextAnchor());
            // Reached only when every phase succeeded.
            sync_source.setLastSync();
            // Clears any error recorded earlier in this report.
            sync_report.exception(null);
        } catch (IOException | AuthenticationException e) {
            // checkStatus throws TokenRequestException, which is handled here as an IOException or
            // AuthenticationException subtype.
            if (e instanceof TokenRequestException) {
                TokenRequestException tre = (TokenRequestException) e;
                // A token code clears the stored token, so the nested sync() requests a new one
                // through TokenManager. This attempt then ends and leaves the outcome to the nested sync().
                switch (tre.getCode()) {
                    case "TOKEN_EMPTY":
                        //no break
                    case "TOKEN_EXPIRED":
                        //no break
                    case "TOKEN_INVALID":
                        // try to refresh token and re-initialize Sync
                        getConfiguration().setToken((Token) null);
                        // The nested session runs its own report and finally block. This attempt's
                        // finally still runs afterwards, but END_SYNC is skipped for this attempt
                        // by the return.
                        sync(sync_source, requested_code);
                        return;
                }
            }
            // Any other I/O or authentication failure is recorded and may cause a retry or a
            // SyncException.
            exception_occurred(sync_source, e);
        } catch (SyncException e) {
            exception_occurred(sync_source, e);
        } catch (Throwable e) {
            exception_occurred(sync_source, e);
        } finally {
            // Runs on success, failure, cancel and token retry alike.
            sync_report.sessionEnd(System.currentTimeMillis());
            sync_source.storeSyncReport(sync_report);
            event_manager().fire_end_session(sync_report);
            // Only an Exception, not another Throwable, is turned into the source's error text.
            if (sync_report.exception().isPresent() && sync_report.exception().get() instanceof Exception)
                updateErrorMessage(sync_source, (Exception) sync_report.exception().get());
            sync_source.setSyncFinished(); //Beende Synchronisation (finally)
            event_manager().removeSyncListener(sync_source.getListener());
        }
        emgr.fireSyncEvent(emgr.createSyncEvent(SyncEvent.SyncEventAction.END_SYNC));
    }

    /**
     * Records the failure in the report and marks the source as failed. The source's own
     * exception_occurred then decides whether a fresh sync() is run; otherwise the failure is
     * thrown as a SyncException. A failing retry is reported as a SyncException wrapping the
     * original error.
     */
    public void exception_occurred(Sync_source sync_source, Throwable e) throws SyncException {
        Assert.debug(e);
        sync_report.exception(e);
        // Writes the current last anchor back, so it is not moved on to the next anchor.
        sync_source.lastAnchor(sync_source.lastAnchor());
        sync_source.setSyncError();
        // A SyncException passes through; anything else is wrapped.
        SyncException se = e instanceof SyncException ? (SyncException) Objects.cast(e) : new SyncException(e);

        if (sync_source.exception_occurred(se)) {
            try {
                sync(sync_source);
            } catch (Exception ex) {
                throw new SyncException(e);
            }
        } else throw se;
    }

    @Override
    public MessagingConfiguration getConfiguration() {
        return (MessagingConfiguration) super.getConfiguration();
    }

    /**
     * Sends one message through the base handler and returns the reply. It records request and
     * reply in the current report. A reply with an error element, or one that does not start with
     * <SyncML, becomes an IOException.
     */
    @Override
    public String message(String msg) throws IOException {
        IOException lastException = null;
        // With tryCount at 1 the loop makes a single attempt, and the wait between attempts is not
        // reached.
        int tryCount = 1;
        String result = null;
        // The reply slot is cleared first, so a failed exchange leaves an empty reply in the
        // report.
        if (sync_report != null) {
            sync_report.lastRequestMessage(msg);
            sync_report.lastResponseMessage("");
        }
        for (int i = tryCount; i > 0; i--) {
            try {
                result = super.message(msg);
                // Checked before the <SyncML prefix, so a server error message takes precedence
                // over the format error.
                evalError(result);
                if (result.startsWith("<SyncML"))
                    break;
                else
                    throw new SyncException("invalid response message: ".concat(result));
            } catch (IOException e) {
                lastException = e;
                if (1 != tryCount)
                    try {
                        synchronized (this) {
                            wait(2000L);
                        }
                    } catch (InterruptedException ignore) {
                    }
            } catch (SyncException e) {
                // Format and server errors leave this method as IOException, matching its
                // signature.
                throw new IOException(e);
            }
        }

        // A transport failure is rethrown after the loop, and the report keeps the empty reply.
        if (lastException != null)
            throw lastException;
        if (sync_report != null)
            sync_report.lastResponseMessage(result);
        return result;
    }

    @Override
    public String getContentType() {
        // MIME type for SyncML XML, used for the request body.
        return "application/vnd.syncml+xml";
    }

    /**
     * Replaceable through progressSourceHelper(bus). Listeners added before a replacement stay on
     * the old bus, since the listener methods below delegate to whichever bus is current.
     */
    protected Default_progress_event_bus progress_event_bus = new Default_progress_event_bus(this);

    public void progressSourceHelper(Default_progress_event_bus progressSource) {
        progress_event_bus = progressSource;
    }

    public Default_progress_event_bus progressSourceHelper() {
        return progress_event_bus;
    }

    @Override
    public int currentMaximum() {
        return progress_event_bus.currentMaximum();
    }

    @Override
    public int currentMinimum() {
        return progress_event_bus.currentMinimum();
    }

    @Override
    public int currentProgressValue() {
        return progress_event_bus.currentProgressValue();
    }

    @Override
    public void addProgressListener(Progress_event_listener listener) {
        progress_event_bus.addProgressListener(listener);
    }

    @Override
    public void removeProgressListener(Progress_event_listener listener) {
        progress_event_bus.removeProgressListener(listener);
    }

    /**
     * Replaceable through messageSourceHelper(bus), with the same effect on registered listeners
     * as for the progress bus.
     */
    protected Default_message_event_bus message_event_bus = new Default_message_event_bus(this);
    /**
     * Set by cancel().
     */
    private boolean cancelled;

    public Default_message_event_bus messageSourceHelper() {
        return message_event_bus;
    }

    public void messageSourceHelper(Default_message_event_bus messageSource) {
        this.message_event_bus = messageSource;
    }

    @Override
    public String getDescription() {
        return message_event_bus.getDescription();
    }

    @Override
    public void addMessageListener(Message_event_listener listener) {
        message_event_bus.addMessageListener(listener);
    }

    @Override
    public void removeMessageListener(Message_event_listener listener) {
        message_event_bus.removeMessageListener(listener);
    }

    /**
     * Turns the session's failure into the text stored on the source. SyncException codes select
     * fixed texts or keep the exception's own message, and authentication or I/O errors keep their
     * message. Any other error gives a generic text, or a cancel text when isSyncToBeCancelled()
     * reports true.
     */
    protected void updateErrorMessage(Sync_source sync_source, Exception e) {
        String tmpMsg = "";

        if (e instanceof SyncException) {
            // A SyncException whose code is not listed, including Cancel_exception, gets the
            // generic unknown-error text.
            switch (((SyncException) e).getStatusCode()) {
                case 402:
                    tmpMsg = "Ihre Lizenz erlaubt nicht ausreichend Vermittler.";
                    break;
                case 404:
                case 490:
                case 492:
                case 493:
                    tmpMsg = ((SyncException) e).getMessage();
                    break;
                case 491:
                    tmpMsg = "Lokale Daten m\u00fcssen gel\u00f6scht werden.";
                    break;
                case 494:
                    tmpMsg = "Maximale Anzahl an Ger\u00e4te \u00fcberschritten.";
                    break;
                default:
                    tmpMsg = "Ein unbekannter Fehler ist aufgetreten.";
                    break;
            }
        } else if (e instanceof AuthenticationException || e instanceof IOException)
            tmpMsg = e.getMessage();
        else if (isSyncToBeCancelled())
            tmpMsg = "Der Abgleich wurde abgebrochen.";
        else if (e != null)
            tmpMsg = "Ein unbekannter Fehler ist aufgetreten.";

        // Every non-empty text ends with a period. For example, "Verbindung fehlgeschlagen"
        // becomes "Verbindung fehlgeschlagen.", and a text already ending in "." is kept.
        if (!"".equals(tmpMsg) && !tmpMsg.endsWith(".")) {
            tmpMsg = tmpMsg + ".";
        }

        sync_source.setSyncErrorMsg(tmpMsg);
    }

    public String getAuthenticationType() {
        return authenticationType;
    }

    /**
     * Serialises the given items into one Sync element, grouped into Add, Replace and Delete by
     * state. The element is prefixed by the pending status answers, which are drained from the
     * queue. One client item event fires per item, and an empty iterable gives a Sync element with
     * no commands.
     */
    private String prepareSyncTag(Iterable<? extends Sync_item> items, Sync_source sync_source) {
        SyncItemEvent.SyncItemEventAction syncItemEventAction = null;

        StringBuilder deleteBuffer = new StringBuilder();
        StringBuilder replaceBuffer = new StringBuilder();
        StringBuilder addBuffer = new StringBuilder();

        StringBuilder delete = new StringBuilder();
        StringBuilder replace = new StringBuilder();
        StringBuilder add = new StringBuilder();

        // Items of the same state keep their relative order inside their command.
        for (Sync_item sync_item : items) {

            switch (sync_item.state()) {
                case INSERTED:
                    addBuffer.append("<Item>");
                    addBuffer.append("<Source><LocURI>").append(Entities.XML.escape(sync_item.key())).append("</LocURI></Source>");
                    // Key, content, hash, description and context strings are XML-escaped.
                    // line_num is appended as is.
                    addBuffer.append("<Data>").append(Entities.XML.escape(sync_item.content())).append("</Data>");
                    addBuffer.append("<Hash>").append(Entities.XML.escape(sync_item.getHash())).append("</Hash>");
                    addBuffer.append("<Meta>");
                    addBuffer.append("<Description>").append(Entities.XML.escape(sync_item.getDescription())).append("</Description>");
                    if (sync_item.getContext() != null) {
                        addBuffer.append("<Context>");
                        addBuffer.append("<description>").append(Entities.XML.escape(sync_item.getContext().description())).append("</description>");
                        addBuffer.append("<path_to_file>").append(Entities.XML.escape(sync_item.getContext().path_to_file())).append("</path_to_file>");
                        addBuffer.append("<line_num>").append(sync_item.getContext().line_num()).append("</line_num>");
                        addBuffer.append("</Context>");
                    }
                    addBuffer.append("</Meta>");
                    addBuffer.append("</Item>");
                    syncItemEventAction = SyncItemEvent.SyncItemEventAction.ITEM_ADDED_BY_CLIENT;
                    break;

                case UPDATED:
                    replaceBuffer.append("<Item>");
                    replaceBuffer.append("<Source><LocURI>").append(Entities.XML.escape(sync_item.key())).append("</LocURI></Source>");
                    replaceBuffer.append("<Data>").append(Entities.XML.escape(sync_item.content())).append("</Data>");

                    replaceBuffer.append("<Hash>").append(Entities.XML.escape(sync_item.getHash())).append("</Hash>");

                    replaceBuffer.append("<Meta>");
                    replaceBuffer.append("<Description>").append(Entities.XML.escape(sync_item.getDescription())).append("</Description>");
                    if (sync_item.getContext() != null) {
                        replaceBuffer.append("<Context>");
                        replaceBuffer.append("<description>").append(Entities.XML.escape(sync_item.getContext().description())).append("</description>");
                        replaceBuffer.append("<path_to_file>").append(Entities.XML.escape(sync_item.getContext().path_to_file())).append("</path_to_file>");
                        replaceBuffer.append("<line_num>").append(sync_item.getContext().line_num()).append("</line_num>");
                        replaceBuffer.append("</Context>");
                    }
                    replaceBuffer.append("</Meta>");
                    replaceBuffer.append("</Item>");
                    syncItemEventAction = SyncItemEvent.SyncItemEventAction.ITEM_UPDATED_BY_CLIENT;
                    break;

                // Deletes carry only the key and metadata, no Data or Hash.
                case DELETED:
                    deleteBuffer.append("<Item>");
                    deleteBuffer.append("<Source><LocURI>").append(Entities.XML.escape(sync_item.key())).append("</LocURI></Source>");
                    deleteBuffer.append("<Meta>");
                    deleteBuffer.append("<Description>").append(Entities.XML.escape(sync_item.getDescription())).append("</Description>");
                    if (sync_item.getContext() != null) {
                        deleteBuffer.append("<Context>");
                        deleteBuffer.append("<description>").append(Entities.XML.escape(sync_item.getContext().description())).append("</description>");
                        deleteBuffer.append("<path_to_file>").append(Entities.XML.escape(sync_item.getContext().path_to_file())).append("</path_to_file>");
                        deleteBuffer.append("<line_num>").append(sync_item.getContext().line_num()).append("</line_num>");
                        deleteBuffer.append("</Context>");
                    }
                    deleteBuffer.append("</Meta>");
                    deleteBuffer.append("</Item>");
                    syncItemEventAction = SyncItemEvent.SyncItemEventAction.ITEM_DELETED_BY_CLIENT;
                    break;
            }
            emgr.fireSyncItemEvent(emgr.createSyncItemEvent(syncItemEventAction, sync_item));
        }
        // All three commands share CmdID 4, inside a Sync element with CmdID 3.
        if (addBuffer.length() > 0) {
            add.append("<Add>");
            add.append("<CmdID>4</CmdID>");
            add.append(addBuffer);
            add.append("</Add>");
        }

        if (replaceBuffer.length() > 0) {
            replace.append("<Replace>");
            replace.append("<CmdID>4</CmdID>");
            replace.append(replaceBuffer);
            replace.append("</Replace>");
        }

        if (deleteBuffer.length() > 0) {
            delete.append("<Delete>");
            delete.append("<CmdID>4</CmdID>");
            delete.append(deleteBuffer);
            delete.append("</Delete>");
        }

        // Commands appear in a fixed order: Add, Replace, Delete. Target and Source both use the
        // local source URI, and the source's custom information comes right after the opening tag.
        return create_status_tags() + "<Sync>" + sync_source.getCustomInformation() + "<CmdID>3</CmdID><Target><LocURI>" + sync_source.getSourceURI() + "</LocURI></Target><Source><LocURI>" + sync_source.getSourceURI() + "</LocURI></Source>" + add + replace + delete + "</Sync>";
    }

    /**
     * Joins the queued status fragments, each followed by a newline, and empties the queue. A
     * second call before new statuses are queued returns an empty string.
     */
    protected String create_status_tags() {
        StringBuilder res = new StringBuilder();
        for (String status_command : status_commands) {
            res.append(status_command).append("\n");
        }
        status_commands.clear();
        return res.toString();
    }

    /**
     * Returns false here, so the cancel checks in the phases only act when a subclass overrides
     * this.
     */
    protected boolean isSyncToBeCancelled() {
        return false;
    }

    /**
     * Thrown by cancelSync(). As a SyncException it ends up in sync()'s SyncException handler like
     * any other sync failure.
     */
    private static class Cancel_exception extends SyncException {
        private Cancel_exception() {
            super("cancel");
        }
    }

    /**
     * Never returns normally; callers' return statements after it are reached only if an override
     * does not throw.
     */
    protected void cancelSync() throws Cancel_exception {
        throw new Cancel_exception();
    }

    /**
     * Looks up the alert code the server sent for this source's URI in the last initialisation
     * reply.
     */
    private SyncMLProtocol.AlertCode getServerAlert(Sync_source mapping_source) {
        return SyncMLProtocol.AlertCode.intToAlertCode(serverAlerts.get(mapping_source.getSourceURI()));
    }

    private String sendAlertMessage(String mapping_alert) throws IOException {
        return message(mapping_alert);
    }

    private String synchronizeModifications(String msg) throws IOException {
        return message(msg);
    }

    /**
     * Returns the code of the last Status in the reply, or 500 when there is none. For example,
     * statuses 200 then 201 give 201. An empty or "500" code in any status throws at once.
     */
    private int process_status(Sync_source sync_source, String msg) throws SyncException {
        int ret = 500;

        List<String> statusXml = SyncUtils.getXMLTagList("SyncML/SyncBody/Status", msg);
        for (String xmlTag : statusXml) {
            SyncUtils.getXMLTagValue(xmlTag, "Cmd");
            String returnCode = SyncUtils.getXMLTagValue(xmlTag, "Data");

            switch (returnCode) {
                case "":
                case "500":
                    throw new SyncException(500, "command failed");
                default:
                    ret = Integer.valueOf(returnCode);
            }
        }
        return ret;
    }

    /**
     * For every Status in the reply, fires the end-of-send event for Replace, Add or Delete
     * statuses with the code and source ref. It also marks that ref as last synced under the
     * current server mode. Every Status, including ones for other commands, advances the last
     * anchor.
     */
    private void process_mod_status(Sync_source sync_source, String msg) {
        List<String> statusXml = SyncUtils.getXMLTagList("SyncML/SyncBody/Status", msg);
        for (String xmlTag : statusXml) {
            String command = SyncUtils.getXMLTagValue(xmlTag, "Cmd");
            String sourceRef = SyncUtils.getXMLTagValue(xmlTag, "SourceRef");
            // Data must be numeric for every Status here, or Integer.valueOf throws
            // NumberFormatException.
            int returnCode = Integer.valueOf(SyncUtils.getXMLTagValue(xmlTag, "Data"));
            switch (command) {
                case "Replace":
                    event_manager().fire_end_send(sourceRef, returnCode, Sync_item.SyncItemState.UPDATED);
                    break;
                case "Add":
                    event_manager().fire_end_send(sourceRef, returnCode, Sync_item.SyncItemState.INSERTED);
                    break;
                case "Delete":
                    event_manager().fire_end_send(sourceRef, returnCode, Sync_item.SyncItemState.DELETED);
                    break;
            }

            sync_source.setLastSynced(sourceRef, getServerAlert(sync_source));

            //if success store next anchor
            sync_source.lastAnchor(sync_source.nextAnchor());
        }
    }

    public void setAuthenticationType(String authenticationType) {
        this.authenticationType = authenticationType;
    }

    /**
     * Returns a fixed path whatever setTargetLocalURI stored; the mapping phase uses it as target
     * and recipient.
     */
    @Deprecated
    public String getTargetLocalURI() {
        return "./ima/documents";
    }

    @Deprecated
    public void setTargetLocalURI(String targetLocalURI) {
        this.targetLocalURI = targetLocalURI;
    }

    /**
     * Requires setDeviceId first. The id sent is "IMA", "IBS" and the stored id joined by "-".
     */
    @Deprecated
    public String getDeviceId() throws SyncException {
        if (deviceId == null)
            throw new SyncException("No DeviceID available!");
        else
            return galteza.text.StringBuilder.separator("-").omitRecurringSeparators().join("IMA", "IBS", deviceId);
    } // getDeviceId

    @Deprecated
    public void setDeviceId(String deviceId) {
        this.deviceId = deviceId;
    }

    /**
     * Cancels the transport first so a running request is interrupted, then sets the flag.
     */
    public void cancel() {
        transport().cancel();
        cancelled = true;
    }

    @Deprecated
    public Sync_event_mgr event_manager() {
        return emgr;
    }

    /**
     * Called from the emgr field initialiser, so an override runs during construction of this
     * object, before any subclass constructor body.
     */
    protected Sync_event_mgr create_sync_event_mgr() {
        return new Sync_event_mgr(this);
    }

    /**
     * Builds a new list of the registered messaging handlers that are Sync_mgr instances, in
     * registration order.
     */
    @Deprecated
    public static List<Sync_mgr> getSyncManagers() {
        List<Sync_mgr> list = new ArrayList<>();
        for (Messaging_handler_base m : getManagers())
            if (m instanceof Sync_mgr)
                list.add((Sync_mgr) m);
        return list;
    }

    /**
     * A non-blank /error/message in the reply becomes a SyncException with that text, trimmed. A
     * missing tag counts as empty.
     */
    private void evalError(String result) throws SyncException {
        String msg = Strings.nullToEmpty(SyncUtils.getXMLTagValue(result, "/error/message")).trim();
        if (!msg.isEmpty()) {
            throw new SyncException(msg);
        }
    }

    /**
     * Builds the Alert command for the given mode with the source's anchors, copying both anchors
     * into the report when one exists. It also queues a matching 200 Status for the Alert. Last
     * and Next appear only when present, while the Anchor element itself is always written.
     */
    protected String create_alert(SyncMLProtocol.AlertCode mode, Sync_source sync_source) {
        String target_uri = sync_source.getSourceURI();
        StringBuilder sb = new StringBuilder();
        if (sync_report != null) {
            sync_report.nextAnchor(sync_source.nextAnchor());
            sync_report.lastAnchor(sync_source.lastAnchor());
        }

        sb.append("<Alert>");
        sb.append("<CmdID>1</CmdID>");
        sb.append("<Data>").append(mode).append("</Data>");
        sb.append("<Item>");
        sb.append("<Target><LocURI>").append(target_uri).append("</LocURI></Target>");
        sb.append("<Source><LocURI>").append(target_uri).append("</LocURI></Source>");
        sb.append("<Meta>");
        // We always have to send anchors
        sb.append("<Anchor xmlns=\"syncml:metinf\">");
        Optional<Long> last = sync_source.lastAnchor();
        Optional<Long> next = sync_source.nextAnchor();
        if (last.isPresent())
            sb.append("<Last>").append(last.get()).append("</Last>");
        if (next.isPresent())
            sb.append("<Next>").append(next.get()).append("</Next>");
        sb.append("</Anchor>");
        sb.append("</Meta>");
        sb.append("</Item>");
        sb.append("</Alert>");

        // References message 1 and command 1 and carries the next anchor, or an empty Next when
        // absent.
        String res = "<Status><CmdID>2</CmdID><MsgRef>1</MsgRef><CmdRef>1</CmdRef><Cmd>Alert</Cmd><TargetRef>" + sync_source.getSourceURI() + "</TargetRef><SourceRef>" + sync_source.getSourceURI() + "</SourceRef><Data>200</Data><Item><Data><Anchor xmlns=\"syncml:metinf\"><Next>" + next.map(String::valueOf).orElse("") + "</Next></Anchor></Data></Item></Status>";
        status_commands.add(res);
        return sb.toString();
    }

    /**
     * Gives the empty string for negative values: -1 gives "" and 5 gives "5".
     */
    private String negativeToEmpty(long millis) {
        return millis < 0 ? "" : String.valueOf(millis);
    }

    /**
     * Scans the reply's Status elements for the first one whose Cmd equals command, then returns
     * or throws based on its Data. When no Status matches, it returns normally.
     */
    protected void checkStatus(String targetLocUri, String msg, String command) throws SyncException, AuthenticationException, TokenRequestException {

        List<String> statusXml = SyncUtils.getXMLTagList("SyncML/SyncBody/Status", msg);
        for (String xmlTag : statusXml) {
            String commandName = SyncUtils.getXMLTagValue(xmlTag, "Cmd");
            if (commandName.equals(command)) {

                String returnCode = SyncUtils.getXMLTagValue(xmlTag, "Data");
                String dataExt = SyncUtils.getXMLTagValue(xmlTag, "DataExt");

                switch (returnCode) {
                    case "TOKEN_EMPTY":
                        //no break
                    case "TOKEN_EXPIRED":
                        //no break
                    case "TOKEN_INVALID":
                        // Token problems are signalled before numeric parsing; sync() catches
                        // them, clears the token and starts over.
                        throw new TokenRequestException("New token needed", returnCode);
                    default:
                }
                // Any other non-numeric Data throws NumberFormatException here.
                int ret = Integer.parseInt(returnCode);
                switch (ret) {
                    case 200:
                    case 508:
                        return;
                    case 212:
                        // With token authentication and a DataExt present, the stored token keeps
                        // its identifier but takes the date decoded from DataExt.
                        if ("token".equals(getAuthenticationType()) && !Strings.isEmpty(dataExt)) {
                            try {
                                Token token = getConfiguration().getToken();
                                if (token != null) {
                                    token = new Token(token.getIdentifier(), Token.decodeDate(dataExt));
                                    getConfiguration().setToken(token);
                                }
                            } catch (Exception e) {
                                //in case of an exception, ignore the un-persisted new token date
                            }
                        }
                        return;
                    // Both codes give the same credentials message.
                    case 401:
                        //no break
                    case 407:
                        throw new AuthenticationException("Bitte \u00fcberpr\u00fcfen Sie Benutzername und Passwort.");
                    case 402:
                        throw new Syncml_payment_required_exception(dataExt);
                    case 404:
                        throw new SyncException(404, "Die angegebene SyncSource ist auf dem Server nicht verf\u00fcgbar!");
                    case 490:
                        throw new SyncException(490, "Vor dem Datenabgleich m\u00fcssen Sie Ihre Software erst auf Version " + dataExt + " oder h\u00f6her aktualisieren!");
                    case 491:
                        throw new SyncException(491, "Die Synchronisation erfordert das L\u00f6schen der lokalen Daten, da der lokale Vermittler nicht mit dem im Web ausgew\u00e4hlten Vermittler \u00fcbereinstimmt. Durch diese Aktion werden die lokalen Daten durch die auf dem Server vollst\u00e4ndig ersetzt.");
                    case 492:
                        throw new SyncException(492, "Bitte \u00fcberpr\u00fcfen Sie den Synchronisations-Schl\u00fcssel!");
                    case 493:
                        throw new SyncException(493, "Die Synchronisation kann im Moment nich durchgef\u00fchrt werden, da gerade ein anderes Ger\u00e4t seine Daten vollst\u00e4ndig abgleicht. Bitte versuchen Sie es in ein paar Minuten nochmal!");
                    case 494:
                        throw new SyncException(494, "Maximale Anzahl von Ger\u00e4ten \u00fcberschritten!\n"
                                + "Vor der Synchronisation m\u00fcssen Sie entweder Ger\u00e4te deaktivieren bzw. l\u00f6schen oder eine weitere Lizenz erwerben. \n"
                                + "Besuchen Sie dazu: <a href=\"https://portal.example/sync.holder.devices.html\">IMASync-Ger\u00e4teverwaltung</a>", dataExt);
                    default:
                        throw new SyncException(ret);
                }
            }
        }
    }

    // Es kann sein, dass mehrere Alerts auf mehreren sync_targets gleichzeitig angefragt werden
    private void checkServerAlerts(String msg) {
        // Only the alerts of the current reply count. Entries from a previous session are dropped.
        serverAlerts.clear();
        int status;

        List<String> alertXml = SyncUtils.getXMLTagList("SyncML/SyncBody/Alert", msg);
        for (String xmlTag : alertXml) {

            String data = SyncUtils.getXMLTagValue(xmlTag, "Data");
            String item = SyncUtils.getXMLTagValue(xmlTag, "Item");

            String locUri = "";
            List<String> targetXml = SyncUtils.getXMLTagList("Target", item);
            // If an Item has several Target elements, the last LocURI wins; with none, the alert
            // is stored under the empty string.
            for (String target : targetXml) {
                locUri = SyncUtils.getXMLTagValue(target, "LocURI");
            }

            // Data must be numeric. A second alert for the same URI overwrites the first.
            status = Integer.valueOf(data);
            serverAlerts.put(locUri, status);
        }
    }

    /**
     * Chooses the items to send from the server's alert code for this source. SLOW_SYNC and
     * REFRESH_SYNC_FROM_CLIENT throw UnsupportedOperationException, and every other code sends
     * only the changed items.
     */
    protected Iterable<? extends Sync_item> local_modifications(Sync_source mapping_source) {
        String sourceTarget = mapping_source.getSourceURI();
        SyncMLProtocol.AlertCode alertCode = SyncMLProtocol.AlertCode
                .intToAlertCode(serverAlerts.get(sourceTarget));

        switch (alertCode) {
            case SLOW_SYNC:
            case REFRESH_SYNC_FROM_CLIENT:
                throw new UnsupportedOperationException("not implemented yet ^^");
            default:
                return fastSyncItems(mapping_source);
        }
    }

    /**
     * Concatenates new, updated and deleted items in that order, which is the send order in
     * send_modifications.
     */
    protected Iterable<? extends Sync_item> fastSyncItems(Sync_source mapping_source) {
        return AbstractIterable.concatenated(mapping_source.newClientItems(),
                mapping_source.updatedClientItems(), mapping_source.deletedClientItems());
    }

    /**
     * Number of the next outgoing message. It starts at 2 and is advanced by each message built
     * after the initialisation message.
     */
    protected int msgId = 2;

    @Deprecated
    protected String getAddMetaData(Sync_source mapping_source) throws IOException {
        return mapping_source.getAddMetaData();
    }

    @Deprecated
    private String syncModeName(SyncMLProtocol.AlertCode targetMode) {
        return targetMode.asCaption();
    }

    /**
     * Filters applied to each partition in send_modifications.
     */
    private final List<Sync_item_filter> sync_item_filters = new ArrayList<>();


    /**
     * Returns the live list, so changes through it affect later sends.
     */
    public List<Sync_item_filter> sync_item_filters() {
        return sync_item_filters;
    }

    public void add_sync_item_filter(Sync_item_filter filter) {
        sync_item_filters.add(filter);
    }

    /**
     * Wraps whatever the source supplies in a Get command, or returns an empty string when the
     * source supplies nothing.
     */
    protected String createGet(Sync_source sync_source) {
        StringBuilder result = new StringBuilder();
        StringBuilder get = new StringBuilder();

        get.append(sync_source.createGet());  // die items des sources
        if (get.length() > 0) {
            result.append("<Get>");
            result.append("<CmdID>12345</CmdID>");
            result.append(get);
            result.append("</Get>");
        }
        return result.toString();
    }

    /**
     * Builds the device-info Put from the application's vendor, version and database versions and
     * the local host name.
     */
    protected String createPut() {

        Application_advisor application_advisor = Application.app_advisor();
        StringBuilder result = new StringBuilder();
        String hostname = "";
        try {
            // A failed host name lookup is only logged, and DevId is sent empty.
            hostname = InetAddress.getLocalHost().getHostName();
        } catch (UnknownHostException e) {
            Assert.debug(e);
        }

        result.append("<Put>");
        result.append("<CmdID>2</CmdID>");
        result.append("<Meta><Type xmlns=\"syncml:metinf\">application/vnd.syncml-devinf+xml</Type></Meta>");
        result.append("<Item>");
        result.append("<Source><LocURI>./devinf10</LocURI></Source>");
        result.append("<Data>");
        result.append("<DevInf xmlns=\"syncml:devinf\">");
        result.append("<Man>").append("Example Software GmbH").append("</Man>");
        result.append("<Mod>IMA-").append(Application.getInstance().getVendor()).append("</Mod>");
        result.append("<SwV>").append(application_advisor.getVersion().version_string()).append("</SwV>");
        result.append("<DbVv>").append(application_advisor.getDBVendorVersion()).append("</DbVv>");
        result.append("<DbV>").append(application_advisor.getDBVersion()).append("</DbV>");
        result.append("<DevId>").append(hostname).append("</DevId>");
        result.append("</DevInf>");
        result.append("</Data>");
        result.append("</Item>");
        result.append("</Put>");

        return result.toString();
    }

    /**
     * Hands each Item of the reply's Results element to the source's listener as an INSERTED item.
     * Nothing is stored here, and a reply without Results does nothing.
     */
    protected void processGetResults(Sync_source sync_source, String msg) throws SyncException {
        String payload = SyncUtils.getXMLTagValue(msg, "SyncML/SyncBody/Results");
        if (payload != null) {
            String sourceLocUri = SyncUtils.getXMLTagValue(payload, "SourceRef/LocURI");

            List<String> itemXml = SyncUtils.getXMLTagList("Item", payload);
            Sync_item syncItem;
            String targetLocUri;
            String content;

            for (String xmlTag : itemXml) {
                targetLocUri = SyncUtils.getXMLTagValue(xmlTag, "Source/LocURI");//SyncML/SyncBody/Results/Item[]/Source/LocURI
                content = SyncUtils.getXMLTagValue(xmlTag, "Data");
                // The Results' SourceRef LocURI and each Item's Source LocURI go into the item
                // along with its Data.
                syncItem = new Sync_item(sourceLocUri, targetLocUri, null, content, Sync_item.SyncItemState.INSERTED, "", null);
                sync_source.getListener().receivingSyncItem(syncItem);

            }
        }
    } //processGetResults

    private String targetLocalURI = null;

    /**
     * Stays null until setDeviceId is called; getDeviceId throws while it is null.
     */
    private String deviceId = null;

    /**
     * Created during field initialisation through create_sync_event_mgr(). event_manager() and the
     * emgr calls in this class use this same instance.
     */
    @Deprecated
    private final Sync_event_mgr emgr = create_sync_event_mgr();


}
