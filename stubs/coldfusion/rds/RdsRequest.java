/*
 * Stand-in for the host server's RdsRequest: an RDS request body, "N:" then N items
 * "STR:<length>:<text>", where length counts the characters of text.
 */
package coldfusion.rds;

import java.util.ArrayList;
import java.util.List;

public class RdsRequest {

	private final List metas = new ArrayList();

	/** Parses a body; a malformed one throws IllegalArgumentException. */
	public RdsRequest(String body) {
		if (body == null) {
			throw new IllegalArgumentException("No RDS request body");
		}
		int[] pos = {0};
		int count = number(body, pos);
		if (count < 0) {
			throw new IllegalArgumentException("Bad RDS item count " + count);
		}
		for (int i = 0; i < count; i++) {
			if (!body.startsWith("STR:", pos[0])) {
				throw new IllegalArgumentException("RDS item " + i + " does not start with STR: at " + pos[0]);
			}
			pos[0] += 4;
			int len = number(body, pos);
			if (len < 0 || pos[0] + len > body.length()) {
				throw new IllegalArgumentException("RDS item " + i + " has a bad length " + len);
			}
			metas.add(body.substring(pos[0], pos[0] + len));
			pos[0] += len;
		}
		if (body.substring(pos[0]).trim().length() > 0) {
			throw new IllegalArgumentException("Text after the last RDS item at " + pos[0]);
		}
	}

	/** Reads digits (an optional '-' first) up to a ':' at pos[0], and moves past the ':'. */
	private static int number(String s, int[] pos) {
		int colon = s.indexOf(':', pos[0]);
		if (colon < 0) {
			throw new IllegalArgumentException("Missing ':' after position " + pos[0]);
		}
		String n = s.substring(pos[0], colon);
		if (!n.matches("-?[0-9]{1,9}")) {
			throw new IllegalArgumentException("Not a number: '" + n + "'");
		}
		pos[0] = colon + 1;
		return Integer.parseInt(n);
	}

	public int getMetaCount() {
		return metas.size();
	}

	/** Returns item i (0-based), or null when the request has no such item. */
	public String getMetaString(int i) {
		return i >= 0 && i < metas.size() ? (String) metas.get(i) : null;
	}

	static String frame(List items) {
		StringBuilder b = new StringBuilder();
		b.append(items.size()).append(':');
		for (int i = 0; i < items.size(); i++) {
			String s = (String) items.get(i);
			b.append("STR:").append(s.length()).append(':').append(s);
		}
		return b.toString();
	}

	public String toString() {
		return frame(metas);
	}
}
