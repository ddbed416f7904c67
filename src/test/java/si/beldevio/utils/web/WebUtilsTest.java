/*
 * Runs a real multipart registration against the backend that Harness.backend() readies at the
 * address in the wepee.base_url property. It fetches the stored picture back and compares it byte
 * for byte, then registers the same name again to check that a refused request still yields its
 * status and body.
 */
package si.beldevio.utils.web;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.Uri;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.ArrayList;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import it.elveria.wepee.Harness;

@RunWith(RobolectricTestRunner.class)
public class WebUtilsTest {

	/**
	 * Three url-encoded fields and one file part, named files[picture_upload], go to
	 * api/user/register.
	 */
	private static SimpleHttpResponse register(String base, String name, Uri file, Context c) throws IOException {
		ArrayList<NameValuePair> params = new ArrayList<NameValuePair>();
		params.add(new BasicNameValuePair("name", name));
		params.add(new BasicNameValuePair("pass", "pw"));
		params.add(new BasicNameValuePair("mail", name + "@example.org"));
		return WebUtils.doFormattedHUCRequest(base + "api/user/register", "user:pw", null, params,
				new Uri[] { file }, new String[] { "files[picture_upload]" }, c);
	}

	@Test
	public void multipartFormWithAFileAndItsAnswers() throws Exception {
		Harness.backend();
		String base = System.getProperty("wepee.base_url");
		Context c = RuntimeEnvironment.getApplication();
		// 3000 bytes that count 0 to 255 over and over through the byte cast, so every byte value
		// occurs and any changed or dropped byte shows.
		byte[] picture = new byte[3000];
		for (int i = 0; i < picture.length; i++)
			picture[i] = (byte) i;
		Uri file = Uri.parse("content://files.test/picture");
		// Each open of the content Uri gets a fresh stream over the same bytes.
		shadowOf(c.getContentResolver()).registerInputStreamSupplier(file, () -> new ByteArrayInputStream(picture));
		// nanoTime keeps the name new on each run, so the first registration is never a duplicate.
		String name = "web" + System.nanoTime();

		SimpleHttpResponse ok = register(base, name, file, c);
		assertEquals(200, ok.response_code);
		String uid = new JSONObject(ok.body).getString("uid");
		// the file part arrived byte for byte
		ByteArrayOutputStream stored = new ByteArrayOutputStream();
		// The backend stores the upload as picture-<uid>.jpg, with the uid taken from the first
		// answer.
		try (InputStream in = new URL(base + "sites/default/files/picture-" + uid + ".jpg").openStream()) {
			in.transferTo(stored);
		}
		assertArrayEquals(picture, stored.toByteArray());

		// a refused request: the body comes from the error stream
		SimpleHttpResponse taken = register(base, name, null, c);
		assertEquals(406, taken.response_code);
		assertTrue(taken.body, taken.body.contains("already taken"));
	}
}
