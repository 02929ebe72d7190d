/*
 * Checks whether a string map carries a valid signature over its own entries.
 * verifySignedProperties builds a copy without entries whose key starts with an excluded prefix,
 * requires the signature entry and a fixed check value, and blanks the signature in the copy. It
 * then turns the copy into one sorted string through serializeProperties and passes its bytes, an
 * embedded public key and the Base64-decoded signature to verifySignature. verifySignature runs
 * the key factory and signature steps through reflective calls named by the decoded fields, and
 * every failure ends in false.
 */
package unnamed;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

public class LicenseChecker {

    /**
     * Separator strings, algorithm names, map keys and reflective class and method names, each set
     * once by the static block and never changed afterwards.
     */
    private static String entrySeparator;
    private static String keyValueSeparator;
    private static String checkKey;
    private static String expectedCheckValue;
    private static String keyFactoryAlgorithmName;
    private static String signatureAlgorithmName;
    private static String signatureKey;
    private static String ignoredKeyPrefix;
    private static String keyFactoryClassName;
    private static String updateMethodName;
    private static String signatureClassName;
    private static String getInstanceMethodName;
    private static String initVerifyMethodName;
    private static String generatePublicMethodName;
    private static String keySpecClassName;
    private static String verifyMethodName;

    static {
        entrySeparator = StringCodec.decode("3338");
        keyValueSeparator = StringCodec.decode("605449");
        checkKey = StringCodec.decode("549665952489735581166692");
        expectedCheckValue = StringCodec.decode("1953658213");
        keyFactoryAlgorithmName = StringCodec.decode("4477761");
        signatureAlgorithmName = StringCodec.decode("100682056017579205850321729");
        signatureKey = StringCodec.decode("7563623");
        ignoredKeyPrefix = StringCodec.decode("10674491078084225838530363895422676461838320513026372142");
        keyFactoryClassName = StringCodec.decode("2608447482597353261333165008531386025052865138478231286393");
        updateMethodName = StringCodec.decode("129125580895333");
        signatureClassName = StringCodec.decode("10189247978895911177082675814575726808219914844178313829");
        getInstanceMethodName = StringCodec.decode("124998463548682745364243301");
        initVerifyMethodName = StringCodec.decode("497885221342885790180985");
        generatePublicMethodName = StringCodec.decode("2097124399582798381219256713636195");
        keySpecClassName = StringCodec.decode("52905600271653581246875512122309518518511744853134121544190262448053293812687565497591139");
        verifyMethodName = StringCodec.decode("130178083284601");
    }

    /**
     * Returns true only when the filtered copy is non-empty, holds the signature entry, holds the
     * check entry equal to the expected value ignoring case, and the signature verifies. A null
     * map, an empty copy or any exception gives false, and the caller's map is only read.
     */
    public static boolean verifySignedProperties(Map<String, String> originalMap) {
        if (originalMap == null) {
            return false;
        }
        Map<String, String> props = new HashMap<String, String>();
        Set<String> keys = originalMap.keySet();
        if ((keys != null) && (keys.size() > 0)) {
            Iterator<String> iterator = keys.iterator();
            while(iterator.hasNext()) {
                String key = iterator.next();
                // Entries under the excluded prefix stay out of the copy, so they are not part of
                // the signed text and can differ without affecting verification.
                if (!key.startsWith(ignoredKeyPrefix)) {
                    props.put(key, originalMap.get(key));
                }
            }
        }
        if (props.size() == 0) {
            return false;
        }
        String signatureValue = props.get(signatureKey);
        if (signatureValue == null) {
            return false;
        }
        // Calling equalsIgnoreCase on the constant also covers a missing check entry, whose null
        // value just compares unequal.
        if (!expectedCheckValue.equalsIgnoreCase(props.get(checkKey))) {
            return false;
        }
        // the signature entry is blanked while the signed content is serialized
        props.put(signatureKey, "");
        try {
            String encodedPublicKey = "MIIBuDCCASwGByqGSM44BAEwggEfAoGBAP1/U4EddRIpUt9KnC7s5Of2EbdSPO9EAMMeP4C2USZpRV1AIlH7WT2NWPq/xfW6MPbLm1Vs14E7gB00b/JmYLdrmVClpJ+f6AR7ECLCT7up1/63xhv4O1fnxqimFQ8E+4P208UewwI1VBNaFpEy9nXzrith1yrv8iIDGZ3RSAHHAhUAl2BQjxUjC8yykrmCouuEC/BYHPUCgYEA9+GghdabPd7LvKtcNrhXuXmUr7v6OuqC+VdMCz0HgmdRWVeOutRZT+ZxBxCBgLRJFnEj6EwoFhO3zwkyjMim4TwWeotUfI0o4KOuHiuzpnWRbqN/C/ohNWLx+2J6ASQ7zKTxvqhRkImog9/hWuWfBpKLZl6Ae1UlZAFMO/7PSSoDgYUAAoGBAK0FLREZx6nvY5LPBD7tismbO2rIeIWvCzPo9miqKAYpbmjOFhGksQbox1sS6pI2sNCaxBWHo3/OXueV+o9yYiazgzHiBQMGPP7QJ6KK3oH/g9+bsZRxEybu5kj8nQRVwxiaeklLOPrAkdBcBwCR9+EK6i93d0hPtPXWKul2he3n";
            String serialized = serializeProperties(props);
            // The serialized text is encoded with the charset named by the file.encoding system
            // property, so signer and verifier must use the same charset for the bytes to match.
            return verifySignature(serialized.getBytes(System.getProperty("file.encoding")), Base64Codec.decode(encodedPublicKey), Base64Codec.decode(signatureValue));
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        } finally {
            // Only the local copy is restored here, and it is discarded on return.
            props.put(signatureKey, signatureValue);
        }
    }

    /**
     * Returns false on any exception, such as a bad key, an unknown algorithm or a malformed
     * signature, as well as when verification itself fails.
     */
    public static boolean verifySignature(byte[] data, byte[] key, byte[] sign) {
        try {
            Object keyFactory = Reflect.invokeStatic(keyFactoryClassName, getInstanceMethodName, new Object[]{keyFactoryAlgorithmName});
            Object keySpec = Reflect.newInstanceByName(keySpecClassName, new Object[]{key});
            Object publicKey = Reflect.invokeMethod(keyFactory, generatePublicMethodName, keySpec);
            Object signature = Reflect.invokeStatic(signatureClassName, getInstanceMethodName, new Object[]{signatureAlgorithmName});
            Reflect.invokeMethod(signature, initVerifyMethodName, publicKey);
            Reflect.invokeMethod(signature, updateMethodName, new Object[]{data});
            return ((Boolean)Reflect.invokeMethod(signature, verifyMethodName, new Object[]{sign})).booleanValue();
        } catch (Exception e) {

        }
        return false;
    }

    /**
     * Sorting the keys with a TreeSet makes the string independent of HashMap order. Each entry
     * becomes key, key-value separator, value and entry separator, so a separator also follows the
     * last pair. For {b=2, a=1} the output is a, sep, 1, entry sep, b, sep, 2, entry sep, and the
     * blanked signature entry appears with an empty value.
     */
    private static String serializeProperties(Map<String, String> props) {
        Set<String> sortedKeys = new TreeSet<String>();
        sortedKeys.addAll(props.keySet());
        StringBuilder sb = new StringBuilder();
        for (String key : sortedKeys) {
            String value = props.get(key);
            sb.append(key).append(keyValueSeparator).append(value).append(entrySeparator);
        }
        return sb.toString();
    }
}
