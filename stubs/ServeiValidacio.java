/*
 * Substitut del servei remot de validacio de certificats (OASIS DSS, perfil XSS), que des d'aqui
 * no es pot consultar. Nomes fa servir el JDK: per cada POST llegeix el certificat de la peticio,
 * el valida per les seves dates i respon amb els atributs que en calcula.
 *
 * Us: java stubs/ServeiValidacio.java PORT
 */
package stubs;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.Arrays;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.StringJoiner;

import javax.naming.ldap.LdapName;
import javax.naming.ldap.Rdn;
import javax.security.auth.x500.X500Principal;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;

import com.sun.net.httpserver.HttpServer;

public class ServeiValidacio {

	private static final String DSS = "urn:oasis:names:tc:dss:1.0:";
	private static final String XSS = DSS + "profiles:XSS";
	private static final String ATRIBUT_XSS = XSS + ":certificateAttributes:";
	private static final String ATRIBUT_CATCERT = "urn:catcert:psis:certificateAttributes:";

	// Noms dels tipus del DN que no tenen paraula clau a RFC 2253
	private static final Map<String, String> NOMS_OID = Map.of("2.5.4.42", "givenName", "2.5.4.4", "surname",
			"2.5.4.5", "serialNumber", "2.5.4.12", "title", "1.2.840.113549.1.9.1", "emailAddress");

	// Atribut de la resposta per cada tipus del DN del subjecte
	private static final String[][] ATRIBUTS_SUBJECTE = {
		{"CN", ATRIBUT_XSS + "SubjectDistinguishedName:commonName"},
		{"givenName", ATRIBUT_XSS + "SubjectDistinguishedName:givenName"},
		{"surname", ATRIBUT_XSS + "SubjectDistinguishedName:surname"},
		{"O", ATRIBUT_XSS + "SubjectDistinguishedName:organizationName"},
		{"title", ATRIBUT_XSS + "SubjectDistinguishedName:title"},
		{"serialNumber", ATRIBUT_CATCERT + "KeyOwnerNIF"},
		{"OU", ATRIBUT_CATCERT + "Department"},
		{"title", ATRIBUT_CATCERT + "Title"}};

	// Noms dels bits de l'extensio KeyUsage, en l'ordre de RFC 5280
	private static final String[] USOS_CLAU = {"digitalSignature", "nonRepudiation", "keyEncipherment",
			"dataEncipherment", "keyAgreement", "keyCertSign", "cRLSign", "encipherOnly", "decipherOnly"};

	public static void main(String[] args) throws IOException {
		inicia(Integer.parseInt(args[0]));
		System.out.println("Servei de validacio a http://localhost:" + args[0] + "/");
	}

	/**
	 * Inicia el servei en aquesta maquina
	 * 
	 * @param port Port on escolta, o 0 per un port lliure
	 * @return El servidor iniciat
	 */
	public static HttpServer inicia(int port) throws IOException {
		HttpServer servidor = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		servidor.createContext("/", intercanvi -> {
			byte[] resposta = respon(intercanvi.getRequestBody()).getBytes(StandardCharsets.UTF_8);
			intercanvi.getResponseHeaders().set("Content-Type", "application/xml; charset=UTF-8");
			intercanvi.sendResponseHeaders(200, resposta.length);
			intercanvi.getResponseBody().write(resposta);
			intercanvi.close();
		});
		servidor.start();
		return servidor;
	}

	/**
	 * Valida el certificat de la peticio
	 * 
	 * @param peticio VerifyRequest rebuda
	 * @return VerifyResponse amb el resultat i, si la peticio els demana, els atributs del certificat
	 */
	private static String respon(InputStream peticio) {
		String resultat;
		StringBuilder atributs = new StringBuilder();
		try {
			DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
			factory.setNamespaceAware(true);
			Document doc = factory.newDocumentBuilder().parse(peticio);
			String certBase64 = doc.getElementsByTagNameNS("http://www.w3.org/2000/09/xmldsig#", "X509Certificate").item(0).getTextContent();
			X509Certificate cert = (X509Certificate) CertificateFactory.getInstance("X.509")
					.generateCertificate(new ByteArrayInputStream(Base64.getMimeDecoder().decode(certBase64)));

			// Vigent si avui es dins el periode de validesa
			String validesa = "valid";
			try {
				cert.checkValidity();
			} catch (CertificateException e) {
				validesa = "invalid";
			}
			resultat = resultat("resultmajor:Success", "profiles:XSS:resultminor:" + validesa + ":certificate:Definitive");

			if (doc.getElementsByTagNameNS(XSS, "ReturnCertificateInfo").getLength() > 0) {
				afegeixAtributs(cert, atributs);
			}
		} catch (Exception e) {
			// Peticio sense certificat o amb un certificat que no es pot llegir
			resultat = resultat("resultmajor:RequesterError", "resultminor:GeneralError");
			atributs.setLength(0);
		}
		return "<?xml version=\"1.0\" encoding=\"UTF-8\"?><dss:VerifyResponse xmlns:dss=\"" + DSS + "core:schema\""
				+ " xmlns:urn=\"urn:oasis:names:tc:SAML:1.0:assertion\"><dss:Result>" + resultat + "</dss:Result>"
				+ "<dss:OptionalOutputs><urn:AttributeStatement>" + atributs + "</urn:AttributeStatement>"
				+ "</dss:OptionalOutputs></dss:VerifyResponse>";
	}

