/*
 * Contract for a named, typed entry that also supplies a logo resource id.
 */
package calvalix.wallet.logic.models.directions;

import calvalix.wallet.NavDrawerItemType;

public interface Direction
{
    String getName();
    NavDrawerItemType getType();
    int getLogoId();
}
