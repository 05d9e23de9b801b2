package com.obrazo.alarmnew.bluetooth;

/**
 * A BLE alarm button: connects it, follows its state, tells the listeners and raises the alarm
 * on its click pattern. ButtonManagerFactory holds the current one.
 */
public interface ButtonManager {

    /**
     * Window in ms in which three clicks make the triple click.
     */
    long TRIPLE_CLICK_WAIT_PERIOD = 3000;

    /**
     * Window in ms in which a double click and a hold make the pattern.
     */
    long LONG_CLICK_WAIT_PERIOD = 5000;

    long COUNT_DOWN_FOR_CLICK_TICK_CALLBACK = 1000;

    /**
     * ButtonUIHandler message; arg1 is the BleButtonState value to show.
     */
    int MESSAGE_SHOW_DISCONNECTED_BLE_BUTTON_NOTIFICATION = 1;

    /**
     * Actions of the intents that the button notifications open MainActivity with.
     */
    String BLE_BUTTON_CONNECTED = "com.obrazo.alarmnew.bluetooth.BLE_BUTTON_CONNECTED";
    String BLE_BUTTON_NOT_FOUND_TO_CONNECT = "com.obrazo.alarmnew.bluetooth.BLE_BUTTON_NOT_FOUND_TO_CONNECT";
    String BLE_BUTTON_CONNECTION_FAILED_NEED_RESET = "com.obrazo.alarmnew.bluetooth.BLE_BUTTON_CONNECTION_FAILED_NEED_RESET";

    void addListener(BleButtonListener listener);

    void removeListener(BleButtonListener listener);

    void beepButtonOff();

    /**
     * keepOn: beep until beepButtonOff, else a short beep.
     */
    void beepButtonOn(boolean keepOn);

    void buzzButton();

    void clear();

    void doChangeButtonState(BleButtonState newButtonState);

    /**
     * Percent, or -1 when no level is known.
     */
    int getButtonBatteryLevel();

    CharSequence getButtonConnectedString();

    BleButtonState getButtonState();

    /**
     * String resource naming the button type.
     */
    int getButtonType();

    /**
     * Drawable resource of the battery level, or 0 when there is none.
     */
    int getDrawableBatteryLevel();

    String getNotFoundConnectInstruction();

    boolean haveWeTriedWorkWithPreviousConnectedButton();

    void initializeButtonAndConnect(boolean addNewButton);

    boolean isButtonClickPatternSupported();

    boolean isButtonConnected();

    boolean isFindButtonSupported();

    void requestUpdateButtonBatteryLevel();

    void showConnectedButtonNotification(BleButtonState bleButtonState, boolean withDelay);

    void showDisconnectedButtonNotification(BleButtonState bleButtonState, boolean withDelay);
}
