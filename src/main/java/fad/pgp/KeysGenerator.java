/*
 * Generates OpenPGP keys for a user id and exports them as ASCII-armored text. Every
 * generateKeyRing overload fills in defaults from the static constants and funnels into the
 * nine-argument form. That form creates a signing primary key (DSA or RSA) and an encryption
 * subkey (ElGamal, or the same RSA pair), certifies the id, encrypts the secret parts under the
 * passphrase and returns a PGPKeyRingGenerator. The public wrapper methods export that generator's
 * secret and public rings through the armoring helpers and package the text as a GPGKeyPair, a
 * String array or a HybridEncrypter.KeyPair, rethrowing checked exceptions unchecked. Algorithm
 * choices travel between overloads as names, converted by the two getEncryptionType tables, and
 * each call builds its own random sources and generators.
 */
package fad.pgp;

import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.Date;
import java.util.Iterator;

import net.evvemex.crypt.GPGEncrypter;
import net.evvemex.crypt.HybridEncrypter;

import org.bouncycastle.bcpg.ArmoredOutputStream;
import org.bouncycastle.bcpg.HashAlgorithmTags;
import org.bouncycastle.bcpg.PublicKeyAlgorithmTags;
import org.bouncycastle.bcpg.SymmetricKeyAlgorithmTags;
import org.bouncycastle.bcpg.sig.KeyFlags;
import org.bouncycastle.crypto.AsymmetricCipherKeyPair;
import org.bouncycastle.crypto.AsymmetricCipherKeyPairGenerator;
import org.bouncycastle.crypto.generators.DSAParametersGenerator;
import org.bouncycastle.crypto.generators.ElGamalParametersGenerator;
import org.bouncycastle.crypto.generators.RSAKeyPairGenerator;
import org.bouncycastle.crypto.params.DSAKeyGenerationParameters;
import org.bouncycastle.crypto.params.DSAParameters;
import org.bouncycastle.crypto.params.ElGamalKeyGenerationParameters;
import org.bouncycastle.crypto.params.ElGamalParameters;
import org.bouncycastle.crypto.params.RSAKeyGenerationParameters;
import org.bouncycastle.openpgp.PGPException;
import org.bouncycastle.openpgp.PGPKeyPair;
import org.bouncycastle.openpgp.PGPKeyRingGenerator;
import org.bouncycastle.openpgp.PGPPrivateKey;
import org.bouncycastle.openpgp.PGPPublicKey;
import org.bouncycastle.openpgp.PGPPublicKeyRing;
import org.bouncycastle.openpgp.PGPSecretKeyRing;
import org.bouncycastle.openpgp.PGPSignature;
import org.bouncycastle.openpgp.PGPSignatureSubpacketGenerator;
import org.bouncycastle.openpgp.operator.PBESecretKeyEncryptor;
import org.bouncycastle.openpgp.operator.PGPDigestCalculator;
import org.bouncycastle.openpgp.operator.bc.BcPBESecretKeyEncryptorBuilder;
import org.bouncycastle.openpgp.operator.bc.BcPGPContentSignerBuilder;
import org.bouncycastle.openpgp.operator.bc.BcPGPDigestCalculatorProvider;
import org.bouncycastle.openpgp.operator.bc.BcPGPKeyPair;

/**
 * All members are static and every field is a constant, so concurrent calls share no mutable
 * state.
 */
public class KeysGenerator {

    /**
     * Default symmetric algorithm for encrypting the secret keys, used by every overload that
     * takes no symmetricKeyAlgorithm, the six-argument one included.
     */
    public static final int symmetricAlg = SymmetricKeyAlgorithmTags.CAST5;
    /**
     * Default subkey algorithm; also the fallback for unlisted names in getEncryptionType(String)
     * and for unlisted tags in getEncryptionType(int).
     */
    public static final int encType = PublicKeyAlgorithmTags.ELGAMAL_ENCRYPT;
    /**
     * Default primary (signing) algorithm; together with encType it selects the ElGamal/DSA branch
     * of key generation.
     */
    public static final int signEncType = PublicKeyAlgorithmTags.DSA;
    /**
     * Certainty used when generating prime numbers.
     */
    public static final int CERTAINTY = 12;
    /**
     * RSA public exponent, 0x10001 = 65537, used only in the RSA branch.
     */
    public static final BigInteger PUBLIC_EXPONENT = BigInteger.valueOf(0x10001);

