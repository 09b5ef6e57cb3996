import java.io.BufferedReader;
import java.io.InputStreamReader;

import kr.co.talmedex.client.DPClient;
import kr.co.talmedex.client.GroupInfo;
import kr.co.talmedex.client.GroupOptions;

import org.json.JSONObject;

/**
 * A caller's program: joins a group with user events and sending on, sends each line typed on
 * standard input as a "chat" action ("/name NAME" changes this user's info instead), and prints
 * what arrives and who comes, changes and goes.
 * Arguments: product key, group, name.
 */
public class Chat {

	public static void main(String[] args) throws Exception {
		final DPClient client = new DPClient(args[0]);
		final String groupid = args[1];
		
		GroupOptions options = new GroupOptions();
		options.setCustevent(true);
		options.setSendevent(true);
		options.setCustinfo(new JSONObject().put("name", args[2]));
		
		GroupInfo group = client.openGroup(groupid, options, a -> System.out.println("joined " + groupid + ", users: " + client.getOpenedGroup(groupid).getUserList()));
		group.onReceive("chat", a -> System.out.println("chat: " + a[0] + " from " + a[1]));
		group.setOnUserIn(a -> System.out.println("in: " + a[0] + " " + a[1]));
		group.setOnUserUpdated(a -> System.out.println("changed: " + a[0] + " " + a[1]));
		group.setOnUserOut(a -> System.out.println("out: " + a[0] + " " + a[1]));
		
		BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
		for(String line; (line = in.readLine()) != null; ){
			if(line.startsWith("/name ")){
				group.updateUser(new JSONObject().put("name", line.substring(6)));
			}else{
				group.send("chat", line);
			}
		}
		client.close();
	}
}
