/*
 * Keeps one socket.io connection to a relay service and runs named user groups over it. The
 * constructor binds each DPApi-tagged handler in DPApis to the socket event named by its
 * annotation, then connects. On connect the server sends 3001 with an auth URL and a socket id.
 * The client then asks for server info (1002), and the 3002 reply releases the groups queued by
 * openGroup: each one is joined with 1003, or, when an auth URL was given, first authenticated
 * over HTTP and sent as 1007. Later events update each GroupInfo's user list and run its
 * callbacks, and results reach the result callback with a message from _errormap.
 */
package kr.co.talmedex.client;

import com.github.nkzawa.emitter.Emitter;
import com.github.nkzawa.socketio.client.IO;
import com.github.nkzawa.socketio.client.Socket;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import kr.co.talmedex.common.Callback;

import org.json.JSONObject;

public class DPClient {

	/*********************
	 * private 
	 ********************/ 
	
	private final boolean isLogging = true;
	
	Logger logger = Logger.getLogger(getClass().getSimpleName());
	
	private Socket _socket;
	
	/**
	 * Receives (code, message) after the server replies to 3002, 3003, 3004 and 3010; it stays
	 * null unless DPOptions supplied one.
	 */
	private Callback _resultcallback;
	
	/**
	 * Extra form fields that getAuth appends to the auth POST body.
	 */
	private String authParam = null;
	
	/**
	 * Auth URL taken from the 3001 reply; while it is non-null, 3002 authenticates each queued
	 * group over HTTP before joining it.
	 */
	private String _authurl = null;

	/**
	 * Socket id taken from the 3001 reply and sent as userid in the auth POST.
	 */
	private String _socketid = null;
	
	/**
	 * Groups opened before init finished, keyed by group id. The map is also the lock that guards
	 * _initflag, and 3010 reads a group's join options back from here.
	 */
	private HashMap<String, GroupOptions> _initgroup = new HashMap<String, GroupOptions>();
	
	/**
	 * Set once a successful 3002 reply has been handled; from then on openGroup joins at once
	 * instead of queuing.
	 */
	private boolean _initflag = false;
	
	/**
	 * Every group handed out by openGroup, keyed by id. Server events find their GroupInfo here
	 * through the GN field, and a failed join (3003 with non-zero RC) removes the entry.
	 */
	private HashMap<String, GroupInfo> _groups = new HashMap<String, GroupInfo>();
	
	/**
	 * Codes without an entry map to null, so the result callback then receives a null message.
	 */
	private HashMap<Integer, String>	_errormap	= new HashMap<Integer, String>();
	/**
	 * Filled in the constructor before the socket exists, so every handler can look messages up. 0
	 * means success, and 9999 is the fallback reported whenever a reply lacks RC 0.
	 */
	private void errormapInit(){
		
		_errormap.put(0, "");
		_errormap.put(9999, "알수없는 에러");
		_errormap.put(1000001, "유저이벤트를 받지 않도록 설정되어 있음");
		_errormap.put(3001001, "등록되지 않은 상품키");
		_errormap.put(3001002, "사용기간 만료");
		_errormap.put(3001003, "접속유저수 초과");
		_errormap.put(3001004, "인증URL 미등록");
		_errormap.put(3001005, "보안사용불가");
		_errormap.put(3003001, "그룹생성실패");
		_errormap.put(3003002, "인증URL 접속실패");
		_errormap.put(3003003, "인증페이지 에러");
		_errormap.put(3003004, "인증되지 않은 유저");
		_errormap.put(3003005, "최초 생성된 그룹과 다른 유저이벤트 (custevent 정보가 다름)");
		_errormap.put(3003006, "최초 생성된 그룹과 다른 client이벤트 (sendevent 정보가 다름)");
		_errormap.put(3004001, "메세지전송량초과(하루단위)");
		_errormap.put(3004002, "client에서 send를 하지 못하도록 설정 (sendevent가 false)");
		_errormap.put(3004003, "메세지 용량(byte) 초과");
		_errormap.put(3010001, "인증되지 않은 접속");
	}
	
