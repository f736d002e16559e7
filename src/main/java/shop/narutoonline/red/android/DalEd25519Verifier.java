/*
 * Checks an Ed25519 signature with plain BigInteger arithmetic modulo P. verifyBytes decodes the
 * public key A and the signature's first half R as compressed curve points, reads the second half
 * as the scalar S, and hashes R, A and the message with SHA-512 into a scalar h reduced mod L. It
 * then compares 8·S·B with 8·(R + h·A). Points are four-element arrays {X, Y, Z, T} in extended
 * projective coordinates. A malformed encoding, a wrong length or any thrown error yields false
 * instead of an exception.
 */
package shop.narutoonline.red.android;

import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;

/**
 * Verifica assinaturas Ed25519 com uma implementação simples em BigInteger.
 */
public final class DalEd25519Verifier {

    /**
     * Field prime 2^255 − 19; every coordinate is reduced mod this value.
     */
    private static final BigInteger P = BigInteger.ONE.shiftLeft(255).subtract(BigInteger.valueOf(19));
    /**
     * Order of the base point's subgroup: S must lie below it, and the hash is reduced mod it.
     */
    private static final BigInteger L = BigInteger.ONE.shiftLeft(252)
        .add(new BigInteger("27742317777372353535851937790883648493"));
    private static final BigInteger D = new BigInteger(
        "37095705934669439343138083508754565189542113879843219016388785533085940283555"
    );
    private static final BigInteger I_CONST = new BigInteger(
        "19681161376707505956807079304988542015446066515923890162744021073123829784752"
    );
    private static final BigInteger BX = new BigInteger(
        "15112221349535400772501151409588531511454012693041857206046113283949847762202"
    );
    private static final BigInteger BY = new BigInteger(
        "46316835694926478169428394003475163141307993866256225615783033603165251855960"
    );
    /**
     * Base point in extended form with Z = 1 and T = X·Y mod P. pointAdd reads T and relies on X·Y
     * = Z·T for every point it receives.
     */
    private static final BigInteger[] B_POINT = { BX, BY, BigInteger.ONE, BX.multiply(BY).mod(P) };
    /**
     * Neutral element (0, 1) with Z = 1 and T = 0; pointMul starts from it. pointAdd always
     * returns a new array, so sharing this one is never affected.
     */
    private static final BigInteger[] NEUTRAL = {
        BigInteger.ZERO, BigInteger.ONE, BigInteger.ONE, BigInteger.ZERO
    };

    private DalEd25519Verifier() {}

    /**
     * The message is signed as its UTF-8 bytes. A null or invalid hex string becomes null, and
     * verifyBytes then returns false.
     */
    public static boolean verifyHex(String message, String sigHex, String pubHex) {
        if (message == null) return false;
        return verifyBytes(
            message.getBytes(StandardCharsets.UTF_8),
            hexToBytes(sigHex),
            hexToBytes(pubHex)
        );
    }

    public static boolean verifyBytes(byte[] message, byte[] signature, byte[] publicKey) {
        if (message == null || signature == null || publicKey == null) return false;
        // A signature is R (32 bytes) followed by S (32 bytes); a public key is one 32-byte
        // compressed point.
        if (signature.length != 64 || publicKey.length != 32) return false;

        try {
            BigInteger[] a = decodePoint(publicKey);
            if (a == null) return false;

            byte[] rBytes = new byte[32];
            byte[] sBytes = new byte[32];
            System.arraycopy(signature, 0, rBytes, 0, 32);
            System.arraycopy(signature, 32, sBytes, 0, 32);

            BigInteger[] r = decodePoint(rBytes);
            if (r == null) return false;

            BigInteger s = leToBigInt(sBytes);
            // Rejecting S ≥ L keeps a second encoding (S + L) of the same signature from also
            // verifying.
            if (s.compareTo(L) >= 0) return false;

            MessageDigest sha512 = MessageDigest.getInstance("SHA-512");
            sha512.update(rBytes);
            sha512.update(publicKey);
            sha512.update(message);
            // The 64-byte digest is read little-endian and reduced mod L, which gives the
            // challenge scalar h.
            BigInteger h = leToBigInt(sha512.digest()).mod(L);

            BigInteger[] leftInput = pointMul(s, B_POINT);
            BigInteger[] rightInput = pointAdd(r, pointMul(h, a));
            // Multiplying both sides by 8 through three doublings removes any small-order
            // component, so only the prime-order parts must agree.
            BigInteger[] left = pointDouble3(leftInput);
            BigInteger[] right = pointDouble3(rightInput);
            return pointsEqual(left, right);
        } catch (Throwable ignored) {
            return false;
        }
    }

    /**
     * Reverses the byte order and reads the result as unsigned. For example, {0x01, 0x02} becomes
     * 0x0201 = 513. The value is never negative.
     */
    private static BigInteger leToBigInt(byte[] bytes) {
        byte[] be = new byte[bytes.length];
        for (int i = 0; i < bytes.length; i++) {
            be[bytes.length - 1 - i] = bytes[i];
        }
        return new BigInteger(1, be);
    }

    /**
     * Returns null for null, empty, odd-length or non-hex input; surrounding whitespace is trimmed
     * and both letter cases are accepted. For example, "0aFf" becomes {0x0A, 0xFF}.
     */
    public static byte[] hexToBytes(String hex) {
        if (hex == null) return null;
        String clean = hex.trim();
        int len = clean.length();
        if (len == 0 || (len & 1) != 0) return null;
        byte[] out = new byte[len / 2];
        for (int i = 0; i < len; i += 2) {
            int hi = Character.digit(clean.charAt(i), 16);
            int lo = Character.digit(clean.charAt(i + 1), 16);
            if (hi < 0 || lo < 0) return null;
            out[i / 2] = (byte) ((hi << 4) | lo);
        }
        return out;
    }

