package net.ia.iawriter.x.Analytics;

/**
 * Screens reported through Analytics.screenEntered.
 */
public enum Screen {
    EDITOR,
    FILE_LIST,
    PREVIEW,
    SETTINGS,
    KICKSTARTER
}