	/////////////////////////////////////////////////////////////////////////////////////////////////////////////
	//////////////  내부 이벤트를 정의함 
	/////////////////////////////////////////////////////////////////////////////////////////////////////////////
	class DPApis {
		/**
		 * 접속 성공
		 */
		@DPApi(Socket.EVENT_CONNECT)
		private void onConnect(Object... arguments){
			// Delegates to the public hook so that a subclass can react to a connection.
			onConnected();
		}
		
		/**
		 * 접속 해제되었음
		 */
		@DPApi(Socket.EVENT_DISCONNECT)
		void onDisconnect(Object... arguments){
			// Delegates to the public hook so that a subclass can react to losing the connection.
			onDisconnected();
		}

		/**
		 * Auth 정상 접속 
		 */
		@DPApi("3001")
		private void s3001(Object... arguments){
			
			// Each new connection starts every group with an empty user list; 3003 later refills
			// it or sets it to null, depending on the group.
			try{
				for(String id : _groups.keySet()){
					_groups.get(id).setUserList(new JSONObject());
				}
				
				// Every handler receives the payload as a JSON string in its first argument.
				JSONObject obj = new JSONObject((String)arguments[0]);
				
				// AU and SI are stored only when RC is 0 and the value is non-empty; otherwise the
				// earlier value is kept.
				if( (obj != null) && obj.has("RC") && (obj.getInt("RC") == 0) ){
					if( obj.has("AU") && (obj.get("AU") != null) && !"".equals(obj.getString("AU")) ){
						_authurl = obj.getString("AU");
					}
					if( obj.has("SI") && (obj.get("SI") != null) && !"".equals(obj.getString("SI")) ){
						_socketid= obj.getString("SI");
					}
				}
				
				HashMap<String, Object> param = new HashMap<String, Object>();
				param.put("OT", "");
				
				// Requests server info; the reply arrives as 3002.
				sockEmit("1002", param);	// 서버정보 
			}catch(Exception err){
				err.printStackTrace();
			}
		}

		/**
		 * 서버 정보 
		 */
		@DPApi("3002")
		private void s3002(Object... arguments){

			try{
				JSONObject obj = new JSONObject((String)arguments[0]);
		
				// 9999 is reported unless the reply carries RC 0.
				int rsltcd = 9999;
				
				if( (obj != null) && obj.has("RC") && (obj.getInt("RC") == 0) ){
					rsltcd = 0;
					
					// openGroup checks the flag and queues under this lock too, so the queue holds
					// still during the loop and nothing is queued after it.
					synchronized(_initgroup){
						for(String groupid : _initgroup.keySet()){
						
							if(_authurl != null){
								// 인증 URL 호출 
								String returnvalue = getAuth(_authurl);
							
								try{
									JSONObject authkeyobj = new JSONObject(returnvalue);
								
									if( (authkeyobj.get("authkey") != null) && !"".equals(authkeyobj.get("authkey")) ){
									
										HashMap<String, Object> authparam = new HashMap<String, Object>();
										authparam.put("GN", groupid);
									
										authparam.put("AK", authkeyobj.getString("authkey"));
				
										sockEmit("1007", authparam);
									} else {
										// An empty authkey records 3003004 in obj. A reply that is
										// not JSON, or has no authkey key, throws and records
										// 3003003 in the catch below.
										obj.put("RC", 3003004);
									}
								}catch(Exception err){
									err.printStackTrace();
									obj.put("RC", 3003003);
								}
							}else{
								// With no auth URL, the group is joined directly using the options
								// queued for it.
								HashMap<String, Object> param = new HashMap<String, Object>();
								param.put("GN", groupid);
								param.put("OT", _initgroup.get(groupid).getJSONData());
							
								sockEmit("1003", param);
							}

						}
					
						// A failed auth step left its code in obj, and that is the result. The flag
						// is set even then, so every later openGroup emits directly.
						rsltcd = obj.getInt("RC");
						_initflag = true;
					}
				}

				// The callback runs even when RC was not 0, and then it receives 9999.
				if(_resultcallback != null){
					_resultcallback.call(rsltcd, _errormap.get(rsltcd));
				}

			}catch(Exception err){
				err.printStackTrace();
			}
		}
		
		
		/**
		 * 사용자 그룹 접속 성공 
		 */
		@DPApi("3003")
		private void s3003(Object... arguments){
		
			try{
				JSONObject obj = new JSONObject((String)arguments[0]);
		
				int rsltcd = 9999;
		
				if( (obj != null) && obj.has("RC") && (obj.getInt("RC") == 0) ){
					rsltcd = 0;
					
					// GN is looked up as the raw value from the reply; replies for groups not
					// opened here are ignored.
					if(_groups.containsKey(obj.get("GN"))){
						
						GroupInfo group = _groups.get(obj.get("GN"));
						// Only custevent groups keep the UL user list. The others hold null, which
						// the later user events check for.
						if(group.isCustevent()){
							group.setUserList(obj.getJSONObject("UL"));
						}else{
							group.setUserList(null);
						}
						if(group.getCallback() != null){
							// The open callback takes no arguments and runs only after a
							// successful join.
							group.getCallback().call();
						}
					}
				}else{
						// A failed join drops the group, so isOpened reports false for it
						// afterwards.
						if(_groups.containsKey(obj.get("GN"))){
							_groups.remove(obj.get("GN"));
						}
				}
		

					// For any failed join, 3003 reports 9999 rather than the server's own code.
					if(_resultcallback != null){
						_resultcallback.call(rsltcd, _errormap.get(rsltcd));
					}
				
				}catch(Exception err){
					err.printStackTrace();
				}
				
		}

