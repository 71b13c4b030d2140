/*
 * Reads a DER certificate from the file named by the first argument and sends it for validation to
 * the URL given as the second. It then prints each field of the returned ResponseDocument on a
 * labelled line. Both arguments are positional and unchecked, and any failure to read the file or
 * reach the service ends main with the thrown exception.
 */
import java.nio.file.Files;
import java.nio.file.Paths;

import es.caltelix.justicia.ResponseDocument;
import es.caltelix.justicia.ValidacioCertificatTemplate;

/**
 * Exemple d'us: valida un certificat DER i mostra els camps de la resposta.
 *
 * Us: java -cp CLASSPATH exemple/Exemple.java CERTIFICAT.der URL
 */
public class Exemple {

	public static void main(String[] args) throws Exception {
		// Files.readAllBytes loads the whole file, and a missing first argument throws
		// ArrayIndexOutOfBoundsException before anything is sent.
		byte[] certificat = Files.readAllBytes(Paths.get(args[0]));
		// The bytes go unchanged with the service URL, which the tests point at a local stub
		// service.
		ResponseDocument resposta = ValidacioCertificatTemplate.validaCertificat(certificat, args[1]);

		// Fields are concatenated as they are, so one the response lacks prints as "null" rather
		// than failing, as getSubjectEmail can return null.
		System.out.println("ResultMajor: " + resposta.getResultMajor());
		System.out.println("ResultMinor: " + resposta.getResultMinor());
		System.out.println("SerialNumber: " + resposta.getSerialNumber());
		System.out.println("KeyUsages: " + resposta.getKeyUsages());
		System.out.println("OrganizationName: " + resposta.getOrganizationName());
		System.out.println("SubjectDNcommonName: " + resposta.getSubjectDNcommonName());
		System.out.println("GivenName: " + resposta.getGivenName());
		System.out.println("Surname: " + resposta.getSurname());
		System.out.println("SubjectEmail: " + resposta.getSubjectEmail());
		System.out.println("CertificatePolicies: " + resposta.getCertificatePolicies());
		System.out.println("IssuerDNcommonName: " + resposta.getIssuerDNcommonName());
		System.out.println("KeyOwnerNIF: " + resposta.getKeyOwnerNIF());
		System.out.println("LegalEntityCIF: " + resposta.getLegalEntityCIF());
		System.out.println("LegalEntityGlobalCIF: " + resposta.getLegalEntityGlobalCIF());
		System.out.println("Title: " + resposta.getTitle());
		System.out.println("Carrec: " + resposta.getCarrec());
		System.out.println("Department: " + resposta.getDepartment());
		System.out.println("ProfessionalAssociationName: " + resposta.getProfessionalAssociationName());
		System.out.println("ProfessionalAssociationInitials: " + resposta.getProfessionalAssociationInitials());
		System.out.println("ProfessionalAssociationNumber: " + resposta.getProfessionalAssociationNumber());
		System.out.println("ProfessionalAssociationZone: " + resposta.getProfessionalAssociationZone());
		System.out.println("ProfessionalAssociationEmployeeNumber: " + resposta.getProfessionalAssociationEmployeeNumber());
		System.out.println("ClassificationLevel: " + resposta.getClassificationLevel());
	}
}
