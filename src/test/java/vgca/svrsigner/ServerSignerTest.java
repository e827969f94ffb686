/*
 * Runs ServerSigner through both steps against a fresh self-signed certificate, which setUp makes
 * trusted in a temporary folder for each test. The hash from computeHash is signed by
 * Fixtures.sign, as a token would do, and handed back to completeSign. The output is then reopened
 * and its signature verified. The other tests cover each rendering mode and the three error
 * messages.
 */
package vgca.svrsigner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import com.itextpdf.text.Rectangle;
import com.itextpdf.text.pdf.AcroFields;
import com.itextpdf.text.pdf.PdfReader;
import com.itextpdf.text.pdf.PdfSignatureAppearance.RenderingMode;
import com.itextpdf.text.pdf.security.PdfPKCS7;

import java.io.File;
import java.security.KeyPair;
import java.security.Security;
import java.security.cert.X509Certificate;

import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class ServerSignerTest {
	/**
	 * Fills all four subject fields that CertInfo reads.
	 */
	private static final String SUBJECT = "CN=Nguyễn Văn An,OU=Phòng Kỹ thuật,O=Ban Cơ yếu Chính phủ,E=an@example.vn";
	private static final Rectangle FIELD = new Rectangle(36, 650, 336, 750);

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	private KeyPair keys;
	private X509Certificate certificate;
	private String input;

	@Before
	public void setUp() throws Exception {
		keys = Fixtures.keyPair();
		certificate = Fixtures.certificate(SUBJECT, keys);
		// The certificate is trusted before any signer is built; the stranger case in the error
		// test relies on its certificate not being in this store.
		Fixtures.trust(folder.getRoot(), certificate);
		input = Fixtures.pdf(folder.getRoot());
	}

	private ServerSigner signer(RenderingMode mode) throws Exception {
		ServerSigner signer = new ServerSigner(input, certificate);
		signer.setSignatureAppearance(mode);
		signer.setSignatureGraphic(Fixtures.graphicBase64());
		return signer;
	}

	@Test
	public void signsThePdfInTwoSteps() throws Exception {
		ServerSigner signer = signer(RenderingMode.GRAPHIC_AND_DESCRIPTION);
		byte[] hash = signer.computeHash(FIELD, 1);
		// 32 bytes is the length of a SHA-256 digest.
		assertEquals(32, hash.length);

		signer.completeSign(Fixtures.sign(hash, certificate, keys), signer.getSignatureName());

		// Output names follow the input path: for input.pdf, the result is input.signed.pdf, and
		// input.temp.pdf must be gone afterwards.
		String base = input.substring(0, input.length() - ".pdf".length());
		assertEquals(base + ".signed.pdf", signer.getSignedFile());
		assertFalse(new File(base + ".temp.pdf").exists());
		Security.addProvider(new BouncyCastleProvider());
		AcroFields fields = new PdfReader(signer.getSignedFile()).getAcroFields();
		PdfPKCS7 pkcs7 = fields.verifySignature(signer.getSignatureName());
		assertTrue(pkcs7.verify());
		// The signature must span the whole file, so nothing may be appended after signing.
		assertTrue(fields.signatureCoversWholeDocument(signer.getSignatureName()));
		// The expected reason begins with the subject's common name.
		assertEquals("Nguyễn Văn An đã ký lên tài liệu.", pkcs7.getReason());
	}

	@Test
	public void everyRenderingModeGivesAHash() throws Exception {
		for (RenderingMode mode : new RenderingMode[] { RenderingMode.GRAPHIC, RenderingMode.DESCRIPTION,
				RenderingMode.NAME_AND_DESCRIPTION }) {
			assertEquals(mode.name(), 32, signer(mode).computeHash(FIELD, 1).length);
		}
		// A different, smaller rectangle must also give a hash.
		assertEquals(32, signer(RenderingMode.GRAPHIC_AND_DESCRIPTION).computeHash(new Rectangle(36, 500, 136, 700), 1).length);
	}

	@Test
	public void errorPathsStopWithTheirMessages() throws Exception {
		// completeSign fails with this message when computeHash was never called, even before the
		// empty container is looked at.
		assertEquals("Không tìm thấy tệp giá trị băm", assertThrows(Exception.class,
				() -> new ServerSigner(input, certificate).completeSign(new byte[0], "Signature1")).getMessage());

		ServerSigner noGraphic = new ServerSigner(input, certificate);
		noGraphic.setSignatureAppearance(RenderingMode.GRAPHIC);
		// GRAPHIC mode with no graphic set fails at computeHash.
		assertEquals("Hình ảnh chữ ký không hợp lệ",
				assertThrows(Exception.class, () -> noGraphic.computeHash(FIELD, 1)).getMessage());

		X509Certificate stranger = Fixtures.certificate("CN=Người lạ", Fixtures.keyPair());
		// A certificate that is not in the trust store fails at computeHash, before any container
		// is needed.
		assertEquals("Chứng thư số ký không hợp lệ", assertThrows(Exception.class,
				() -> new ServerSigner(input, stranger).computeHash(FIELD, 1)).getMessage());
	}
}
