/*
 * Stand-in for the host server's RdsResponse: the answer to an RDS request, framed like the
 * request ("N:" then N items "STR:<length>:<text>"); an error is "-1:" and one item, the message.
 */
package coldfusion.rds;

import java.util.ArrayList;
import java.util.List;

public class RdsResponse {

	private final List metas = new ArrayList();
	private String error;

	public void addMetaData(String s) {
		metas.add(s == null ? "" : s);
	}

	private static String message(Throwable t) {
		if (t == null) {
			return null;
		}
		return t.getMessage() != null ? t.getMessage() : t.getClass().getName();
	}

	/** The answer becomes the error: the throwable's message, or its class name without one. */
	public void setError(Throwable t) {
		error = t == null ? "Unknown error" : message(t);
	}

	/** The answer becomes the error: message, then ": " and the cause's message when there is a cause. */
	public void setError(String message, Throwable cause) {
		if (message == null) {
			setError(cause);
		} else {
			error = cause == null ? message : message + ": " + message(cause);
		}
	}

	public String toString() {
		if (error != null) {
			return "-1:STR:" + error.length() + ":" + error;
		}
		return RdsRequest.frame(metas);
	}
}
