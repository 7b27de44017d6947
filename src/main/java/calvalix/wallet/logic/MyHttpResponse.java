package calvalix.wallet.logic;

/**
 * The code of an HTTP request made by DataSender (200 when a body was read) and its body.
 */
public class MyHttpResponse {
    private int errorCode;
    private String response;

    public MyHttpResponse(int errorCode, String response) {
        this.errorCode = errorCode;
        this.response = response;
    }

    public int getErrorCode() {
        return errorCode;
    }

    public String getResponse() {
        return response;
    }
}
