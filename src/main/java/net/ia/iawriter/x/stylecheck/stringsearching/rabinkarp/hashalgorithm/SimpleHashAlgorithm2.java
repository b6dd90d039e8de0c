package net.ia.iawriter.x.stylecheck.stringsearching.rabinkarp.hashalgorithm;

import java.util.Random;

import net.ia.iawriter.x.stylecheck.stringsearching.rabinkarp.HashAlgorithm;

/**
 * Rabin-Karp hash algorithm that uses a random base hash value for each char.
 * <br/><br/>
 * For each of the 2^16 chars (all possible values of a char) a base hash value is generated.
 * The hashFunction is then composed of the base hash values of each char at the given pattern length.
 *
 * General formula: for each char at position j in the text, there is a base hash basehash(str[j])
 * The hash considering [1,n] is h = Sum(i = 1..n) basehash(str[i])*(b^(n-i))
 */
public class SimpleHashAlgorithm2 implements HashAlgorithm {
    private static final int BASE = 31;
    /**
     * There is one random value for each possible char, so every char is a valid index. The table
     * is built fresh per instance.
     */
    private final int[] hashValues = new int[1 << 16];
    private long multiplier;

    public SimpleHashAlgorithm2(int patternLength) {
        generateHashValues();
        generateMultiplier(patternLength);
	}

	private void generateHashValues() {
        Random random = new Random();
        for(int pos = 0; pos < hashValues.length; pos++) {
            hashValues[pos] = random.nextInt();
        }
	}

	@Override
	public long hash(final String text, int stringLength) {
        long res = 0;
        for(int pos = 0; pos < stringLength; pos++) {
            // Arithmetic wraps modulo 2^64, and the table values can be negative. reHash relies on
            // the same wraparound, so rolled hashes equal directly computed ones.
            res = res * BASE + hashValues[text.charAt(pos)];
        }
        return res;
	}

	@Override
	public long reHash(final String text, final long prevHash, final int oldPos, final int newPos) {
        char firstCharOfPrevString = text.charAt(oldPos);
        char lastCharOfCurrentString = text.charAt(newPos);

        // Multiplying prevHash by BASE raises the leaving char's weight to BASE^patternLength.
        // That is why multiplier holds that power and not BASE^(patternLength-1).
        return prevHash * BASE + hashValues[lastCharOfCurrentString]
                              - multiplier * hashValues[firstCharOfPrevString];
	}

	/*
     * pow(BASE, stringLength)
     */
	private void generateMultiplier(int stringLength){
        multiplier = 1;
        for(int pos = 0; pos < stringLength; pos++) {
            multiplier *= BASE;
        }
	}
}
