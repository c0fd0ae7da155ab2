import java.security.Key;

import javax.crypto.spec.SecretKeySpec;

/**
 * The DES key that ExportInfo encrypts a support package with and ImportInfo decrypts it with.
 */
public class KeyUtil {
	private static final byte[] KEY_BYTES = { 0x0a, 0x3A, 0x39, 0x58, 0x5D, 0x10, 0x79, 0x43 };

	/**
	 * ExportInfo and ImportInfo must use these same eight bytes, or a package exported with one
	 * key cannot be read with the other.
	 */
	public static Key getKey() {
		return new SecretKeySpec(KEY_BYTES, "DES");
	}
}
