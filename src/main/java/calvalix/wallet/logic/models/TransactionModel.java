/*
 * Read-only snapshot of one transaction: block height, time, lock time, outputs keyed by address,
 * RBF and double-spend flags, fee, size, index, raw inputs and the UTXOs that belong to our
 * addresses. The single constructor sets every field, and the getters return them without copying,
 * so callers share the passed-in map and lists.
 */
package calvalix.wallet.logic.models;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;

import org.bitcoinj.core.UTXO;

public class TransactionModel {
	private int height;
	private Date time;
	private Map<String, Long> outputs;
	private boolean rbf;
	private boolean doubleSpend;
	private long fee;
	private long lockTime;
	private long size;
	private long txIndex;
	/**
	 * The constructor overwrites these empty-list initializers, so passing null for txInputs or
	 * utxosOfOurAddresses leaves the field null.
	 */
	private List<TxInput> txInputs = new ArrayList<>();
	private List<UTXO> ourUTXOs = new ArrayList<>();


	public TransactionModel(int height, Date time, long lockTime, Map<String, Long> outputs, boolean rbf, boolean  doubleSpend, long fee, long size, long txIndex, List<TxInput> txInputs, List<UTXO> utxosOfOurAddresses){
		this.height = height;
		this.time = time;
		this.lockTime = lockTime;
		this.outputs = outputs;
		this.rbf = rbf;
		this.doubleSpend = doubleSpend;
		this.fee = fee;
		this.size = size;
		this.txIndex = txIndex;
		this.txInputs = txInputs;
		this.ourUTXOs = utxosOfOurAddresses;
	}

	/**
	 * Getters section:
	 */
	public int getHeight(){
		return height;
	}

	public Date getTime(){
		return time;
	}

	/**
	 * @return Map Address -> Amount
	 */
	public Map<String, Long> getOutputs(){
		return outputs;
	}

	public boolean isRbf(){
		return rbf;
	}

	public boolean isDoubleSpent(){
		return doubleSpend;
	}

	/**
	 * @return Transaction fee
	 */
	public long getFee(){
		return fee;
	}

	public long getLockTime(){
		return lockTime;
	}

	public long getSize(){
		return size;
	}

	public long getTxIndex(){
		return txIndex;
	}

	public List<UTXO> getOurUTXOs(){
		return ourUTXOs;
	}

	public List<TxInput> getTxInputs(){
		return txInputs;
	}
}
