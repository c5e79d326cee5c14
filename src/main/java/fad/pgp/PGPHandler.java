package fad.pgp;

import fad.util.Assert;

import fusion.lang.Strings;

import java.io.IOException;

/**
 * Handler-Klasse fuer verschiedene PGP-Utils
 */
public class PGPHandler {
///////////////////////////////////////////////////////////////////
//  Attribute
//////////////////////////////////////////////////////////////////

  /** Index fuer GPG */
  public final static int GPG = 0;

  /** interne liste der verfuegbaren PGP-Utils */
  private IGPGUtil utils[] = { new NativeGPGUtil(), new GPGUtil()};

  /** Index des verwendeten Utils */
  private int usedUtil = 0;

  /** Standard-passPhrase */
  private String passPhrase = "";

  /** Standardwerte fuer die Schluesselerzeugung */
  private String realName;
  /**
   * Default e-mail for the generateKeys overloads without an eMail argument. realName has no
   * default, so generateKeys() passes null unless setRealName was called.
   */
  private String eMail = "keys@company.example";

///////////////////////////////////////////////////////////////////
  //  Methoden
  //////////////////////////////////////////////////////////////////

  /**
   * liefert den passPhrase wert
   *
   * @return passPhrase wert
   */
  public String getPassPhrase() {
    return passPhrase;
  }

  /**
   * setzt eine bestimmte passPhrase
   *
   * @param key passPhrase
   */
  public void setPassPhrase(String key) {
    // This value is used by every decrypt, sign and sign_and_encrypt overload that takes no pass
    // argument. It starts as an empty string.
    passPhrase = key;
  }

  /**
   * Erzeugen einer neuen Schluesselidentitaet mit dem gesetzten
   * realName und der gesetzten eMail
   *
   * @return schluessel
   * @throws IOException Id-Block nicht eingelesen
   * @throws PGP_error Fehler im Programm-Ablauf
   */
  public String[] generateKeys() throws IOException, PGP_error {
    return (generateKeys(getRealName(), getEMail()));
  }

  /**
   * kapselt einen <code>PGP_error</code> um das verschluesseln
   *
   * @param message eingabe
   * @param keys String fuer ein Stream-Objekt mit den KeyRings
   * @return verschluesselter Text
   * @throws IOException bei keine keys
   * @throws PGP_error Fehler beim Verschluesseln
   */
  public String encrypt(String message, String keys) throws IOException, PGP_error {
    // The receiver is a fixed name, not a caller argument.
    return (encrypt(message, keys, "IMAServer"));
  }

  /**
   * entschluesseln eines datenstroms aufgrund eines String mit den
   * PGP-Schl&uuml;sseln
   *
   * @param message Daten mit der Signatur inclusive
   * @param keys schl&uuml;sseldaten
   * @param sender String fuer den rechname des absenders dieser verschluesselten nachricht
   * @return PGP-dekodierter Datenstrom
   * @throws IOException bei keine keys
   * @throws PGP_error Fehler bei anderen PGP-Problemen
   */
  public String decrypt(String message, String keys, String sender)
    throws IOException, PGP_error {
    return (decrypt(message, keys, sender, passPhrase));
  }

  /**
   * verschluesseln von daten aufgrund eines String mit den PGP-Schluesseln
   *
   * @param message eingabe
   * @param keys String fuer ein Stream-Objekt mit den KeyRings
   * @param receiver der eigentliche Empfaenger der Nachrricht
   * @return verschluesselter Text
   * @throws IOException bei keine keys
   * @throws PGP_error Fehler beim Verschluesseln
   */
  public String encrypt(String message, String keys, String receiver) throws IOException, PGP_error {
    try {
      // A null keys throws a NullPointerException here, and the generic catch below turns it into
      // a PGP_error with the util's error text.
      if (keys.isEmpty())
        throw new PGP_error("Keine Schlüssel vorhanden.");

      // usedUtil is never changed in this class, so every call goes to the first entry of utils.
      String result = utils[usedUtil].encrypt(message, keys, receiver);

      // The error text is read right after the call, so the message reflects the util's state for
      // this request.
      String errorString = utils[usedUtil].getErrorString();
      if (result == null)
        throw new PGP_error(errorString);
      return result;
    } catch (PGP_error e) {
      // Rethrown unchanged so the generic catch below does not replace its message.
      throw e;
    } catch (Exception e) {
      String errorString = utils[usedUtil].getErrorString();
      throw new PGP_error(errorString, e);
    }
  }

