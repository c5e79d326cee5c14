/*
 * Holds a client-side entity id, kept both as the full "Entity/number" form and as the bare
 * number, and checks that the number part is numeric. It can be built from that full string, from
 * the number and entity name, or from an XML document. makeGlobalId turns it into a managed
 * document id for the global store.
 */
package ima.sync.adapter.soap;

import fad.messaging.sync.ISynchronizeManager;
import fad.util.StringUtil;

import fusion.lang.Strings;

import managed_data.Invalid_document_id_error;
import managed_data.Managed_document_id;

import ixrerix.XmlDocument;

public class ClientId {

  private String fullId;
  private String shortId;
  private String entityName;

  /**
   * Takes id in the form Entity/ID, eg. Person/000003
   */
  public ClientId(String id) {
    int index = id.indexOf('/');
    if (index == -1) {
      throw new RuntimeException(String.format("Supplied id (%s) does not contain '/'.", id));
    }
    fullId = id;
    // Splits at the first '/': "Person/000003" gives the entity "Person" and the short id
    // "000003". A null id fails with a NullPointerException at indexOf.
    shortId = id.substring(index + 1);
    entityName = id.substring(0, index);
    if (!Strings.isNumeric(shortId)) {
      throw new SoapException(SoapErrorTable.CODE_INVALID_PARAMETER, SoapErrorTable.getString(SoapErrorTable.MSG_INVALID_ID, shortId), "Id", shortId);
    }
  }

  /**
   * The full id is assembled here, so ("42", "Person") gives "Person/42". The numeric check runs
   * after the fields are set.
   */
  public ClientId(String id, String entityName) {
    if (id == null || entityName == null) {
      throw new IllegalArgumentException("At least on of the supplied parameters was null.");
    }
    this.fullId = entityName + "/" + id;
    this.shortId = id;
    this.entityName = entityName;
    if (!Strings.isNumeric(shortId)) {
      throw new SoapException(SoapErrorTable.CODE_INVALID_PARAMETER, SoapErrorTable.getString(SoapErrorTable.MSG_INVALID_ID, id), "Id", shortId);
    }
  }

  /**
   * The root element name becomes the entity name and the text of its Id child becomes the number;
   * an empty or absent Id is reported as a missing-id fault.
   */
  public static ClientId fromDocument(XmlDocument xmlDocument) {
    String entityName = xmlDocument.getRootElement().getName();
    String id = xmlDocument.xpath_text("/*/Id");
    if (Strings.isEmpty(id)) {
      throw new SoapException(SoapErrorTable.CODE_INVALID_PARAMETER, SoapErrorTable.getString(SoapErrorTable.MSG_MISSING_ID));
    }

    return new ClientId(id, entityName);
  }

  public String longVersion() {
    return fullId;
  }

  public String shortVersion() {
    return shortId;
  }

  public String getEntityName() {
    return entityName;
  }

  /**
   * Equality and hashing use the full string, so "Person/7" and "Person/007" are not equal even
   * though the numbers match.
   */
  public boolean equals(Object o) {
    return (o != null && o instanceof ClientId) && longVersion().equals(((ClientId) o).longVersion());
  }

  public int hashCode() {
    return longVersion().hashCode();
  }

  public Managed_document_id makeGlobalId(String entityBaseName) throws Invalid_document_id_error {
    String sid = shortId;
    String deviceId = getDeviceId();
    // Short ids are left-padded to six digits: "42" becomes "000042", giving
    // "/db/ima/<entityBaseName>/<device>+000042.xml". Longer ids are kept as they are.
    if (sid.length() < 6) {
      sid = StringUtil.repeat("0", 6 - sid.length()) + sid;
    }

    return Managed_document_id.get("/db/ima/" + entityBaseName + "/" + deviceId + "+" + sid + ".xml");
  }

  /**
   * When the TEST_RUNNER system property is "true", a fixed device id is returned instead of the
   * one held by ISynchronizeManager.
   */
  private static String getDeviceId() {
    if ("true".equals(System.getProperty("TEST_RUNNER"))) {
      return "11111";
    } else {
      try {
        return ISynchronizeManager.deviceId;
      } catch (Exception e) {
        throw new RuntimeException("Failed retrieving device id", e);
      }
    }
  }

}
