/*
 * Six item kinds as constants; the enum carries no data or behaviour.
 */
package calvalix.wallet;

public enum NavDrawerItemType {
	ITEM_SECTION_TITLE,
	ITEM_SEPARATOR,
	ITEM_COIN,
	ITEM_TRADE,
	ITEM_CARD,
	ITEM_EMONEY
}