  /**
   * kapselt einen <code>PGP_error</code> um das signieren und verschluesseln
   *
   * @param message eingabe
   * @param keys schluesseldaten
   * @param rcReceiver name des Sender
   * @param rcSender name des Sender
   * @return signierter Text
   * @throws IOException Id-Block nicht eingelesen
   * @throws PGP_error Fehler beim Signieren
   */
  public String sign_and_encrypt(String message, String keys, String rcReceiver,
                                 String rcSender
    ) throws IOException, PGP_error {
    // Argument order: the fixed name goes to receiver, rcReceiver goes to sender, and rcSender
    // goes to rcSenderName.
    return sign_and_encrypt(message, keys, "IMAServer", rcReceiver, rcSender, passPhrase);
  }

  /**
   * kapselt einen <code>PGP_error</code> um das signieren und verschluesseln
   *
   * @param message eingabe
   * @param keys schluesseldaten
   * @param sender name des Empfaengers
   * @param rcSender name des Sender
   * @param rcSenderName name des Sender
   * @return signierter Text
   * @throws IOException Id-Block nicht eingelesen
   * @throws PGP_error Fehler beim Signieren
   */
  public String sign_and_encrypt(String message, String keys, String sender, String rcSender, String rcSenderName)
    throws IOException, PGP_error {
    // Argument order: sender goes to receiver, rcSender goes to sender, and rcSenderName stays in
    // its own slot.
    return sign_and_encrypt(message, keys, sender, rcSender, rcSenderName, passPhrase);
  }

  /**
   * signieren von daten aufgrund eines String mit den PGP-Schluesseln und anschliessender Verschluesselung
   *
   * @param message eingabe
   * @param keys String fuer ein Stream-Objekt mit den KeyRings
   * @param receiver name des Empfaengers
   * @param sender name des Sender
   * @param rcSenderName name des Sender
   * @param pass der passPhrase
   * @return signierter Text
   * @throws IOException bei keine keys
   * @throws PGP_error Fehler beim Signieren
   */
  public String sign_and_encrypt(String message, String keys, String receiver,
                                 String sender, String rcSenderName, String pass)
    throws IOException, PGP_error {
    try {
      // Unlike the other methods, null is treated like empty here, so these inputs fail with this
      // message and not through the catch. receiver is not checked.
      if (Strings.nullToEmpty(keys).isEmpty() ||
        Strings.nullToEmpty(sender).isEmpty() ||
        Strings.nullToEmpty(rcSenderName).isEmpty()) // kein name!
        throw new PGP_error("no keys available");
      String result = utils[usedUtil].sign_and_encrypt(message, keys, receiver, sender, rcSenderName, pass);
      String errorString = utils[usedUtil].getErrorString();
      if (result == null)
        throw new PGP_error(errorString);
      return result;
    } catch (PGP_error e) {
      throw e;
    } catch (Exception e) {
      String errorString = utils[usedUtil].getErrorString();
      throw new PGP_error(errorString, e);
    }
  }

  /**
   * Ueberpruefung von Schluessel einer Nachricht aufgrund eines String mit den
   * PGP-Schluesseln
   *
   * @param message eingabe
   * @param keys String fuer einen BufferedString zum Einlesen der Schluessel
   * @throws IOException bei keine keys
   * @throws PGP_error wenn keine Signatur vorhanden
   */
  public void verify(String message, String keys) throws PGP_error, IOException {
    try {
      if (keys.isEmpty())
        throw new PGP_error("Keine Schlüssel vorhanden.");

      // The util's return value is not used. Success is judged only by its error text afterwards.
      utils[usedUtil].verify(message, keys);

      // ein gesetzter Fehlertext bedeutet fehlgeschlagene Pruefung
      String errorString = utils[usedUtil].getErrorString();
      // A null or empty error text counts as a passed check.
      if (errorString != null && errorString.length() > 0)
        throw new PGP_error(errorString);
    } catch (Exception p) {
      // This catches every exception, including the PGP_error thrown above. The caller therefore
      // always gets only the util's error text, never "Keine Schlüssel vorhanden.", and no cause.
      String errorString = utils[usedUtil].getErrorString();
      throw new PGP_error(errorString);
    }
  }

