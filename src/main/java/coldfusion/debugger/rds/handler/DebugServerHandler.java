/*
 * Launches the debugger through the DebuggerLaunchHelper singleton and replies with a one-element
 * WDDX Vector holding status RDS_OK, the port that launchDebugger returns and the helper's debug
 * token. Any exception becomes the response error instead, and 1 is returned either way.
 */
package coldfusion.debugger.rds.handler;

import coldfusion.rds.RdsRequest;
import coldfusion.rds.RdsResponse;
import coldfusion.rds.WddxUtils;

import java.util.HashMap;
import java.util.Vector;

public class DebugServerHandler {

        public static int handleServerInfoRequest(RdsRequest req, RdsResponse resp, int debuggerPort, String debuggerHost, String cfRoot, String ctxRoot, int maxSessionCount) {
            try{
    			DebuggerLaunchHelper helper = DebuggerLaunchHelper.getInstance();
    			int serverPort = helper.launchDebugger(cfRoot, ctxRoot, debuggerPort,0, "localhost",maxSessionCount);
    			Vector respVec = new Vector();   		
    			HashMap respMap = new HashMap();
    			respMap.put("STATUS", "RDS_OK");
    			respMap.put("DEBUG_SERVER_PORT", new Integer(serverPort));
    			respMap.put("DEBUG_TOKEN", helper.getDebugToken());
    			respVec.add(respMap);
    			String wddxString = WddxUtils.writeObject(respVec);
    			resp.addMetaData(wddxString);			
    		}catch(Exception e){
    			resp.setError(e);
    		}
    		return 1;
      }
}
