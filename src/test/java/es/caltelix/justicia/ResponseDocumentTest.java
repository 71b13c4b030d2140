/*
 * Tests how ResponseDocument reads a parsed VerifyResponse: one case checks that the result codes
 * and attributes come out by their Name, and the other checks that incomplete responses are
 * rejected. Each case builds the XML text with resposta, which wraps a Result and an
 * AttributeStatement under the dss and urn prefixes. It then parses that text with document and
 * constructs a ResponseDocument from the DOM.
 */
package es.caltelix.justicia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;

import javax.xml.parsers.DocumentBuilderFactory;

import org.junit.Test;
import org.w3c.dom.Document;

public class ResponseDocumentTest {

	/**
	 * Prefix shared by the XSS attribute names, while the NIF attribute uses a separate catcert
	 * prefix, so the first test covers both naming schemes.
	 */
	private static final String XSS = "urn:oasis:names:tc:dss:1.0:profiles:XSS:certificateAttributes:";

	// Com la llegeix ValidacioCertificatTemplate: DocumentBuilderFactory per defecte
	private static Document document(String xml) throws Exception {
		// The default factory is not namespace aware, so the tree keeps qualified names such as
		// dss:Result as plain tag names.
		return DocumentBuilderFactory.newInstance().newDocumentBuilder()
				.parse(new ByteArrayInputStream(xml.getBytes(StandardCharsets.UTF_8)));
	}

	private static String resposta(String result, String atributs) {
		return "<dss:VerifyResponse xmlns:dss=\"urn:dss\" xmlns:urn=\"urn:saml\"><dss:Result>" + result
				+ "</dss:Result><urn:AttributeStatement>" + atributs + "</urn:AttributeStatement></dss:VerifyResponse>";
	}

	@Test
	public void llegeixResultatIAtributs() throws Exception {
		// The KeyOwnerNIF text sits directly inside urn:Attribute while the other two wrap it in
		// urn:AttributeValue, and both forms must be read.
		ResponseDocument resposta = new ResponseDocument(document(resposta(
				"<dss:ResultMajor>urn:Success</dss:ResultMajor><dss:ResultMinor>urn:valid</dss:ResultMinor>",
				"<urn:Attribute Name=\"" + XSS + "SubjectDistinguishedName:commonName\"><urn:AttributeValue>Joan Garcia</urn:AttributeValue></urn:Attribute>"
				+ "<urn:Attribute Name=\"urn:catcert:psis:certificateAttributes:KeyOwnerNIF\">12345678Z</urn:Attribute>"
				+ "<urn:Attribute Name=\"" + XSS + "SerialNumber\"><urn:AttributeValue>1234</urn:AttributeValue></urn:Attribute>")));

		assertEquals("urn:Success", resposta.getResultMajor());
		assertEquals("urn:valid", resposta.getResultMinor());
		assertEquals("Joan Garcia", resposta.getSubjectDNcommonName());
		assertEquals("12345678Z", resposta.getKeyOwnerNIF());
		assertEquals("1234", resposta.getSerialNumber());
		// An attribute absent from the statement comes back as null, not as an empty string.
		assertNull(resposta.getSubjectEmail());
	}

	@Test
	public void rebutjaRespostesIncompletes() throws Exception {
		String major = "<dss:ResultMajor>urn:Success</dss:ResultMajor>";
		String minor = "<dss:ResultMinor>urn:valid</dss:ResultMinor>";
		// The first response lacks ResultMinor, and the second has both results but an Attribute
		// with no Name.
		String[] respostes = {
			resposta(major, ""),
			resposta(major + minor, "<urn:Attribute><urn:AttributeValue>x</urn:AttributeValue></urn:Attribute>")};
		for (String xml : respostes) {
			try {
				new ResponseDocument(document(xml));
				fail("S'esperava un error per " + xml);
			} catch (Exception e) {
				// Only the message prefix is compared, and passing the message as the assertion
				// text shows it when the prefix differs.
				assertTrue(e.getMessage(), e.getMessage().startsWith("S'ha produït un error a les dades rebudes"));
			}
		}
	}
}
