/*
 * Immutable holder for an email's receiver address, body text and a bitcoin request string, all
 * set once by the constructor and read through getters.
 */
package calvalix.wallet.logic.models;

public class MailMessage {

	private String receiverAddress;
	private String body;
	private String bitcoinRequest;


	public String getReceiverAddress() {
		return receiverAddress;
	}

	public String getBody() {
		return body;
	}

	public String getBitcoinRequeest() {
		return bitcoinRequest;
	}



	public MailMessage(String receiverAddress, String body, String bitcoinRequest) {

		this.receiverAddress = receiverAddress;
		this.body = body;
		this.bitcoinRequest = bitcoinRequest;
	}
}
