package fad.pgp;

import fad.util.Assert;
import fad.util.CmdUtil;
import fad.util.io.Files;

import java.io.File;
import java.io.IOException;
import java.util.Calendar;
import java.util.Random;

public class GPGUtil extends CmdUtil implements IGPGUtil {

    private Random r;

    private File publicKey;
    private File privateKey;
    private File publicSignKey;
    private File privateSignKey;

    private String outputString;

    private String homeDirectory;

    private static final int PUBLIC_KEY = 1;
    private static final int PRIVATE_KEY = 2;
    private static final int PUBLIC_SIGN_KEY = 3;
    private static final int PRIVATE_SIGN_KEY = 4;

    private static final int PUT_SECRET_KEY_ACTION = 0;
    private static final int PUT_PUBLIC_KEY_ACTION = 1;
    private static final int ENCRYPT_ACTION = 2;
    private static final int DECRYPT_ACTION = 3;
    private static final int GENERATE_KEY_ACTION = 4;
    private static final int SIGN_ACTION = 5;
    private static final int VERIFY_ACTION = 6;
    private static final int SIGN_AND_ENCRYPT_ACTION = 7;
    private static final int PUT_SECRET_SIGN_KEY_ACTION = 8;
    private static final int PUT_PUBLIC_SIGN_KEY_ACTION = 9;
    private static final int DECRYPT_AND_VERIFY_ACTION = 10;
    private static final int UPDATE_TRUSTDB_ACTION = 11;


    private String stdCmdLine = "--trust-model always --no-tty --no-secmem-warning --no-options --no-default-keyring --quiet --yes --homedir %home_dir% --no-permission-warning --no-verbose ";

    private String[] cmd = {
            stdCmdLine + "--armor --allow-secret-key-import --fast-import --ignore-valid-from --ignore-time-conflict --secret-keyring %private_key% %key%",
            stdCmdLine + "--armor --allow-secret-key-import --fast-import --ignore-valid-from --ignore-time-conflict --keyring %public_key% %key%",
            stdCmdLine + "--armor --ignore-valid-from --ignore-time-conflict --recipient %recipient% --keyring %public_key% --output %output_file% --encrypt %message_file%",
            stdCmdLine + "--armor --ignore-time-conflict --batch --keyring %public_key% --secret-keyring %private_key% --passphrase-file %passphrase_file% --output %output_file% --decrypt %message_file%",
            stdCmdLine + "--gen-key --yes --batch --armor %parameters%",
            stdCmdLine + "--armor --ignore-valid-from --ignore-time-conflict --keyring %public_key% --secret-keyring %private_key% --passphrase-file %passphrase_file% --output %output_file% --sign %message_file%",
            stdCmdLine + "--armor --keyring %public_key% --verify %signature_file%",
            stdCmdLine + "--armor --ignore-valid-from --ignore-time-conflict --recipient %recipient% --keyring %public_key% --keyring %public_sign_key% --secret-keyring %private_sign_key% --passphrase-file %passphrase_file% --output %output_file% --encrypt --sign %message_file%",
            stdCmdLine + "--armor --allow-secret-key-import --fast-import --ignore-valid-from --ignore-time-conflict --secret-keyring %private_sign_key% %key%",
            stdCmdLine + "--armor --allow-secret-key-import --fast-import --ignore-valid-from --ignore-time-conflict --keyring %public_sign_key% %key%",
            stdCmdLine + "--armor --ignore-time-conflict --batch --keyring %public_key% --secret-keyring %private_key% --keyring %public_sign_key% --passphrase-file %passphrase_file% --output %output_file% --decrypt %message_file%",
            "--no-tty --no-secmem-warning --no-options --no-default-keyring --quiet --yes --homedir %home_dir% --no-permission-warning --no-verbose --trust-model pgp --update-trustdb"
    };


    public GPGUtil() {
        //To avoid that the random generator returns always the same value on multiple instances we should seed the generator different.
        long newSeed = (long) (System.currentTimeMillis() * (50.0 * (1.0 + Math.random())));
        r = new Random(newSeed);
    }

    @Override
    protected String[] getCommands() {
        return cmd;
    }


    @Override
    protected String getUtitlityName() {
        return "gpg";
    }

    /**
     * Return the value returned from the encryption, decryption, signature, sign and encrypt or verification.
     *
     * @return The value returned from the encryption, decryption, signature, sign and encrypt or verification.
     */
    public String getOutputString() throws IOException {
        return outputString;
    }


