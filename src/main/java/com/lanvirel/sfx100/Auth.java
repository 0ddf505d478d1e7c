/*
 * Parses an RTSP authentication challenge and builds the matching "Authorization:" request line.
 * The constructor detects the Basic and Digest schemes as whole words. When Digest is present, it
 * cuts the header down to the Digest parameters and parses them into a key/value map. setUrl must
 * be called before encodeBasic or encodeDigest, because both read the user name and password from
 * that URL. encodeDigest needs the parsed map and increments the nonce counter on every call, so
 * repeated requests carry rising nc values.
 */
package com.lanvirel.sfx100;

import android.util.Base64;

import java.math.BigInteger;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.regex.Pattern;

class Auth {

    private String authHeader;
    private RTSPUrl url;
    private Map<String, String> digestAuth;
    /**
     * Nonce count. It starts at 0 and is incremented before use, so the first Digest header sends
     * nc 1, the second nc 2, and so on.
     */
    private int ncDigest;
    private boolean isBasic;
    private boolean isDigest;

    public Auth(String authHeader) {
        this.authHeader = authHeader;
        // Strip off any "\" characters that might be at the start/end of the header
        if(this.authHeader.startsWith("\\") && this.authHeader.endsWith("\\")) {
            this.authHeader = this.authHeader.substring(1, this.authHeader.length()-1);
        }


        // The \b word boundaries match "Basic" only as a whole word. Both flags can be true when a
        // header offers both schemes.
        this.isBasic = Pattern.compile("\\bBasic\\b").matcher(this.authHeader).find();
        this.isDigest = Pattern.compile("\\bDigest\\b").matcher(this.authHeader).find();
        if(this.isDigest) {
            // Strip any "Basic" portion of header and only keep "Digest" part
            this.authHeader = this.authHeader.substring(this.authHeader.indexOf("Digest"));
            int basicPos = this.authHeader.indexOf("Basic");
            if(basicPos != -1) {
                // A "Basic" part after the Digest one is dropped too, so the dictionary parser
                // sees only the Digest parameters.
                this.authHeader = this.authHeader.substring(0, basicPos);
            }
            // The map is built only for Digest headers. Otherwise digestAuth stays null unless
            // setDigestAuth fills it, and encodeDigest reads from it.
            this.digestAuth = this.generateDigestDictionary();
        }
    }

    public String encodeBasic() {
        // getBytes uses the platform default charset. NO_WRAP keeps the Base64 text on one line,
        // so the header has no embedded newline.
        String credentials = String.format("%s:%s", this.url.getUser(), this.url.getPass());
        return String.format("Authorization: Basic %s", Base64.encodeToString(credentials.getBytes(), Base64.NO_WRAP));
    }