		/**
		 * 유저 액션
		 */
		@DPApi("3004")
		private void s3004(Object... arguments){
			
			try{
				JSONObject obj = new JSONObject((String)arguments[0]);

				int rsltcd = 9999;

				if( (obj != null) && obj.has("RC") && (obj.getInt("RC") == 0) ){
					rsltcd = 0;

					if(_groups.containsKey(obj.get("GN"))){
						GroupInfo group = _groups.get(obj.get("GN"));
						// Without custevent, the user info passed on is the string "{}" instead of
						// what the server sent.
						if(!group.isCustevent()){
							obj.put("CI", "{}");
						}
						
						// Finds the handler registered through GroupInfo.onReceive for the AN
						// action name and passes it MG and CI.
						Callback callback = group.getActions().get(obj.get("AN"));
						if(callback != null){
							callback.call(obj.get("MG"), obj.get("CI"));
						}
					}
				}

				if(_resultcallback != null){
					_resultcallback.call(rsltcd, _errormap.get(rsltcd));
				}
			}catch(Exception err){
				err.printStackTrace();
			}

		}

		/**
		 * 인증 실패 
		 */
		@DPApi("3010")
		private void s3010(Object... arguments){
			
			try{
				JSONObject obj = new JSONObject((String)arguments[0]);

				int rsltcd = 9999;
				
				if( (obj != null) && obj.has("RC") && (obj.getInt("RC") == 0) ){
					rsltcd = 0;
					
					// RC 0 means the group may now join, so it is joined with the options queued
					// when openGroup was called.
					HashMap<String, Object> param = new HashMap<String, Object>();
					param.put("GN", obj.get("GN"));
					param.put("OT", _initgroup.get(obj.get("GN")).getJSONData());
					
					sockEmit("1003", param);
				}
				
				// 인증 실패 callback 
				GroupInfo groupInfo = _groups.get(obj.get("GN"));
				if(groupInfo.getAuthCallback() != null){
					groupInfo.getAuthCallback().call(obj.get("RC"), _errormap.get(obj.getInt("RC")), obj.get("GN"));
				}
				
				if(_resultcallback != null){
					// The result callback, by contrast, only ever receives 0 or 9999 here.
					_resultcallback.call(rsltcd, _errormap.get(rsltcd));
				}
				
			}catch(Exception err){
				err.printStackTrace();
			}
			
		}
		
