package shop.narutoonline.red.android;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * The licence guard's Ed25519 check, on a public test vector of RFC 8032 §7.1 (TEST 2; no key of the
 * app): a valid signature verifies, a one-bit change of signature or message does not, nor does the same
 * signature with S + L (a second encoding of S).
 */
public class DalEd25519VerifierTest {
    private static final String PUB = "3d4017c3e843895a92b70aa74d1b7ebc9c982ccf2ec4968cc0cd55f12af4660c";
    private static final String R = "92a009a9f0d4cab8720e820b5f642540a2b27b5416503f8fb3762223ebdb69da";
    private static final String SIG = R + "085ac1e43e15996e458f3613d0f11d8c387b2eaeb4302aeeb00d291612bb0c00";

    @Test
    public void rfc8032VectorVerifiesAndAlteredOnesDoNot() {
        assertTrue(DalEd25519Verifier.verifyHex("r", SIG, PUB)); // message 0x72
        assertFalse(DalEd25519Verifier.verifyHex("s", SIG, PUB)); // 0x73: one bit
        assertFalse(DalEd25519Verifier.verifyHex("r", "93" + SIG.substring(2), PUB)); // one bit of R
        assertFalse(DalEd25519Verifier.verifyHex("r", SIG.substring(0, 126) + "01", PUB)); // one bit of S
        String sPlusL = R + "f52db7415978abc61b2c2eb6aeebfca0387b2eaeb4302aeeb00d291612bb0c10";
        assertFalse(DalEd25519Verifier.verifyHex("r", sPlusL, PUB));
    }
}
