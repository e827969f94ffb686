/*
 * Checks that a present common name is read as given, while subject fields absent from the
 * certificate come back as empty strings.
 */
package vgca.svrsigner;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class CertInfoTest {
	@Test
	public void missingSubjectFieldsAreEmpty() throws Exception {
		CertInfo info = new CertInfo(Fixtures.certificate("CN=Trần Thị Bình,O=Bộ Tài chính", Fixtures.keyPair()));
		assertEquals("Trần Thị Bình", info.getCommonName());
		assertEquals("", info.getOrgUnit());
		assertEquals("", info.getEmail());
	}
}
