package com.obrazo.alarmnew.model;

/**
 * A call activity as stored in the DIALER_APPS preference (Gson JSON), so a later check can tell
 * whether the installed dialers changed.
 */
public class ResolveInfoModel {
    private final String packageName;
    private final String label;

    public ResolveInfoModel(String packageName, String label) {
        this.packageName = packageName;
        this.label = label;
    }

    public String getPackageName() {
        return packageName;
    }
}
