/*
 * Holds a fixed type, name and currency for a Direction, and turns the type and currency into a
 * logo drawable id.
 */
package calvalix.wallet.logic.models.directions;

import calvalix.wallet.NavDrawerItemType;
import calvalix.wallet.R;
import calvalix.wallet.logic.models.MyCurrency;

public class AnonymousDirection implements Direction 
{
	private NavDrawerItemType type;
	private String name;
	private MyCurrency currency;
	
	@Override
	public String getName() 
	{
		return name;
	}
	@Override
	public NavDrawerItemType getType() 
	{
		return type;
	}
	
	@Override
	public int getLogoId()
	{
		// Coin entries get a logo only for BTC. Any other coin currency, and any type other than
		// coin or card, falls through to -1.
		if(type.equals(NavDrawerItemType.ITEM_COIN))
		{
			if(currency.equals(MyCurrency.BTC))
			{
				return R.drawable.logo_btc;
			}
		}
		else if(type.equals(NavDrawerItemType.ITEM_CARD))
		{
			return R.drawable.logo_paypal;
		}
		return -1;
	}
	
	public AnonymousDirection(NavDrawerItemType type, String name, MyCurrency currency) 
	{
		this.type = type;
		this.name = name;
		this.currency = currency;
	}
	
	@Override
	public String toString()
	{
		return getName() + " " + type.toString() + " " + currency.toString() + " AnonymousDirection";
	}
}