    /**
     * Coded S2K iteration byte passed to BcPBESecretKeyEncryptorBuilder, which accepts only 0 to
     * 255; 0xc0 is 192.
     */
    public static final int S2K_COUNT = 0xc0;

    /**
     * Default key size in bits.
     */
    public static final int KEY_SIZE = 2048;

    /**
     * Joins name and address into a user id of the form "name <email>", so "a" and "b" give "a
     * <b>", and uses an empty passphrase with all other defaults.
     */
    public static final PGPKeyRingGenerator generateKeyRing(final String username, final String email)
            throws PGPException {

        return generateKeyRing(username + " <" + email + ">");
    }

    /**
     * Uses id as the whole user id, with an empty passphrase, CAST5, S2K_COUNT, CERTAINTY and
     * KEY_SIZE. The tags leave as names and come back through the String overload: encType becomes
     * "ELG-E", which maps back to ELGAMAL_ENCRYPT, and signEncType round-trips through "DSA".
     */
    public static final PGPKeyRingGenerator generateKeyRing(final String id) throws PGPException {

        return generateKeyRing(id, "".toCharArray(), S2K_COUNT, CERTAINTY, KEY_SIZE, symmetricAlg,
                getEncryptionType(encType), getEncryptionType(signEncType));
    }

    /**
     * Same defaults as the single-argument form, but the secret keys are encrypted under the given
     * passphrase.
     */
    public static final PGPKeyRingGenerator generateKeyRing(final String id, final char[] passphrase)
            throws PGPException {

        return generateKeyRing(id, passphrase, S2K_COUNT, CERTAINTY, KEY_SIZE, symmetricAlg,
                getEncryptionType(encType), getEncryptionType(signEncType));
    }

    /**
     * Builds the "name <email>" id and delegates with the given passphrase and the default
     * parameters.
     */
    public static final PGPKeyRingGenerator generateKeyRing(final String username, final String email,
                                                            final char[] passphrase) throws PGPException {

        return generateKeyRing(username + " <" + email + ">", passphrase, S2K_COUNT, CERTAINTY, KEY_SIZE,
                symmetricAlg, getEncryptionType(encType), getEncryptionType(signEncType));
    }


    /**
     * Lets the caller set S2K count, prime certainty and key size while keeping CAST5 and the
     * default ElGamal/DSA pair.
     */
    public static final PGPKeyRingGenerator generateKeyRing(final String username, final String email,
                                                            final char[] passphrase, final int s2kCount, final int certainty, final int keySize)
            throws PGPException {

        return generateKeyRing(username + " <" + email + ">", passphrase, s2kCount, certainty, keySize,
                symmetricAlg, getEncryptionType(encType), getEncryptionType(signEncType));
    }

    /**
     * Maps both names to tags and always asks for standard primes. Unlisted names become
     * ELGAMAL_ENCRYPT, so ("RSA_ENCRYPT", "x") reaches the RSA branch while ("ELG-E", "RSA_SIGN")
     * throws.
     */
    public static final PGPKeyRingGenerator generateKeyRing(final String id, final char[] passphrase,
                                                            final int s2kCount, final int certainty, final int keySize, final int symmetricKeyAlgorithm,
                                                            final String encryptionType, final String signingEncryptionType) throws PGPException {
        return generateKeyRing(id, passphrase, s2kCount, certainty, keySize, symmetricKeyAlgorithm,
                getEncryptionType(encryptionType), getEncryptionType(signingEncryptionType), true);
    }

