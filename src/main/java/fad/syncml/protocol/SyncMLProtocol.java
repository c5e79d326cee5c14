package fad.syncml.protocol;

import fusion.lang.Assert;

import java.util.EnumSet;
import java.util.HashMap;
import java.util.Map;

/**
 * Contains enums which define the SyncML Meta Protocol.
 */
public class SyncMLProtocol {
    /** Steps of a SyncML session. */
    public enum SyncPhase {
        SERVER_ALERT_PHASE, INITIALISATION_PHASE, DATA_EXCHANGE_PHASE, COMPLETION_PHASE
    }

    /**
     * Each constant carries the exact, case-sensitive element name used in the XML document.
     */
    public enum MessageContainerElement {
        SYNCML("SyncML"),
        SYNCHDR("SyncHdr"),
        SYNCBODY("SyncBody");
        
        private final String tagName;
        MessageContainerElement(String tagName) {
            this.tagName = tagName;
        }
        
        /** @return this.tagName = name of the tag in the xml document */
        public String tagName() {
            return this.tagName;
        }
    }
    
    /**
     * Tag names of elements that represent SyncML commands which manipulate data
     *
     * @see fad.syncml.protocol.SyncMLProtocol.CommonElement for additional used
     *      elements of the syncml protocol.
     * @see fad.syncml.protocol.SyncMLProtocol.MessageContainerElement for top-level syncml message elements
     */
    public enum DataCommandElement {
        ADD("Add"), GET("Get"), PUT("Put"), DELETE("Delete"), REPLACE("Replace"), COPY(
                "Copy"), MAP("Map"), MAP_ITEM("MapItem");

        private final String tagName;

        DataCommandElement(String tagName) {
            this.tagName = tagName;
        }

        public String tagName() {
            return this.tagName;
        }

    }
    
    /**
     * Tag names of elements that are used in various contexts of the syncml protocol.
     */
    public enum CommonElement {
        CMD("Cmd"),
        CMDID("CmdID"),
        CMDREF("CmdRef"),
        CRED("Cred"),
        FINAL("Final"),
        LANG("Lang"),
        LOCNAME("LocName"),
        LOCURI("LocURI"),
        MOREDATA("MoreData"),
        MSGID("MsgID"),
        MSGREF("MsgRef"),
        NORESP("NoResp"),
        NORESULTS("NoResults"),
        NUMBEROFCHANGES("NumberOfChanges"),
        RESPURI("RespURI"),
        SESSIONID("SessionID"),
        SOURCE("Source"),
        SOURCEREF("SourceRef"),
        TARGET("Target"),
        TARGETREF("TargetRef");
        private final String tagName;
        CommonElement(String tagName) {
            this.tagName = tagName;
        }
        public String tagName() {
            return this.tagName;
        }
        /**
         * Builds the self-closing empty-element form of the tag, e.g. FINAL gives "<Final/>"; it
         * never yields an end tag such as "</Final>".
         */
        public String closingXmlTag() {
            return "<"+this.tagName()+"/>";
        }
    }
  
  /**
   * Types of Anchor alerts
   */
  public enum AlertCode {
      /**
       * Parsing goes through the numeric value, not declaration order or ordinal; 204 is declared
       * before 203.
       */
      NONE(1),
      TWO_WAY_SYNC(200), 
      SLOW_SYNC(201),
      ONE_WAY_SYNC_FROM_CLIENT(202), 
      ONE_WAY_SYNC_FROM_SERVER(204),
      REFRESH_SYNC_FROM_CLIENT(203),
      REFRESH_SYNC_FROM_SERVER(205),
      TWO_WAY_SYNC_BY_SERVER(206),
      @Deprecated EVVEMEX_SLOW_SYNC(250);

      
      /**
       * Built once from asInt(). Every code must be unique, or a later constant silently replaces
       * an earlier one in this map.
       */
      private static final Map<Integer, AlertCode> lookup = new HashMap<Integer, AlertCode>();
      
      static {
          for (AlertCode s : EnumSet.allOf(AlertCode.class))
              lookup.put(s.asInt(), s);
      }
      
      private final int alertCode;
      
      /**
       * @return the corresponding alert code to the given int.
       * @throws RuntimeException if no such alert type exists. 
       */
      public static AlertCode intToAlertCode(int alertCodeAsInt) {
          // An unregistered number such as 207 finds no entry, and checkNotNull turns that null
          // into the RuntimeException instead of returning null.
          return Assert.checkNotNull(lookup.get(alertCodeAsInt));
      }
      
      private AlertCode(final int alertCode) {
          this.alertCode = alertCode;
      }

      public Integer asInt() {
        return alertCode;
      }
      
      /** @return The integer value of this enum item as a String with its default caption. */
      public String toString() {
          return Integer.toString(this.alertCode);
      }
      
      /** @return The integer value of this enum item as a String, new custom caption can be added */
      public String asCaption() {
          return this.toString();
      }
  }

  /**
   * Authentication types
   */
  public enum Authentication {
      AUTH_TYPE_MD5, AUTH_TYPE_BASIC, AUTH_TYPE_HMAC, AUTH_NONE
  }

}
