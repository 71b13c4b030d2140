package es.caltelix.justicia;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Base64;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;

/**
 * Classe per la validació de certificats
 */
public class ValidacioCertificatTemplate  {
	
	/**
	 * Metode per validar un certificat
	 * 
	 * @param certificate Certificat binari a validar
	 * @param url URL on s'ha de fer la validacio
	 * @return Document XML amb la resposta del servei
	 * @throws Exception Error en la validacio
	 */
    public static ResponseDocument validaCertificat(byte[] certificate, String url) throws Exception {
    	
    	// Codificar el certificat a Base 64
    	String certBase64 = Base64.getMimeEncoder().encodeToString(certificate);
    	
    	return validaCertificatB64(certBase64,url);
    	
    }
    
    /**
	 * Metode per validar un certificat codificat en Base64
	 * 
	 * @param certBase64 Certificat Base64 a validar
	 * @param url URL on s'ha de fer la validacio
	 * @return Document XML amb la resposta del servei
	 * @throws Exception Error en la validacio
	 */
    public static ResponseDocument validaCertificatB64(String certBase64, String url) throws Exception {
    	
    	 // Afegir el certificat en el XML de petició
    	String template = new String(Utils.getBytes(Utils.getResource("/ValCertTemplate.xml")));
		
		// Every placeholder occurrence is replaced. The replacement is a regex replacement string,
		// where `$` and `\` are special, while the Base64 characters `+`, `/` and `=` pass through
		// unchanged.
		String data = template.replaceAll("CERTIFICAT_A_VALIDAR", certBase64);
		
		Utils.debug(ValidacioCertificatTemplate.class, "Peticio" + data);
		
		// Crea connexió HTTP
    	URL validationUrl = new URL(url);
    	HttpURLConnection connection = (HttpURLConnection) validationUrl.openConnection();
    	// The 5000 ms limit applies to establishing the connection only.
    	connection.setConnectTimeout(5000);
    	connection.setDoInput(true);
    	connection.setDoOutput(true);
    	connection.setRequestProperty("Content-Type", "application/xml");
    	
    	// Envia petició
    	OutputStream os = connection.getOutputStream();
    	// The request body is encoded with the platform default charset.
    	os.write(data.getBytes());
    	os.flush();
    
    	// Espera resposta del chequeig
    	InputStream responseStream = connection.getInputStream();
    	DocumentBuilderFactory docFactory = DocumentBuilderFactory.newInstance();
    	// No resoldre entitats externes de la resposta
    	docFactory.setFeature("http://xml.org/sax/features/external-general-entities", false);
    	docFactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
    	docFactory.setXIncludeAware(false);
    	docFactory.setExpandEntityReferences(false);
    	DocumentBuilder builder = docFactory.newDocumentBuilder();
    	Document doc = builder.parse(responseStream);
    	
    	// Logs only the first child of the document.
    	Utils.debug(ValidacioCertificatTemplate.class,"Resposta" + doc.getChildNodes().item(0));
    	
    	// ResponseDocument throws when the response lacks ResultMajor or ResultMinor.
    	return new ResponseDocument(doc);

    	
    }
}
