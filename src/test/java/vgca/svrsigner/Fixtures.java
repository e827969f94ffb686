/*
 * Builds throwaway inputs for the signer tests: an RSA key pair, a self-signed certificate from
 * it, a trust store set as the JVM default, a one-paragraph PDF, a blank PNG in Base64, and the
 * CMS container that completes a signature. Files land in the directory the caller passes. trust
 * changes JVM-wide system properties, so it affects every later default trust-store lookup in the
 * same JVM.
 */
package vgca.svrsigner;

import com.itextpdf.text.Document;
import com.itextpdf.text.Paragraph;
import com.itextpdf.text.pdf.PdfWriter;
import com.itextpdf.text.pdf.security.BouncyCastleDigest;
import com.itextpdf.text.pdf.security.MakeSignature.CryptoStandard;
import com.itextpdf.text.pdf.security.PdfPKCS7;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.math.BigInteger;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.Signature;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.util.Date;

import javax.imageio.ImageIO;
import javax.xml.bind.DatatypeConverter;

import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter;
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;

// Test helpers: a PDF, a signature graphic, a self-signed certificate, a trust store, and the signer's CMS container
final class Fixtures {
	static KeyPair keyPair() throws Exception {
		KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
		generator.initialize(2048);
		return generator.generateKeyPair();
	}

	static X509Certificate certificate(String subject, KeyPair keys) throws Exception {
		X500Name name = new X500Name(subject);
		long now = System.currentTimeMillis();
		// The serial is the current time in milliseconds. Validity starts one minute back and
		// lasts one day (86400000 ms), so a check made right away falls inside the window. Issuer
		// and subject are the same name, making the certificate self-signed.
		JcaX509v3CertificateBuilder builder = new JcaX509v3CertificateBuilder(name, BigInteger.valueOf(now),
				new Date(now - 60000L), new Date(now + 86400000L), name, keys.getPublic());
		return new JcaX509CertificateConverter().getCertificate(
				builder.build(new JcaContentSignerBuilder("SHA256withRSA").build(keys.getPrivate())));
	}

	// Writes a PKCS12 trust store holding the certificate and makes it the JVM's default
	static void trust(File dir, X509Certificate certificate) throws Exception {
		KeyStore store = KeyStore.getInstance("PKCS12");
		// Loading with null initialises an empty store, which must happen before any entry can be
		// set.
		store.load(null, null);
		store.setCertificateEntry("trusted", certificate);
		File file = new File(dir, "truststore.p12");
		try (FileOutputStream out = new FileOutputStream(file)) {
			store.store(out, "secret".toCharArray());
		}
		// These are the properties a default TrustManagerFactory reads, as in
		// CertInfo.IsValidChain.
		System.setProperty("javax.net.ssl.trustStore", file.getPath());
		System.setProperty("javax.net.ssl.trustStorePassword", "secret");
	}

	static String pdf(File dir) throws Exception {
		File file = new File(dir, "input.pdf");
		Document document = new Document();
		PdfWriter.getInstance(document, new FileOutputStream(file));
		document.open();
		document.add(new Paragraph("Tài liệu"));
		document.close();
		return file.getPath();
	}

	static String graphicBase64() throws Exception {
		ByteArrayOutputStream png = new ByteArrayOutputStream();
		// A 40 by 20 image whose pixels are all zero, so it is plain black.
		ImageIO.write(new BufferedImage(40, 20, BufferedImage.TYPE_INT_RGB), "png", png);
		return DatatypeConverter.printBase64Binary(png.toByteArray());
	}

	// What the signer's token does: a CMS container over the hash
	static byte[] sign(byte[] hash, X509Certificate certificate, KeyPair keys) throws Exception {
		PdfPKCS7 sgn = new PdfPKCS7(null, new Certificate[] { certificate }, "SHA256", null, new BouncyCastleDigest(),
				false);
		// The authenticated attributes carry the hash as the message digest; RSA signs these
		// attribute bytes, not the hash itself.
		byte[] attributes = sgn.getAuthenticatedAttributeBytes(hash, null, null, CryptoStandard.CMS);
		Signature rsa = Signature.getInstance("SHA256withRSA");
		rsa.initSign(keys.getPrivate());
		rsa.update(attributes);
		sgn.setExternalDigest(rsa.sign(), null, "RSA");
		// The same hash must be passed again so the encoded container matches the attributes that
		// were signed.
		return sgn.getEncodedPKCS7(hash, null, null, null, CryptoStandard.CMS);
	}
}
