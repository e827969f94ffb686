/*
 * Signs a PDF in two steps, with the signature itself made elsewhere. computeHash checks the
 * certificate chain, copies the input into a temp PDF with a visible signature field, draws that
 * field's image and text by hand, and reserves an empty signature slot. It then returns the
 * SHA-256 digest of the temp file's signed byte ranges. completeSign writes the given signature
 * bytes into that slot, saves the signed file and deletes the temp file. The two calls share the
 * temp and signed paths, and completeSign needs the field name that computeHash picked.
 */
package vgca.svrsigner;

import com.itextpdf.text.Chunk;
import com.itextpdf.text.DocumentException;
import com.itextpdf.text.Font;
import com.itextpdf.text.Image;
import com.itextpdf.text.Paragraph;
import com.itextpdf.text.Phrase;
import com.itextpdf.text.Rectangle;
import com.itextpdf.text.pdf.BaseFont;
import com.itextpdf.text.pdf.ColumnText;
import com.itextpdf.text.pdf.PdfDictionary;
import com.itextpdf.text.pdf.PdfName;
import com.itextpdf.text.pdf.PdfReader;
import com.itextpdf.text.pdf.PdfSignatureAppearance;
import com.itextpdf.text.pdf.PdfSignatureAppearance.RenderingMode;
import com.itextpdf.text.pdf.PdfStamper;
import com.itextpdf.text.pdf.PdfTemplate;
import com.itextpdf.text.pdf.PdfWriter;
import com.itextpdf.text.pdf.security.BouncyCastleDigest;
import com.itextpdf.text.pdf.security.DigestAlgorithms;
import com.itextpdf.text.pdf.security.ExternalBlankSignatureContainer;
import com.itextpdf.text.pdf.security.ExternalSignatureContainer;
import com.itextpdf.text.pdf.security.MakeSignature;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

import javax.xml.bind.DatatypeConverter;

public class ServerSigner {
	/**
	 * Bytes reserved in the temp PDF for the signature contents; the bytes later given to
	 * completeSign must fit in this space.
	 */
	private int estimatedSize = 12384;

	private final String inputFile;
	private String signedFile;
	private String tempFile;
	private String signatureName;
	private final Certificate certificate;
	private RenderingMode renderingMode = RenderingMode.GRAPHIC_AND_DESCRIPTION;
	private String signatureGraphicBase64;

	public ServerSigner(String inputFile, Certificate certificate) {
		this.inputFile = inputFile;
		// For "docs/a.pdf" both paths start from "docs/a", giving "docs/a.temp.pdf" and
		// "docs/a.signed.pdf"; the signing calls overwrite both files.
		tempFile = stripExtension(inputFile) + ".temp.pdf";
		signedFile = stripExtension(inputFile) + ".signed.pdf";
		// Only a default: computeHash replaces it with the field name that iText chooses.
		signatureName = "BCYSignature1";
		this.certificate = certificate;
	}

	public void setSignatureAppearance(RenderingMode renderingMode) {
		this.renderingMode = renderingMode;
	}

	public void setSignatureGraphic(String signatureGraphicBase64) {
		this.signatureGraphicBase64 = signatureGraphicBase64;
	}

	public String getInputFile() {
		return inputFile;
	}

	public String getSignatureName() {
		return signatureName;
	}

	public void setSignatureName(String signatureName) {
		this.signatureName = signatureName;
	}

	public String getTempFile() {
		return tempFile;
	}

	public void setTempFile(String tempFile) {
		this.tempFile = tempFile;
	}

	public String getSignedFile() {
		return signedFile;
	}

	public void setSignedFile(String signedFile) {
		this.signedFile = signedFile;
	}

	/**
	 * Cuts at the last dot anywhere in the string, so a dot inside a directory name is also cut
	 * when the file name has none.
	 */
	public static String stripExtension(String str) {
		if (str == null) {
			return null;
		}
		int pos = str.lastIndexOf(".");
		if (pos == -1) {
			return str;
		}
		return str.substring(0, pos);
	}

	/**
	 * Reads in 1 KB chunks until end of stream, then closes the stream.
	 */
	private static byte[] readStream(InputStream input) throws IOException {
		ByteArrayOutputStream output = new ByteArrayOutputStream();
		byte[] buffer = new byte[1024];
		int n = 0;
		while ((n = input.read(buffer)) != -1) {
			output.write(buffer, 0, n);
		}
		input.close();
		return output.toByteArray();
	}

