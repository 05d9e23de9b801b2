/*
 * Plain data holder for an alarm button's appearance. It holds border, gradient start and end, and
 * text colours as strings, a flags string, and the caption as a list of locale and text pairs.
 */
package com.obrazo.alarmnew.model;

import java.util.ArrayList;

public class AlarmButton {

    private String borderColor;
    private ArrayList<LocalizedText> buttonText;
    private String endColor;
    private String flags;
    private String startColor;
    private String textColor;

    public String getBorderColor() {
        return borderColor;
    }

    public ArrayList<LocalizedText> getButtonText() {
        // Returns the stored list itself, so changes made by the caller also change this button.
        return buttonText;
    }

    public String getEndColor() {
        return endColor;
    }

    public String getFlags() {
        return flags;
    }

    public String getStartColor() {
        return startColor;
    }

    public String getTextColor() {
        return textColor;
    }

    public void setBorderColor(String borderColor) {
        this.borderColor = borderColor;
    }

    public void setButtonText(ArrayList<LocalizedText> buttonText) {
        this.buttonText = buttonText;
    }

    public void setEndColor(String endColor) {
        this.endColor = endColor;
    }

    public void setFlags(String flags) {
        this.flags = flags;
    }

    public void setStartColor(String startColor) {
        this.startColor = startColor;
    }

    public void setTextColor(String textColor) {
        this.textColor = textColor;
    }

    /**
     * One caption variant. A button may hold several of these, one per locale string.
     */
    public static class LocalizedText {

        private String locale;
        private String value;

        /**
         * Declared explicitly because the two-argument constructor removes Java's implicit
         * no-argument one, and code that creates the object with no arguments still needs it.
         */
        public LocalizedText(){}

        public LocalizedText(String locale, String value) {
            this.locale = locale;
            this.value = value;
        }

        public String getLocale() {
            return locale;
        }

        public String getValue() {
            return value;
        }

        public void setLocale(String locale) {
            this.locale = locale;
        }

        public void setValue(String value) {
            this.value = value;
        }
    }
}
