package es.caltelix.justicia;

import java.util.HashMap;
import java.util.Map;

import org.w3c.dom.Document;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * 
 * LLegeix la resposta XML del servei i desgrana els camps de la resposta.
 *
 */
public class ResponseDocument {

    // Emmagatzem aqui les info: clau-valor
    private Map<String, String> info = new HashMap<String, String>();

    /**
     * 
     * Constructor
     * 
     * @param doc: Respona del servei
     * @throws Exception 
     */
    public ResponseDocument(Document doc) throws Exception {
    	
    	// Any failure while reading the response, such as a missing Name attribute or a missing
    	// Result element, leaves this block and is rethrown at the end as a single Exception.
    	try {
	       
        	
	    	// Recorrem totes les etiquetes rebudes per la resposta. Son els camps que conte el certificat
	    	NodeList list = doc.getElementsByTagName("urn:Attribute");
	    	// Values are keyed by the Name attribute, so when two attributes share a name, the
	    	// later one overwrites the earlier value.
	    	for (int i = 0; i < list.getLength(); i++) {
	    	        
	    	        // Obtenim el nom de l'element
	    	        NamedNodeMap attributes = list.item(i).getAttributes();
	    	        // If an attribute element has no Name, getNamedItem returns null and the
	    	        // resulting NullPointerException is wrapped at the end.
	    	        String field = attributes.getNamedItem("Name").getNodeValue();
	    	
	    	        // Obtenim el contingut de l'element
	    	        Node subNode = list.item(i).getChildNodes().item(0);
	    	        
	    	        // An attribute with no child node is not stored, so its getter returns null.
	    	        if (subNode != null) {
	    	            // This takes the text between the first `">` and the last `<` of the
	    	            // node's string form, so `<v a="x">abc</v>` gives `abc`.
	    	            String content = subNode.toString();
	    	            
	    	            // Alguns camps necesiten que s'extragui el contingut; si no es troba, es fa servir getTextContent().
	    	            try {
	    	            	
	    	            	// A null result means the markers are missing or in the wrong order,
	    	            	// so the DOM text content is used instead.
	    	            	content = getContent(content, "\">", "<");
	    		            if (content == null) {
	    		            	content = subNode.getTextContent();
	    		            }
	    		            info.put(field, content);			
	    	            
	    	            } catch (StringIndexOutOfBoundsException ex) {
	    	            	info.put(field, "ERR:" + content);
	    	            } 
	            }
	    	}
	    	
	    	// ResultMajor i ResultMinor no estan en una etiqueta s'extreuen per separat
	    	// Only the first ResultMajor and ResultMinor elements are read. If either is absent,
	    	// item(0) is null and the whole response is rejected.
	    	list = doc.getElementsByTagName("dss:ResultMajor");
	        // The plain `>` marker matches the end of the first tag, so
	        // `<dss:ResultMajor>ok</dss:ResultMajor>` gives `ok`.
	        String tmp = getContent(list.item(0).toString(), ">", "<");
	        if (tmp != null) {
	        	info.put("ResultMajor", tmp);
	        } else {
	        	info.put("ResultMajor", list.item(0).getTextContent());
	        }
	        
	        list = doc.getElementsByTagName("dss:ResultMinor");
	        tmp = getContent(list.item(0).toString(), ">", "<");
	        if (tmp != null) {
	        	info.put("ResultMinor", tmp);
	        } else {
	        	info.put("ResultMinor", list.item(0).getTextContent());
	        }
	        
    	} catch (Exception e) {
            // The cause is kept and its text is repeated in the message so the log shows the
            // original failure.
            throw new Exception("S'ha produït un error a les dades rebudes (" + e + ")", e);
    	}
        
    }
    
    /**
     * Extreu el ResultMajor
     * @return ResultMajor
     */
    public String getResultMajor() {
    	// Every getter returns null when the service did not send that value.
    	return info.get("ResultMajor");
    }
    
    /**
     * Extreu el ResultMinor
     * @return ResultMinor
     */
    public String getResultMinor() {
    	return info.get("ResultMinor");
    }
    
    /**
     * Extreu el SerialNumber
     * @return SerialNumber
     */
    public String getSerialNumber() {
    	// Keys must match the service's Name attribute exactly, including case and prefix.
    	return info.get("urn:oasis:names:tc:dss:1.0:profiles:XSS:certificateAttributes:SerialNumber");
    }
    
    /**
     * Extreu el KeyUsages
     * @return KeyUsages
     */
    public String getKeyUsages() {
    	return info.get("urn:oasis:names:tc:dss:1.0:profiles:XSS:certificateAttributes:KeyUsages");
    }
    
    /**
     * Extreu el Razó Social del organitzador
     * @return Razó Social
     */
    public String getOrganizationName() {
    	return info.get("urn:oasis:names:tc:dss:1.0:profiles:XSS:certificateAttributes:SubjectDistinguishedName:organizationName");
    }
    
    /**
     * Extreu el Nom complert del subjectDN
     * @return Nom complert del subjectDN
     */
    public String getSubjectDNcommonName() {
    	return info.get("urn:oasis:names:tc:dss:1.0:profiles:XSS:certificateAttributes:SubjectDistinguishedName:commonName");
    }

