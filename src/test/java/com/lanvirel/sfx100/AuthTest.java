/*
 * Checks the Digest Authorization header that Auth builds from a camera challenge and the user and
 * password of an RTSPUrl. Each expected response is recomputed here with MD5. The cases cover a
 * challenge without qop, one with qop="auth", and a Digest challenge that follows a Basic one.
 */
package com.lanvirel.sfx100;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

import java.math.BigInteger;
import java.security.MessageDigest;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class AuthTest {

    private static final String URI = "/h264/video.sdp?camera=12";

    @Test
    public void digestWithoutQopSignsMethodAndUri() throws Exception {
        Auth auth = auth("Digest realm=\"EVO\", nonce=\"5f0c2a91\"");

        String first = auth.encodeDigest(request("DESCRIBE"));
        String second = auth.encodeDigest(request("SETUP"));

        assertEquals(md5(ha1() + ":5f0c2a91:" + md5("DESCRIBE:" + URI)), value(first, "response"));
        assertEquals("admin", value(first, "username"));
        assertEquals(URI, value(first, "uri"));
        assertEquals(md5(ha1() + ":5f0c2a91:" + md5("SETUP:" + URI)), value(second, "response"));
        // The second call on the same Auth carries nc "2", so the count advances with each
        // encodeDigest call.
        assertEquals("2", value(second, "nc"));
    }

    @Test
    public void digestWithQopSignsCountAndClientNonce() throws Exception {
        Auth auth = auth("Digest realm=\"EVO\", nonce=\"5f0c2a91\", qop=\"auth\"");

        String header = auth.encodeDigest(request("DESCRIBE"));

        assertEquals("auth", value(header, "qop"));
        // With qop the response also hashes nc, the client nonce and "auth". These are read back
        // from the header itself because the client nonce is not fixed.
        assertEquals(md5(ha1() + ":5f0c2a91:" + value(header, "nc") + ":" + value(header, "cnonce") + ":auth:"
                + md5("DESCRIBE:" + URI)), value(header, "response"));
    }

    @Test
    public void digestAfterBasicWithPaddedNonceIsParsed() throws Exception {
        Auth auth = auth("Basic realm=\"EVO\", Digest realm=\"EVO\", nonce=\"NWYwYzJhOTE=\"");

        String header = auth.encodeDigest(request("DESCRIBE"));

        // The trailing "=" of the nonce must survive parsing, and the Basic part before it must
        // not be taken for the Digest challenge.
        assertEquals("NWYwYzJhOTE=", value(header, "nonce"));
        assertEquals(md5(ha1() + ":NWYwYzJhOTE=:" + md5("DESCRIBE:" + URI)), value(header, "response"));
    }

    private static Auth auth(String challenge) {
        RTSPUrl url = new RTSPUrl();
        url.setUser("admin");
        url.setPass("secret");
        Auth auth = new Auth(challenge);
        auth.setUrl(url);
        return auth;
    }

    private static Map<String, String> request(String method) {
        Map<String, String> request = new HashMap<>();
        request.put("method", method);
        request.put("uri", URI);
        return request;
    }

    private static String ha1() throws Exception {
        return md5("admin:EVO:secret");
    }

    private static String value(String header, String name) {
        // The space or comma before the name keeps "nonce" from matching inside "cnonce". Only
        // quoted values are found, and a missing one gives null.
        Matcher m = Pattern.compile("[ ,]" + name + "=\"([^\"]*)\"").matcher(header);
        return m.find() ? m.group(1) : null;
    }

    private static String md5(String text) throws Exception {
        // Signum 1 keeps the digest positive and %032x pads leading zero bytes, so the hex always
        // has 32 digits.
        return String.format("%032x", new BigInteger(1, MessageDigest.getInstance("MD5").digest(text.getBytes())));
    }
}
