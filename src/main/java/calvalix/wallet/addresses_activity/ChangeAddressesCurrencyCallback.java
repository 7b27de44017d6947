/*
 * Host-side hooks the address adapter calls for row taps, currency switches and footer totals.
 */
package calvalix.wallet.addresses_activity;

import java.util.List;

public interface ChangeAddressesCurrencyCallback {
    void goToAddressDetails(int position);
    void changeCurrencyOfTotalBalance();
    void setAddressesCurrencyTextView();
    void updateAddressesFooter(List<AddressInfoItem> itemList, String totalFiatBalance);
}
