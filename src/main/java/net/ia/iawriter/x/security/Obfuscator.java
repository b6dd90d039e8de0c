package net.ia.iawriter.x.security;

public interface Obfuscator {


    /**
     * Obfuscate a String
     *
     * @param original the original String
     * @return the obfuscated String
     */
    String obfuscate(String original);

    /**
     * Deobfuscate a String
     *
     * @param obfuscated the obfuscated String
     * @return the original String
     */
    String deobfuscate(String obfuscated);

}
