/*
 * Lists the six preview templates; of turns a stored ordinal back into its constant.
 */
package net.ia.iawriter.x.preview;

public enum TemplateType {
    MONO, DUO, GITHUB, QUATTRO, SANS, SERIF;

    public static TemplateType of(int ordinal) {
        return TemplateType.values()[ordinal];
    }
}
