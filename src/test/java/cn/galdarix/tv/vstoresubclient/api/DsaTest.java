/*
 * Checks that Dsa.sign, given the private key read from the app's serverConfig.xml asset, produces
 * a signature that the platform's SHA256withDSA verifier accepts under a fixed public key. The
 * test decodes the Base64 result and verifies it against the exact text that was signed. It then
 * verifies again over the text with one character appended, which must fail. So the config's key
 * and this public key have to change together.
 */
package cn.galdarix.tv.vstoresubclient.api;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;
import java.util.Base64;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.Test;

/**
 * vsign made with the private key of serverConfig.xml must verify with the matching public key (the store stand-in holds it).
 */
public class DsaTest {

	/**
	 * Base64 of an X.509-encoded DSA public key; it must be the pair of the config's private key.
	 */
	static final String PUBLIC_KEY = "MIIDQjCCAjUGByqGSM44BAEwggIoAoIBAQCPeTXZuarpv6vtiHrPSVG28y7FnjuvNxjo6sSWHz79NgbnQ1GpxBgzObgJ58KuHFObp0dbhdARrbi0eYd1SYRpXKwOjxSzNggooi/6JxEKPWKpk0U0CaD+aWxGWPhL3SCBnDcJoBBXsZWtzQAjPbpUhLYpH51kjviDRIZ3l5zsBLQ0pqwudemYXeI9sCkvwRGMn/qdgYHnM423krcw17njSVkvaAmYchU5Feo9a4tGU8YzRY+AOzKkwuDycpAlbk4/ijsIOKHEUOThjBopo33fXqFD3ktm/wSQPtXPFiPhWNSHxgjpfyEc2B3KI8tuOAdl+CLjQr5ITAV2OTlgHNZnAh0AuvaWpoV499/e5/pnyXfHhe8ysjO65YDAvNVpXQKCAQAWplxYIEhQcE51AqOXVwQNNNo6NHjBVNTkpcAtJC7gT5bmHkvQkEq9rI837rHgnzGC0jyQQ8tkL4gAQWDt+coJsyB2p5wypifyRz6Rh5uixOdEvSCBVEy1W4AsNo0fqD7UielOD6BojjJCilx4xHjGjQUntxyaOrsLC+EsRGiWOefTznTbEBplqiuH9kxoJts+xy9LVZmDS7TtsC98kOmkltOlXVNb6/xF1PYZ9j897buHOSXC8iTgdzEpbaiH7B5HSPh++1/et1SEMWsiMt7lU92vAhErDR8C2jCXMiT+J67ai51LKSLZuovjntnhA6Y8UoELxoi34u1DFuHvF9veA4IBBQACggEAHTOmz+XtPp/RWaZyboMO4p1R9CkX3aBpoFZ+tbtX8OhI+Txb8w7dp6NBYY6wdgGF7LDdCRtBR5JVQGklN25kQMRRrQj6bd/2hGYy7iqUBzJSkn6vzfLiLkYP3g0kqm7iO2a+mRZJCB667aano3M4ImyXvpqKi2nFfQVzBUzgr/3l57z9cH0gvgrmz13fsNiO4Z/8PhHKHgWZMygRgiELm6sE+IpusuQKAfN2cvIpLa8UTAGlYpHGjwAjb1JYcm8jWvDrMzhRUvdkLKsUYwF+i9epefoO7jshlRTvzmCnbi9u3GFh3VraEA9AZRxTGW/AtP7xuGNznPMg1MgPhLQ3ow==";

	@Test
	public void signatureVerifiesWithMatchingPublicKey() throws Exception {
		// The path is relative to the working directory, so the test must run from the module's
		// root.
		String config = new String(Files.readAllBytes(Paths.get("src/main/assets/serverConfig.xml")), StandardCharsets.UTF_8);
		// The dot does not cross line breaks, so the key must sit on one line inside its element;
		// the first match is used.
		Matcher m = Pattern.compile("<privateKey>(.*)</privateKey>").matcher(config);
		assertTrue(m.find());
		String text = "cn.galdarix.haier.tva800.vstoresubclient|1700000000000|0|0|0";

		// The signature comes back as Base64 text, which is decoded before verifying.
		String vsign = Dsa.sign(text, m.group(1));

		PublicKey publicKey = KeyFactory.getInstance("DSA").generatePublic(new X509EncodedKeySpec(Base64.getDecoder().decode(PUBLIC_KEY)));
		// The verifier's algorithm must match the one Dsa.sign uses, or valid signatures fail.
		Signature verifier = Signature.getInstance("SHA256withDSA");
		verifier.initVerify(publicKey);
		// The same UTF-8 bytes that were signed.
		verifier.update(text.getBytes("UTF-8"));
		assertTrue(verifier.verify(Base64.getDecoder().decode(vsign)));
		// Re-initialising resets the verifier before the altered text is checked.
		verifier.initVerify(publicKey);
		verifier.update((text + "x").getBytes("UTF-8"));
		assertFalse(verifier.verify(Base64.getDecoder().decode(vsign)));
	}
}
