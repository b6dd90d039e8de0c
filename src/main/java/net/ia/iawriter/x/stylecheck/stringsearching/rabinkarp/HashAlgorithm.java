package net.ia.iawriter.x.stylecheck.stringsearching.rabinkarp;

/**
 * Hash algorithm for Rabin-Karp algorithm
 */
public interface HashAlgorithm {

    /**
     * Generate the hash value for a substring or string.
     *
     * @param text the string.
     * @param endPos end position (exclusive). So, if the whole string shall be used, this parameter must be the string length.
     * @return the generated hash value.
     */
    long hash(final String text, final int endPos);

    /**
     * Line-shift technique to generate hash value of the next substring using the current hash value.
     *
     * @param text the text from which we shift.
     * @param prevHash previous hash.
     * @param oldPos old position of first char in current substring.
     * @param newPos position of the char that is shifted in as last char of the next substring.
     * @return generated hash value.
     */
    long reHash(final String text, final long prevHash, final int oldPos, final int newPos);
}
