package net.evvemex.ima.util;

import net.evvemex.crypt.String_encrypter;

/**
 * The String_encrypter of the application's own protected resources (fixtures, addresses, papers,
 * test cases): the tool Encrypt writes them and the resolvers read them back, with the default
 * algorithm. Its key is not part of the program: it is set for a run by the system property
 * "ima.resource.key". Without it, protected resources can't be read, and the program reads plain
 * resources in its IDE mode instead.
 */
public class ImaStringEncrypter extends String_encrypter
{
    public static final String KEY_PROPERTY = "ima.resource.key";

    public ImaStringEncrypter()
    {
        super(SES, System.getProperty(KEY_PROPERTY, ""));
    }
}