		/**
		 * 액션 받음
		 */
		@DPApi("5001")
		private void b5001(Object... arguments){
			
			try{
				JSONObject obj = new JSONObject((String)arguments[0]);

				// Delivers a group message with the same dispatch as 3004, except that
				// non-custevent groups receive an empty JSONObject as CI.
				if(_groups.containsKey(obj.get("GN"))){

					GroupInfo group = _groups.get(obj.get("GN"));
					if(!group.isCustevent()){
						obj.put("CI", new JSONObject());
					}
					
					Callback callback = group.getActions().get(obj.get("AN"));
					
					if(callback != null){
						callback.call(obj.get("MG"), obj.get("CI"));
					}
				}

			}catch(Exception err){
				err.printStackTrace();
			}
			
		}
		
		/**
		 * 유저 접속알림
		 */
		@DPApi("5002")
		private void b5002(Object... arguments){
			try{
				JSONObject obj = new JSONObject((String)arguments[0]);
				// Stores the joining user's CI under its socket id, then notifies custevent groups
				// through onUserIn.
				GroupInfo group = _groups.get(obj.get("GN"));
				group.updateUser(obj.getString("SI"), obj.get("CI"));

				if(group.isCustevent()){
					if(group.getOnUserIn() != null){
						group.getOnUserIn().call(obj.getString("SI"), obj.get("CI"));
					}
				}
			}catch(Exception e){
				e.printStackTrace();
			}
		}

		/**
		 * 유저 접속 끊김 알림
		 */
		@DPApi("5003")
		private void b5003(Object... arguments){
			
			try{
				JSONObject obj = new JSONObject((String)arguments[0]);

				// With GN, the user leaves that one group; without it, the socket id is removed
				// from every custevent group that lists it. In both cases onUserOut receives the
				// CI stored before the removal.
				if(obj.has("GN")){
					GroupInfo group = _groups.get(obj.getString("GN"));
					
					// Groups without custevent keep no list, so they get no leave notice.
					if(group.isCustevent() && (group.getUserList() != null) ){
						if( group.getUserList().has(obj.getString("SI"))){
							JSONObject ci = group.getUserList().getJSONObject(obj.getString("SI"));
							group.getUserList().remove(obj.getString("SI"));
							
							if(group.getOnUserOut() != null){
								group.getOnUserOut().call(obj.getString("SI"), ci);
							}
						}
					}
				}else{
					for(String key: _groups.keySet()){
						GroupInfo group = _groups.get(key);

						if(group.isCustevent() && (group.getUserList() != null) ){
							if( group.getUserList().has(obj.getString("SI"))){
								JSONObject ci = group.getUserList().getJSONObject(obj.getString("SI"));
								group.getUserList().remove(obj.getString("SI"));
								
								if(group.getOnUserOut() != null){
									group.getOnUserOut().call(obj.getString("SI"), ci);
								}
							}
						}
					}
				}
			}catch(Exception e){
				e.printStackTrace();
			}
			
		}
		
		/**
		 * new User Information
		 */
		@DPApi("5004")
		private void b5004(Object... arguments){
			try{
				JSONObject obj = new JSONObject((String)arguments[0]);
				GroupInfo group = _groups.get(obj.get("GN"));
				// Stores CI as received and replaces any earlier entry for SI. A group without
				// custevent holds null after its join (s3003), so nothing is stored.
				if(group.getUserList() != null){
					group.getUserList().put(obj.getString("SI"), obj.get("CI"));
				}
				// onUserUpdated fires only for custevent groups, and it receives the CI just
				// received.
				if(group.isCustevent() && group.getOnUserUpdated() != null){
					group.getOnUserUpdated().call(obj.getString("SI"), obj.get("CI"));
				}
			}catch(Exception e){
				e.printStackTrace();
			}
		}
	}
	
	/**
	 * Logs at INFO level only while isLogging is true.
	 */
	private void debug(String msg){
		if(isLogging){
			logger.log(Level.INFO, msg);
		}
	}
	
	private void error(Exception err){
		error(err);
	}
	
	/* ***********************
	 * 
	 * public
	 * 
	* ********************/
	
	/**
	 * contructor
	 * @param prodkey
	 */
	public DPClient(String prodkey){
		// Uses default options: plain http, no result callback, no auth parameters and the
		// library's reconnection defaults.
		this(prodkey, new DPOptions());
	}
	