    /**
     * Generates both key pairs here, so every ring later taken from the returned generator carries
     * the same keys. The signing pair becomes the primary key certified for id, and the encryption
     * pair becomes the subkey. Only two combinations are accepted: ELGAMAL_ENCRYPT with DSA, or
     * RSA_ENCRYPT with any signing tag.
     */
    public static final PGPKeyRingGenerator generateKeyRing(final String id, final char[] passphrase,
                                                            final int s2kCount, final int certainty, final int keySize, final int symmetricKeyAlgorithm,
                                                            final int encryptionType, final int signingEncryptionType, final boolean useStandardPrimes)
            throws PGPException {

        AsymmetricCipherKeyPair signKP;
        AsymmetricCipherKeyPair encrKP;

        // @formatter:off
        if (encryptionType == PublicKeyAlgorithmTags.ELGAMAL_ENCRYPT
                && signingEncryptionType == PublicKeyAlgorithmTags.DSA) {

            // Both generators are built and their parameter generators initialised up front, even
            // when the precomputed parameters below replace the generated ones.
            AsymmetricCipherKeyPairGenerator elg =
                    new org.bouncycastle.crypto.generators.ElGamalKeyPairGenerator();
            ElGamalParametersGenerator p = new ElGamalParametersGenerator();
            p.init(keySize, certainty, new SecureRandom());

            DSAParametersGenerator q = new DSAParametersGenerator();
            q.init(keySize, certainty, new SecureRandom());

            org.bouncycastle.crypto.generators.DSAKeyPairGenerator dsaKeyGen = new org.bouncycastle.crypto.generators.DSAKeyPairGenerator();

            ElGamalParameters elgParams;
            DSAParameters dsaParams;

            // Precomputed parameters avoid the slow prime generation for the default sizes
            if (useStandardPrimes && (keySize == 1024 || keySize == 2048)
                    && certainty == 12) {

                // Only reached for keySize 1024 or 2048 with certainty exactly 12, which the
                // default overloads pass (KEY_SIZE 2048, CERTAINTY 12). Any other certainty forces
                // fresh parameter generation even at these sizes.
                final BigInteger ELGP_2048 = new BigInteger(
                        "6271379540638308983334111246652160279426694919855609545988717838111737711089609686613256081306628429662948711011921800235990389696789361067003961501059557830510570161433108583264693439229829035328515271784487478276845295588684406203963331162531600495663961809139176379359605460693932117100915364059487708106578768265002430468361087555677824683450236226276979266929450270541617316651713717647272823624936692031453790564180398934367664832903632050995965763048684245115528942455532120661660936393700800544918451250832278049338305280137877683314435253342368384179152827196832336069279489644020447916622665226382176636237");

                final BigInteger ELGG_2048 = new BigInteger(
                        "18720298725864255901435006014237374233381297477813261001953606740800398382747817773277028252061428763419007894927970549525767689179223977457560798704844329091627934985643105292460000875177506331002479647155290861778903309672536526417085783956216425729915568325714712577970885699234370670376840909417529485087131425505242967320000225732935137288828151407693361282084405524643091900124824361349069178019920421367927154506715312623956522759183440079936906701507335363725656812200495449756867448010871793556240715527603241233011153953289790588614996924275636070713541309433876842376353720984819037753916929521863581388027");

                final BigInteger DSAP_2048 = new BigInteger(
                        "24196963702065786162739620050537580946444674070868212897066867230442839293916043670200812361883482103887575680488602763972711022571474087312187858209041866020314782521455073599908283878841505729804817156750384532413870854148685105000984902324864296400634099926802145274668158868207038892005621808699791573812465696507947706854753666506476931272031091713366106516266714398009516432623327794878916244058047133911884552807049897587118690877759716103601331542209401600295872709605468456460068108921291490925465266899797613194336444864480032427263826674710913905065937693396473869004000231392959810000068882252942443640231");
                final BigInteger DSAQ_2048 = new BigInteger(
                        "937657563510298896975271610567335961487940545049");
                final BigInteger DSAG_2048 = new BigInteger(
                        "17727378301960452917152301897702620019672081393502653656921777862782843595432889374602042295695760782012610439655917525234975047232292118655785670300413563900106716045799880958268276142197616201821547246529894869242712826608692066287571924765060989981019735639004040424288206086871596165345943625836266871416987204532420139292442908079767355731223699671754397838922464217411170155524387067849139349008962665381599809128571277297066077971377209848221336109287593098397309501526730960672031965382358739204159464940711662759207458981289409780350367479679876446866566851521775796265822766731875022483513769034336793403020");

                final BigInteger ELGP_2048_59 = new BigInteger(
                        "11560332001875182577457548120436836856115950625733816103846761361683698632522809204930837336203669698833272344236436095751842892903899234729699175028664452376546633278101622938119513909240389144455166235603780030956867899662972079014490334980649162748925699357615466235363511823131738593935839859940374212591");

                final BigInteger ELGG_2048_59 = new BigInteger(
                        "104535805740831714854578906924629625155423584156062943810251059443591592570643624390050489613324074685401266382947301828908940550360527970202578594709690981876258730185998197637246208225572433990186227061391244833800704483415732235463201677775691774984576073949800802312070281293729345639382997270490387740699");

                final BigInteger DSAP_2048_59 = new BigInteger(
                        "94991895054035778334772857069450770342713202274080559775751561514878048692268977443072024859666440961538844974238363878689390052211234382107361944448999894326604026273234425328517953306829943201546320680578316272486710340832186837113845589163763290502820233689263821894365465108509847166603658816081727692509");

                final BigInteger DSAQ_2048_59 = new BigInteger(
                        "1305003230861676912614312268821609598879876987343");

                final BigInteger DSAG_2048_59 = new BigInteger(
                        "7057237832690904333528694845028151215103209874673333052426116397057424486468809483969141870750021647303816101090154564169413484293017738694023426252052613409730347851914041023883952173685056440010027241013495800025849954074818613573691594865954648421675930327421947781832226920210691547221468894384150705644");

                // Size 2048 takes the _2048 set; the only other size reaching here is 1024, which
                // takes the _2048_59 set.
                if (keySize == 2048) {

                    elgParams = new ElGamalParameters(ELGG_2048, ELGP_2048);
                    dsaParams = new DSAParameters(DSAP_2048, DSAQ_2048, DSAG_2048);

                } else {

                    elgParams = new ElGamalParameters(ELGG_2048_59, ELGP_2048_59);
                    dsaParams =
                            new DSAParameters(DSAP_2048_59, DSAQ_2048_59, DSAG_2048_59);
                }

            } else {

                // The warning prints only at 1024 bits or more with certainty 12 or more.
                // Generation itself runs for every size reaching this branch, ElGamal first, then
                // DSA, each call blocking until its parameters are found.
                if (keySize >= 1024 && certainty >= 12) {
                    System.out.println("Creating new prime numbers (this may take several hours)!");
                }

                elgParams = p.generateParameters();
                System.out.println(" --- continuing generating prime numbers ---");

                dsaParams = q.generateParameters();

            }

            // A fresh SecureRandom seeds each private key, so keys differ on every call even when
            // the group parameters are the fixed ones.
            elg.init(new ElGamalKeyGenerationParameters(new SecureRandom(), elgParams));
            encrKP = elg.generateKeyPair();

            dsaKeyGen.init(new DSAKeyGenerationParameters(new SecureRandom(), dsaParams));
            signKP = dsaKeyGen.generateKeyPair();

        } else if (encryptionType == PublicKeyAlgorithmTags.RSA_ENCRYPT) {

            // Generates one RSA pair of keySize bits with exponent 65537; certainty sets how
            // strictly candidate primes are tested.
            AsymmetricCipherKeyPairGenerator rsa = new RSAKeyPairGenerator();
            rsa.init(new RSAKeyGenerationParameters(PUBLIC_EXPONENT, new SecureRandom(), keySize,
                    certainty));
            signKP = rsa.generateKeyPair();
            // The same key material is used for the primary under the signing tag and for the
            // subkey under RSA_ENCRYPT.
            encrKP = signKP;

        } else {
            // Reached for every other combination, such as RSA_GENERAL, or ELGAMAL_ENCRYPT with
            // RSA_SIGN. The message names the type through the int-to-name table.
            throw new RuntimeException(
                    "Encryption " + getEncryptionType(encryptionType) + " is not supported yet!");
        }
        // @formatter:on

        PGPKeyPair keyPair = new BcPGPKeyPair(signingEncryptionType, signKP, new Date());
        // The primary is tagged with signingEncryptionType and the subkey with encryptionType.
        // Each key's creation time is the moment its own Date was built.
        PGPKeyPair keyPair2 = new BcPGPKeyPair(encryptionType, encrKP, new Date());

        // Hashed subpackets for the primary's self-certification: key flags for signing and
        // certifying, preferred symmetric and hash algorithms in preference order, and a features
        // subpacket with value 0x01. The leading false marks each one as non-critical.
        PGPSignatureSubpacketGenerator subPck1 = new PGPSignatureSubpacketGenerator();
        int[] prefsAlgs = {SymmetricKeyAlgorithmTags.TWOFISH, SymmetricKeyAlgorithmTags.AES_256,
                SymmetricKeyAlgorithmTags.AES_192};
        subPck1.setKeyFlags(false, KeyFlags.SIGN_DATA | KeyFlags.CERTIFY_OTHER);
        subPck1.setPreferredSymmetricAlgorithms(false, prefsAlgs);
        int[] prefsHashes = {HashAlgorithmTags.SHA256, HashAlgorithmTags.SHA1,
                HashAlgorithmTags.SHA384, HashAlgorithmTags.SHA512, HashAlgorithmTags.SHA224};
        subPck1.setPreferredHashAlgorithms(false, prefsHashes);
        subPck1.setFeature(false, (byte) 0x01);

        // The subkey binding signature only declares the subkey for encrypting communications and
        // storage.
        PGPSignatureSubpacketGenerator subPck2 = new PGPSignatureSubpacketGenerator();
        subPck2.setKeyFlags(false,
                KeyFlags.ENCRYPT_COMMS | KeyFlags.ENCRYPT_STORAGE);

        // sha2Calc computes SHA-1 and serves as the ring generator's checksum calculator. sha8Calc
        // computes SHA-256 and drives the S2K derivation of the key that encrypts the secret keys.
        PGPDigestCalculator sha2Calc = new BcPGPDigestCalculatorProvider().get(HashAlgorithmTags.SHA1);
        PGPDigestCalculator sha8Calc = new BcPGPDigestCalculatorProvider().get(HashAlgorithmTags.SHA256);
        // Encrypts the secret parts with symmetricKeyAlgorithm under a key derived from passphrase
        // with s2kCount iterations. The generator applies it to the primary and to the subkey
        // added below.
        PBESecretKeyEncryptor pske = (new BcPBESecretKeyEncryptorBuilder(symmetricKeyAlgorithm, sha8Calc, s2kCount))
                .build(passphrase);
        // Creates the primary key with a positive self-certification over id, signed with SHA-256 by
        // the primary key's own algorithm. subPck1 goes in the hashed area and nothing goes in the
        // unhashed area.
        PGPKeyRingGenerator ringGen =
            new PGPKeyRingGenerator(
                PGPSignature.POSITIVE_CERTIFICATION,
                keyPair,
                id,
                sha2Calc,
                subPck1.generate(),
                null,
                new BcPGPContentSignerBuilder(keyPair.getPublicKey().getAlgorithm(), HashAlgorithmTags.SHA256),
                pske);

        // Adds the encryption pair with a binding signature carrying subPck2 and no unhashed
        // subpackets. The returned generator can then produce matching public and secret rings as
        // often as needed.
        ringGen.addSubKey(keyPair2, subPck2.generate(), null);
        return ringGen;
    }

