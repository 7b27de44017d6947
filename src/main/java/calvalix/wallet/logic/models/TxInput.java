package calvalix.wallet.logic.models;

import calvalix.wallet.logic.Info;

/**
 * Input of a transaction we may not be able to convert into UTXO which is required by bitcoinj.
 */

public class TxInput {
	/**
	 * The script is kept as bytes. The String constructor converts hex with
	 * Info.hexStringToByteArray, and getScriptString converts back.
	 */
	private String address;
	private long value;		// in SatoshiBTC units
	private byte[] script;
	private String txHash;




	/**
	 * Getters:
	 */
	public String getAddress() {
		return address;
	}

	public long getValue() {
		return value;
	}

	/**
	 * Returns the stored array itself, so changes by the caller alter this input.
	 */
	public byte[] getScript() {
		return script;
	}

	public String getScriptString() {
		return Info.byteArrayToHexString(script);
	}

	public String getTxHash(){
		return txHash;
	}


	/**
	 * Constructor:
	 */
	public TxInput(String address, long value, String scriptString, String txHash){
		this(address, value, Info.hexStringToByteArray(scriptString), txHash);
	}

	public TxInput(String address, long value, byte[] script, String txHash){
		this.address = address;
		this.value = value;
		this.script = script;
		this.txHash = txHash;
	}
}