    /**
     * Generates one public and one private key in one process and return 2 strings.
     * The first string keyName will include the public key and the second string keyName will include the private key.
     *
     * @param keyName       The name for the key.
     * @param keyEmail      The email for the key.
     * @return      A string array with the public keyName (first string) and the private keyName (second string).
     * @throws IOException
     */
    @Override
    public String[] generateKeys(String keyName, String keyEmail) throws IOException {

        //Create a temp file
        File publicTempKeyFile = getTempFile();
        File privateTempKeyFile = getTempFile();

        String newline = System.getProperty("line.separator");
        String parameters = "";
        //The key generation control parameters passed to gpg for batch processing; the keys are written to the given files.
        parameters += "%echo Generating a key"+newline;
        parameters += "%pubring "+publicTempKeyFile.getPath()+newline;
        parameters += "%secring "+privateTempKeyFile.getPath()+newline;

        parameters += "Key-Type: DSA"+newline;
        parameters += "Key-Length: 2048"+newline;

        parameters += "Subkey-Type: ELG-E"+newline;
        parameters += "Subkey-Length: 2048"+newline;

        parameters += "Name-Real: "+singleLine(keyName)+newline;
        parameters += "Name-Email: "+singleLine(keyEmail)+newline;

        parameters += "Name-Comment: vendor.example"+newline;

        //Keys will expire never!
        parameters += "Expire-Date: 0"+newline;

        File tempParametersFile = Files.createTempFile("parameters", ".dat");
        Files.writeFile(tempParametersFile,parameters);
        putValue("parameters", tempParametersFile.getAbsolutePath());

        executeUntilFinish(getCommand(GENERATE_KEY_ACTION));

        String[] keys = new String[2];
        //Read the keys into the Strings.
        keys[0] =Files.readFile(publicTempKeyFile);
        keys[1] =Files.readFile(privateTempKeyFile);

        //Remove the temp file for the parameters
        remove_temp_file(tempParametersFile);
        //Delete the temp files.
        remove_temp_file(publicTempKeyFile);
        remove_temp_file(privateTempKeyFile);
        return keys;
    }


    /**
     * Generates one public and one private key in one process and return 2 strings.
     * The first string keyName will include the public key and the second string keyName will include the private key.
     *
     * @param keyName       The name for the key.
     * @param keyEmail      The email for the key.
     * @param keyPassphrase The passphrase for the key.
     * @return      A string array with the public keyName (first string) and the private keyName (second string).
     * @throws IOException
     */
    @Override
    public String[] generateKeys(String keyName, String keyEmail, String keyPassphrase) throws IOException {

        //Create a temp file
        File publicTempKeyFile = getTempFile();
        File privateTempKeyFile = getTempFile();

        String newline = System.getProperty("line.separator");
        String parameters = "";
        //The key generation control parameters passed to gpg for batch processing.
        parameters += "%echo Generating a key"+newline;
        //The ASCII armoured public and secret keys are exported to these files.
        parameters += "%pubring "+publicTempKeyFile.getPath()+newline;
        parameters += "%secring "+privateTempKeyFile.getPath()+newline;

        parameters += "Key-Type: DSA"+newline;
        parameters += "Key-Length: 2048"+newline;

        parameters += "Subkey-Type: ELG-E"+newline;
        parameters += "Subkey-Length: 2048"+newline;

        parameters += "Name-Real: "+singleLine(keyName)+newline;
        parameters += "Name-Email: "+singleLine(keyEmail)+newline;

        parameters += "Name-Comment: vendor.example"+newline;

        //Set a passphrase
        parameters += (keyPassphrase == null || keyPassphrase.isEmpty()) ? "" : "Passphrase: "+singleLine(keyPassphrase)+newline;

        //Keys will expire never!
        parameters += "Expire-Date: 0"+newline;
        File tempParametersFile = Files.createTempFile("parameters", ".dat");
        Files.writeFile(tempParametersFile, parameters);
        putValue("parameters", tempParametersFile.getAbsolutePath());

        executeUntilFinish(getCommand(GENERATE_KEY_ACTION));

        String[] keys = new String[2];
        //Read the keys into the Strings.
        keys[0] = Files.readFile(publicTempKeyFile);
        keys[1] = Files.readFile(privateTempKeyFile);

        //Remove the temp file for the parameters
        remove_temp_file(tempParametersFile);

        //Delete the temp files.
        remove_temp_file(publicTempKeyFile);
        remove_temp_file(privateTempKeyFile);
        return keys;
    }

    //Removes line breaks so that a value stays on its own parameter line.
    private static String singleLine(String value) {
        return value == null ? null : value.replaceAll("[\\r\\n]", "");
    }