	/**
	 * fieldRect is in page coordinates and page is 1-based. Any error, checked or not, leaves
	 * through sneakyThrow unchanged.
	 */
	public byte[] computeHash(Rectangle fieldRect, int page) {
		try {
			// The chain check runs before the input is opened, so a bad certificate creates no
			// temp file.
			CertificateValidator certificateValidator = new CertificateValidator(certificate);
			certificateValidator.validate();
			CertInfo x509CertAdapter = new CertInfo((X509Certificate) certificate);

			PdfReader reader = new PdfReader(inputFile);
			FileOutputStream fout = null;
			try {
				fout = new FileOutputStream(tempFile);
				// Append mode keeps the existing revision bytes, so earlier signatures stay valid;
				// '\0' keeps the PDF version.
				PdfStamper stp = PdfStamper.createSignature(reader, fout, '\0', null, true);

				PdfSignatureAppearance sap = stp.getSignatureAppearance();
				// The stored name must be read through getSignatureName after this call and then
				// passed to completeSign.
				signatureName = sap.getNewSigName();

				sap.setVisibleSignature(fieldRect, page, signatureName);

				sap.setRenderingMode(this.renderingMode);

				sap.setSignDate(Calendar.getInstance());
				sap.setLocation("Example Organization");
				sap.setContact("Example Organization");

				if ((this.renderingMode == RenderingMode.GRAPHIC)
						|| (this.renderingMode == RenderingMode.GRAPHIC_AND_DESCRIPTION)) {
					// Both graphic modes need an image, so a missing or empty base64 string aborts
					// with an IOException.
					if ((this.signatureGraphicBase64 == null) || (this.signatureGraphicBase64.isEmpty())) {
						throw new IOException("Hình ảnh chữ ký không hợp lệ");
					}
					Image signatureImage = Image
							.getInstance(DatatypeConverter.parseBase64Binary(this.signatureGraphicBase64), true);

					sap.setSignatureGraphic(signatureImage);
				}

				String cn = x509CertAdapter.getCommonName();
				String mail = x509CertAdapter.getEmail();
				String org;
				// The unit is prefixed only when it is non-empty; for example, unit "IT" and
				// organization "X" give "IT, X".
				if ("".equals(x509CertAdapter.getOrgUnit())) {
					org = x509CertAdapter.getOrganization();
				} else {
					org = x509CertAdapter.getOrgUnit() + ", " + x509CertAdapter.getOrganization();
				}

				String layer2TextBuilder = "Người ký: " + cn;
				if (!"".equals(mail)) {
					layer2TextBuilder = layer2TextBuilder + "\r\nEmail: " + mail;
				}

				layer2TextBuilder = layer2TextBuilder + "\r\nCơ quan: " + org;

				DateFormat dateFormat = new SimpleDateFormat("dd/MM/yyyy HH:mm:ss");
				// This time comes from a separate Calendar call in the default time zone, so it
				// can differ slightly from the sign date set above.
				Date date = Calendar.getInstance().getTime();

				layer2TextBuilder = layer2TextBuilder + "\r\nThời gian: " + dateFormat.format(date);

				String reason = x509CertAdapter.getCommonName() + " đã ký lên tài liệu.";
				sap.setReason(reason);

				sap.setCertificate(this.certificate);

				sap.setCertificationLevel(PdfSignatureAppearance.CERTIFIED_FORM_FILLING);

				// The font data is bundled under this resource name
				InputStream fontStream = ServerSigner.class.getResourceAsStream("resources/fconfig.png");
				// The font is embedded whole with Identity-H encoding, so accented characters in
				// the text render with no missing glyphs.
				BaseFont bf = BaseFont.createFont("MyriadPro.otf", "Identity-H", true, true, readStream(fontStream), null);
				bf.setSubset(false);
				Font layer2Font = new Font(bf, 10.0F, 0);

				sap.setLayer2Text(layer2TextBuilder);
				sap.setLayer2Font(layer2Font);

				// rect holds the image area, rect2 the description text area
				Rectangle rect;
				Rectangle rect2;
				// Splits the field by shape. A 200x80 field puts the image in x 0 to 100 and the
				// text in x 100 to 200. A taller-than-wide field puts the image in the top half
				// and the text in the bottom half.
				if ((sap.getRenderingMode() == PdfSignatureAppearance.RenderingMode.NAME_AND_DESCRIPTION) || (
						(sap.getRenderingMode() == PdfSignatureAppearance.RenderingMode.GRAPHIC_AND_DESCRIPTION) && (
								sap.getSignatureGraphic() != null))) {
					rect = new Rectangle(0.0F, 0.0F, fieldRect.getWidth() / 2.0F, fieldRect.getHeight());
					rect2 = new Rectangle(fieldRect.getWidth() / 2.0F, 0.0F, fieldRect.getWidth(), fieldRect.getHeight());
					if (fieldRect.getHeight() > fieldRect.getWidth()) {
						rect = new Rectangle(0.0F, fieldRect.getHeight() / 2.0F, fieldRect.getWidth(), fieldRect.getHeight());
						rect2 = new Rectangle(0.0F, 0.0F, fieldRect.getWidth(), fieldRect.getHeight() / 2.0F);
					}
				} else if (sap.getRenderingMode() == PdfSignatureAppearance.RenderingMode.GRAPHIC) {
					rect = new Rectangle(0.0F, 0.0F, fieldRect.getWidth(), fieldRect.getHeight());
					rect2 = null;
				} else {
					rect = null;
					rect2 = new Rectangle(0.0F, 0.0F, fieldRect.getWidth(), fieldRect.getHeight());
				}
				// Everything visible in the field is drawn onto this layer below.
				PdfTemplate layer = sap.getLayer(2);
				if (sap.getRenderingMode() == PdfSignatureAppearance.RenderingMode.GRAPHIC_AND_DESCRIPTION) {
					ColumnText ct = new ColumnText(layer);
					ct.setRunDirection(PdfWriter.RUN_DIRECTION_NO_BIDI);
					ct.setSimpleColumn(rect.getLeft(), rect.getBottom(), rect.getRight(), rect.getTop(), 0.0F, 2);
					Image img = sap.getSignatureGraphic();
					img.scaleToFit(rect.getWidth(), rect.getHeight());
					Paragraph p = new Paragraph();
					// The offsets are relative to the paragraph line. For a 100x80 area and an
					// image scaled to 100x50, y = -35 - 15 = -50, and x = -1 + 0 = -1.
					float y = -img.getScaledHeight() + 15.0F;
					float x = 0.0F;

					x += (rect.getWidth() - img.getScaledWidth() - 2.0F) / 2.0F;
					y -= (rect.getHeight() - img.getScaledHeight()) / 2.0F;
					x += (rect.getWidth() - img.getScaledWidth()) / 2.0F;
					p.add(new Chunk(img, x, y, false));
					ct.addElement(p);
					ct.go();
				} else if (sap.getRenderingMode() == PdfSignatureAppearance.RenderingMode.GRAPHIC) {
					ColumnText ct = new ColumnText(layer);
					ct.setRunDirection(PdfWriter.RUN_DIRECTION_NO_BIDI);
					ct.setSimpleColumn(rect.getLeft(), rect.getBottom(), rect.getRight(), rect.getTop(), 0.0F, 2);
					Image img = sap.getSignatureGraphic();
					img.scaleToFit(rect.getWidth(), rect.getHeight());
					Paragraph p = new Paragraph(rect.getHeight());

					// These offsets centre the image. For a 200x80 area and an image scaled to
					// 160x80, x = (200-160-2)/2 = 19 and y = 0.
					float x = (rect.getWidth() - img.getScaledWidth() - 2.0F) / 2.0F;
					float y = (rect.getHeight() - img.getScaledHeight()) / 2.0F;
					p.add(new Chunk(img, x, y, false));
					ct.addElement(p);
					ct.go();
				}
				float fontSize = sap.getLayer2Font().getCalculatedSize();
				// Every mode except GRAPHIC has a text area. fitText picks the largest size, up to
				// 70 points, at which the text fits a box of rect2's size. That size replaces the
				// 10-point default and also serves as the leading for the justified column.
				if (sap.getRenderingMode() != PdfSignatureAppearance.RenderingMode.GRAPHIC) {
					Rectangle rect1 = new Rectangle(rect2.getWidth(), rect2.getHeight());
					rect = rect2;
					fontSize = ColumnText.fitText(sap.getLayer2Font(), sap.getLayer2Text(), rect1, 70.0F,
							PdfWriter.RUN_DIRECTION_NO_BIDI);
					ColumnText ct = new ColumnText(layer);
					ct.setRunDirection(PdfWriter.RUN_DIRECTION_NO_BIDI);
					ct.setSimpleColumn(new Phrase(sap.getLayer2Text(), sap.getLayer2Font()), rect.getLeft(),
							rect.getBottom(), rect.getRight(), rect.getTop(), fontSize, 3);
					ct.go();
				}
				// Writes the temp file with an empty detached PKCS#7 slot of estimatedSize bytes.
				// Closing the stamper makes the range stream available.
				MakeSignature.signExternalContainer(sap, new ExternalBlankSignatureContainer(PdfName.ADOBE_PPKLITE,
						PdfName.ADBE_PKCS7_DETACHED), estimatedSize);

				BouncyCastleDigest digest = new BouncyCastleDigest();
				// The digest covers every byte except the reserved slot, so the temp file must not
				// change before completeSign.
				byte[] hash = DigestAlgorithms.digest(sap.getRangeStream(), digest.getMessageDigest("SHA256"));
				return hash;
			} finally {
				// The output stream and the reader are closed whether the hash succeeds or fails.
				if (fout != null) {
					fout.close();
				}
				reader.close();
			}
		} catch (Throwable t) {
			throw sneakyThrow(t);
		}
	}