  /**
   * Signieren von Daten aufgrund eines String mit den PGP-Schluesseln
   *
   * @param data eingabe
   * @param user name des Paketes im Nachrichten-Format oder JarFile
   * @param keys String fuer ein Stream-Objekt mit den KeyRings
   * @return signierter Text
   * @throws IOException bei keine keys
   */
  public String sign(String data, String user, String keys) throws IOException, PGP_error {
    return (sign(data, user, keys, passPhrase));
  }

  /**
   * Signieren von Daten aufgrund eines String mit den PGP-Schluesseln
   *
   * @param data eingabe
   * @param user name des Paketes im Nachrichten-Format oder JarFile
   * @param keys String fuer ein Stream-Objekt mit den KeyRings
   * @param pass der passPhrase
   * @return signierter Text
   * @throws IOException bei keine keys
   * @throws PGP_error Fehler beim Signieren
   */
  public String sign(String data, String user, String keys, String pass) throws PGP_error, IOException {
    try {
      if (keys.isEmpty())
        throw new PGP_error("Keine Schlüssel vorhanden.");

      // A null result is mapped to empty, so one isEmpty check covers both. An empty signature
      // counts as failure.
      String result = Strings.nullToEmpty(utils[usedUtil].sign(data, user, keys, pass));

      String errorString = utils[usedUtil].getErrorString();
      if (result.isEmpty())
        throw new PGP_error(errorString);

      return result;
    } catch (Exception e) {
      // There is no PGP_error pass-through here. The empty-keys message is replaced by the util's
      // error text, and the cause is dropped.
      String errorString = utils[usedUtil].getErrorString();
      throw new PGP_error(errorString);
    }
  }

  /**
   * Entschluesselung eines Datenstromes aufgrund eines String mit den
   * PGP-Schluesseln
   *
   * @param message Daten mit der Signatur inclusive
   * @param keys schluesseldaten
   * @param sender String fuer den rechname des absenders dieser verschluesselten nachricht
   * @param pass passPhrase fuer den privaten Schluessel
   * @return PGP-dekodierter Datenstrom
   * @throws IOException Id-Block nicht eingelesen
   * @throws PGP_error wenn keine Signatur vorhanden
   */
  public String decrypt(String message, String keys, String sender, String pass) throws IOException, PGP_error {
    try {

      // A null keys or sender goes through the NullPointerException path. An empty sender is
      // reported with the same "no keys" message.
      if (keys.isEmpty()
        || sender.isEmpty()
        )
        throw new PGP_error("Keine Schlüssel vorhanden.");

      String result = Strings.nullToEmpty(utils[usedUtil].decrypt(message, keys, sender, pass));

      String errorString = utils[usedUtil].getErrorString();
      // Empty plaintext is treated as failure, so an empty decrypted message is never returned.
      if (result.isEmpty())
        throw new PGP_error(errorString);

      return result;
    } catch (PGP_error e) {
      throw e;
    } catch (Exception e) {
      String errorString = utils[usedUtil].getErrorString();
      throw new PGP_error(errorString, e);
    }
  }