    //Writes the passphrase to a temp file and puts its path into the command placeholders.
    private void putPassphrase(String keyPassphrase) throws IOException {
        File tempPassphraseFile = getTempFile();
        Files.writeFile(tempPassphraseFile, keyPassphrase == null ? "" : keyPassphrase);
        putValue("passphrase_file", tempPassphraseFile.getPath());
    }

    private void remove_temp_file(String path) throws IOException {
        String f = getValue(path);
        if(f!=null) {
            remove_temp_file(new File(f));
        }
    }

    private void remove_temp_file(File file) throws IOException {
        if(file!=null) {
            java.nio.file.Files.deleteIfExists(file.toPath());
            java.nio.file.Files.deleteIfExists(new File(file.getAbsolutePath()+"~").toPath());
        }
    }

    private void clean_temp_files() {
        try {
            remove_temp_file(publicKey);
            remove_temp_file(privateKey);
            remove_temp_file(publicSignKey);
            remove_temp_file(privateSignKey);
            remove_temp_file("message_file");
            remove_temp_file("output_file");
            remove_temp_file("signature_file");
            remove_temp_file("passphrase_file");

            File home_dir = new File(getValue("home_dir"));
            if(home_dir.exists()) {
                Files.delete_directory(home_dir);
            }
        } catch (Exception e) {
            Assert.debug(e);
        }
    }


    /**
     * Decrypts the given encrypted message with the given keys.
     * Both keys have to be in armored (ASCII) form.
     *
     * @param message       The message to decrypt.
     * @param keyPublic     The public key.
     * @param keyPrivate    The private key.
     * @param keyPassphrase The passphrase for the key.
     * @return      The decrypted message.
     * @throws IOException
     */
    @Override
    public String decrypt(String message, String keyPublic, String keyPrivate, String keyPassphrase) throws IOException {

        //Create the keyrings for this action.
        createKeyring(keyPublic, PUBLIC_KEY);
        createKeyring(keyPrivate, PRIVATE_KEY);

        //Create the temp file with the armored message
        File tempMessageFile = getTempFile();
        Files.writeFile(tempMessageFile,message);
        File tempOutputFile = getTempFile();

        //Put the paths into the command placeholders.
        putValue("message_file", tempMessageFile.getPath());
        putValue("output_file", tempOutputFile.getPath());

        //Execute the GPGUtil process.
        putPassphrase(keyPassphrase);
        executeUntilFinish(getCommand(DECRYPT_ACTION));
        String decrypt = Files.readFile(tempOutputFile);

        clean_temp_files();

        return decrypt;
    }

    /**
     * Decrypts the given encrypted message with the given keys.
     * Both keys have to be in armored (ASCII) form.
     *
     * @param message       The message to decrypt.
     * @param keyPublic     The public key.
     * @param keyPrivate    The private key.
     * @param keyPassphrase The passphrase for the key.
     * @param keyPublicSign  The public key.
     * @return      The decrypted message.
     * @throws IOException
     */
    @Override
    public String decrypt_and_verify(String message, String keyPublic, String keyPrivate, String keyPassphrase, String keyPublicSign) throws IOException {

        //Create the keyrings for this action.
        createKeyring(keyPublic, PUBLIC_KEY);
        createKeyring(keyPrivate, PRIVATE_KEY);
        createKeyring(keyPublicSign, PUBLIC_SIGN_KEY);

        //Create the temp file with the armored message
        File tempMessageFile = getTempFile();
        Files.writeFile(tempMessageFile, message);
        File tempOutputFile = getTempFile();

        //Put the paths into the command placeholders.
        putValue("message_file", tempMessageFile.getPath());
        putValue("output_file", tempOutputFile.getPath());

        //Execute the GPGUtil process.
        putPassphrase(keyPassphrase);
        executeUntilFinish(getCommand(DECRYPT_AND_VERIFY_ACTION));
        String decrypt = Files.readFile(tempOutputFile);
        clean_temp_files();
        return decrypt;
    }

    /**
     * Verify the given signature.
     * Key has to be in armored (ASCII) form.
     *
     * @param signature      The message as a signature to verify.
     * @param keyPublic     The public key.
     * @throws IOException
     */
    @Override
    public void verify(String signature, String keyPublic) throws IOException {

        //Create the keyrings for this action.
        createKeyring(keyPublic, PUBLIC_KEY);

        //Create the temp file with the armored message
        File tempSignatureFile = getTempFile();
        Files.writeFile(tempSignatureFile,signature);

        //Put the paths into the command placeholders.
        putValue("signature_file", tempSignatureFile.getPath());

        //Execute the GPGUtil process.
        executeUntilFinish(getCommand(VERIFY_ACTION));
        clean_temp_files();
    }