	public DPClient(String prodkey, DPOptions options){

		// init error map
		errormapInit();
		
		try {
			// A null options argument is treated the same as default options.
			if(options == null){
				options = new DPOptions();
			}
			this.authParam		= options.getAuthparam();
			
			if(options.getResultcallback() != null){
				this._resultcallback = options.getResultcallback(); 
			}
			
			// forceNew gives this client its own connection instead of sharing one for the same
			// URL. Reconnection is on, and a zero in any DPOptions reconnection field keeps the
			// library default.
			IO.Options opt = new IO.Options();
			opt.forceNew = true;
			opt.reconnection = true;
			
			if(options.getReconnectionAttempts() != 0){
				opt.reconnectionAttempts = options.getReconnectionAttempts();
			}
			if(options.getReconnectionDelay() != 0){
				opt.reconnectionDelay = options.getReconnectionDelay();
			}
			if(options.getReconnectionDelayMax() != 0){
				opt.reconnectionDelayMax = options.getReconnectionDelayMax();
			}
			
			
			// The security flag picks the https endpoint, otherwise http on another port. The
			// product key goes into both the path and the PRODUCTKEY query parameter.
			if(options.isSecurity()){
				_socket = IO.socket("https://core.relay-service.example:9998/" + prodkey + "?PRODUCTKEY=" + prodkey, opt);
			} else {
				_socket	= IO.socket("http://core.relay-service.example:9999/" + prodkey + "?PRODUCTKEY=" + prodkey, opt);
			}
			
			// socket event 등록 
			final DPApis apis = new DPApis();
			
			// Each DPApis method carrying a DPApi annotation becomes the listener for the event
			// named in its value. One DPApis instance serves all events.
			for(final Method method : DPApis.class.getDeclaredMethods()){
				final DPApi api = method.getAnnotation(DPApi.class);

				if(api != null){
					_socket.on(api.value(), new Emitter.Listener() {
						@Override
						public void call(Object... args) {
							try{
								// Most handlers are private, so access is enabled before the first
								// reflective call.
								if(!method.isAccessible()){
									method.setAccessible(true);
								}
								
								// Each received event is echoed to stdout with its arguments
								// before it is dispatched.
								System.out.printf("\n<<< resv[%s] ================================== \n", api.value());
								if(args.length > 0){
									for(int i = 0; i < args.length; i++){
										System.out.printf("    args[%4d] : %s\n", i, args[i]);
									}
								}
								
								// Casting to Object passes the whole argument array as the single
								// varargs parameter instead of spreading it out.
								method.invoke(apis, (Object)args);
							}catch(IllegalAccessException err){
								err.printStackTrace();
							}catch(IllegalArgumentException err){
								err.printStackTrace();
							}catch(InvocationTargetException err){
								err.printStackTrace();
							}
						}
					});
				}
			}
			
			// Connects right away, so the 3001 handshake starts here.
			_socket.connect();
			
		} catch(Exception e){
			e.printStackTrace();
		}
	}
	
	
	/////////////////////////////////////////////////////////////////////////////////////////////////////////////
	//////////////  외부로 제공할 Event 정의 
	/////////////////////////////////////////////////////////////////////////////////////////////////////////////
	/**
	 * connected 됨
	 */
	public void onConnected(){}
	
	/**
	 * disconnected 됨
	 */
	public void onDisconnected(){}

	public boolean isConnected(){
		return _socket.connected();
	}
	
	
	/////////////////////////////////////////////////////////////////////////////////////////////////////////////
	//////////////  외부로 제공할 Method 정의 
	/////////////////////////////////////////////////////////////////////////////////////////////////////////////
	
	/**
	 * Socket코어 접속한다.
	 * 접속 끊길 시 ..재시도 함
	 */
	public void connect(){
		// The constructor already connects, so this is for reopening after close.
		_socket.connect();
	}
	
