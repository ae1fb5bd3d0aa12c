/*
 * Tests buildAuthorization of the base signer through JCESigner. One test rebuilds the canonical
 * request by hand and signs it with commons-codec SHA-256 and HMAC-SHA256. The other changes one
 * input at a time to see which inputs alter the header.
 */
package org.teltatec.ootp.signer;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;

import java.util.LinkedHashMap;
import java.util.Map;

import org.apache.commons.codec.digest.DigestUtils;
import org.apache.commons.codec.digest.HmacAlgorithms;
import org.apache.commons.codec.digest.HmacUtils;
import org.junit.jupiter.api.Test;

class AbstractSignerTest {
    private static final String DATE = Signer.HEADER_NAME_PREFIX + "date";

    private final JCESigner signer = new JCESigner("ak", "sk");

    /**
     * Pairs up alternating name and value arguments and keeps insertion order, so the tests can
     * pass unsorted input; an odd count fails on the last name.
     */
    private static Map<String, String> map(String... namesAndValues) {
        Map<String, String> map = new LinkedHashMap<>();
        for (int i = 0; i < namesAndValues.length; i += 2) {
            map.put(namesAndValues[i], namesAndValues[i + 1]);
        }
        return map;
    }

    private String authorization(String method, String path, Map<String, String> headers,
                                 Map<String, String> params, String contentHash) {
        return signer.buildAuthorization(method, path, headers, params, contentHash);
    }

    private Map<String, String> headers() {
        // X-Other is expected to be left unsigned. The date header name is upper-cased and its
        // value padded, to show that names are lower-cased and values trimmed.
        return map("X-Other", "1", "Content-Type", "text/plain", DATE.toUpperCase(), " 2026 ");
    }

    @Test
    void buildsTheAuthorizationFromTheCanonicalRequest() {
        // Parameters are sorted by name and form-encoded, so "v w" becomes v+w and "&" becomes
        // %26. Headers are sorted by lower-cased name, with " 2026 " trimmed to 2026. The signed
        // names are joined by ";" before the content hash, and the path stays raw.
        String canonical = "POST\n/a b\nk=v+w&z=%26\n"
            + "content-type:text/plain\n" + DATE + ":2026\n"
            + "content-type;" + DATE + "\nhash";
        String algorithm = Signer.SCHEME + "-" + JCESigner.ALGORITHM;
        // The expected signature is the hex HMAC-SHA256, under the secret key, of the algorithm
        // line plus the hex SHA-256 of the canonical request.
        String signature = new HmacUtils(HmacAlgorithms.HMAC_SHA_256, "sk")
            .hmacHex(algorithm + "\n" + DigestUtils.sha256Hex(canonical));

        assertEquals(algorithm + " AccessKey=ak, SignedHeaders=content-type;" + DATE + ", Signature=" + signature,
            authorization("POST", "/a b", headers(), map("z", "&", "k", "v w"), "hash"));
    }

    @Test
    void signatureCoversEveryInputButUnsignedHeaders() {
        Map<String, String> params = map("a", "1", "b", "2");
        String base = authorization("GET", "/p", headers(), params, "hash");

        // Reordered parameters and a changed unsigned header must give the same value, because
        // parameters are sorted and X-Other is not signed.
        assertEquals(base, authorization("GET", "/p", headers(), map("b", "2", "a", "1"), "hash"));
        Map<String, String> unsigned = headers();
        unsigned.put("X-Other", "2");
        assertEquals(base, authorization("GET", "/p", unsigned, params, "hash"));

        // Method, path, a parameter value, the content hash and a signed header value must each
        // change the result.
        assertNotEquals(base, authorization("PUT", "/p", headers(), params, "hash"));
        assertNotEquals(base, authorization("GET", "/q", headers(), params, "hash"));
        assertNotEquals(base, authorization("GET", "/p", headers(), map("a", "1", "b", "3"), "hash"));
        assertNotEquals(base, authorization("GET", "/p", headers(), params, "other"));
        Map<String, String> signed = headers();
        signed.put("Content-Type", "text/html");
        assertNotEquals(base, authorization("GET", "/p", signed, params, "hash"));
    }
}