    /**
     * Signs the message with the private key.
     * This signature will be stored and returned within a string.
     *
     * @param message             The message defined as the plain text message.
     * @param keyPublic     The public key.
     * @param keyPrivate    The private key.
     * @param keyPassphrase The passphrase for the key.
     * @return      The signature of the message.
     * @throws IOException
     */
    @Override
    public String sign(String message, String keyPublic, String keyPrivate, String keyPassphrase) throws IOException {

        //Create the keyrings for this action.
        createKeyring(keyPublic, PUBLIC_KEY);
        createKeyring(keyPrivate, PRIVATE_KEY);

        //Create the temp file with the plaintext message
        File tempMessageFile = getTempFile();
        Files.writeFile(tempMessageFile,message);
        File tempOutputFile = getTempFile();

        //Put the paths into the command placeholders.
        putValue("message_file", tempMessageFile.getPath());
        putValue("output_file", tempOutputFile.getPath());

        //Execute the GPGUtil process.
        putPassphrase(keyPassphrase);
        executeUntilFinish(getCommand(SIGN_ACTION));
        String signature = Files.readFile(tempOutputFile);
        clean_temp_files();
        return signature;
    }

    /**
     * Encrypts the message with the public key of the reciever.
     * Key has to be in armored form.
     *
     * @param message          The message, e.g. the key to encrypt.
     * @param keyPublic  The public key of the reciever.
     * @param recipient    The recipient (receiver) to encrypt the message for.
     * @return      The encrypted message with the public key of the reciever.
     * @throws IOException
     */
    @Override
    public String encrypt(String message, String keyPublic, String recipient) throws IOException {

        //Create the keyrings for this action.
        createKeyring(keyPublic, PUBLIC_KEY);

        //Create the temp file with the plaintext message
        File tempMessageFile = getTempFile();
        Files.writeFile(tempMessageFile, message);
        File tempOutputFile = getTempFile();

        //Put the paths into the command placeholders.
        putValue("recipient", recipient);
        putValue("message_file", tempMessageFile.getPath());
        putValue("output_file", tempOutputFile.getPath());

        //Execute the GPGUtil process.
        executeUntilFinish(getCommand(ENCRYPT_ACTION));
        String encrypt = Files.readFile(tempOutputFile);
        clean_temp_files();
        return encrypt;
    }

    /**
     * Signs the message with the private key and encrypts it after with the public key of the reciever.
     * This encrypted message will be stored and returned within a string.
     *
     * @param message             The message defined as the plain text message.
     * @param keyPublic     The public key of the reciever.
     * @param recipient     The recipient (receiver) to encrypt the message for.
     * @param keyPublicSign The public key used for signing.
     * @param keyPrivateSign The private key used for signing.
     * @param keyPassphrase The passphrase for the key.
     * @return      The signed and encryted message with the public key of the reciever.
     * @throws IOException
     */
    @Override
    public String sign_and_encrypt(String message, String keyPublic, String recipient, String keyPublicSign, String keyPrivateSign, String keyPassphrase)
            throws IOException {

        //Create the keyrings for this action.
        createKeyring(keyPublic, PUBLIC_KEY);
        createKeyring(keyPublicSign, PUBLIC_SIGN_KEY);
        createKeyring(keyPrivateSign, PRIVATE_SIGN_KEY);

        //Create the temp file with the plaintext message
        File tempMessageFile = getTempFile();
        Files.writeFile(tempMessageFile, message);
        File tempOutputFile = getTempFile();

        //Put the paths into the command placeholders.
        putValue("recipient", recipient);
        putValue("message_file", tempMessageFile.getPath());
        putValue("output_file", tempOutputFile.getPath());

        //Execute the GPGUtil process.
        putPassphrase(keyPassphrase);
        executeUntilFinish(getCommand(SIGN_AND_ENCRYPT_ACTION));
        String signencrypt = Files.readFile(tempOutputFile);
        clean_temp_files();
        return signencrypt;
    }

    @Override
    protected String[] getCommand(int action){
        putValue("home_dir", getHomeDirectory().toString());
        return super.getCommand(action);
    }

    private File getTempFile() throws IOException {
        return Files.createTempFile("ima-gpg-","" + getUniqueId());
    }

    private String getUniqueId(){
        return getUniqueId(r);
    }

    private String getHomeDirectory(){
        if (homeDirectory == null){
            homeDirectory = System.getProperty("java.io.tmpdir");
            if(homeDirectory.charAt(homeDirectory.length()-1) != File.separatorChar){
                homeDirectory += File.separatorChar;
            }
            homeDirectory += "ima-gpg-home-" + getUniqueId() + File.separatorChar;
            File f = new File(homeDirectory);
            if (!f.exists()) {
                f.mkdir();
            }
            f.deleteOnExit();
        }
        return homeDirectory;
    }

