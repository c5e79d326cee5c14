package fad.token;

import fad.app.impl.Application;
import fad.messaging.IMA_msg_handler;
import fad.messaging.config.MessagingConfiguration;
import fad.messaging.sync.ISynchronizeManager;
import fad.util.SystemUtil;

import fusion.lang.Objects;
import fusion.lang.Strings;

import java.io.IOException;
import java.text.MessageFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathExpressionException;

import net.sf.saxon.om.NodeInfo;
import net.sf.saxon.tree.tiny.TinyElementImpl;
import net.sf.saxon.type.Type;

import ixrerix.Entities;
import ixrerix.XML_node;
import ixrerix.Xml;
import ixrerix.XmlDocument;
import ixrerix.saxon.Tiny_node;

/**
 * Klasse zum Abragen von IMA-Token vom IMA-Token Server.
 */
public final class TokenManager 
{
  /**
   * These are the prefixes used in the nsQuery expressions below. A prefix used in an XPath must
   * be registered here, or evaluation fails.
   */
  public static final Map<String, String> NAMESPACES = new HashMap<String, String>();
  
  static {
    NAMESPACES.put("soapenv", "http://schemas.xmlsoap.org/soap/envelope/");
    NAMESPACES.put("wst", "http://schemas.xmlsoap.org/ws/2005/02/trust");
    NAMESPACES.put("exslt", "http://exslt.org/common");
    NAMESPACES.put("wsu", "http://docs.oasis-open.org/wss/2004/01/oasis-200401-wss-wssecurity-utility-1.0.xsd");
    NAMESPACES.put("wsc", "http://schemas.xmlsoap.org/ws/2005/02/sc");
    NAMESPACES.put("allgemein", "http://www.bipro.net/namespace/allgemein");
    NAMESPACES.put("wsse", "http://docs.oasis-open.org/wss/2004/01/oasis-200401-wss-wssecurity-secext-1.0.xsd");
  }
  
  public static final String msg_user_not_found = "Der Benutzer konnte nicht gefunden werden.";
  
  public static final String msg_wrong_password = "Das Passwort ist falsch.";
  
  private final MessagingConfiguration configuration;
  
  /**
   * Erzeugt einen Token-Manager fuer eine Konfiguration.
   * 
   * @param configuration
   *          Die Konfiguration in der das Token gespeichert wird.
   */
  public TokenManager(MessagingConfiguration configuration) {
    this.configuration = configuration; 
  }
  
  /**
   * Liefert ein Token fuer die Standardanwendung. Gibt es in der Konfiguration noch
   * keinen Token wird vom Server ein Token abgeragt.
   * 
   * @return Ein Token.
   * @throws IOException
   *           Wenn beim Zugriff ein Fehler auftritt.
   */
  public Token getToken() throws IOException {
    try {
      // The cached token is reused until it expires. Only then is a new one requested and stored.
      final Token token = configuration.getToken();
      if (token == null || !token.isValid()) {
        final Token t = requestNewToken(configuration.getUser(),
                                        configuration.getPassword(),
                                        configuration.getTokenType());
        configuration.setToken(t);
        return t;
      } 
      return token;
    } catch(IOException e) {
      // Only a localized TokenRequestException passes through unchanged. Network errors and
      // unlocalized format errors get the generic login message, with the original kept as cause.
      if (!(e instanceof TokenRequestException) || !((TokenRequestException) e).isLocalized() ) {
        throw new IOException("Anmeldung fehlgeschlagen. Überprüfen Sie Ihre Einstellungen.", e);
      } else {
        throw e;
      }
    }
  }
  
  /**
   * Liefert ein Token fuer die angegebene Anwendung.
   * 
   * @param user Der Benutzername.
   * @param password Das Passwort.
   * @return Ein Token.
   * @throws IOException Wenn beim Zugriff ein Fehler auftritt.
   */
  public Token getToken(String user, String password) throws IOException {
    // A still valid cached token is returned whatever credentials are passed. The given user and
    // password are used only when a new token is needed.
    try {
      final Token token = configuration.getToken();
      if (token == null || !token.isValid()) {
        final Token t = requestNewToken(user,
                                        password,
                                        configuration.getTokenType());
        configuration.setToken(t);
        return t;
      } 
      return token; 
    } catch(IOException e) {
      if (!(e instanceof TokenRequestException) || !((TokenRequestException) e).isLocalized() ) {
        throw new IOException("Anmeldung fehlgeschlagen. Überprüfen Sie Ihre Einstellungen.", e);
      } else {
        throw e;
      }
    }
  }
  
  /**
   * Fordert einen neuen Token beim IMA-Server an.
   * 
   * @param user Der Benutzername an der IMA.
   * @param password Das Benutzerpasswort an der IMA.
   * @param tokenType Der Typ des Tokens.
   * @return Der Token.
   * @throws IOException Wenn eine IO-Fehler auftritt.
   */
  private Token requestNewToken(String user, String password, String tokenType) throws IOException {
    // The fault check must run first. A SOAP fault then yields its own message instead of "Invalid
    // result from server".
    XmlDocument xml = requestServer(user, password, tokenType);
    evalErrorResult(xml);
    return evalSuccessResult(xml);
  }
  