    /**
     * The request map must provide "method" and "uri". They are hashed into HA2 and the uri is
     * echoed in the header.
     */
    public String encodeDigest(Map<String, String> request) {
        // If the message is being sent more than once, the value of nc MUST be incremented.
        this.ncDigest++;

        boolean hasQop;
        if(this.digestAuth.get("qop") != null) {
            // This is true only when the qop value ends in "auth". For example, qop "auth" picks
            // the qop formula, while "auth-int" does not and falls back to the plain one.
            hasQop = this.digestAuth.get("qop").endsWith("auth");
        } else {
            hasQop = false;
        }
        // The client nonce is the MD5 hex of a random UUID, so it is fresh on every call.
        String cNonce = this.md5Hash(UUID.randomUUID().toString());
        String HA1 = this.md5Hash(String.format("%s:%s:%s", this.url.getUser(), this.digestAuth.get("realm"), this.url.getPass()));
        String HA2 = this.md5Hash(String.format("%s:%s", request.get("method"), request.get("uri")));
        String response = "";
        if(hasQop) {
            // With qop, the response is MD5(HA1:nonce:nc:cnonce:qop:HA2). nc goes in as plain
            // decimal, for example "1".
            response = this.md5Hash(String.format(Locale.getDefault(),"%s:%s:%d:%s:%s:%s", HA1, this.digestAuth.get("nonce"), this.ncDigest, cNonce, this.digestAuth.get("qop"), HA2));
        } else {
            // Without qop, the response is MD5(HA1:nonce:HA2), and the nonce count and cnonce take
            // no part.
            response = this.md5Hash(String.format("%s:%s:%s", HA1, this.digestAuth.get("nonce"), HA2));
        }

        if(hasQop) {
            return String.format(Locale.getDefault(),"Authorization: Digest username=\"%s\", realm=\"%s\", nonce=\"%s\", uri=\"%s\", nc=\"%d\", qop=\"%s\", cnonce=\"%s\", response=\"%s\"",
                    this.url.getUser(), this.digestAuth.get("realm"), this.digestAuth.get("nonce"), request.get("uri"),
                    this.ncDigest, this.digestAuth.get("qop"), cNonce, response);
        } else {
            // This branch still writes nc, with empty qop and cnonce fields.
            return String.format(Locale.getDefault(),"Authorization: Digest username=\"%s\", realm=\"%s\", nonce=\"%s\", uri=\"%s\", nc=\"%d\", qop=\"\", cnonce=\"\", response=\"%s\"",
                    this.url.getUser(), this.digestAuth.get("realm"), this.digestAuth.get("nonce"), request.get("uri"),
                    this.ncDigest, response);
        }
    }

    /* Getters/Setters */
    public String getAuthHeader() {
        return authHeader;
    }

    public void setAuthHeader(String authHeader) {
        this.authHeader = authHeader;
    }

    public RTSPUrl getUrl() {
        return url;
    }

    public void setUrl(RTSPUrl url) {
        this.url = url;
    }

    public Map<String, String> getDigestAuth() {
        return digestAuth;
    }

    public void setDigestAuth(Map<String, String> digestAuth) {
        this.digestAuth = digestAuth;
    }

    public int getNcDigest() {
        return ncDigest;
    }

    public void setNcDigest(int ncDigest) {
        this.ncDigest = ncDigest;
    }

    public boolean isBasic() {
        return isBasic;
    }

    public void setBasic(boolean basic) {
        isBasic = basic;
    }

    public boolean isDigest() {
        return isDigest;
    }

    public void setDigest(boolean digest) {
        isDigest = digest;
    }

    /* Helper methods */
    private Map<String, String> generateDigestDictionary() {
        // Header looks like: Digest realm="camera", nonce="9ba3464c"

        String[] raw = this.authHeader.substring("Digest ".length()).split(",");
        Map<String, String> dict = new HashMap<String, String>();
        for(int i = 0; i < raw.length; i++) {
            // Strips leading whitespace and every quote, then splits on the first "=":
            // ` nonce="9ba3464c"` becomes nonce -> 9ba3464c. Items whose value holds a comma lose
            // data.
            String[] pair = raw[i].replaceAll("(?:^\\s+)|(?:\"+)", "").split("=", 2);
            // Items without "=" are dropped. A repeated key keeps the last value. Keys keep their
            // case, so lookups such as "realm" and "nonce" find them only in lower case.
            if(pair.length == 2) {
                dict.put(pair[0], pair[1]);
            }
        }
        return dict;
    }

    private String md5Hash(String input) {
        try {
            MessageDigest md = MessageDigest.getInstance("MD5");
            md.update(input.getBytes());
            byte[] digest = md.digest();
            // The signum of 1 makes the digest read as positive. "%032x" pads with leading zeros,
            // so the result is always 32 hex characters even when the first byte is below 0x10.
            return String.format("%032x", new BigInteger(1, digest));
        } catch (NoSuchAlgorithmException e) {
            // Without an MD5 provider the hash is null, and String.format then puts the text
            // "null" into the header.
            return null;
        }
    }
}
