package shop.narutoonline.red.android;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * J26: the licence guard's Ed25519 check, on the public test vectors of RFC 8032 §7.1 (TEST 1 and 2; no key
 * of the app): a valid signature verifies, a one-bit change of signature or message does not, nor does
 * the same signature with S + L (a second encoding of S).
 */
public class DalEd25519VerifierTest {
    private static final String PUB1 = "d75a980182b10ab7d54bfed3c964073a0ee172f3daa62325af021a68f707511a";
    private static final String SIG1 = "e5564300c360ac729086e2cc806e828a84877f1eb8e5d974d873e06522490155"
            + "5fb8821590a33bacc61e39701cf9b46bd25bf5f0595bbe24655141438e7a100b";
    private static final String PUB2 = "3d4017c3e843895a92b70aa74d1b7ebc9c982ccf2ec4968cc0cd55f12af4660c";
    private static final String SIG2 = "92a009a9f0d4cab8720e820b5f642540a2b27b5416503f8fb3762223ebdb69da"
            + "085ac1e43e15996e458f3613d0f11d8c387b2eaeb4302aeeb00d291612bb0c00";

    @Test
    public void rfc8032VectorsVerifyAndAlteredOnesDoNot() {
        assertTrue(DalEd25519Verifier.verifyHex("", SIG1, PUB1));
        assertTrue(DalEd25519Verifier.verifyHex("r", SIG2, PUB2)); // message 0x72
        assertFalse(DalEd25519Verifier.verifyHex("s", SIG2, PUB2)); // 0x73: one bit
        assertFalse(DalEd25519Verifier.verifyHex("r", "93" + SIG2.substring(2), PUB2)); // one bit of R
        assertFalse(DalEd25519Verifier.verifyHex("r", SIG2.substring(0, 126) + "01", PUB2)); // one bit of S
        String sPlusL = "e5564300c360ac729086e2cc806e828a84877f1eb8e5d974d873e06522490155"
                + "4c8c7872aa064e049dbb3013fbf29380d25bf5f0595bbe24655141438e7a101b";
        assertFalse(DalEd25519Verifier.verifyHex("", sPlusL, PUB1));
    }
}