	private static String resultat(String major, String minor) {
		return "<dss:ResultMajor>" + DSS + major + "</dss:ResultMajor><dss:ResultMinor>" + DSS + minor + "</dss:ResultMinor>";
	}

	/**
	 * Afegeix un urn:Attribute per cada camp que conte el certificat
	 */
	private static void afegeixAtributs(X509Certificate cert, StringBuilder xml) throws Exception {
		afegeix(xml, ATRIBUT_XSS + "SerialNumber", cert.getSerialNumber().toString());

		boolean[] usos = cert.getKeyUsage();
		if (usos != null) {
			StringJoiner noms = new StringJoiner(", ");
			for (int i = 0; i < Math.min(usos.length, USOS_CLAU.length); i++) {
				if (usos[i]) {
					noms.add(USOS_CLAU[i]);
				}
			}
			afegeix(xml, ATRIBUT_XSS + "KeyUsages", noms.toString());
		}

		Map<String, String> subjecte = dn(cert.getSubjectX500Principal());
		for (String[] atribut : ATRIBUTS_SUBJECTE) {
			afegeix(xml, atribut[1], subjecte.get(atribut[0]));
		}

		// L'e-mail del DN o, si no n'hi ha, un nom alternatiu rfc822Name
		String email = subjecte.get("emailAddress");
		if (email == null && cert.getSubjectAlternativeNames() != null) {
			for (List<?> nom : cert.getSubjectAlternativeNames()) {
				if (Integer.valueOf(1).equals(nom.get(0))) {
					email = (String) nom.get(1);
				}
			}
		}
		afegeix(xml, ATRIBUT_XSS + "SubjectEmail", email);
		afegeix(xml, ATRIBUT_XSS + "CertificatePolicies", politiques(cert));
		afegeix(xml, ATRIBUT_XSS + "IssuerDistinguishedName:commonName", dn(cert.getIssuerX500Principal()).get("CN"));
	}

	private static void afegeix(StringBuilder xml, String nom, String valor) {
		if (valor != null) {
			xml.append("<urn:Attribute Name=\"").append(nom).append("\"><urn:AttributeValue>")
					.append(valor.replace("&", "&amp;").replace("<", "&lt;")).append("</urn:AttributeValue></urn:Attribute>");
		}
	}

	/**
	 * Valors d'un DN per tipus
	 */
	private static Map<String, String> dn(X500Principal principal) throws Exception {
		Map<String, String> valors = new HashMap<String, String>();
		for (Rdn rdn : new LdapName(principal.getName(X500Principal.RFC2253, NOMS_OID)).getRdns()) {
			valors.put(rdn.getType(), String.valueOf(rdn.getValue()));
		}
		return valors;
	}

	/**
	 * Extreu les OID de l'extensio CertificatePolicies
	 * 
	 * @return OID separades per comes, o null si el certificat no te l'extensio
	 */
	private static String politiques(X509Certificate cert) {
		byte[] extensio = cert.getExtensionValue("2.5.29.32");
		if (extensio == null) {
			return null;
		}
		// OCTET STRING { SEQUENCE OF PolicyInformation { OID, qualificadors opcionals } }
		byte[] llista = elementDer(elementDer(extensio, new int[1]), new int[1]);
		StringJoiner oids = new StringJoiner(", ");
		for (int[] pos = {0}; pos[0] < llista.length;) {
			StringBuilder oid = new StringBuilder();
			long valor = 0;
			for (byte b : elementDer(elementDer(llista, pos), new int[1])) {
				valor = (valor << 7) | (b & 0x7f);
				// L'ultim byte de cada component te el bit alt a 0; el primer component en porta dos
				if ((b & 0x80) == 0) {
					long primer = Math.min(valor / 40, 2);
					oid.append(oid.length() == 0 ? primer + "." + (valor - 40 * primer) : "." + valor);
					valor = 0;
				}
			}
			oids.add(oid);
		}
		return oids.toString();
	}

	/**
	 * Llegeix l'element DER que comença a pos[0] i deixa pos[0] a l'element seguent
	 * 
	 * @return El contingut de l'element
	 */
	private static byte[] elementDer(byte[] der, int[] pos) {
		int longitud = der[pos[0] + 1] & 0xff;
		pos[0] += 2;
		if (longitud > 0x7f) {
			int bytes = longitud & 0x7f;
			for (longitud = 0; bytes > 0; bytes--) {
				longitud = (longitud << 8) | (der[pos[0]++] & 0xff);
			}
		}
		pos[0] += longitud;
		return Arrays.copyOfRange(der, pos[0] - longitud, pos[0]);
	}
}
