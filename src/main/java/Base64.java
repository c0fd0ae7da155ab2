import java.nio.charset.StandardCharsets;

/**
 * Decodes Base64 text, such as the password of the XML configuration file, to a String.
 */
public class Base64 {
	/**
	 * The input is trimmed because the basic decoder rejects whitespace, such as the whitespace
	 * around XML element text.
	 */
	public static String decode(String encoded) {
		return new String(java.util.Base64.getDecoder().decode(encoded.trim()), StandardCharsets.UTF_8);
	}
}