    public File createKeyring(String key, int keyType) throws IOException {
        File ret = null;

        //Update the trustdb if necessary.
        String[] updateTrustdbCommand = getCommand(UPDATE_TRUSTDB_ACTION);
        executeUntilFinish(updateTrustdbCommand);

        //Create the temp file with the key
        File tempKey = Files.createTempFile("key",".dat");
        Files.writeFile(tempKey, key);
        putValue("key", tempKey.getAbsolutePath());
        String[] command = updateTrustdbCommand;

        if(keyType == PUBLIC_KEY){
            publicKey = getTempFile();
            putValue("public_key", publicKey.getPath());
            command = getCommand(PUT_PUBLIC_KEY_ACTION);
            ret = publicKey;
        } else if (keyType == PRIVATE_KEY){
            privateKey = getTempFile();
            putValue("private_key", privateKey.getPath());
            command = getCommand(PUT_SECRET_KEY_ACTION);
            ret = privateKey;
        } else if (keyType == PUBLIC_SIGN_KEY){
            publicSignKey = getTempFile();
            putValue("public_sign_key", publicSignKey.getPath());
            command = getCommand(PUT_PUBLIC_SIGN_KEY_ACTION);
            ret = publicSignKey;
        } else if (keyType == PRIVATE_SIGN_KEY){
            privateSignKey = getTempFile();
            putValue("private_sign_key", privateSignKey.getPath());
            command = getCommand(PUT_SECRET_SIGN_KEY_ACTION);
            ret = privateSignKey;
        }
        executeUntilFinish(command);
        tempKey.delete();
        return ret;
    }


    protected String parse(String result){
        StringBuffer sb = new StringBuffer(result);
        int i=0;
        //Delete the first line from GPG
        if(i+3<sb.length() && sb.charAt(i)=='g' && sb.charAt(i+1)=='p' && sb.charAt(i+2)=='g' && sb.charAt(i+3)==':'){
            sb.delete(i,i+4);
        }
        //Parse the complete string and delete all lines from GPG
        for(i=1;i<sb.length();i++){
            if(sb.charAt(i)=='\n'){
                ++i;
                if(i+3<sb.length() && sb.charAt(i)=='g' && sb.charAt(i+1)=='p' && sb.charAt(i+2)=='g' && sb.charAt(i+3)==':'){
                    sb.delete(i,i+4);
                }
            }
        }
        return sb.toString();
    }

    //Return a random ID with seconds, minutes, hours.
    private String getUniqueId(Random r){
        Calendar c = Calendar.getInstance();
        int month = c.get(Calendar.MONTH);
        month++;
        StringBuffer sb = new StringBuffer();
        sb.append(c.get(Calendar.YEAR));

        //Month has to be between 0 and 11.
        sb.append(month);

        int day = c.get(Calendar.DAY_OF_MONTH);
        if(day<10) {
            sb.append("0").append(day);
        } else {
            sb.append(day);
        }

        int hour = c.get(Calendar.HOUR_OF_DAY);
        if(hour<10) {
            sb.append("0").append(hour);
        } else {
            sb.append(hour);
        }

        int minute = c.get(Calendar.MINUTE);
        if(minute<10) {
            sb.append("0").append(minute);
        } else {
            sb.append(minute);
        }

        int second = c.get(Calendar.SECOND);
        if(second<10) {
            sb.append("0").append(second);
        } else {
            sb.append(second);
        }

        int millisecond = c.get(Calendar.MILLISECOND);
        if(millisecond<10) {
            sb.append("00").append(millisecond);
        } else if(millisecond<100) {
            sb.append("0").append(millisecond);
        } else {
            sb.append(millisecond);
        }

        int r1 = r.nextInt(999);
        if(r1<10) {
            sb.append("000000").append(r1);
        } else if(r1<100) {
            sb.append("00000").append(r1);
        } else {
            sb.append(r1);
        }

        int r2 = r.nextInt(999);
        if(r2<10) {
            sb.append("00000").append(r2);
        } else if(r2<100) {
            sb.append("0000").append(r2);
        } else {
            sb.append(r2);
        }

        return sb.toString();
    }

    //Merge a string array to a command line.
    private String getCommandString(String[] cmd){
        if(cmd!=null){
            StringBuffer one = new StringBuffer();
            for(int i=0;i<cmd.length;i++){
                one.append(cmd[i].trim()).append(" ");
            }
            return one.toString();
        }
        else return null;
    }

}