    /**
     * Maps an algorithm name to its OpenPGP tag. "ELGAMAL_ENCRYPT" and "ELG-E" both give
     * ELGAMAL_ENCRYPT, and a null name throws NullPointerException from the String switch.
     */
    private static int getEncryptionType(final String encryptionType) {

        switch (encryptionType) {
            case "ELGAMAL_ENCRYPT":
                return PublicKeyAlgorithmTags.ELGAMAL_ENCRYPT;
            case "RSA_GENERAL":
                return PublicKeyAlgorithmTags.RSA_GENERAL;
            case "RSA_ENCRYPT":
                return PublicKeyAlgorithmTags.RSA_ENCRYPT;
            case "RSA_SIGN":
                return PublicKeyAlgorithmTags.RSA_SIGN;
            case "DSA":
                return PublicKeyAlgorithmTags.DSA;
            case "EC":
                return PublicKeyAlgorithmTags.EC;
            case "ECDSA":
                return PublicKeyAlgorithmTags.ECDSA;
            case "ELGAMAL_GENERAL":
                return PublicKeyAlgorithmTags.ELGAMAL_GENERAL;
            case "DIFFIE_HELLMAN":
                return PublicKeyAlgorithmTags.DIFFIE_HELLMAN;
            case "EXPERIMENTAL_1":
                return PublicKeyAlgorithmTags.EXPERIMENTAL_1;
            case "EXPERIMENTAL_2":
                return PublicKeyAlgorithmTags.EXPERIMENTAL_2;
            case "EXPERIMENTAL_3":
                return PublicKeyAlgorithmTags.EXPERIMENTAL_3;
            case "EXPERIMENTAL_4":
                return PublicKeyAlgorithmTags.EXPERIMENTAL_4;
            case "EXPERIMENTAL_5":
                return PublicKeyAlgorithmTags.EXPERIMENTAL_5;
            case "EXPERIMENTAL_6":
                return PublicKeyAlgorithmTags.EXPERIMENTAL_6;
            case "EXPERIMENTAL_7":
                return PublicKeyAlgorithmTags.EXPERIMENTAL_7;
            case "EXPERIMENTAL_8":
                return PublicKeyAlgorithmTags.EXPERIMENTAL_8;
            case "EXPERIMENTAL_9":
                return PublicKeyAlgorithmTags.EXPERIMENTAL_9;
            case "EXPERIMENTAL_10":
                return PublicKeyAlgorithmTags.EXPERIMENTAL_10;
            case "EXPERIMENTAL_11":
                return PublicKeyAlgorithmTags.EXPERIMENTAL_11;
            case "ECDH":
                return PublicKeyAlgorithmTags.ECDH;
            // Short aliases, so the names the int overload emits for ElGamal map back to the same
            // tags.
            case "ELG-E":
                return PublicKeyAlgorithmTags.ELGAMAL_ENCRYPT;
            case "ELG-G":
                return PublicKeyAlgorithmTags.ELGAMAL_GENERAL;
            case "EDDSA":
                return PublicKeyAlgorithmTags.EDDSA;
            // Any unlisted name, for example "RSA" or lower-case "dsa", silently becomes
            // ELGAMAL_ENCRYPT.
            default:
                return KeysGenerator.encType;
        }
    }

