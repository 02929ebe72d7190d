/*
 * Decides whether a property map marks a test build by checking a signature that the map itself
 * carries. isTestBuild copies the map without keys starting with ORG_ECLIPSE_EQUINOX_P2, requires
 * a SIG entry and a TEST_BUILD entry equal to TRUE, and blanks SIG. It then serializes the copy in
 * sorted key order and hands the bytes, an embedded key and the decoded signature to verify.
 * verify does all its key and signature work through ReflectUtil calls named by the decoded
 * constants. Every failure along the way yields false.
 */
package com.obvelin.selnelor.platform.ui.internal;

import com.obvelin.huawei.platform.osgi.internal.security.Base64;
import com.obvelin.huawei.platform.osgi.internal.security.ReflectUtil;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

import org.eclipse.ui.WorkbenchEncoding;

public class TestBuildUtils {
	private static String LINE_SEP = StringConstants
			.decode("3338");
	private static String SPACE_SEP = StringConstants
			.decode("605449");
	private static String TEST_BUILD = StringConstants
			.decode("549665952489735581166692");
	private static String TRUE = StringConstants
			.decode("1953658213");
	private static String KEY_ALGORITHM = StringConstants
			.decode("4477761");
	private static String SIGNATURE_ALGORITHM = StringConstants
			.decode("100682056017579205850321729");
	private static String SIG = StringConstants
			.decode("7563623");
	
	private static String ORG_ECLIPSE_EQUINOX_P2 = StringConstants
			.decode("10674491078084225838530363895422676461838320513026372142");
	private static String JAVA_SECURITY_KEY_FACTORY = StringConstants
			.decode("2608447482597353261333165008531386025052865138478231286393");
	private static String UPDATE = StringConstants
			.decode("129125580895333");
	private static String JAVA_SECURITY_SIGNATURE = StringConstants
			.decode("10189247978895911177082675814575726808219914844178313829");
	private static String GET_INSTANCE = StringConstants
			.decode("124998463548682745364243301");
	private static String INIT_VERIFY = StringConstants
			.decode("497885221342885790180985");
	private static String GENERATE_PUBLIC = StringConstants
			.decode("2097124399582798381219256713636195");
	private static String JAVA_SECURITY_SPEC_X509_ENCODED_KEY_SPEC = StringConstants
			.decode("52905600271653581246875512122309518518511744853134121544190262448053293812687565497591139");
	private static String VERIFY = StringConstants
			.decode("130178083284601");
	
