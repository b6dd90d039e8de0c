/*
 * Computes polynomial rolling hashes modulo a random 31-bit prime chosen per instance, so hashes
 * from different instances cannot be compared, and patterns and text must share one. hash folds
 * each char as h*base+c mod prime; reHash drops the leading char using multiplier =
 * base^(length-1) mod prime and appends the next one.
 */
package net.ia.iawriter.x.stylecheck.stringsearching.rabinkarp.hashalgorithm;

import java.math.BigInteger;
import java.util.Random;

import net.ia.iawriter.x.stylecheck.stringsearching.rabinkarp.HashAlgorithm;

/**
 * Rabin-Karp hash algorithm that works modulo a random prime number.
 */
public class SimpleHashAlgorithm implements HashAlgorithm {
    private static final int base = 0x1000193;

    private final long prime = longRandomPrime();
    private final long multiplier;

    public SimpleHashAlgorithm(int patternLength) {
        this.multiplier = generateMultiplier(patternLength);
    }

    private long generateMultiplier(final int patternLength) {
        long multiplier = 1;

        // Runs length-1 times, so length 3 gives base^2 mod prime, while length 0 or 1 leaves 1.
        for (int i = 0; i < patternLength - 1; i++) {
            multiplier = multiplier * base % prime;
        }

        return multiplier;
    }

    private static long longRandomPrime() {
        return BigInteger.probablePrime(31, new Random()).longValue();
    }

    @Override
    public long hash(final String text, int endPos) {
        long hash = 0;

        for (int i = 0; i < endPos; i++) {
            hash = (hash * base + text.charAt(i)) % prime;
        }

        return hash;
    }

    @Override
    public long reHash(final String text, long prevHash, final int oldPos, final int newPos) {
        // Adding prime before subtracting keeps the value non-negative, since both terms are below
        // prime; every product stays under 2^63 because prime is below 2^31 and base below 2^25.
        return (((prevHash + prime) - (multiplier * text.charAt(oldPos) % prime)) % prime * base
                + text.charAt(newPos)) % prime;
    }
}
