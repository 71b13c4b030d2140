/*
 * Tests the static helpers of Utils: reading a certificate's subject or issuer common name,
 * loading classpath resources into bytes, copying byte ranges, and logging under a logger named
 * after a given class. The certificate checks use /certificat.pem from the test resources. The
 * logging test attaches a collecting appender to the root logger for three calls, then checks the
 * level, logger name and message of each captured event.
 */
package es.caltelix.justicia;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.List;

import org.apache.log4j.AppenderSkeleton;
import org.apache.log4j.Level;
import org.apache.log4j.Logger;
import org.apache.log4j.spi.LoggingEvent;
import org.junit.Test;

public class UtilsTest {

	@Test
	public void getCN() throws Exception {
		X509Certificate cert = (X509Certificate) CertificateFactory.getInstance("X.509")
				.generateCertificate(Utils.getResource("/certificat.pem"));
		assertEquals("Joan Garcia Puig - NIF 12345678Z", Utils.getCN(cert, "subject"));
		assertEquals("CA de proves Caltelix", Utils.getCN(cert, "issuer"));
		// Any name other than subject or issuer yields an empty string, not null.
		assertEquals("", Utils.getCN(cert, "altre"));
	}

	@Test
	public void bytesIRecursos() throws Exception {
		byte[] bytes = Utils.getBytes(Utils.getResource("/certificat.pem"));
		assertTrue(new String(bytes).startsWith("-----BEGIN CERTIFICATE-----"));
		assertArrayEquals(bytes, Utils.streamToByteArray(Utils.getResource("/certificat.pem")));
		// The arguments act as offset and length pairs: 5 bytes from 0 give "-----", and 2 bytes
		// from 11, just after "-----BEGIN ", give "CE", joined in order.
		assertArrayEquals("-----CE".getBytes(), Utils.readByteRange(bytes, 0, 5, 11, 2));
		// A missing resource gives null, and streamToByteArray turns a null stream into null.
		assertNull(Utils.getResource("/no-existeix.xml"));
		assertNull(Utils.streamToByteArray(null));
	}

	@Test
	public void logSotaLaClasseDonada() throws Exception {
		// Utils configura log4j en carregar-se, i la configuracio treu els appenders de l'arrel
		Class.forName(Utils.class.getName());
		final List<LoggingEvent> events = new ArrayList<LoggingEvent>();
		AppenderSkeleton appender = new AppenderSkeleton() {
			protected void append(LoggingEvent event) {
				events.add(event);
			}
			public void close() {
			}
			public boolean requiresLayout() {
				return false;
			}
		};
		// The appender is added only after Utils has loaded, so its configuration cannot remove
		// it, and the finally block detaches it even if a call throws.
		Logger.getRootLogger().addAppender(appender);
		try {
			Utils.info(UtilsTest.class, "informacio");
			Utils.debug(String.class, "depuracio");
			Utils.error(Integer.class, "error", new IllegalStateException("causa"));
		} finally {
			Logger.getRootLogger().removeAppender(appender);
		}

		// Three calls give four events, because the error call logs its message and then the
		// exception text as a separate ERROR event.
		assertEquals(4, events.size());
		String[][] esperats = {
			{"INFO", UtilsTest.class.getName(), "informacio"},
			{"DEBUG", String.class.getName(), "depuracio"},
			{"ERROR", Integer.class.getName(), "error"},
			{"ERROR", Integer.class.getName(), "java.lang.IllegalStateException: causa"}};
		for (int i = 0; i < esperats.length; i++) {
			assertEquals(Level.toLevel(esperats[i][0]), events.get(i).getLevel());
			assertEquals(esperats[i][1], events.get(i).getLoggerName());
			// Messages are checked by prefix, so the fourth event only has to start with the
			// exception's toString.
			assertTrue(events.get(i).getRenderedMessage(), events.get(i).getRenderedMessage().startsWith(esperats[i][2]));
		}
	}
}
