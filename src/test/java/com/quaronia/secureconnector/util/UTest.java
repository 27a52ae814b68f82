/*
 * Loads settings through U.loadProperty, checks the parsed ServerInfoModel values, and checks the
 * PropertyFileException message for each rejected variant. Every variant is written under its own
 * file name and named in batch.prop by TestSupport.use.
 */
package com.quaronia.secureconnector.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import java.util.Properties;

import org.junit.Test;

import com.quaronia.secureconnector.TestSupport;
import com.quaronia.secureconnector.model.ServerInfoModel;

public class UTest {

	@Test
	public void settingsRules() throws Exception {
		Properties p = TestSupport.settings(TestSupport.freePort());
		p.setProperty("asp.real.timeout", "30");
		TestSupport.use(p, "rules.properties");
		U.loadProperty();
		ServerInfoModel ncb = U.getConnectionInfoModel(Integer.parseInt(p.getProperty("ncb.test.local.port"))).serverInfo;
		ServerInfoModel asp = U.getConnectionInfoModel(Integer.parseInt(p.getProperty("asp.real.local.port"))).serverInfo;
		// ncb.test.timeout is empty in these settings, and an empty timeout gives 65, while the
		// asp.real value of 30 is kept as set.
		assertEquals(65, ncb.timeout);
		assertEquals(4, ncb.length);
		assertEquals(30, asp.timeout);
		assertEquals(10, asp.length);

		// "04" is refused although it reads as the number 4.
		refused(p, "ncb.length=[04] 항목 설정 오류", "ncb.length", "04");
		refused(p, "asp.test.timeout=[-1] 항목 설정 오류", "asp.test.timeout", "-1");
		refused(p, "ncb.real.local.port=[65536] 항목 설정 오류", "ncb.real.local.port", "65536");
		refused(p, "asp.test.server.ip=[127.0.0.256] 항목 설정 오류", "asp.test.server.ip", "127.0.0.256");
		// " 1" has a leading space and asp is switched off, so no service counts as in use and the
		// file is refused; the file name comes from the first key, ncb.use.
		refused(p, "Property 파일[rules-ncb.use.properties]에 연결정보 미존재", "ncb.use", " 1", "asp.use", "0");

		// batch.prop must name a bare file; any path part is refused.
		System.setProperty("batch.prop", "config/rules.properties");
		try {
			U.loadProperty();
			fail("a path in batch.prop was taken");
		} catch (PropertyFileException e) {
			assertEquals("-Dbatch.prop=<prop file> 옵션은 경로를 제외한 파일명만 입력해야 합니다.", e.getMessage());
		}
	}

	/** The settings with these keys set to these values are refused with the message. */
	private static void refused(Properties p, String message, String... keyValues) throws Exception {
		Properties changed = new Properties();
		changed.putAll(p);
		for (int i = 0; i < keyValues.length; i += 2) {
			changed.setProperty(keyValues[i], keyValues[i + 1]);
		}
		// Named after the first changed key, so each variant gets its own file and its own message
		// text.
		TestSupport.use(changed, "rules-" + keyValues[0] + ".properties");
		try {
			U.loadProperty();
			fail(changed + " was taken");
		} catch (PropertyFileException e) {
			assertEquals(message, e.getMessage());
		}
	}
}