  /**
   * Entschluesselung eines Datenstromes aufgrund eines String mit den
   * PGP-Schluesseln und der Unterschrift des erwarteten Absenders
   *
   * @param message Daten mit der Signatur inclusive
   * @param keys schluesseldaten
   * @param sender String fuer den rechname des absenders dieser verschluesselten nachricht
   * @param rcSender Name des erwarteten gueltigen Absenders der signierten Nachricht
   * @return PGP-dekodierter Datenstrom
   * @throws IOException Id-Block nicht eingelesen
   * @throws PGP_error wenn keine Signatur vorhanden
   */
  public String decrypt_and_verify(String message, String keys, String sender, String rcSender) throws IOException, PGP_error {
    return (decrypt_and_verify(message, keys, sender, passPhrase, rcSender));
  }

  /**
   * Entschluesselung eines Datenstromes aufgrund eines String mit den
   * PGP-Schluesseln und der Unterschrift des erwarteten Absenders
   *
   * @param message Daten mit der Signatur inclusive
   * @param keys schluesseldaten
   * @param sender String fuer den rechname des absenders dieser verschluesselten nachricht
   * @param pass passPhrase fuer den privaten Schluessel
   * @param rcSender Name des erwarteten gueltigen Absenders der signierten Nachricht
   * @return PGP-dekodierter Datenstrom
   * @throws IOException Id-Block nicht eingelesen
   * @throws PGP_error wenn keine Signatur vorhanden
   */
  public String decrypt_and_verify(String message, String keys, String sender, String pass, String rcSender)
    throws IOException, PGP_error {
    try {

      // All three must be non-empty. Null values fail through the generic catch.
      if (keys.isEmpty()
        || sender.isEmpty()
        || rcSender.isEmpty())
        throw new PGP_error("Keine Schlüssel vorhanden.");


      // The default passPhrase reaches this call only through the four-argument overload. As in
      // decrypt, an empty result means failure.
      String result = Strings.nullToEmpty(utils[usedUtil].decrypt_and_verify(message, keys, sender, pass, rcSender));
      String errorString = utils[usedUtil].getErrorString();
      if (result.isEmpty()) {
        throw new PGP_error(errorString);
      } else
        return result;
    } catch (PGP_error e) {
      throw e;
    } catch (Exception e) {
      String errorString = utils[usedUtil].getErrorString();
      throw new PGP_error(errorString, e);
    }
  }

  /**
   * Erzeugen einer neuen Schluesselidentitaet
   *
   * @param realName name des empfaengers
   * @param eMail eMail des empfaengers
   * @return schluessel
   * @throws IOException Id-Block nicht eingelesen
   * @throws PGP_error parsing fehlgeschlagen
   */
  public String[] generateKeys(String realName, String eMail) throws IOException, PGP_error {
    try {
      String[] keys = utils[usedUtil].generateKeys(realName, eMail);
      String errorString = utils[usedUtil].getErrorString();
      // Only null counts as failure. The length and contents of the returned array are not
      // checked.
      if (keys == null)
        throw new PGP_error(errorString);

      return keys;
    } catch (Exception e) {
      // This also catches the PGP_error thrown above for a null result. The rethrown error carries
      // only the util's error text and no cause.
      Assert.debug(e);
      String errorString = utils[usedUtil].getErrorString();
      throw new PGP_error(errorString);
    }
  }

  /**
   * liefert den eMail wert
   *
   * @return eMail wert
   */
  public String getEMail() {
    return eMail;
  }

  /**
   * setzt eine bestimmte eMail
   *
   * @param key eMail
   */
  public void setEMail(String key) {
    eMail = key;
  }

  /**
   * liefert den realName wert zurueck
   * <p>&nbsp;</p>
   *
   * @return realName
   */
  public String getRealName() {
    return realName;
  }

  /**
   * setzt eine konkrets ID ein
   * <p>&nbsp;</p>
   *
   * @param realName name des Empfaengers
   */
  public void setRealName(String realName) {
    this.realName = realName;
  }

  /**
   * Erzeugen neuer Schluesselidentitaet
   *
   * @param realName name des empfaengers
   * @throws IOException keine keys
   * @throws PGP_error parsing fehlgeschlagen
   */
  public void generateKeys(String realName) throws IOException, PGP_error {
    // The generated keys are discarded; use generateKeys(realName, eMail) to get them.
    generateKeys(realName, getEMail());
  }
}
