/*
 * Provides static helpers for logging, reading bytes and extracting a certificate's common name,
 * all sharing one log4j Logger. The logger is configured once, when the class loads, from a
 * resource chosen by the "entorn" system property. Each method that takes a Class replaces the
 * shared logger, so later calls without a Class log under the last class given.
 */
package es.caltelix.justicia;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.net.URL;
import java.security.cert.X509Certificate;

import org.apache.log4j.Logger;
import org.apache.log4j.xml.DOMConfigurator;

public class Utils {
	
	protected Utils() {
	}
	
	private static Logger logger = Logger.getLogger(Utils.class);
	
	static {
		// With the property unset, string concatenation makes the resource name log4j.null.xml.
		URL log4jResource = Utils.class.getResource("/log4j/log4j." + System.getProperty("entorn") + ".xml");
		DOMConfigurator.configure(log4jResource);
	}
	
	public static void info(String message) {
		logger.info(message);
	}
	
	public static synchronized void info(Class<?> classe, String message) {
		// Reassigns the shared logger, so a later info(String) also logs under this class.
		logger = Logger.getLogger(classe);
		logger.info(message);
	}
	
	public static void debug(String message) {
		logger.debug(message);
	}
	
	public static synchronized void debug(Class<?> classe, String message) {
		logger = Logger.getLogger(classe);
		logger.debug(message);
	}
	
	public static void error(String message) {
		logger.error(message);
	}
	
	/**
	 * Writes the message first, then the full stack trace as a second log entry.
	 */
	public static synchronized void error(String message, Throwable e) {
		logger.error(message);
		StringWriter stringWriter = new StringWriter();
		e.printStackTrace(new PrintWriter(stringWriter));
		logger.error(stringWriter.getBuffer());
	}
	
	public static synchronized void error(Class<?> classe, String message) {
		logger = Logger.getLogger(classe);
		logger.error(message);
	}
	
	public static synchronized void error(Class<?> classe, String message, Throwable e) {
		logger = Logger.getLogger(classe);
		logger.error(message);
		StringWriter stringWriter = new StringWriter();
		e.printStackTrace(new PrintWriter(stringWriter));
		logger.error(stringWriter.getBuffer());
	}

	/**
	 * Reads one byte per call until read returns -1, and closes the input in the finally block
	 * even when a read fails.
	 */
	public static byte[] getBytes(InputStream input) throws IOException {
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		int value = 0;
		try {
			for (value = input.read(); -1 != value; value = input.read()) {
				baos.write(value);
			}
		} finally {
			input.close();
		}
		baos.close();
		return baos.toByteArray();
	}
	
	/**
	 * Joins two ranges into one array. For example, offsets 0 and 5 with lengths 2 and 3 give
	 * source[0..1] followed by source[5..7]. A range past the end makes arraycopy throw
	 * IndexOutOfBoundsException.
	 */
	public static byte[] readByteRange(byte[] source, int srcOffset1, int length1, int srcOffset2, int length2) throws IOException {
		byte[] bytes = new byte[length1 + length2];
		System.arraycopy(source, srcOffset1, bytes, 0, length1);
		System.arraycopy(source, srcOffset2, bytes, length1, length2);
		return bytes;
	}
	
	/**
	 * Returns null for a null stream, and leaves the stream open.
	 */
	public static byte[] streamToByteArray(InputStream stream) throws IOException {
		if(stream==null) return null;
		ByteArrayOutputStream byteArray = new ByteArrayOutputStream();
		byte[] buffer = new byte[1024];
		int count = 0;
		while ((count = stream.read(buffer)) > 0) {
			byteArray.write(buffer, 0, count);
		}
		byteArray.flush();
		return byteArray.toByteArray();
	}
	
	public static InputStream getResource(String path) {
		return Utils.class.getResourceAsStream(path);
	}
	
	/**
	 * Builds the File from the path as given, not from the classpath.
	 */
	public static File getResourceFile(String path) {
		return new File(path);
	}
	
	/**
	 * Returns the empty string for any location other than "subject" or "issuer", and null when
	 * the name has no cn=. For example, "CN=Test, O=Org" gives "Test".
	 */
	public static String getCN(X509Certificate cert, String location) {
		String dn = null;
		if ("subject".equals(location)) {
			dn = cert.getSubjectX500Principal().getName("RFC1779");
		} else if ("issuer".equals(location)) {
			dn = cert.getIssuerX500Principal().getName("RFC1779");
		} else {
			return "";
		}

		String dnl = dn.toLowerCase();
		// Comprova si conté el commonname
		int beg = dnl.indexOf("cn=");
		if (beg < 0) {
			return null;
		}

		// Troba la primera coma desprès del CN
		int end = dnl.indexOf(',', beg);
		// Si hi ha coma...
		if (end >= beg) {
			dn = dn.substring(beg + "cn=".length(), end);
		} else {
			// Taken when no comma follows, so the CN is the last attribute and runs to the end.
			dn = dn.substring(beg + "cn=".length());
		}

		// Treu espais en blanc
		dn = dn.trim();
		
		// Si comença amb cometes, treure-les
		if (dn.startsWith("\"")) {
			dn = dn.substring(1);
		}
		// Si acaba amb cometes, treure-les
		if (dn.endsWith("\"")) {
			dn = dn.substring(0, dn.length()-1);
		}
		
		// Retorna el cn
		return dn;
	}

}
