package com.obrazo.alarmnew.bluetooth;

/**
 * The button managers, each named as its class: the name is stored in the settings and read back
 * with valueOf(manager.getClass().getSimpleName()). The lowercase name is a string and a drawable.
 */
public enum ButtonManagerType {
    SafeClickManager,
    FlicManager
}