    /**
     * Reverse table, used to pass default tags through the String overload and to name the type in
     * the unsupported-combination error. ElGamal tags come out in short form, "ELG-E" and "ELG-G".
     */
    private static String getEncryptionType(final int encryptionType) {

        switch (encryptionType) {
            case PublicKeyAlgorithmTags.ELGAMAL_ENCRYPT:
                return "ELG-E";
            case PublicKeyAlgorithmTags.RSA_GENERAL:
                return "RSA_GENERAL";
            case PublicKeyAlgorithmTags.RSA_ENCRYPT:
                return "RSA_ENCRYPT";
            case PublicKeyAlgorithmTags.RSA_SIGN:
                return "RSA_SIGN";
            case PublicKeyAlgorithmTags.DSA:
                return "DSA";
            case PublicKeyAlgorithmTags.EC:
                return "EC";
            case PublicKeyAlgorithmTags.ECDSA:
                return "ECDSA";
            case PublicKeyAlgorithmTags.ELGAMAL_GENERAL:
                return "ELG-G";
            case PublicKeyAlgorithmTags.DIFFIE_HELLMAN:
                return "DIFFIE_HELLMAN";
            case PublicKeyAlgorithmTags.EXPERIMENTAL_1:
                return "EXPERIMENTAL_1";
            case PublicKeyAlgorithmTags.EXPERIMENTAL_2:
                return "EXPERIMENTAL_2";
            case PublicKeyAlgorithmTags.EXPERIMENTAL_3:
                return "EXPERIMENTAL_3";
            case PublicKeyAlgorithmTags.EXPERIMENTAL_4:
                return "EXPERIMENTAL_4";
            case PublicKeyAlgorithmTags.EXPERIMENTAL_5:
                return "EXPERIMENTAL_5";
            case PublicKeyAlgorithmTags.EXPERIMENTAL_6:
                return "EXPERIMENTAL_6";
            case PublicKeyAlgorithmTags.EXPERIMENTAL_7:
                return "EXPERIMENTAL_7";
            case PublicKeyAlgorithmTags.EXPERIMENTAL_8:
                return "EXPERIMENTAL_8";
            case PublicKeyAlgorithmTags.EXPERIMENTAL_9:
                return "EXPERIMENTAL_9";
            case PublicKeyAlgorithmTags.EXPERIMENTAL_10:
                return "EXPERIMENTAL_10";
            case PublicKeyAlgorithmTags.EXPERIMENTAL_11:
                return "EXPERIMENTAL_11";
            case PublicKeyAlgorithmTags.EDDSA:
                return "EDDSA";
            default:
                // Unlisted tags fall back to the name of encType, "ELG-E", through one recursive
                // call that always hits a listed case.
                return getEncryptionType(KeysGenerator.encType);
        }
    }

