/*
 * Three constants naming the ways an address list can be filtered.
 */
package calvalix.wallet.addresses_activity;

public enum AddressItemFilter {
    USED_ONLY_LIST_FILTER,
    WITH_BTC_LIST_FILTER,
    NO_FILTER
}
