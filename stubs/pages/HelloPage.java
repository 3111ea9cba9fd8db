/*
 * Stand-in for a template page compiled by the host server: the one page the stand-in host runs.
 */
package pages;

import coldfusion.runtime.ApplicationException;
import coldfusion.runtime.CFPage;

public class HelloPage extends CFPage {

	public void runPage() throws Exception {
		VARIABLES.putAll(URL);
		if (!VARIABLES.containsKey("name")) {
			VARIABLES.put("name", "World");
		}
		out.append("<html><body>");

		for (int i = 1; i <= 3; i++) {
			VARIABLES.put("count", Integer.valueOf(i));
			out.append("<p>Hello " + VARIABLES.get("name") + " " + i + "</p>");
		}
		if ("1".equals(URL.get("fail"))) {
			throw new ApplicationException("The page failed as asked");
		}
		out.append("</body></html>");
	}
}
