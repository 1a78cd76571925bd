/*
 * Computes scalar multiples of points on prime-field curves in affine coordinates. multiply walks
 * the scalar's bits from the top and calls add once for each doubling and once for each set bit.
 * add handles the point at infinity, the chord case, the case of a point and its inverse, and the
 * tangent case. negate flips the point when the scalar is negative.
 */
package com.ibm.crypto.hdwrCCA.provider;

import java.math.BigInteger;
import java.security.spec.ECFieldFp;
import java.security.spec.ECPoint;
import java.security.spec.EllipticCurve;

/**
 * Point arithmetic on elliptic curves over prime fields, in affine coordinates.
 */
final class ECPointMath {
    private static final BigInteger THREE = BigInteger.valueOf(3);

    private ECPointMath() {
    }

    /** k times the point on the curve (double-and-add); the point at infinity for k = 0. */
    static ECPoint multiply(BigInteger k, ECPoint point, EllipticCurve curve) {
        if (!(curve.getField() instanceof ECFieldFp)) {
            throw new IllegalArgumentException("only curves over prime fields are supported");
        }
        BigInteger p = ((ECFieldFp) curve.getField()).getP();
        // A negative scalar becomes the positive multiple of the negated point, since (-k)P =
        // k(-P).
        if (k.signum() < 0) {
            k = k.negate();
            point = negate(point, p);
        }
        ECPoint result = ECPoint.POINT_INFINITY;
        // This is left-to-right double-and-add. For k = 5 (binary 101) the result goes P, then 2P,
        // then 4P + P = 5P. For k = 0 bitLength is 0, so the loop never runs and infinity is
        // returned.
        for (int i = k.bitLength() - 1; i >= 0; i--) {
            result = add(result, result, curve.getA(), p);
            if (k.testBit(i)) {
                result = add(result, point, curve.getA(), p);
            }
        }
        return result;
    }

    static String pointToString(ECPoint point) {
        if (ECPoint.POINT_INFINITY.equals(point)) {
            return "(infinity)";
        }
        return "(" + point.getAffineX() + ", " + point.getAffineY() + ")";
    }

    private static ECPoint negate(ECPoint point, BigInteger p) {
        // mod p turns -y into p - y, and y = 0 stays 0.
        return ECPoint.POINT_INFINITY.equals(point) ? point
            : new ECPoint(point.getAffineX(), point.getAffineY().negate().mod(p));
    }

    private static ECPoint add(ECPoint q, ECPoint r, BigInteger a, BigInteger p) {
        if (ECPoint.POINT_INFINITY.equals(q)) {
            return r;
        }
        if (ECPoint.POINT_INFINITY.equals(r)) {
            return q;
        }
        BigInteger x1 = q.getAffineX(), y1 = q.getAffineY(), x2 = r.getAffineX(), y2 = r.getAffineY();
        BigInteger lambda;
        // Distinct x values give the chord slope (y2 - y1)/(x2 - x1). Equal x with y1 + y2 ≡ 0
        // covers both P + (-P) and doubling a point with y = 0, and each gives infinity. Any other
        // equal-x pair is a doubling and takes the tangent slope (3x² + a)/(2y).
        if (x1.subtract(x2).mod(p).signum() != 0) {
            lambda = y2.subtract(y1).multiply(x2.subtract(x1).modInverse(p)).mod(p);
        } else if (y1.add(y2).mod(p).signum() == 0) {
            return ECPoint.POINT_INFINITY;
        } else {
            lambda = x1.pow(2).multiply(THREE).add(a).multiply(y1.shiftLeft(1).modInverse(p)).mod(p);
        }
        BigInteger x3 = lambda.pow(2).subtract(x1).subtract(x2).mod(p);
        BigInteger y3 = lambda.multiply(x1.subtract(x3)).subtract(y1).mod(p);
        return new ECPoint(x3, y3);
    }
}
