/*
 * Callbacks the settings list adapter uses to report action-row clicks and switch toggles.
 */
package calvalix.wallet.settings_activity;

public interface SettingsCallback {
    void startSettingsAction(int position);
    void toggleShowSendConfirmationDialogOrNot();
    void toggleEnableExchangeOrNot();
    void toggleBlockAppImmediatelyOrNot();
}