    /**
     * Extreu el nom del propietari del certificat
     * @return Nom
     */
    public String getGivenName() {
    	return info.get("urn:oasis:names:tc:dss:1.0:profiles:XSS:certificateAttributes:SubjectDistinguishedName:givenName");
    }
    
    /**
     * Extreu el cognoms del propietari del certificat
     * @return Cognoms
     */
    public String getSurname() {
    	return info.get("urn:oasis:names:tc:dss:1.0:profiles:XSS:certificateAttributes:SubjectDistinguishedName:surname");
    }
    
    /**
     * Extreu el e-mail del propietari del certificat
     * @return e-mail
     */
    public String getSubjectEmail() {
    	return info.get("urn:oasis:names:tc:dss:1.0:profiles:XSS:certificateAttributes:SubjectEmail");
    }
    
    /**
     * Extreu el CertificatePolicies
     * @return CertificatePolicies
     */
    public String getCertificatePolicies() {
    	return info.get("urn:oasis:names:tc:dss:1.0:profiles:XSS:certificateAttributes:CertificatePolicies");
    }
    
    /**
     * Extreu el IssuerDNcommonName
     * @return IssuerDNcommonName
     */
    public String getIssuerDNcommonName() {
    	return info.get("urn:oasis:names:tc:dss:1.0:profiles:XSS:certificateAttributes:IssuerDistinguishedName:commonName");
    }

    /**
     * Extreu el NIF
     * @return NIF
     */
    public String getKeyOwnerNIF() {
    	return info.get("urn:catcert:psis:certificateAttributes:KeyOwnerNIF");
    }

    /**
     * Extreu el CIF
     * @return CIF
     */
    public String getLegalEntityCIF() {
    	return info.get("urn:catcert:psis:certificateAttributes:LegalEntityCIF");
    }  
	
    /**
     * Extreu el CIF Global
     * @return CIF Global
     */
    public String getLegalEntityGlobalCIF() {
    	return info.get("urn:catcert:psis:certificateAttributes:LegalEntityGlobalCIF");
    }  
	
    /**
     * Extreu el títol
     * @return títol
     */
    public String getTitle() {
    	return info.get("urn:oasis:names:tc:dss:1.0:profiles:XSS:certificateAttributes:SubjectDistinguishedName:title");
    }

    /**
     * Extreu el carrec
     * @return carrec
     */
    public String getCarrec() {
    	return info.get("urn:catcert:psis:certificateAttributes:Title");
    }
    
    /**
     * Extreu el departament
     * @return departament
     */
    public String getDepartment() {
    	return info.get("urn:catcert:psis:certificateAttributes:Department");
    }

    /**
     * Extreu el ProfessionalAssociationName
     * @return ProfessionalAssociationName
     */
    public String getProfessionalAssociationName() {
    	return info.get("urn:catcert:psis:certificateAttributes:professionalAssociations:ProfessionalAssociationName");
    }
    
    /**
     * Extreu el ProfessionalAssociationInitials
     * @return ProfessionalAssociationInitials
     */
    public String getProfessionalAssociationInitials() {
    	return info.get("urn:catcert:psis:certificateAttributes:professionalAssociations:ProfessionalAssociationInitials");
    }
    
    /**
     * Extreu el ProfessionalAssociationNumber
     * @return ProfessionalAssociationNumber
     */
    public String getProfessionalAssociationNumber() {
    	return info.get("urn:catcert:psis:certificateAttributes:professionalAssociations:ProfessionalAssociationNumber");
    }

    /**
     * Extreu el ProfessionalAssociationZone
     * @return ProfessionalAssociationZone
     */
    public String getProfessionalAssociationZone() {
    	return info.get("urn:catcert:psis:certificateAttributes:professionalAssociations:ProfessionalAssociationZone");
    }
    
    /**
     * Extreu el ProfessionalAssociationEmployeeNumber
     * @return ProfessionalAssociationEmployeeNumber
     */
    public String getProfessionalAssociationEmployeeNumber() {
    	return info.get("urn:catcert:psis:certificateAttributes:professionalAssociations:ProfessionalAssociationEmployeeNumber");
    }

    /**
     * Extreu el ClassificationLevel
     * @return ClassificationLevel
     */
    public String getClassificationLevel() {
    	return info.get("urn:catcert:psis:certificateAttributes:ClassificationLevel");
    }
    
    /**
     * Extreu el contingut que s'esta buscant
     * 
     * @param orig
     * @param start Element de busqueda inicial
     * @param end Element de busqueda final
     * @return contingut entre start i end, o null si no es troba
     */
    private final String getContent(String orig, String start, String end) {
        // A null input or missing markers give null rather than an exception, which lets callers
        // fall back to another source.
        if (orig == null) {
            return null;
        }
        
        int startInd = orig.indexOf(start);
        // Uses the first start marker but the last end marker, so nested content stays whole. For
        // `<a>x<b/>y</a>` with `>` and `<`, the result is `x<b/>y`.
        int endInd = orig.lastIndexOf(end);
        if (startInd == -1 || endInd == -1 || startInd > endInd) {
            return null;
        }
        return orig.substring(startInd + start.length(), endInd);
    }
	
}