  /**
   * Kommuniziert mit dem IMA-Token Server und laed den Token herunter.
   * 
   * @param user Der Benutzername an der IMA.
   * @param password Das Benutzerpasswort an der IMA.
   * @param tokenType Der Typ des Tokens.
   * @return Das XML-Dokument des Servers.
   * @throws IOException Wenn beim Download ein Fehler auftritt.
   */
  private XmlDocument requestServer(String user, String password, String tokenType) throws IOException {
    // These checks throw localized errors before any request is sent, so the text reaches the
    // login form.
    if (Strings.isEmpty(user)) {
      throw new TokenRequestException("Bitte geben Sie einen Benutzernamen ein.", true);
    } else if (Strings.isEmpty(password)) {
      throw new TokenRequestException("Bitte geben Sie ein Passwort ein.", true);
    } else if(Strings.isEmpty(tokenType)) {
      throw new TokenRequestException("Bitte geben Sie einen Typ an.", true);
    }
    
    // This joins "IMA", the vendor and the device id with "-". It fills placeholder {2} of the
    // request template.
    final String secret = galteza.text.StringBuilder.separator("-").omitRecurringSeparators().join("IMA",
                                                                                      Application.getInstance().getVendor(),
                                                                                      ISynchronizeManager.deviceId);
    
    String requestMsg = SystemUtil.getResourceAsString(TokenManager.class, "request_token.xml");
    // The template placeholders are {0} user, {1} password, {2} secret and {3} token type. Only
    // user and password are XML-escaped. Single quotes in the template are quote characters to
    // MessageFormat.
    requestMsg = MessageFormat.format(requestMsg, Entities.XML.escape(user), Entities.XML.escape(password), secret, tokenType);
    
    final IMA_msg_handler handler = (IMA_msg_handler) Objects.cast(Application.getInstance().getBean("tokenServerMessageHandler"));
    handler.transport().reset();
    final String io_soapMsg = handler.message(requestMsg);
    
    return Xml.load(io_soapMsg, Xml.DocumentType.TINY_TREE);
  }
  
  /**
   * Wertet eine Fehlerantwort des IMA-Servers aus.
   * 
   * @param xml Das Antwort-XML.
   * @throws IOException Wenn die Antwort einen Fehler enthaelt.
   */
  private void evalErrorResult(XmlDocument xml) throws IOException {
    final XML_node fault = nsQuery(xml, "/soapenv:Envelope/soapenv:Body/soapenv:Fault");
    if (fault != null) {
      String faultstring = fault.xpath_text("faultstring");
      String faultcode = fault.xpath_text("faultcode");
      
      // Only these two codes are replaced by fixed German texts. Any other code keeps the server's
      // faultstring.
      switch(faultcode) {
        case "INVALID_USER":
          faultstring = msg_user_not_found;
          break;
        case "INVALID_PASSWORD":
          faultstring = msg_wrong_password;
          break;
      }
      
      // Every fault becomes a localized error, so the server's text is shown to the user as it is.
      throw new TokenRequestException(faultstring, true);
    }
  }
  
  /**
   * Wertet eine erfolgreiche Antwort des IMA-Servers aus.
   * 
   * @param xml Das Antwort-XML.
   * @return Der erzeugte Token.
   * @throws IOException Wenn die Antwort ein fehlerhaftes Format hat.
   */
  private Token evalSuccessResult(XmlDocument xml) throws IOException {
    final XML_node wst_result = nsQuery(xml, "/soapenv:Envelope/soapenv:Body/wst:RequestSecurityTokenResponse");
    if (wst_result == null) {
      throw new TokenRequestException("Invalid result from server");
    }
      
    final XML_node id_node = nsQuery(wst_result, "wst:RequestedSecurityToken/wsc:SecurityContextToken/wsc:Identifier");
    final String id = id_node == null ? null : id_node.text();
    if (Strings.isEmpty(id)) {
      throw new TokenRequestException("Could not retrieve token from server. Invalid result?");
    }
      
    // Any failure, including a parse error, becomes an unlocalized error, which getToken turns
    // into the generic message. The Expires text must begin in Token's "yyyy-MM-dd HH:mm:ss"
    // pattern.
    try {
      final Date expirationDate = Token.decodeDate(nsQuery(wst_result, "wst:Lifetime/wsu:Expires").text());
      return new Token(id, expirationDate);
    } catch(Exception e) {
      throw new TokenRequestException("Could not retrieve token expiration date from server", e);
    }
  }
  
  /**
   * The node must be a Tiny_node. Returns null when nothing matches. XPath errors become
   * unchecked, since the expressions are constants. Element results are wrapped through the
   * element-specific overload.
   */
  private static XML_node nsQuery(XML_node node, String expr) {
    NodeInfo ni;
    try {
      ni = (NodeInfo) Xml.evalXPath(expr,
                                    ((Tiny_node) node).getNodeInfo(),
                                    XPathConstants.NODE,
                                    NAMESPACES);
    } catch (XPathExpressionException e) {
      throw new RuntimeException(e);
    }
    if (ni == null) return null;
    if (ni.getNodeKind() == Type.ELEMENT) {
      return Tiny_node.wrap((TinyElementImpl) ni);
    } else {
      return Tiny_node.wrap(ni);
    }
  }
}