    private static BigInteger[] decodePoint(byte[] encoded) {
        if (encoded == null || encoded.length != 32) return null;
        // The top bit of the last byte holds the parity of x; the other 255 bits are y.
        boolean xOdd = (encoded[31] & 0x80) != 0;
        byte[] yBytes = new byte[32];
        System.arraycopy(encoded, 0, yBytes, 0, 32);
        yBytes[31] = (byte) (yBytes[31] & 0x7f);
        BigInteger y = leToBigInt(yBytes);
        // A y value at or above P is a non-canonical encoding and is rejected.
        if (y.compareTo(P) >= 0) return null;

        BigInteger y2 = y.multiply(y).mod(P);
        BigInteger u = y2.subtract(BigInteger.ONE).mod(P);
        BigInteger v = D.multiply(y2).add(BigInteger.ONE).mod(P);
        BigInteger v3 = v.multiply(v).mod(P).multiply(v).mod(P);
        BigInteger v7 = v3.multiply(v3).mod(P).multiply(v).mod(P);
        // Candidate square root of u/v, computed as u·v³·(u·v⁷)^((P−5)/8) mod P. It needs only one
        // exponentiation and no inversion.
        BigInteger x = u.multiply(v3).mod(P).multiply(u.multiply(v7).mod(P).modPow(P_MINUS_5_DIV_8, P)).mod(P);

        // If v·x² equals u, x is a root. If it equals −u, multiplying by I_CONST corrects it.
        // Otherwise y matches no curve point.
        BigInteger check = v.multiply(x).mod(P).multiply(x).mod(P);
        if (!check.equals(u)) {
            if (!check.equals(u.negate().mod(P))) return null;
            x = x.multiply(I_CONST).mod(P);
        }
        // x = 0 has no odd counterpart, so a set sign bit with x = 0 is invalid.
        if (x.signum() == 0 && xOdd) return null;
        // Of the two roots x and P − x, the one whose low bit matches the encoded sign is kept.
        if (x.testBit(0) != xOdd) {
            x = x.negate().mod(P);
        }
        BigInteger t = x.multiply(y).mod(P);
        return new BigInteger[] { x, y, BigInteger.ONE, t };
    }

    /**
     * Static fields initialize in textual order, so this depends only on P declared above. The
     * methods that read it run only after class initialization.
     */
    private static final BigInteger P_MINUS_5_DIV_8 = P.subtract(BigInteger.valueOf(5)).shiftRight(3);

    /**
     * Adds two points with unified formulas for the curve used here, with D as its coefficient.
     * The same formulas also double a point when p1 and p2 are the same. The result again
     * satisfies X·Y = Z·T.
     */
    private static BigInteger[] pointAdd(BigInteger[] p1, BigInteger[] p2) {
        BigInteger a = p1[1].subtract(p1[0]).multiply(p2[1].subtract(p2[0])).mod(P);
        BigInteger b = p1[1].add(p1[0]).multiply(p2[1].add(p2[0])).mod(P);
        BigInteger c = D.shiftLeft(1).multiply(p1[3]).mod(P).multiply(p2[3]).mod(P);
        BigInteger d = p1[2].shiftLeft(1).multiply(p2[2]).mod(P);
        BigInteger e = b.subtract(a).mod(P);
        BigInteger f = d.subtract(c).mod(P);
        BigInteger g = d.add(c).mod(P);
        BigInteger h = b.add(a).mod(P);
        return new BigInteger[] {
            e.multiply(f).mod(P),
            g.multiply(h).mod(P),
            f.multiply(g).mod(P),
            e.multiply(h).mod(P)
        };
    }

    /**
     * Double-and-add from the lowest bit. For scalar 5 (binary 101): add base, double twice, then
     * add 4·base, giving 5·base. The last doubling is skipped once no bits remain. Scalar 0
     * returns NEUTRAL.
     */
    private static BigInteger[] pointMul(BigInteger scalar, BigInteger[] point) {
        BigInteger[] result = NEUTRAL;
        BigInteger k = scalar;
        BigInteger[] base = point;
        while (k.signum() > 0) {
            if (k.testBit(0)) result = pointAdd(result, base);
            k = k.shiftRight(1);
            if (k.signum() > 0) base = pointAdd(base, base);
        }
        return result;
    }

    /**
     * Three doublings multiply the point by 8.
     */
    private static BigInteger[] pointDouble3(BigInteger[] p) {
        BigInteger[] q = pointAdd(p, p);
        q = pointAdd(q, q);
        return pointAdd(q, q);
    }

    /**
     * Compares affine points without inversion by cross-multiplying, X1·Z2 = X2·Z1 and Y1·Z2 =
     * Y2·Z1.
     */
    private static boolean pointsEqual(BigInteger[] p1, BigInteger[] p2) {
        BigInteger x1z2 = p1[0].multiply(p2[2]).subtract(p2[0].multiply(p1[2])).mod(P);
        BigInteger y1z2 = p1[1].multiply(p2[2]).subtract(p2[1].multiply(p1[2])).mod(P);
        return x1z2.signum() == 0 && y1z2.signum() == 0;
    }
}