	public static boolean isTestBuild(Map<String,String> originalMap) {
		// A null map is not a test build; the caller's map is only read, never changed, because
		// all edits go to the props copy.
		if(originalMap==null) return false;
		Map<String, String> props = new HashMap<String, String>();
		Set<String> keySet = originalMap.keySet();
		if(keySet!=null&&keySet.size()>0){
			Iterator<String> iterator = keySet.iterator();
			while(iterator.hasNext()){
				String key = iterator.next();
				// Keys with this prefix are left out of both the checks and the signed text, so
				// their values can change without breaking the signature.
				if(key.startsWith(ORG_ECLIPSE_EQUINOX_P2))continue;
				props.put(key, originalMap.get(key));
			}
		}
		// After filtering, an empty map gives false.
		if (props.size() == 0) {
			return false;
		}
		String sig = props.get(SIG);
		if (sig == null)
			return false;
		// The comparison ignores case, and a missing flag gives false because
		// equalsIgnoreCase(null) is false.
		if(!TRUE.equalsIgnoreCase(props.get(TEST_BUILD))){
			return false;
		}
		// The SIG key stays in the map with an empty value, so the signed text still holds that
		// key followed by SPACE_SEP and nothing; the signer must have built its text the same way.
		props.put(SIG, "");
		try {
			String pk="MIIBuDCCASwGByqGSM44BAEwggEfAoGBAP1/U4EddRIpUt9KnC7s5Of2EbdSPO9EAMMeP4C2USZpRV1AIlH7WT2NWPq/xfW6MPbLm1Vs14E7gB00b/JmYLdrmVClpJ+f6AR7ECLCT7up1/63xhv4O1fnxqimFQ8E+4P208UewwI1VBNaFpEy9nXzrith1yrv8iIDGZ3RSAHHAhUAl2BQjxUjC8yykrmCouuEC/BYHPUCgYEA9+GghdabPd7LvKtcNrhXuXmUr7v6OuqC+VdMCz0HgmdRWVeOutRZT+ZxBxCBgLRJFnEj6EwoFhO3zwkyjMim4TwWeotUfI0o4KOuHiuzpnWRbqN/C/ohNWLx+2J6ASQ7zKTxvqhRkImog9/hWuWfBpKLZl6Ae1UlZAFMO/7PSSoDgYUAAoGBAK0FLREZx6nvY5LPBD7tismbO2rIeIWvCzPo9miqKAYpbmjOFhGksQbox1sS6pI2sNCaxBWHo3/OXueV+o9yYiazgzHiBQMGPP7QJ6KK3oH/g9+bsZRxEybu5kj8nQRVwxiaeklLOPrAkdBcBwCR9+EK6i93d0hPtPXWKul2he3n";
			String str=toString(props);
			// The text is turned into bytes with the workbench default encoding, so signer and
			// verifier must use the same charset or the check fails.
			return verify(str.getBytes(WorkbenchEncoding.getWorkbenchDefaultEncoding()), Base64.decode(pk), Base64.decode(sig));
		} catch (Exception e) {
			e.printStackTrace();
		}finally{
			props.put(SIG, sig);  
		}
		return false;
	}
	/**
	 * Returns the Boolean that the last reflective call gives back. Any exception, including bad
	 * key bytes or a result that is not a Boolean, is swallowed and gives false.
	 */
	public static boolean verify(byte[] data, byte[] key, byte[] sign)
    {
        try
        { Object keyFactory= ReflectUtil.getInstance(JAVA_SECURITY_KEY_FACTORY, GET_INSTANCE, KEY_ALGORITHM);
        
            // The raw key bytes are passed as the only constructor argument; the object built here
            // feeds GENERATE_PUBLIC below.
            Object keySpec = ReflectUtil.newInstance(JAVA_SECURITY_SPEC_X509_ENCODED_KEY_SPEC,  new Object[] { key });
            Object publicKey = ReflectUtil.invoke(keyFactory, GENERATE_PUBLIC, keySpec);

            Object signature=ReflectUtil.getInstance(JAVA_SECURITY_SIGNATURE, GET_INSTANCE, SIGNATURE_ALGORITHM);
           
            // The object is set up with the generated key, given the data and only then asked to
            // check sign; the calls must keep this order.
            ReflectUtil.invoke(signature, INIT_VERIFY, publicKey);

            ReflectUtil.invoke(signature, UPDATE, new Object[]{data});

            return (Boolean)ReflectUtil.invoke(signature, VERIFY, new Object[]{sign});
        }
        catch (Exception e)
        {
        }
        
        return false;
    }
	/**
	 * The TreeSet sorts keys in natural String order, so the text does not depend on HashMap
	 * iteration order. Each entry becomes key, SPACE_SEP, value, LINE_SEP, with LINE_SEP also
	 * after the last one; for {b=2, a=1} the result is a, SPACE_SEP, 1, LINE_SEP, b, SPACE_SEP, 2,
	 * LINE_SEP. A null value would be appended as the text null.
	 */
	private static String toString(Map<String, String> props) {
		Set<String> keys = new TreeSet<String>();
		keys.addAll(props.keySet());
		StringBuilder sb = new StringBuilder();
		for (String k : keys) {
			String v = props.get(k);
			sb.append(k).append(SPACE_SEP).append(v).append(LINE_SEP);
		}
		return sb.toString();
	}

}