    /**
     * Immutable holder for the recipient user id and the armored secret and public key ring text
     * of one generated key.
     */
    public static class GPGKeyPair {

        private final String recipient;
        private final String secretKey;
        private final String publicKey;

        /**
         * Private, so instances come only from of().
         */
        private GPGKeyPair(final String recipient, final String secretKey, final String publicKey) {

            this.recipient = recipient;
            this.secretKey = secretKey;
            this.publicKey = publicKey;
        }

        public String recipient() {
            return recipient;
        }

        public String secretKey() {
            return secretKey;
        }

        public String publicKey() {
            return publicKey;
        }

        /**
         * Builds a new GPGEncrypter.GPGKey on each call, pairing the recipient with the armored
         * public ring.
         */
        public GPGEncrypter.GPGKey publicGPGKey() {
            return new GPGEncrypter.GPGKey(recipient, publicKey);
        }

        /**
         * Builds a new GPGEncrypter.GPGKey on each call, pairing the recipient with the armored
         * secret ring.
         */
        public GPGEncrypter.GPGKey secretGPGKey() {
            return new GPGEncrypter.GPGKey(recipient, secretKey);
        }

        /**
         * Stores the three strings as given, without checks.
         */
        public static GPGKeyPair of(final String recipient, final String secretKey,
                                    final String publicKey) {

            return new GPGKeyPair(recipient, secretKey, publicKey);
        }
    }

