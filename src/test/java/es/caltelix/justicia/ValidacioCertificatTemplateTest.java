/*
 * Runs ValidacioCertificatTemplate against the local ServeiValidacio stub, which is started once
 * on a free port before the tests and stopped after them. The stub answers each POST with
 * attributes taken from the certificate it receives. comprovaResposta can therefore check values
 * that come from /certificat.pem, which inicia encodes once to DER. The raw DER and Base64 entry
 * points must give the same response, and a port with nothing listening must raise IOException.
 */
package es.caltelix.justicia;

import static org.junit.Assert.assertEquals;

import java.io.IOException;
import java.net.ServerSocket;
import java.security.cert.CertificateFactory;
import java.util.Base64;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import com.sun.net.httpserver.HttpServer;

import stubs.ServeiValidacio;

public class ValidacioCertificatTemplateTest {

	private static HttpServer servei;
	private static String url;
	private static byte[] der;

	@BeforeClass
	public static void inicia() throws Exception {
		// Port 0 lets the system choose a free port, which is read back from getAddress to build
		// the URL.
		servei = ServeiValidacio.inicia(0);
		url = "http://localhost:" + servei.getAddress().getPort() + "/";
		der = CertificateFactory.getInstance("X.509").generateCertificate(Utils.getResource("/certificat.pem")).getEncoded();
	}

	@AfterClass
	public static void atura() {
		servei.stop(0);
	}

	private static void comprovaResposta(ResponseDocument resposta) {
		assertEquals("urn:oasis:names:tc:dss:1.0:resultmajor:Success", resposta.getResultMajor());
		// The stub sets the minor result with checkValidity, so it says valid only while the test
		// certificate's dates include the current day.
		assertEquals("urn:oasis:names:tc:dss:1.0:profiles:XSS:resultminor:valid:certificate:Definitive", resposta.getResultMinor());
		assertEquals("Joan Garcia Puig - NIF 12345678Z", resposta.getSubjectDNcommonName());
		assertEquals("Joan", resposta.getGivenName());
		assertEquals("Garcia Puig", resposta.getSurname());
		assertEquals("12345678Z", resposta.getKeyOwnerNIF());
		assertEquals("joan.garcia@caltelix.example", resposta.getSubjectEmail());
		assertEquals("CA de proves Caltelix", resposta.getIssuerDNcommonName());
		assertEquals("439041101", resposta.getSerialNumber());
	}

	@Test
	public void validaCertificat() throws Exception {
		comprovaResposta(ValidacioCertificatTemplate.validaCertificat(der, url));
	}

	@Test
	public void validaCertificatB64() throws Exception {
		comprovaResposta(ValidacioCertificatTemplate.validaCertificatB64(Base64.getEncoder().encodeToString(der), url));
	}

	@Test(expected = IOException.class)
	public void serveiNoDisponible() throws Exception {
		int port;
		// Opening and closing a socket on port 0 yields a port that was free a moment earlier, so
		// the request finds no listener.
		try (ServerSocket socket = new ServerSocket(0)) {
			port = socket.getLocalPort();
		}
		ValidacioCertificatTemplate.validaCertificat(der, "http://localhost:" + port + "/");
	}
}
