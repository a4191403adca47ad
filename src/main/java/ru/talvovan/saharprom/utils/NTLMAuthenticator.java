/*
 * Plugs NTLM into OkHttp's authenticator callback, which OkHttp calls for a 401 or 407 response.
 * Each call reads the response's challenge header and the authorization header of the request that
 * got that response. From these it steps the handshake forward one message at a time, keeping no
 * state between calls. Returning null makes OkHttp stop and hand over the response. That is how a
 * missing NTLM offer, an unreadable challenge or a repeated step ends.
 */
package ru.talvovan.saharprom.utils;

import java.io.IOException;
import java.util.List;

import jcifs.ntlmssp.NtlmFlags;
import jcifs.ntlmssp.Type1Message;
import jcifs.ntlmssp.Type2Message;
import jcifs.ntlmssp.Type3Message;
import jcifs.util.Base64;
import okhttp3.Authenticator;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.Route;

/**
 * NTLM for OkHttp (the WebDAV client). A 401 with "WWW-Authenticate: NTLM" is answered with the
 * Type 1 (negotiate) message; the server's "NTLM <challenge>" (Type 2) is answered with the Type 3
 * (authenticate) message. The messages are made by jcifs. A failed Type 3 is not retried.
 */
public class NTLMAuthenticator implements Authenticator {

    private static final String TAG = "NTLM";
    private static final String NTLM = "NTLM";

    /**
     * Flags of the negotiate message. The server's Type 2 challenge answers with the flags it
     * accepts, and those drive the Type 3.
     */
    private static final int TYPE_1_FLAGS = NtlmFlags.NTLMSSP_NEGOTIATE_56
            | NtlmFlags.NTLMSSP_NEGOTIATE_128
            | NtlmFlags.NTLMSSP_NEGOTIATE_NTLM2
            | NtlmFlags.NTLMSSP_NEGOTIATE_NTLM
            | NtlmFlags.NTLMSSP_NEGOTIATE_UNICODE
            | NtlmFlags.NTLMSSP_NEGOTIATE_ALWAYS_SIGN
            | NtlmFlags.NTLMSSP_REQUEST_TARGET;

    private final String userName;
    private final String password;
    private final String domain;
    private final String workstation;

    public NTLMAuthenticator(String userName, String password, String domain, String workstation) {
        // Nulls become "" so jcifs always receives strings.
        this.userName = userName == null ? "" : userName;
        this.password = password == null ? "" : password;
        this.domain = domain == null ? "" : domain;
        this.workstation = workstation == null ? "" : workstation;
    }

    @Override
    public Request authenticate(Route route, Response response) throws IOException {
        // 407 comes from a proxy and uses the proxy header pair. Any other code uses the server
        // pair.
        boolean proxy = response.code() == 407;
        String challengeHeader = proxy ? "Proxy-Authenticate" : "WWW-Authenticate";
        String authHeader = proxy ? "Proxy-Authorization" : "Authorization";

        String challenge = findNtlmChallenge(response.headers(challengeHeader));
        if (challenge == null) {
            RVSLog.logWarning(TAG, "server offers no NTLM, code=" + response.code());
            return null;
        }

        String sent = response.request().header(authHeader);
        // A Type 3 was already sent and still got a challenge, so the credentials failed.
        // Answering again would send the same message.
        boolean sentType3 = sent != null && sent.startsWith(NTLM + " ") && messageType(sent) == 3;
        if (sentType3) {
            RVSLog.logWarning(TAG, "NTLM credentials rejected for " + userName);
            return null;
        }

        String value;
        if (challenge.length() == 0) {
            // The server wants NTLM: start with the negotiate message.
            if (sent != null && sent.startsWith(NTLM + " ") && messageType(sent) == 1) {
                RVSLog.logWarning(TAG, "no NTLM challenge after negotiate");
                return null;
            }
            Type1Message type1 = new Type1Message(TYPE_1_FLAGS, domain, workstation);
            value = NTLM + " " + Base64.encode(type1.toByteArray());
        } else {
            Type2Message type2;
            try {
                type2 = new Type2Message(Base64.decode(challenge));
            } catch (IOException e) {
                RVSLog.logError(TAG, "bad NTLM challenge", e);
                return null;
            }
            // The challenge's flags are sent back with the two target-type bits cleared.
            int type3Flags = type2.getFlags()
                    & ~(NtlmFlags.NTLMSSP_TARGET_TYPE_DOMAIN | NtlmFlags.NTLMSSP_TARGET_TYPE_SERVER);
            Type3Message type3 = new Type3Message(type2, password, domain, userName, workstation, type3Flags);
            value = NTLM + " " + Base64.encode(type3.toByteArray());
        }
        // header() replaces any earlier value, so authorization headers do not pile up across
        // steps.
        return response.request().newBuilder().header(authHeader, value).build();
    }

    /** "" for a bare "NTLM", the Base64 challenge for "NTLM <challenge>", null when NTLM is not offered. */
    private static String findNtlmChallenge(List<String> headers) {
        if (headers == null) return null;
        for (String h : headers) {
            if (h == null) continue;
            String t = h.trim();
            // Case-insensitive. The first header that mentions NTLM wins, bare or with a
            // challenge.
            if (t.equalsIgnoreCase(NTLM)) return "";
            if (t.regionMatches(true, 0, NTLM + " ", 0, NTLM.length() + 1)) return t.substring(NTLM.length() + 1).trim();
        }
        return null;
    }

    /** The NTLM message type (byte 8 of the message) of an "NTLM <base64>" header, or -1. */
    private static int messageType(String header) {
        try {
            byte[] b = Base64.decode(header.substring(NTLM.length() + 1).trim());
            // Byte 8 follows the 8-byte signature. Short input or a decoding error gives -1, which
            // matches no step.
            return b.length > 8 ? b[8] : -1;
        } catch (Exception e) {
            return -1;
        }
    }
}