    /**
     * Generates a key ring for the given user and returns it as armored key rings.
     */
    public static GPGKeyPair generateGPGKeyPair(final String username, final String email) {

        // Uses an empty passphrase and the default ElGamal/DSA parameters. Both rings come from
        // the same generator, so they hold the same keys.
        try {
            final PGPKeyRingGenerator gen = generateKeyRing(username, email);

            final String secretKeyRing = generateGPGSecretKeyRing(gen);
            final String publicKeyRing = generateGPGPublicKeyRing(gen);

            // Built the same way generateKeyRing(username, email) builds the id, so recipient
            // matches the certified user id.
            final String recipient = username + " <" + email + ">";

            return GPGKeyPair.of(recipient, secretKeyRing, publicKeyRing);

        } catch (IOException | PGPException e) {
            // Checked IOException and PGPException are rethrown as RuntimeException with the cause
            // kept.
            throw new RuntimeException(e);
        }
    }

    /**
     * Same as the two-argument form, but encrypts the secret keys under passphrase; a null
     * passphrase throws NullPointerException at toCharArray.
     */
    public static GPGKeyPair generateGPGKeyPair(final String username, final String email,
                                                      final String passphrase) {

        try {
            final PGPKeyRingGenerator gen = generateKeyRing(username, email, passphrase.toCharArray());

            final String secretKeyRing = generateGPGSecretKeyRing(gen);
            final String publicKeyRing = generateGPGPublicKeyRing(gen);

            final String recipient = username + " <" + email + ">";

            return GPGKeyPair.of(recipient, secretKeyRing, publicKeyRing);

        } catch (IOException | PGPException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Uses username as the full user id, with an empty passphrase and the default S2K count,
     * certainty and CAST5. Algorithm names go through getEncryptionType(String), so unknown names
     * become ELGAMAL_ENCRYPT. Returns a two-element array with the public ring first and the
     * secret ring second.
     */
    public static String[] generateKeyPair(final String username, final String encrType, final int keySize, String signEncrType) {
        try {
            final PGPKeyRingGenerator gen = generateKeyRing(username, "".toCharArray(), S2K_COUNT, CERTAINTY, keySize, symmetricAlg,
                encrType, signEncrType);
            final String secretKeyRing = generateGPGSecretKeyRing(gen);
            final String publicKeyRing = generateGPGPublicKeyRing(gen);
            final GPGKeyPair keyPair = GPGKeyPair.of(username, secretKeyRing, publicKeyRing);
            return new String[]{keyPair.publicKey(), keyPair.secretKey()};
        } catch (IOException | PGPException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Like generateGPGKeyPair with a passphrase, but returns the keys as GPGEncrypter.GPGKey
     * objects in a HybridEncrypter.KeyPair, passing the public key first to its constructor.
     */
    public static HybridEncrypter.KeyPair generateKeyPair(final String username, final String email,
                                                      final String passphrase) {

        try {
            final PGPKeyRingGenerator gen = generateKeyRing(username, email, passphrase.toCharArray());

            final String secretKeyRing = generateGPGSecretKeyRing(gen);
            final String publicKeyRing = generateGPGPublicKeyRing(gen);

            final String recipient = username + " <" + email + ">";

            final GPGKeyPair keyPair = GPGKeyPair.of(recipient, secretKeyRing, publicKeyRing);
            return new HybridEncrypter.KeyPair(keyPair.publicGPGKey(), keyPair.secretGPGKey());
        } catch (IOException | PGPException e) {
            throw new RuntimeException(e);
        }
    }

    private static String generateGPGSignedPrivateKey(final PGPKeyRingGenerator gen,
                                                      final String passphrase) throws IOException, PGPException {

        final ByteArrayOutputStream bo = new ByteArrayOutputStream();

        try (final ArmoredOutputStream _out = new ArmoredOutputStream(bo);
             BufferedOutputStream out = new BufferedOutputStream(_out);) {

            final PGPPrivateKey skey = PGPCore.findPrivateKey(gen.generateSecretKeyRing().getSecretKey(), passphrase.toCharArray());

            out.write(skey.getPrivateKeyDataPacket().getEncoded());
        }

        return bo.toString(StandardCharsets.UTF_8.name());
    }

    private static String generateGPGSignedPublicKey(final PGPKeyRingGenerator gen)
            throws IOException, PGPException {

        final ByteArrayOutputStream bo = new ByteArrayOutputStream();

        try (final ArmoredOutputStream _out = new ArmoredOutputStream(bo);
             BufferedOutputStream out = new BufferedOutputStream(_out);) {

            final PGPPublicKeyRing pkr = gen.generatePublicKeyRing();

            PGPPublicKey pk = null;
            for (@SuppressWarnings("rawtypes")
                 final Iterator it = pkr.getPublicKeys(); pk == null && it.hasNext(); ) {

                PGPPublicKey pko = (PGPPublicKey) it.next();
                if (pko.isEncryptionKey()) {
                    pk = pko;
                }
            }

            pk.encode(out, true);
        }

        return bo.toString(StandardCharsets.UTF_8.name());
    }

    /**
     * Encodes the generator's secret ring through a buffer into an armor encoder over a byte array
     * and returns the armored text.
     */
    private static String generateGPGSecretKeyRing(final PGPKeyRingGenerator gen) throws IOException {

        final ByteArrayOutputStream bo = new ByteArrayOutputStream();

        // Resources close in reverse order. The buffer closes first so its bytes reach the armor
        // stream, then the armor stream closes and finishes the armored block, which is why bo is
        // read only after the try.
        try (final ArmoredOutputStream _out = new ArmoredOutputStream(bo);
             BufferedOutputStream out = new BufferedOutputStream(_out);) {

            final PGPSecretKeyRing pkr = gen.generateSecretKeyRing();

            pkr.encode(out);
        }

        // Armor output is ASCII, so decoding it as UTF-8 yields the same characters.
        return bo.toString(StandardCharsets.UTF_8.name());
    }

    /**
     * Same armoring steps as the secret ring, applied to the public ring built from the same
     * generator.
     */
    private static String generateGPGPublicKeyRing(final PGPKeyRingGenerator gen) throws IOException {

        final ByteArrayOutputStream bo = new ByteArrayOutputStream();

        try (final ArmoredOutputStream _out = new ArmoredOutputStream(bo);
             BufferedOutputStream out = new BufferedOutputStream(_out);) {

            final PGPPublicKeyRing pkr = gen.generatePublicKeyRing();

            // Passing true requests the transfer form of the ring, which leaves out trust packets.
            pkr.encode(out, true);
        }

        return bo.toString(StandardCharsets.UTF_8.name());
    }
}
