/*
 * Menu kinds that a GuiHolder records.
 */
package es.garravel.perplayerprofiles.gui;

public enum GuiType {
    MAIN,
    PROFILE_SETTINGS,
    ICON_PICKER,
    PASSWORD_INPUT,
    TIME_LIMIT
}
