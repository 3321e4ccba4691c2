/*
 * Parses store JSON replies into BaseRet and ApplicationRet. It checks which error values count as
 * success, reads the message and the recommend code, and checks the download time stamped on an
 * app converted from a detail reply.
 */
package cn.galdarix.tv.vstoresubclient.api;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.text.SimpleDateFormat;
import java.util.Date;

import org.json.JSONObject;
import org.junit.Test;

public class BaseRetTest {

	@Test
	public void successOnlyWhenErrorIsZero() throws Exception {
		// "0" as a string or a number both mean success; any other value fails, and so does a
		// reply with no "error" key even when "result" is "0".
		assertTrue(new BaseRet(new JSONObject("{\"error\":\"0\"}")).isSuccess());
		assertTrue(new BaseRet(new JSONObject("{\"error\":0}")).isSuccess());
		assertFalse(new BaseRet(new JSONObject("{\"error\":\"1\",\"message\":\"bad\"}")).isSuccess());
		assertFalse(new BaseRet(new JSONObject("{\"result\":\"0\"}")).isSuccess());
	}

	@Test
	public void readsMessageAndRecommendCode() throws Exception {
		BaseRet ret = new BaseRet(new JSONObject("{\"error\":\"0099\",\"message\":\"none\"}"));
		// "0099" marks a recommend reply, which is not a success.
		assertTrue(ret.isRecommend());
		assertFalse(ret.isSuccess());
		assertEquals("none", ret.getRetMsg());
	}

	@Test
	public void appFromDetailIsDownloadedToday() throws Exception {
		ApplicationRet detail = new ApplicationRet(new JSONObject("{\"error\":\"0\",\"application\":{\"pkg\":\"a.b\",\"downloadTimes\":3000}}"));
		String today = new SimpleDateFormat("yyyy-MM-dd").format(new Date());
		String time = DownloadAppsRet.App.getAppfromApplication(detail.getApplication()).getDownloadTime();
		// The converted app's download time begins with today's date in yyyy-MM-dd form, so the
		// conversion stamps the current date.
		assertTrue(time, time.startsWith(today));
	}
}
