/*
 * Plugs SimpleHashAlgorithm into the shared Rabin-Karp search, building a fresh hasher sized to
 * the shortest keyword for each scan.
 */
package net.ia.iawriter.x.stylecheck.stringsearching.rabinkarp;

import net.ia.iawriter.x.stylecheck.stringsearching.rabinkarp.hashalgorithm.SimpleHashAlgorithm;

/**
 * Rabin-Karp search algorithm
 */
public class RabinKarpAlgorithm extends AbstractRabinKarpAlgorithm {

    @Override
    protected HashAlgorithm getHashAlgorithm(int patternLength) {
        return new SimpleHashAlgorithm(patternLength);
    }
}