	/**
	 * Socket 접속 끊는다. 
	 */
	public void close(){
		// Closing clears neither _groups nor the queue; user lists are reset on the next 3001.
		_socket.close();
	}
	
	
	/**
	 * Returns the whole response body with each line ending in CRLF, or null when the URL is
	 * malformed or the request fails. Example: socket id abc and authParam k=v give the body
	 * userid=abc&k=v.
	 */
	private String getAuth(String authurl){
		String rtnvalue = null;
		
		try{
			HttpURLConnection conn;
			URL url = new URL(authurl);
			conn = (HttpURLConnection) url.openConnection();
			// Both timeouts are 3000 ms. This runs under the _initgroup lock inside the 3002
			// handler, so openGroup waits for it.
			conn.setConnectTimeout(3000);
			conn.setReadTimeout(3000);
			conn.setRequestMethod("POST");
			conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded;charset=UTF-8");
   
			String param = "userid=" + _socketid;
	     
			if(authParam != null && !"".equals(authParam)){
				param = param + "&" + authParam;
			}
			conn.setDoOutput(true);
			conn.getOutputStream().write(param.getBytes("UTF-8"));
	     
			BufferedReader reader = new BufferedReader(new InputStreamReader(conn.getInputStream(), "UTF-8"));
	     
			String readline = null;
			StringBuffer buffer = new StringBuffer();
	     
			while((readline = reader.readLine()) != null){
				buffer.append(readline).append("\r\n");
			}
			
			reader.close();
     
			rtnvalue= buffer.toString();
 
		}catch(MalformedURLException e){
			e.printStackTrace();
		}catch(IOException e){
			e.printStackTrace();
		}
		
		return rtnvalue;
	}
	
	
	/**
	 * socket 에 emit
	 * @param cmdno
	 * @param param
	 */
	private void sockEmit(String cmdno, Map<String,Object> param){
		// Each command is sent as the JSON string of the map and echoed to stdout first; failures
		// are printed, not thrown.
		try{
			JSONObject obj = new JSONObject(param);
			System.out.printf("\n>>> emit[%4s] : %s\n",cmdno, obj.toString());

			_socket.emit(cmdno, obj.toString());
		}catch(Exception err){
			err.printStackTrace();
		}
	}
	
	/**
	 * OPTIONS 없이 그룹 생성
	 * @param groupid
	 */
	public GroupInfo openGroup(String groupid){
		return openGroup(groupid, new GroupOptions(), null);
	}
	
	/**
	 * group 생성 
	 * @param groupid 생성할 group
	 * @param options
	 * @param callback
	 */
	public GroupInfo openGroup(String groupid, GroupOptions options, Callback callback){
		
		// The group shares this client's socket for its own send and updateUser calls.
		GroupInfo group = new GroupInfo(_socket);
		
		group.setGroupid(groupid);
		group.setCallback(callback);
		group.setCustevent(options.isCustevent());
		group.setAuthCallback(options.getAuthcallback());

		// Registered before the queue check, so opening the same group id twice replaces the
		// earlier GroupInfo and its queued options.
		_groups.put(groupid, group);

		// Before init the group is queued and joined after 3002; after init it joins at once.
		// Either way it is registered above.
		synchronized(_initgroup){
			if(_initflag){
				HashMap<String, Object> param = new LinkedHashMap<String, Object>();
				param.put("GN", groupid);
				param.put("OT", options.getJSONData());

				sockEmit("1003", param);
			}else{
				// 3002 reads these options when it joins the group, and so does 3010.
				_initgroup.put(groupid, options);
			}
		}
		
		return group;
	}
	
	
	
	/**
	 * 유저그룹이 이미 생성되어 있는지
	 * @param groupid
	 */
	public boolean isOpened(String groupid){
		// True from openGroup until a failed join removes the group; a join still pending counts
		// as opened.
		return _groups.containsKey(groupid);
	}

	/**
	 * 동일 그룹명으로 만들어진 유저그룹을 가져온다. 
	 * @param groupid
	 */
	public GroupInfo getOpenedGroup(String groupid){
		return _groups.get(groupid);
	}
	
	/**
	 * Runtime retention lets the constructor find handlers through getAnnotation; value holds the
	 * socket event name.
	 */
	@Target(ElementType.METHOD)
	@Retention(RetentionPolicy.RUNTIME)
	@interface DPApi {
		String value();
	}
	
}
