// Signs a PDF in the library's two steps; the PKCS12 keystore stands in for the signer's token.
// Usage: java -cp ... example/SignPdf.java <input.pdf> <keystore.p12> <password> <graphic.png> [RENDERING_MODE]

import com.itextpdf.text.Rectangle;
import com.itextpdf.text.pdf.PdfSignatureAppearance.RenderingMode;
import com.itextpdf.text.pdf.security.BouncyCastleDigest;
import com.itextpdf.text.pdf.security.MakeSignature.CryptoStandard;
import com.itextpdf.text.pdf.security.PdfPKCS7;

import java.io.FileInputStream;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.Signature;
import java.security.cert.Certificate;
import java.util.Base64;

import vgca.svrsigner.ServerSigner;

public class SignPdf {
	public static void main(String[] args) throws Exception {
		char[] password = args[2].toCharArray();
		KeyStore ks = KeyStore.getInstance("PKCS12");
		try (FileInputStream in = new FileInputStream(args[1])) {
			ks.load(in, password);
		}
		// Only the first alias is read, so the keystore must hold the signing key and chain under
		// it. An empty keystore makes nextElement throw.
		String alias = ks.aliases().nextElement();
		Certificate[] chain = ks.getCertificateChain(alias);
		PrivateKey key = (PrivateKey) ks.getKey(alias, password);

		// Step 1, on the server: prepare the PDF and take the hash
		ServerSigner signer = new ServerSigner(args[0], chain[0]);
		// An optional fifth argument must match a RenderingMode constant name exactly, or valueOf
		// throws.
		signer.setSignatureAppearance(RenderingMode.valueOf(args.length > 4 ? args[4] : "GRAPHIC_AND_DESCRIPTION"));
		signer.setSignatureGraphic(Base64.getEncoder().encodeToString(Files.readAllBytes(Paths.get(args[3]))));
		// The field runs from (36,650) to (336,750) in PDF points on page 1, so it is 300 wide and
		// 100 tall.
		byte[] hash = signer.computeHash(new Rectangle(36, 650, 336, 750), 1);

		// The signer's token: a CMS container over the hash
		PdfPKCS7 sgn = new PdfPKCS7(null, chain, "SHA256", null, new BouncyCastleDigest(), false);
		// RSA signs these attributes, which embed the hash, not the hash itself. getEncodedPKCS7
		// must get the same hash.
		byte[] attributes = sgn.getAuthenticatedAttributeBytes(hash, null, null, CryptoStandard.CMS);
		Signature rsa = Signature.getInstance("SHA256withRSA");
		rsa.initSign(key);
		rsa.update(attributes);
		sgn.setExternalDigest(rsa.sign(), null, "RSA");
		byte[] container = sgn.getEncodedPKCS7(hash, null, null, null, CryptoStandard.CMS);

		// Step 2, on the server: embed the container
		signer.completeSign(container, signer.getSignatureName());
		System.out.println(signer.getSignedFile());
	}
}
