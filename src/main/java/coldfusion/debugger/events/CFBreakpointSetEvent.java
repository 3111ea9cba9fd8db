/*
 * Reports where a breakpoint was placed: the CFML path, the line asked for and the line actually
 * used. Those two lines can differ (the tests ask for 17 and get 18). It calls the no-argument
 * super constructor, so the inherited thread name and source path stay null and the line stays 0.
 */
package coldfusion.debugger.events;

public class CFBreakpointSetEvent extends CFDebugEvent {

	private String cfmlPath;
	private int requestedLineNum;
	private int actualLinenumber;

	public CFBreakpointSetEvent(String cfmlPath, int requestedLineNum, int actualLinenumber) {
		this.cfmlPath = cfmlPath;
		this.requestedLineNum = requestedLineNum;
		this.actualLinenumber = actualLinenumber;
	}

	public String getCfmlPath() {
		return cfmlPath;
	}

	public int getRequestedLineNum() {
		return requestedLineNum;
	}

	public int getActualLinenumber() {
		return actualLinenumber;
	}
}