	/**
	 * Uses the signatureName argument, not the field. The temp file is deleted even when signing
	 * fails, so a retry needs a new computeHash and a new signature.
	 */
	public void completeSign(byte[] signature, String signatureName) {
		try {
			SignedData signedData = new SignedData(signature, signatureName, tempFile, signedFile);
			FileOutputStream fout = null;

			// This local File hides the tempFile field, and from here on it refers to the temp
			// PDF.
			File tempFile = new File(signedData.tempFile);
			if (!tempFile.exists()) {
				throw new IOException("Không tìm thấy tệp giá trị băm");
			}
			try {
				fout = new FileOutputStream(signedData.signedFile);
				PdfReader reader = new PdfReader(signedData.tempFile);
				try {
					if (reader.isEncrypted()) {
						throw new DocumentException("Tài liệu đã mã hóa");
					}
					SignatureContainer signature2 = new SignatureContainer(signedData.signature);

					// Copies the temp file to the output stream and fills the reserved slot with
					// the bytes from signature2.
					MakeSignature.signDeferred(reader, signedData.signatureName, fout, signature2);
				} finally {
					reader.close();

					if (tempFile.exists()) {
						tempFile.delete();
					}
				}
			} finally {
				// A failure to close is only printed, so any error from signing stays the one
				// thrown.
				try {
					if (fout != null) {
						fout.close();
					}
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		} catch (Throwable t) {
			throw sneakyThrow(t);
		}
	}

	// Rethrows any throwable without declaring checked exceptions
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
		// Because T is erased to Throwable, the cast checks nothing and the original throwable is
		// thrown as it is. The RuntimeException return type lets callers write "throw
		// sneakyThrow(t)" so the compiler sees the path end.
		throw (T) thrown;
	}

	/**
	 * Certificates other than X509Certificate fail the cast, and that ClassCastException leaves
	 * through sneakyThrow.
	 */
	final class CertificateValidator {
		private final Certificate certificate;

		public CertificateValidator(Certificate certificate) {
			this.certificate = certificate;
		}

		public final void validate() {
			try {
				CertInfo x509CertAdapter = new CertInfo((X509Certificate) certificate);
				if (!x509CertAdapter.IsValidChain()) {
					throw new Exception("Chứng thư số ký không hợp lệ");
				}
			} catch (Throwable localThrowable) {
				throw sneakyThrow(localThrowable);
			}
		}

	}

	/**
	 * Holds the inputs of completeSign so that its steps read them from one place.
	 */
	final class SignedData {
		byte[] signature;

		String signatureName;

		String tempFile;

		String signedFile;

		public SignedData(byte signature2[], String signatureName2, String tempFile2, String signedFile2) {
			this.signature = signature2;
			this.signatureName = signatureName2;
			this.tempFile = tempFile2;
			this.signedFile = signedFile2;
		}
	}

	/**
	 * sign ignores the document stream and returns the stored bytes, so they must already be a
	 * finished container for the digest from computeHash. modifySigningDictionary leaves the
	 * dictionary from the first step unchanged.
	 */
	final class SignatureContainer implements ExternalSignatureContainer {
		private byte[] signature;

		public SignatureContainer(byte[] signature) {
			this.signature = signature;
		}

		public final byte[] sign(InputStream data) {
			return this.signature;
		}

		public final void modifySigningDictionary(PdfDictionary signDic) {
		}
	}
}
