/*
 * Coordinates push registration for an Android app through a singleton whose configuration and
 * throttle state live in static fields shared across the process. initPushConfigInfo reads an XML
 * config asset, which may be AES-encrypted, once per isPushInit cycle. It fills a PushConfigInfo
 * and writes many settings to storage and to PushConstants. Most public entry points load that
 * config lazily when pushConfig is null, then branch on the property push type (MULTI, ALL or a
 * single type) and the push type (GCM, UPNS, UPNC). They act mainly by broadcasting intents whose
 * action is a package name plus a suffix and whose BUNDLE extra names the operation, with FCM
 * token work done in thread-pool AsyncTasks and callbacks. Changing the push type unregisters the
 * current service, clears isPushInit, re-reads the config and re-registers after a delay.
 */
package app.push;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;

import app.push.common.AckRequest;
import app.push.common.DebugLog;
import app.push.common.MessageRequest;
import app.push.common.PushConfigInfo;
import app.push.common.PushConstants;
import app.push.common.PushLog;
import app.push.common.PushRequest;

import app.push.common.TokenCallback;

import com.google.firebase.FirebaseApp;
import com.google.firebase.messaging.FirebaseMessaging;

import app.push2.GcmPushService;
import app.push2.PushHttpClient;
import app.push2.UpnsService;

import app.push3.AESUtil;
import app.config.AppConfigLoader;
import app.push3.PushUtils;
import app.push3.PushWorkerManager;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.json.JSONException;
import org.json.JSONObject;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

/**
 * 푸시 클라이언트안에서 푸시에 관련된 주요 기능들을 모아둔 클래스이며,
 * 시스템 및 외부에서
 * 접근 가능한 함수로써 레퍼런스를 유지하는
 * Singleton을 가진다.
 * 
 * 해당 클래스내 개인적인 변수도 관리한다.
 */
public class PushHandler {

	/**
	 * Registration mode constants and the current mode. privateRegisterPushService sets
	 * sGcmRegType to REG_SERVICE_ONLY before a plain GCM service registration, and the
	 * service-and-user paths set REG_SERVICE_AND_USER before starting GCM registration, so the
	 * value matches the kind of GCM request most recently started from those paths. All three are
	 * public and non-final, so they are process-wide mutable state.
	 */
	public static int REG_SERVICE_AND_USER = 2;
	public static int REG_SERVICE_ONLY = 1;
	public static int sGcmRegType = REG_SERVICE_ONLY;
	/**
	 * Epoch milliseconds of the last privateRegisterPushService run that passed the throttle. A
	 * new call is dropped while now minus this value is at most PushConstants.REGISTER_DELAY: with
	 * a delay of 3000 ms and a last time of 10000, a call at 13000 is still dropped (3000 <= 3000)
	 * and one at 13001 passes. It starts at 0, so the first call passes.
	 */
	static long lastPrivateRegisterTime;
	/**
	 * Separate throttle timestamp for registerUpnsServiceAndUser, so service-only and
	 * service-and-user registrations do not block each other. The same rule applies: a call within
	 * REGISTER_DELAY ms of the last accepted one returns without broadcasting.
	 */
	static long lastRegisterUserTime;
	
    /**
     * 레퍼런스를 유지하는 Singleton 인스턴스
     */
  private static PushHandler instance;

  /**
   * Set once the library banner has been logged. removePushConfigInfo does not clear it, so the
   * banner appears at most once per process.
   */
  static
  boolean libraryInfoPrinted;
  
  /**
   * 시스템 설정 값을 가진다.
   */
  static
  PushConfigInfo pushConfig;
  
  
  /**
   * Set at the end of the XML section of initPushConfigInfo. changePushService and
   * removePushConfigInfo clear it to force a full re-read of the config.
   */
  public static
  boolean isPushInit;

  /**
   * 로그표시
   */
  String logTag = "UPNS";


  	/**
  	 * Private, so instances come only from getInstance. The instance itself holds only logTag, and
  	 * all configuration and throttle state is static.
  	 */
  	private PushHandler() {

      
  	}
  	
	/**
	 * Unregisters the FCM token in a thread-pool AsyncTask, keeping the network work off the
	 * calling thread. The task loads config if needed, deletes the Firebase token and builds a
	 * PushRequest from the stored CUID, CNAME and GCM_PSID. It then calls
	 * GcmPushService.unRegistService, whose taskCompleted override reports back by broadcast. An
	 * exception thrown before unRegistService is reached is printed and swallowed, and no
	 * completion broadcast follows.
	 */
	private void unregisterGcmInBackground(final Context context) {
		 
		new AsyncTask<Void, Void, String>(){
			 
			 @Override
			protected String doInBackground(Void... arg0) {
						 
				doWork();														
				return null;
			}
			 
			 protected void doWork(){
				 
				 try {
					 				
		 			// Config may be loaded here on the worker thread when nothing has loaded it
		 			// yet; pushConfig is needed below for the server policy.
		 			if(pushConfig == null)initPushConfigInfo(context);
			 				
					// Initializing the default FirebaseApp first lets
					// FirebaseMessaging.getInstance work even when the app has not initialized
					// Firebase itself. deleteToken returns a Task that is not awaited, so the
					// deletion can still be running while the steps below execute.
					FirebaseApp.initializeApp(context);
					FirebaseMessaging.getInstance().deleteToken();
		 			
		 			String  registrationId = PushUtils.getStringFromStorage("GCM_PSID", context);
	 			    			 			 			
					PushRequest  pushReq = new PushRequest();
					
					// Server policy "user" sends the stored CUID, or GUEST when none is stored.
					// Any other policy forces GUEST and logs a warning.
					if(pushConfig.getServerPolicy().equals("user")) {
						pushReq.setCuid(PushUtils.getStringFromStorage("CUID", context, "GUEST"));
					}else {
						pushReq.setCuid("GUEST");
						PushLog.w("UnRegister GCM [ GUEST ]");
					}
					pushReq.setCname(PushUtils.getStringFromStorage("CNAME", context, "GUEST"));
					pushReq.setAppId(PushUtils.getAppId(context));
					pushReq.setDeviceId(PushUtils.getDeviceId(context));
					pushReq.setPnsid("GCM");
					pushReq.setPsid(registrationId);
					
					GcmPushService serv = new GcmPushService()
					{
						// 작업이 끝났을때.
						@Override
						public void taskCompleted(Map<String, String> result) {
							
							// Completion callback from GcmPushService: the result map is logged
							// and then forwarded as a string in the RESULT extra.
							DebugLog.d("unregisterGcmService",
									"[unregisterGcmService] task Completed! resultCode : "
											+ result.toString());
							
							// The action is the app's package name plus ".ACTION_COMPLETED", e.g.
							// pkg.ACTION_COMPLETED for package pkg. API_TYPE GCM and BUNDLE
							// .UNREG_PUSHSERVICE tell the receiver which operation finished.
							Intent intent = new Intent(context.getPackageName()+".ACTION_COMPLETED");
						
							intent.putExtra("API_TYPE","GCM");
							intent.putExtra("BUNDLE", ".UNREG_PUSHSERVICE");
							intent.putExtra("RESULT", result.toString());
							PushUtils.sendBroadcast(context, intent);
						}
						
					};
					
					serv.unRegistService(context);
					
				} catch (Exception err) {
					err.printStackTrace();
				} 
			 }
		 }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
		 
	 }
	
	/**
	 * Same token deletion and unRegistService call as unregisterGcmInBackground, used by
	 * changePushService. Its taskCompleted only logs, so no ACTION_COMPLETED broadcast is sent
	 * while the push type is being switched.
	 */
	private void unregisterGcmForChange(final Context context) {
		 new AsyncTask<Void, Void, String>(){
			 
			 @Override
			protected String doInBackground(Void... arg0) {
						 
				doWork();														
				return null;
			}
			 
			 protected void doWork(){
				 
				 try {
					 			
		 			if(pushConfig == null)initPushConfigInfo(context);
		 			
		 			FirebaseApp.initializeApp(context);
					FirebaseMessaging.getInstance().deleteToken();
		 			
		 			String  registrationId = PushUtils.getStringFromStorage("GCM_PSID", context);		 			    			 			 			
					PushRequest  pushReq = new PushRequest();
					
					if(pushConfig.getServerPolicy().equals("user")) {
						pushReq.setCuid(PushUtils.getStringFromStorage("CUID", context, "GUEST"));
					}else {
						pushReq.setCuid("GUEST");
						PushLog.w("UnRegister GCM [ GUEST ]");
					}
					pushReq.setCname(PushUtils.getStringFromStorage("CNAME", context, "GUEST"));
					pushReq.setAppId(PushUtils.getAppId(context));
					pushReq.setDeviceId(PushUtils.getDeviceId(context));
					pushReq.setPnsid("GCM");
					pushReq.setPsid(registrationId);
					
					GcmPushService serv = new GcmPushService()
					{
						// 작업이 끝났을때.
						@Override
						public void taskCompleted(Map<String, String> result) {
							
							DebugLog.d("unregisterGcmServiceForChange",
									"[unregisterGcmServiceForChange] task Completed! resultCode : "
											+ result.toString());
						
							
						}
						
					};
					
					serv.unRegistService(context);
					
				} catch (Exception err) {
					err.printStackTrace();
				} 
			 }
		 }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
		 
	 }
	 
	 /**
	  * Asks the UPNS receiver in this app to unregister the push service; the work is done by
	  * whichever receiver handles BUNDLE .UPNS_UNREG_PUSHSERVICE.
	  */
	 private void broadcastUnregisterUpns(final Context context) {
		 Intent intent = new Intent(context.getPackageName()+".ACTION_UPNS");
		 intent.putExtra("BUNDLE",".UPNS_UNREG_PUSHSERVICE");
		 PushUtils.sendBroadcast(context, intent);
	 }
	 
	 /**
	  * Variant for a push-type change. The distinct BUNDLE value
	  * .UPNS_UNREG_PUSHSERVICE_FOR_CHANGE lets the receiver tell it apart from a normal
	  * unregister.
	  */
	 private void broadcastUnregisterUpnsForChange(final Context context) {
		 Intent intent = new Intent(context.getPackageName()+".ACTION_UPNS");
		 intent.putExtra("BUNDLE",".UPNS_UNREG_PUSHSERVICE_FOR_CHANGE");
		 PushUtils.sendBroadcast(context, intent);
	 }

	 /**
	  * Routes unregistration by property push type. MULTI skips GCM and only broadcasts the UPNS
	  * unregister. ALL does both: the GCM task in the background and the UPNS broadcast. For a
	  * single type, one that PushUtils.isUpns rejects unregisters GCM only and returns, and an
	  * accepted type falls through to the UPNS broadcast.
	  */
	 public void unregisterPushService(final Context context) {

		 if(pushConfig == null) initPushConfigInfo(context);

		 if(!pushConfig.getPropertyPushType().equals("MULTI")) {
			 if(pushConfig.getPropertyPushType().equals("ALL")) {
				 unregisterGcmInBackground(context);
			 }else {
				 if(!PushUtils.isUpns(pushConfig.getPushType())) {
					 unregisterGcmInBackground(context);
					 return;
				 }
			 }
		 }
		 broadcastUnregisterUpns(context);
	 }

	/**
	 * Guest gate used before most registration and query broadcasts. When allow-guest is on, any
	 * CUID passes. When it is off, null, empty or "guest" in any letter case fails: "Guest" and
	 * "GUEST" are both rejected, while "guest1" passes. Config is loaded lazily because the flag
	 * is read from pushConfig.
	 */
	private boolean isCuidAllowed(Context context , String cuid){
		if(pushConfig == null)initPushConfigInfo(context);
		
		boolean isAllow = true;
		if(!pushConfig.getAllowGuest()){
			
			if(TextUtils.isEmpty(cuid) || cuid.toLowerCase().equals("guest")){
				PushLog.i("CUID IS Empty : "+cuid);
				isAllow = false;
			}
		}
		
		return isAllow;
		
	}



		/**
		 * One-time copy of the ".PUSH_CONFIG_40" preferences into the current user storage, run
		 * only while KEY_IS_MIGRATION is false. initPushConfigInfo calls it when storage
		 * encryption is off. Per-entry exceptions are caught inside the loop, so the flag is set
		 * to true even if single entries failed. An exception outside the loop, such as one from
		 * opening the preferences, leaves the flag false, and the copy is tried again on the next
		 * init.
		 */
		private void migrateLegacyPreferences(Context context){

			boolean isMigration = PushUtils.getUserBooleanFromStorage("KEY_IS_MIGRATION", context , false);

			SharedPreferences migPref = null;

			if(!isMigration) {
				try {
					migPref = context.getApplicationContext().getSharedPreferences(context.getPackageName() + ".PUSH_CONFIG_40", Context.MODE_MULTI_PROCESS | Context.MODE_PRIVATE);


					Map<String, ?> preferenceMap = migPref.getAll();
					if (preferenceMap != null) {
						// Each entry is copied according to its runtime type. Boolean, Integer and
						// Long entries keep their key as is, and types not listed, such as Float
						// or string sets, are not copied.
						for (String key : preferenceMap.keySet()) {
							Object inputObj = preferenceMap.get(key);

							try {

								AESUtil aesUtil = AESUtil.getInstance(context);

								// 암호화된 문자열 값은 키와 값을 복호화해서 옮긴다.
								if (inputObj instanceof String) {

									// Strings are decrypted in both key and value. The value is
									// decrypted first, so if that succeeds and key decryption then
									// throws, the catch stores the decrypted value under the raw
									// key. If value decryption throws, the raw key and raw value
									// are copied unchanged.
									String value = migPref.getString(key, "");

									// Only the key is checked for emptiness; an empty string value
									// is still copied.
									if(!TextUtils.isEmpty(key)) {
										try {
											value = aesUtil.decrypt(value);
											PushUtils.setUserStringToStorage(aesUtil.decrypt(key), value, context);
										}catch(Exception ex){
											PushUtils.setUserStringToStorage(key, value, context);
										}
									}



								} else if (inputObj instanceof Boolean) {

									PushUtils.setUserBooleanToStorage(key, migPref.getBoolean(key, false), context);

								} else if (inputObj instanceof Integer) {

									PushUtils.setUserIntToStorage(key, migPref.getInt(key, 0), context);

								} else if (inputObj instanceof Long) {
									PushUtils.setUserLongToStorage(key, migPref.getLong(key, 0), context);

								}


							} catch (Exception ex) {
								ex.printStackTrace();
							}

						}
					}

					// Marked done after the loop so the copy does not repeat on later inits.
					PushUtils.setUserBooleanToStorage("KEY_IS_MIGRATION", true, context);

				} catch (Exception ex) {
					ex.printStackTrace();
				}
			}
		}



	  /**
	   * Singleton 객체를 구축한다.
	   * 
	   * @return PushHandler Singleton 객체
	   */
	  public static PushHandler getInstance() {
	     // 인스턴스가 존재하지 않을때만 객체를 생성한다.
	     if (instance == null) {

	    	 instance = new PushHandler();
	     }
	     // 존재하는 인스턴스를 리턴한다. 
	     return instance;
	  }

	  /**
	   * Checks for an encrypted twin of an asset: for "res/Manifest.xml" it looks for
	   * "res/Manifest.xml.enc". initPushConfigInfo uses it to choose between the plain and the
	   * encrypted config.
	   */
	  public static boolean isEncAssetFile(Context context, String fileName) {
		  return PushUtils.isExistAssetsFile(context, fileName + ".enc");
	  }

	  /**
	   * 푸시 클라이언트초기화,
	   * 라이브러리 내부세팅값을 변수에 세팅한다.
	   */
	  @SuppressWarnings("resource")
	  public void initPushConfigInfo(final Context context) {
		  
		  // Passing null skips the custom URL block, so this overload only loads the XML config,
		  // and only when isPushInit is false.
		  initPushConfigInfo(context, null);
		  
	  }
	  
	  /**
	   * 푸시 클라이언트초기화,
	   * 라이브러리 내부세팅값을 변수에 세팅한다.
	   */
	  @SuppressWarnings("resource")
	  public void initPushConfigInfo(final Context context, JSONObject json) {
			  // The static flag keeps the banner to one print per process, even though this method
			  // is reached from many paths.
			  if(!libraryInfoPrinted) {
				  Log.i(logTag, "============================ Push Library Info ============================");
				  Log.i(logTag, "Push Library Release Version : 5.2.0.25");
				  Log.i(logTag, "Push Library Release Date : 2025.04.11");
				  Log.i(logTag, "Push Library Release TYPE : FCM");
				  Log.i(logTag, "===========================================================================");
				  libraryInfoPrinted = true;
			  }

			  // Custom server URLs come from the caller's JSON. A key absent from the JSON is
			  // stored as an empty string, which clears an earlier custom value. The XML section
			  // later treats an empty stored value as "use the XML server tag".
			  if(json != null){

				  try{

					  String receiverSeverUrl = "";
					  String upnsSeverUrl = "";

					  if(json.has("CUSTOM_RECEIVER_SERVER_URL")){
						  receiverSeverUrl = json.getString("CUSTOM_RECEIVER_SERVER_URL");
					  }

					  if(json.has("CUSTOM_UPNS_SERVER_URL")){
						  upnsSeverUrl = json.getString("CUSTOM_UPNS_SERVER_URL");
					  }

					  PushUtils.setStringToStorage("CUSTOM_RECEIVER_SERVER_URL" , receiverSeverUrl , context);
					  PushUtils.setStringToStorage("CUSTOM_UPNS_SERVER_URL" , upnsSeverUrl , context);

					  // When config is already loaded, the XML section will be skipped, so a
					  // non-empty receiver URL is applied here directly, with "/" appended if
					  // absent (a value ending in "api" becomes "api/"). The UPNS URL is only
					  // stored, not applied.
					  if(pushConfig != null && !TextUtils.isEmpty(receiverSeverUrl)){

						  if(!receiverSeverUrl.endsWith("/")){
							  receiverSeverUrl += "/";
						  }

						  pushConfig.setReceiverServerUrl(receiverSeverUrl);

						  PushUtils.setStringToStorage("RECEIVER_SERVER_URL" , receiverSeverUrl , context);

					  }

					  Log.i("Push" , "CUSTOM URL SETTIING[" + receiverSeverUrl + "]");

				  }catch(JSONException jex){
					  // A getString failure ends this block; values stored before the failure stay
					  // in storage.
					  DebugLog.e("PushHandler" , "[initPushConfigInfo] Check user settings.");
				  }

			  }



			  // Everything above this point runs on every call, so custom URLs passed in json are
			  // stored even after init. Everything below runs only while isPushInit is false, and
			  // isPushInit is set at the end of the method whether or not the XML parse succeeded.
			  // A later call therefore does not read the XML again until the flag is cleared.
			  if(isPushInit) return;
			  
			  // Runs at the start of each full init, before the receivers and the XML are read.
			  UpnsService.getInstance().resetConnectionTime();

			  // Action suffixes whose manifest receivers are looked up. Each list is resolved once
			  // and cached in PushUtils by suffix, so a suffix already cached, for example by an
			  // earlier init cycle, is not resolved again.
			  String[] strArray = new String[] { ".UPNS_MESSAGE_ARRIVED" ,
					  ".GCM_MESSAGE_ARRIVED" ,
					  ".BASIC_MESSAGE_ARRIVED"
					  ,".ACTION_COMPLETED"
					  ,".ACTION_GCM"
					  ,".ACTION_UPNS"
			  };

			  // 시스템에서 메니패스 받은 리시버가 있는지 체크한다.
			  ReceiverResolver rr = new ReceiverResolver(context);
			  for (String string : strArray) {

				  if(PushUtils.getPathAndroidManifestReceiver(string) == null){
					  PushUtils.putPathAndroidManifestReceiver(string, (ArrayList) rr.getReceivers(new String[] { string }));
				  }

			  }


			  InputStream configFile = null;

			  try {

				  // The config asset name can be overridden through the stored KEY_MANIFEST_FILE;
				  // an absent or empty value falls back to res/Manifest.xml.
				  String securityFileName = PushUtils.getUserStringFromStorage("KEY_MANIFEST_FILE" , context , "res/Manifest.xml");

				  if(TextUtils.isEmpty(securityFileName)) securityFileName = "res/Manifest.xml";

				  // The plain asset is used when no ".enc" version exists. If an encrypted version
				  // exists and a KEY_INDEX key is stored, the whole asset is decrypted into memory
				  // and its stream is closed before a byte stream replaces it. With no key stored,
				  // the encrypted stream is closed and the plain asset opened instead. If that
				  // asset does not exist, the open throws to the outer catch.
				  if(!isEncAssetFile(context , securityFileName)){

					  configFile = context.getAssets().open(securityFileName);

				  }else {

					  configFile = context.getAssets().open(securityFileName + ".enc");

					  String key = PushUtils.getStringSecStorage("KEY_INDEX", context, "");

					  if(!key.equals("")) {
						  new AESUtil(context, key);
						  byte[] inputData = AESUtil.decryptToBytes(configFile);
						  if (configFile != null) {
							  configFile.close();
							  configFile = null;
						  }
						  InputStream is = new ByteArrayInputStream(inputData);
						  configFile = is;
					  }else{
						  configFile.close();
						  configFile = context.getAssets().open(securityFileName);
					  }

				  }

				  DocumentBuilderFactory factory =  DocumentBuilderFactory.newInstance();
				  // 설정 파일 파싱시 DOCTYPE(외부 엔티티) 처리를 막는다.
				  try {
					  // The feature is set inside its own try, so a parser that rejects it still
					  // parses the config, only without that restriction.
					  factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
				  } catch (Exception ignored) {
				  }
				  DocumentBuilder db = factory.newDocumentBuilder();
				  Document doc = db.parse(new InputSource(configFile));
				  // Normalizing merges adjacent text nodes, so each later read of
				  // getChildNodes().item(0).getNodeValue() sees the full text of a tag.
				  doc.getDocumentElement().normalize() ;


				  // A new config object replaces the cached one only after parsing succeeded; if
				  // opening or parsing failed, the previous pushConfig, possibly null, stays in
				  // place. Both push types start as UPNS until the receiver section sets them.
				  pushConfig = new PushConfigInfo();

				  pushConfig.setPushType("UPNS");
				  pushConfig.setPropertyPushType("UPNS");


				  try {
					  // Any failure here, from an absent tag to an empty one with no text node,
					  // selects the default and records that no security index was configured.
					  // When androidPushType stays 0, that false value later decides whether
					  // security_decryptProcess runs.
					  String securityIndex = doc.getElementsByTagName("security-indexes").item(0).getChildNodes().item(0).getNodeValue();
					  pushConfig.setSecurityIndexes(securityIndex);
					  pushConfig.setIsSecurityIndexes(true);
				  }catch(Exception ex){
					  DebugLog.d("init" , "security-indexes defalut setting.");
					  pushConfig.setSecurityIndexes("YOUR_SECURITY_INDEXES");
					  pushConfig.setIsSecurityIndexes(false);
					  PushUtils.setBoolToStorage("KEY_IS_SECURITY", false, context);
				  }


				  // XML 의 app-id / project-id 로 앱 아이디를 정한 경우 1
				  int androidPushType = 0;
				  String packageNameConf;

				  try {

					  NodeList keys = doc.getElementsByTagName("app-id");
					  NodeList projectIds = doc.getElementsByTagName("project-id");

					  // A stored edit_app_id wins. Only when it is empty are the XML tags read, in
					  // the order app-id, project-id, then AppConfigLoader's g_strAppID.
					  // androidPushType becomes 1 only for the two XML tags, which later forces
					  // push type GCM and changes how storage encryption is handled. Any exception
					  // also falls back to g_strAppID.
					  packageNameConf = PushUtils.getStringFromStorage("edit_app_id" , context.getApplicationContext());

					  if (packageNameConf.equals(null) || packageNameConf.trim().isEmpty()) {

						  if (keys != null && keys.item(0) != null) {
							  packageNameConf = keys.item(0).getChildNodes().item(0).getNodeValue();
							  androidPushType = 1;
						  } else if (projectIds != null && projectIds.item(0) != null) {
							  packageNameConf = projectIds.item(0).getChildNodes().item(0).getNodeValue();
							  androidPushType = 1;
						  }else{
							  packageNameConf = AppConfigLoader.getInstance().g_strAppID;
						  }

						  if (androidPushType == 1) {
							  Log.i("project code :: "  , packageNameConf);
						  }
					  }

				  }catch (Exception e){
					  packageNameConf = AppConfigLoader.getInstance().g_strAppID;
				  }

				  // Document-level search, so the first log tag anywhere in the file counts,
				  // including one inside receiver. The value y in any case turns DebugLog on and
				  // sets PushLog to ALL; any other value turns logging off. A log tag inside
				  // receiver is applied again below and has the last word.
				  NodeList node = doc.getElementsByTagName("log");

				  if (node != null) {
					  if (node.item(0) != null) {
						  boolean isDebugLog = node.item(0).getChildNodes().item(0).getNodeValue().equalsIgnoreCase("y");
						  DebugLog.setDebugOn(isDebugLog);
						  if(isDebugLog){
							  DebugLog.setUseLogging("Y" , context);
							  PushLog.setLevel = DebugLog.ALL;
						  }else{
							  DebugLog.setUseLogging("N" , context);
						  }
					  }

				  }

				  // With no option element, storage encryption defaults to on. Every option
				  // element writes the same keys, so with several option elements the last one's
				  // values win.
				  NodeList options = doc.getElementsByTagName("option");

				  if (options == null || options.getLength() == 0) {
					  PushUtils.setUserBooleanToStorage("KEY_IS_ENCRYPTION", true, context);
				  }

				  for (int i = 0; i < options.getLength(); i++) {

					  Element elem = (Element) options.item(i);

					  try {
						  // Encryption is switched off only by a non-empty value other than y. "N"
						  // gives false, while "y", empty text or an absent tag gives true.
						  String nData = elem.getElementsByTagName("storage-encrypt").item(0).getChildNodes().item(0).getNodeValue();

						  if(!TextUtils.isEmpty(nData) && !nData.equalsIgnoreCase("y")){
							  PushUtils.setUserBooleanToStorage("KEY_IS_ENCRYPTION", false , context);
						  }else {
							  PushUtils.setUserBooleanToStorage("KEY_IS_ENCRYPTION", true, context);
						  }

					  }catch (Exception e){
						  PushUtils.setUserBooleanToStorage("KEY_IS_ENCRYPTION", true , context);
					  }

					  try {

						  String nData = elem.getElementsByTagName("openssl-hostname").item(0).getChildNodes().item(0).getNodeValue();

						  if(TextUtils.isEmpty(nData)){
							  PushUtils.setStringToStorage("KEY_OPENSSL_HOSTNAME" , "" , context);
						  }else {
							  PushUtils.setStringToStorage("KEY_OPENSSL_HOSTNAME" , nData , context);
						  }

					  }catch (Exception e){
						  PushUtils.setStringToStorage("KEY_OPENSSL_HOSTNAME" , "" , context);
					  }

					  try {

						  // The stored flag is the reverse of the value: any non-empty value other
						  // than n stores PERMISSION_PASS false, and n, empty text or an absent
						  // tag store true. registerPushService requests the notification
						  // permission only when PERMISSION_PASS is true, so permission-pass y
						  // means no permission request is made.
						  String nData = elem.getElementsByTagName("permission-pass").item(0).getChildNodes().item(0).getNodeValue();

						  if(!TextUtils.isEmpty(nData) && !nData.equalsIgnoreCase("n")){
							  PushUtils.setUserBooleanToStorage("PERMISSION_PASS" , false , context);
						  }else {
							  PushUtils.setUserBooleanToStorage("PERMISSION_PASS" , true , context);
						  }

					  }catch (Exception e){
						  PushUtils.setUserBooleanToStorage("PERMISSION_PASS" , true , context);
					  }

					  try {

						  // Any non-empty value other than n turns BASIC_NOTI on; n or an absent
						  // tag turns it off.
						  String nData = elem.getElementsByTagName("basic-noti").item(0).getChildNodes().item(0).getNodeValue();

						  if(!TextUtils.isEmpty(nData) && !nData.equalsIgnoreCase("n")){
							  PushUtils.setUserBooleanToStorage("BASIC_NOTI" , true , context);
						  }else {
							  PushUtils.setUserBooleanToStorage("BASIC_NOTI" , false , context);
						  }

					  }catch (Exception e){
						  PushUtils.setUserBooleanToStorage("BASIC_NOTI" , false , context);
					  }

					  try {

						  // Only y, after trimming and lower-casing, enables token refresh
						  // registration: " Y " counts, "yes" does not.
						  String nData = elem.getElementsByTagName("refresh-token").item(0).getChildNodes().item(0).getNodeValue();

						  if(TextUtils.isEmpty(nData)){
							  PushUtils.setRefreshTokenRegist(context, false);
						  }else{
							  if(nData.trim().toLowerCase().equals("y")) {
								  PushUtils.setRefreshTokenRegist(context, true);
							  }else {
								  PushUtils.setRefreshTokenRegist(context, false);
							  }
						  }

					  }catch (Exception e){
						  PushUtils.setRefreshTokenRegist(context, false);
					  }

					  try {

						  // Same y-only rule as refresh-token, applied to the broadcast-fcm flag.
						  String nData = elem.getElementsByTagName("broadcast-fcm").item(0).getChildNodes().item(0).getNodeValue();

						  if(TextUtils.isEmpty(nData)){
							  PushUtils.setBroadcastFcm(context, false);
						  }else{
							  if(nData.trim().toLowerCase().equals("y")) {
								  PushUtils.setBroadcastFcm(context, true);
							  }else {
								  PushUtils.setBroadcastFcm(context, false);
							  }
						  }

					  }catch (Exception e){
						  PushUtils.setBroadcastFcm(context, false);
					  }


					  try {
						  // Certificate path from the option block. A PASS_SSL resource id in
						  // storage overrides it once parsing is done.
						  String pathFile = elem.getElementsByTagName("ssl_file_path").item(0).getChildNodes().item(0).getNodeValue();
						  if (TextUtils.isEmpty(pathFile)) {
							  PushUtils.setStringToStorage("PUSH_CERT_PATH", "", context);
						  } else {
							  PushUtils.setStringToStorage("PUSH_CERT_PATH", pathFile, context);
						  }
					  } catch (Exception e) {
						  PushUtils.setStringToStorage("PUSH_CERT_PATH", "", context);
					  }

					  try {
						  // multi-data is on for any non-empty value other than n; an absent tag
						  // means off.
						  String multiData = elem.getElementsByTagName("multi-data").item(0).getChildNodes().item(0).getNodeValue();
						  boolean multiDataMode = !TextUtils.isEmpty(multiData) && !multiData.equalsIgnoreCase("n");
						  PushUtils.setUserBooleanToStorage("MULTI_ALL_DATA", multiDataMode, context);
					  } catch (Exception e) {
						  PushUtils.setUserBooleanToStorage("MULTI_ALL_DATA", false, context);
					  }

				  }

				  // Storage handling depends on how the app id was found. With androidPushType 0
				  // and encryption on, security_decryptProcess runs only when no security index
				  // was configured; with encryption off, the legacy preferences are migrated. With
				  // androidPushType 1, security_decryptProcess runs when encryption is off.
				  // Resetting KEY_IS_MIGRATION to false means a later init that finds encryption
				  // off migrates again.
				  if (androidPushType == 0) {

					  boolean isEnc = PushUtils.getUserBooleanFromStorage("KEY_IS_ENCRYPTION", context, true);

					  boolean isSecurity = pushConfig.getIsSecurityIndexes();

					  if (isEnc) {
						  if (!isSecurity) {
							  PushUtils.security_decryptProcess(context);
						  }
						  PushUtils.setUserBooleanToStorage("KEY_IS_MIGRATION", false, context);
					  } else {
						  migrateLegacyPreferences(context);
					  }

				  } else {

					  if (!PushUtils.getUserBooleanFromStorage("KEY_IS_ENCRYPTION", context, true)) {
						  PushUtils.security_decryptProcess(context);
					  }
					  PushUtils.setUserBooleanToStorage("KEY_IS_MIGRATION", false, context);
				  }

				  // Each receiver element fills pushConfig, so with several receivers the last
				  // one's values win. A read outside a try, such as android-push-type when it is
				  // needed or a non-numeric timeout, throws to the outer catch and leaves the rest
				  // of the config unread.
				  NodeList receivers = doc.getElementsByTagName("receiver");

				  for (int i = 0; i < receivers.getLength(); i++) {

					  Element elem = (Element) receivers.item(i);

					  try{

						  // file-log y in any case enables file logging and any other value
						  // disables it. An absent tag only sets the flag false, without touching
						  // file logging.
						  String tempData = elem.getElementsByTagName("file-log").item(0).getChildNodes().item(0).getNodeValue();
						  pushConfig.setFileLog(tempData.toLowerCase().equals("y"));

						  DebugLog.d("init" , "file log :"+pushConfig.getIsFileLog());


						  if(pushConfig.getIsFileLog()){
							  DebugLog.setUseFileLogging(context , "Y" , true);
						  }else {
							  DebugLog.setUseFileLogDisable();
						  }


					  }catch(Exception ex){
						  DebugLog.d("init" , "allow-guest defalut setting : true");
						  pushConfig.setFileLog(false);
					  }


					  try {
						  String guest = elem.getElementsByTagName("allow-guest").item(0).getChildNodes().item(0).getNodeValue();
						  // Only y in any case is true, so "yes" means guests are refused. An
						  // absent tag defaults to allowing guests, and isCuidAllowed reads this
						  // value.
						  pushConfig.setAllowGuest(guest.toLowerCase().equals("y"));
						  DebugLog.d("init", "allow-guest :" + pushConfig.getAllowGuest());
					  } catch (Exception ex) {
						  DebugLog.d("init", "allow-guest defalut setting : true");
						  pushConfig.setAllowGuest(true);
					  }

					  String pushType;
					  // The push type is chosen in priority order: GCM when the app id came from
					  // app-id or project-id, then a stored EDIT_PUSH_TYPE written by
					  // changePushService, then the android-push-type tag. FCM is stored as GCM.
					  // ALL and MULTI keep that value as the property type but use UPNS as the
					  // push type: tag "MULTI" gives pushType UPNS and propertyPushType MULTI,
					  // while tag "FCM" gives GCM for both.
					  String androidType = PushUtils.getStringFromStorage("EDIT_PUSH_TYPE", context);

					  if(androidPushType != 0){
						  androidType = "GCM";
					  }


					  if (!TextUtils.isEmpty(androidType)) {
						  pushType = androidType;
						  DebugLog.d("android - push - type  EDIT_PUSH_TYPE" , "pushtype [" + pushType + "]");
					  } else {
						  pushType = elem.getElementsByTagName("android-push-type").item(0).getChildNodes().item(0).getNodeValue();
						  DebugLog.d("android - push - type " , "pushtype [" + pushType + "]");
					  }

					  if(pushType.equals("FCM")) pushType = "GCM";

					  if(pushType.equals("ALL") || pushType.equals("MULTI")){
						  pushConfig.setPushType("UPNS");
					  }else{
						  pushConfig.setPushType(pushType);
					  }

					  pushConfig.setPropertyPushType(pushType);

					  DebugLog.d("android - push - type  " , "setpushtype [" + pushConfig.getPushType() + "]");
					  DebugLog.d("android - push - type  " , "propertyPushType [" + pushConfig.getPropertyPushType() + "]");


					  // data-encryption y overrides any earlier push type, GCM included, with UPNC
					  // and marks data as encrypted. For example, android-push-type ALL with
					  // data-encryption y gives pushType UPNC and propertyPushType ALL. When the
					  // tag is absent, the default "n" leaves the type unchanged.
					  String dataEncStr = "n";

					  try{

						  dataEncStr = elem.getElementsByTagName("data-encryption").item(0).getChildNodes().item(0).getNodeValue();

					  }catch(Exception ex){
					  }

					  if(!TextUtils.isEmpty(dataEncStr) && dataEncStr.toLowerCase().trim().equals("y")){
						  pushConfig.setPushType("UPNC");
						  pushConfig.setDataEnc(true);
					  }

					  // Stored after the encryption override, so API_TYPE holds UPNC when data
					  // encryption is on.
					  PushUtils.setStringToStorage("API_TYPE", pushConfig.getPushType() , context);

					  DebugLog.d("init" , "data-encryption : "+dataEncStr);

					  String pushPage = "";

					  try {

						  pushPage = elem.getElementsByTagName("page").item(0).getChildNodes().item(0).getNodeValue();
						  // One leading slash is removed: "/main.html" becomes "main.html", and
						  // "//main.html" becomes "/main.html".
						  if(pushPage.startsWith("/")) pushPage = pushPage.substring(1, pushPage.length());
						  pushConfig.setPushPage(pushPage);

					  }catch (Exception e){
						  DebugLog.v("PushHandler", "page tag default setting.");
						  pushConfig.setPushPage("");
					  }

					  // The receiver server URL is the XML server tag, replaced by a non-empty
					  // stored CUSTOM_RECEIVER_SERVER_URL, then given a trailing slash. An absent
					  // tag with no custom value yields "/".
					  String ip = null;
					  try {
						  ip = elem.getElementsByTagName("server").item(0).getChildNodes().item(0).getNodeValue();
					  }catch(Exception ex) {
						  DebugLog.e("PushHandler", "Not exist upmc server tag.");
						  ip = "";
					  }

					  if(!PushUtils.getStringFromStorage("CUSTOM_RECEIVER_SERVER_URL" , context ,"").equals("")){
						  ip = PushUtils.getStringFromStorage("CUSTOM_RECEIVER_SERVER_URL" , context);
					  }

					  if(!ip.endsWith("/")){
						  ip += "/";
					  }
					  pushConfig.setReceiverServerUrl(ip);
					  PushUtils.setStringToStorage("RECEIVER_SERVER_URL", ip, context);

					  String logInterface;

					  // Log server URL with the same custom override. An empty result is stored as
					  // "" and pushConfig's log URL is left unset; otherwise a trailing slash is
					  // added before storing.
					  try {

						  logInterface = elem.getElementsByTagName("log-server").item(0).getChildNodes().item(0).getNodeValue();

					  }catch(Exception ex){

						  DebugLog.i("PushHandler", "Not exist log server tag.");
						  logInterface = "";

					  }

					  if(!PushUtils.getStringFromStorage("CUSTOM_LOG_SERVER_URL" , context ,"").equals("")){
						  logInterface = PushUtils.getStringFromStorage("CUSTOM_LOG_SERVER_URL" , context);
					  }

					  if (TextUtils.isEmpty(logInterface)) {
						  PushUtils.setStringToStorage("LOG_SERVER_URL", logInterface, context);
					  } else {
						  if(!logInterface.endsWith("/")) logInterface += "/";

						  pushConfig.setLogServerUrl(logInterface);
						  PushUtils.setStringToStorage("LOG_SERVER_URL", logInterface, context);
					  }


					  // The timeout text goes to pushConfig as is and to storage as an int. A
					  // non-numeric value throws NumberFormatException to the outer catch, and
					  // nothing after this point is parsed.
					  NodeList timeout = elem.getElementsByTagName("timeout");
					  if (timeout != null && timeout.item(0) != null) {
						  String timeoutStr = timeout.item(0).getChildNodes().item(0).getNodeValue();
						  pushConfig.setTimeout(timeoutStr);
						  PushUtils.setIntToStorage("KEY_RECEIVER_SERVER_TIMEOUT", Integer.parseInt(timeoutStr), context);
					  }

					  // The receiver-level log tag is applied after the document-level one, so it
					  // decides the final logging state.
					  NodeList elem2 = elem.getElementsByTagName("log");
					  Node n = elem2.item(0);

					  if (n != null) {

						  // 태그 있음
						  String isLog = elem2.item(0).getChildNodes().item(0).getNodeValue();
						  boolean useLog = isLog.equalsIgnoreCase("y");

						  DebugLog.setDebugOn(useLog);

						  if(useLog){
							  DebugLog.setUseLogging("Y" , context);
							  PushLog.setLevel = DebugLog.ALL;
						  }else{
							  DebugLog.setUseLogging("N" , context);
						  }



					  }

					  // 기기 정보 태그
					  try {
						  // Defaults when tags are absent: device-type mobile, version 4.0,
						  // customer-code empty and policy user. The policy decides whether GCM
						  // requests carry the real CUID or GUEST.
						  String deviceType = elem.getElementsByTagName("device-type").item(0).getChildNodes().item(0).getNodeValue();
						  pushConfig.setDeviceType(deviceType);
					  } catch (Exception ex) {
						  DebugLog.e("PushHandler", "device-type tag default setting.");
						  pushConfig.setDeviceType("mobile");
					  }

					  // 버전정보
					  try {
						  String veter = elem.getElementsByTagName("version").item(0).getChildNodes().item(0).getNodeValue();
						  pushConfig.setVersion(veter);
					  } catch (Exception ex) {
						  DebugLog.e("PushHandler", "version tag default setting.");
						  pushConfig.setVersion("4.0");

					  }

					  // customer-code 태그
					  try {
						  String customerCode = elem.getElementsByTagName("customer-code").item(0).getChildNodes().item(0).getNodeValue();
						  pushConfig.setCustomerCode(customerCode);
					  } catch (Exception ex) {
						  DebugLog.i("PushHandler", "customer-code tag default setting.");
						  pushConfig.setCustomerCode("");
					  }

					  // policy 태그
					  try {
						  String policy = elem.getElementsByTagName("policy").item(0).getChildNodes().item(0).getNodeValue();
						  pushConfig.setServerPolicy(policy);
					  } catch (Exception ex) {
						  DebugLog.e("PushHandler", "policy tag default setting.");
						  pushConfig.setServerPolicy("user");
					  }

					  try {

						  // A value of y in any case stores true in KEY_IS_TOKEN_ACQUIRE_INFO; any
						  // failure stores false.
						  boolean isShowTokenInfo = elem.getElementsByTagName("show-fail-acquire-token").item(0).getChildNodes().item(0).getNodeValue().toLowerCase().equals("y");

						  PushUtils.setBoolToStorage("KEY_IS_TOKEN_ACQUIRE_INFO" , isShowTokenInfo , context);

						  DebugLog.i("PushHandler", "show token info : "+isShowTokenInfo);

					  }catch (Exception ex){
						  PushUtils.setBoolToStorage("KEY_IS_TOKEN_ACQUIRE_INFO" , false , context);
					  }

					  try {

						  // The sender id is read only when GCM is in use, either as the push type
						  // or under ALL or MULTI. gcm-sender-id is preferred, and fcm-sender-id
						  // is used when the former is absent or has empty text. A failure, such
						  // as an empty element with no text node, retries fcm-sender-id alone
						  // before logging that no sender id exists. The id goes to both
						  // pushConfig and the static PushConstants.GCM_SENDER_ID.
						  if(pushConfig.getPushType().equals("GCM") || pushConfig.getPushType().equals("FCM") ||
								  pushConfig.getPropertyPushType().equals("ALL") || pushConfig.getPropertyPushType().equals("MULTI")){

							  NodeList gcmSenderId = elem.getElementsByTagName("gcm-sender-id");

							  if(gcmSenderId ==null || gcmSenderId.getLength() <= 0 ){
								  gcmSenderId = elem.getElementsByTagName("fcm-sender-id");
							  }

							  if(TextUtils.isEmpty(gcmSenderId.item(0).getChildNodes().item(0).getNodeValue())){
								  gcmSenderId = elem.getElementsByTagName("fcm-sender-id");
							  }

							  String senderId = gcmSenderId.item(0).getChildNodes().item(0).getNodeValue();

							  pushConfig.setGcmSenderId(senderId);
							  PushConstants.GCM_SENDER_ID = senderId;
						  }
					  } catch (Exception ex) {
						  try{
							  String senderId = elem.getElementsByTagName("fcm-sender-id").item(0).getChildNodes().item(0).getNodeValue();
							  pushConfig.setGcmSenderId(senderId);
							  PushConstants.GCM_SENDER_ID = senderId;
						  }catch(Exception e){
							  PushLog.e("Not declared SENDER ID");
						  }
					  }

					  try {
						  // A value of y in any case enables PushUtils.setUseDummy; an absent tag
						  // or any failure means false.
						  boolean usePhoneNumber = elem.getElementsByTagName("use-phone_number").item(0).getChildNodes().item(0).getNodeValue().toLowerCase().equals("y");
						  PushUtils.setUseDummy(context, usePhoneNumber);
					  } catch (Exception e) {
						  DebugLog.e("PushHandler", "use-phone_number tag default setting. = false");
						  PushUtils.setUseDummy(context, false);
					  }

					  try {

						  // "Y" in any case is true; other values and an absent tag are false.
						  String useReceivePermission = elem.getElementsByTagName("use-permission").item(0).getChildNodes().item(0).getNodeValue();
						  pushConfig.setUsePermission("Y".equalsIgnoreCase(useReceivePermission));
						  DebugLog.d("PushHandler", "useReceivePermission: "+useReceivePermission);

					  } catch (Exception ex) {
						  DebugLog.d("PushHandler", "use-permission tag default setting. useReceivePermission: N");
						  pushConfig.setUsePermission(false);
					  }

				  }

				  // UMPC server section. The URL is the umpc server tag, replaced by a non-empty
				  // stored CUSTOM_UMPC_SERVER_URL and given a trailing slash, so an absent tag
				  // with no custom value stores "/". The timeout is stored as parsed, with 30000
				  // when the tag is absent or not numeric.
				  NodeList umpcList = doc.getElementsByTagName("umpc");

				  for (int i = 0; i < umpcList.getLength(); i++) {

					  Element elem = (Element) umpcList.item(i);

					  NodeList serverList = null;
					  String umpcUrl;

					  try {
						  serverList = elem.getElementsByTagName("server");
						  umpcUrl = serverList.item(0).getChildNodes().item(0).getNodeValue();
					  } catch (Exception ex) {
						  DebugLog.e("PushHandler", "Not exist umpc server tag.");
						  umpcUrl = "";
					  }

					  try {
						  if (!TextUtils.isEmpty(PushUtils.getStringFromStorage("CUSTOM_UMPC_SERVER_URL", context, ""))) {
							  umpcUrl = PushUtils.getStringFromStorage("CUSTOM_UMPC_SERVER_URL", context);
						  }

						  if (!umpcUrl.endsWith("/")) {
							  umpcUrl += "/";
						  }

						  if (!TextUtils.isEmpty(umpcUrl)) {
							  PushUtils.setStringToStorage("UMPC_SERVER_URL", umpcUrl, context);
							  DebugLog.i("PushHandler", "umpc url : " + serverList);
						  }
					  } catch (Exception ex) {
						  ex.printStackTrace();
					  }

					  try {
						  PushUtils.setIntToStorage("UMPC_UMPC_TIMEOUT", Integer.parseInt(elem.getElementsByTagName("timeout").item(0).getChildNodes().item(0).getNodeValue().trim()), context);
					  } catch (Exception ex) {
						  PushUtils.setIntToStorage("UMPC_UMPC_TIMEOUT", 30000, context);
					  }
				  }

				  // PACKAGE_NAME receives the app id chosen above, which may be a stored
				  // edit_app_id rather than an XML value.
				  PushUtils.setStringToStorage("PACKAGE_NAME", packageNameConf, context);

				  // UPNS agent settings are read for any push type other than GCM, which includes
				  // UPNS and UPNC.
				  if (!pushConfig.getPushType().equals("GCM")) {

					  NodeList upnsList = doc.getElementsByTagName("upns");

					  for (int i = 0; i < upnsList.getLength(); i++) {

						  Element elem = (Element) upnsList.item(i);

						  if (elem == null) continue;

						  NodeList serviceType = elem.getElementsByTagName("agent-service-type");
						  if (serviceType != null && serviceType.item(0) != null) {
							  pushConfig.setUpnsServiceType(serviceType.item(0).getChildNodes().item(0).getNodeValue());
						  }

						  // Agent mode needs all three agent tags; an absent one makes item(0)
						  // null and throws to the outer catch. getUpnsTargetPackage and
						  // runPushAgent later use the agent package name.
						  if ("agent".equals(pushConfig.getUpnsServiceType())) {
							  NodeList apkName = elem.getElementsByTagName("agent-apk-name");
							  if (apkName != null) {
								  pushConfig.setAgentApkName(apkName.item(0).getChildNodes().item(0).getNodeValue());
							  }
							  NodeList packageName = elem.getElementsByTagName("agent-package-name");
							  if (packageName != null) {
								  pushConfig.setAgentPackageName(packageName.item(0).getChildNodes().item(0).getNodeValue());
							  }
							  NodeList classPath = elem.getElementsByTagName("agent-classpath");
							  if (classPath != null) {
								  pushConfig.setUpnsClassPath(classPath.item(0).getChildNodes().item(0).getNodeValue());
							  }
						  }

						  if (!pushConfig.getPushType().equals("GCM")) {

							  try {
								  elem.getElementsByTagName("agent-server-url").item(0).getChildNodes().item(0).getNodeValue();
							  } catch (Exception ex) {
								  DebugLog.d("PushHandler", "Not exist agent-server-url tag.");
							  }

							  if (!PushUtils.getStringFromStorage("CUSTOM_UPNS_SERVER_URL", context, "").equals("")) {
								  PushUtils.getStringFromStorage("CUSTOM_UPNS_SERVER_URL", context);
							  }

							  // The restart interval is in seconds. An absent tag stores "60" and
							  // a keep-alive of 60000 ms, while "120" gives 120 × 1000 = 120000
							  // ms. A non-numeric value leaves the keep-alive unchanged but is
							  // still stored as text.
							  NodeList restartInterval = elem.getElementsByTagName("agent-restart-interval");

							  if (restartInterval == null || restartInterval.item(0) == null) {
								  PushUtils.setStringToStorage("RESTART_INTERVAL", "60", context);
								  PushLog.i("restart interval (default setting) :60");
								  PushUtils.setKeepAliveTime(60000L, context);
							  } else {
								  String interval = restartInterval.item(0).getChildNodes().item(0).getNodeValue();
								  pushConfig.setUpnsRestartInterval(interval);

								  try {
									  long seconds = Long.parseLong(interval);
									  PushLog.e("restart interval : " + seconds);
									  PushUtils.setKeepAliveTime(seconds * 1000L, context);
								  } catch (Exception ex) {
									  ex.printStackTrace();
								  }

								  PushUtils.setStringToStorage("RESTART_INTERVAL", interval, context);
							  }

							  // The MQTT keep-alive wait is fixed at 10 seconds, whatever the XML
							  // holds.
							  PushUtils.setMqttKeepAliveWaitSecs(10L, context);

							  // The receive-confirm type is stored only when the tag is present;
							  // otherwise the value already in storage stays.
							  NodeList receiveConfirm = elem.getElementsByTagName("agent-receive-confirm");
							  if (receiveConfirm != null && receiveConfirm.item(0) != null) {
								  String confirmType = receiveConfirm.item(0).getChildNodes().item(0).getNodeValue();
								  pushConfig.setReceiveConfirmType(confirmType);
								  PushUtils.setStringToStorage("KEY_RECEIVE_CONFIRM_TYPE", confirmType, context);
							  }

							  // 값이 하나면 세 단계 모두 같은 간격, 세 개 이상이면 단계별 간격(초)
							  try {
								  String reconnect = elem.getElementsByTagName("reconnect-interval").item(0).getChildNodes().item(0).getNodeValue();
								  // Values in seconds are stored in milliseconds, so "5,10,30"
								  // gives 5000, 10000 and 30000. Exactly two values match neither
								  // branch, so all three constants keep their previous values, and
								  // beyond three values only the first three are used. A parse
								  // failure also leaves them unchanged.
								  String[] values = reconnect.split(",");
								  if (values != null && values.length == 1) {
									  long interval = Integer.parseInt(values[0].trim()) * 1000;
									  PushConstants.RETRY_INTERVAL_CNT1 = interval;
									  PushConstants.RETRY_INTERVAL_CNT2 = interval;
									  PushConstants.RETRY_INTERVAL_CNT3 = interval;
								  } else if (values != null && values.length > 2) {
									  int first = Integer.parseInt(values[0].trim());
									  int second = Integer.parseInt(values[1].trim());
									  int third = Integer.parseInt(values[2].trim());
									  PushConstants.RETRY_INTERVAL_CNT1 = first * 1000;
									  PushConstants.RETRY_INTERVAL_CNT2 = second * 1000;
									  PushConstants.RETRY_INTERVAL_CNT3 = third * 1000;
								  }
								  DebugLog.d("PushHandler", "reconnect-interval:  reconnect-interval1: " + PushConstants.RETRY_INTERVAL_CNT1
										  + " reconnect-interval2: " + PushConstants.RETRY_INTERVAL_CNT2
										  + " reconnect-interval3: " + PushConstants.RETRY_INTERVAL_CNT3);
							  } catch (Exception ex) {
								  DebugLog.d("PushHandler", "reconnect-interval tag default setting:  reconnect-interval1: " + PushConstants.RETRY_INTERVAL_CNT1
										  + " reconnect-interval2: " + PushConstants.RETRY_INTERVAL_CNT2
										  + " reconnect-interval3: " + PushConstants.RETRY_INTERVAL_CNT3);
							  }

							  try {
								  // Same comma rule and seconds-to-milliseconds conversion as
								  // reconnect-interval, applied to the reallocate constants: "20"
								  // sets all three to 20000.
								  String reallocate = elem.getElementsByTagName("reallocate-interval").item(0).getChildNodes().item(0).getNodeValue();
								  String[] values = reallocate.split(",");
								  if (values != null && values.length == 1) {
									  int interval = Integer.parseInt(values[0].trim()) * 1000;
									  PushConstants.REALLOCATE_INTERVAL_CNT1 = interval;
									  PushConstants.REALLOCATE_INTERVAL_CNT2 = interval;
									  PushConstants.REALLOCATE_INTERVAL_CNT3 = interval;
								  } else if (values != null && values.length > 2) {
									  int first = Integer.parseInt(values[0].trim());
									  int second = Integer.parseInt(values[1].trim());
									  int third = Integer.parseInt(values[2].trim());
									  PushConstants.REALLOCATE_INTERVAL_CNT1 = first * 1000;
									  PushConstants.REALLOCATE_INTERVAL_CNT2 = second * 1000;
									  PushConstants.REALLOCATE_INTERVAL_CNT3 = third * 1000;
								  }
								  DebugLog.d("PushHandler", "reallocate-interval:  reallocate-interval1: " + PushConstants.REALLOCATE_INTERVAL_CNT1
										  + " reallocate-interval2: " + PushConstants.REALLOCATE_INTERVAL_CNT2
										  + " reallocate-interval3: " + PushConstants.REALLOCATE_INTERVAL_CNT3);
							  } catch (Exception ex) {
								  DebugLog.d("PushHandler", "reallocate-interval tag default setting:  reallocate-interval1: " + PushConstants.REALLOCATE_INTERVAL_CNT1
										  + " reallocate-interval2: " + PushConstants.REALLOCATE_INTERVAL_CNT2
										  + " reallocate-interval3: " + PushConstants.REALLOCATE_INTERVAL_CNT3);
							  }

							  try {
								  // Stored as the raw tag text; an absent tag keeps the current
								  // PushConstants.MAX_ATTEMPTS.
								  PushConstants.MAX_ATTEMPTS = elem.getElementsByTagName("retry-regist-count").item(0).getChildNodes().item(0).getNodeValue();
							  } catch (Exception ex) {
								  DebugLog.d("PushHandler", "retry-regist-count tag default setting. retry-regist-count: " + PushConstants.MAX_ATTEMPTS);
							  }

							  try {
								  // The MQTT timeout is in seconds. An empty value becomes 10 and
								  // anything at or below 4 becomes 4, so "2" stores 4 and "15"
								  // stores 15. A non-numeric value or an absent tag stores 10. The
								  // log shows the raw text, not the clamped value.
								  String mqttTimeout = elem.getElementsByTagName("mqtt-timeout").item(0).getChildNodes().item(0).getNodeValue();
								  if (TextUtils.isEmpty(mqttTimeout)) {
									  mqttTimeout = String.valueOf(10);
								  }
								  int timeoutSecs = Integer.parseInt(mqttTimeout);
								  if (timeoutSecs <= 4) {
									  timeoutSecs = 4;
								  }
								  PushUtils.setIntToStorage("KEY_MQTT_TIMEOUT", timeoutSecs, context);
								  DebugLog.d("PushHandler", "mqtt-timeout: " + mqttTimeout);
							  } catch (Exception ex) {
								  DebugLog.d("PushHandler", "mqtt-timeout tag default setting. mqtt-timeout: 10");
								  PushUtils.setIntToStorage("KEY_MQTT_TIMEOUT", 10, context);
							  }

							  try {
								  // Seconds are converted to milliseconds, so "60" gives 60000; an
								  // absent or non-numeric tag gives 180000.
								  PushConstants.SLOW_RETRY_INTERVAL = Integer.parseInt(elem.getElementsByTagName("slow_retry_interval").item(0).getChildNodes().item(0).getNodeValue().trim()) * 1000;
							  } catch (Exception ex) {
								  PushConstants.SLOW_RETRY_INTERVAL = 180000;
							  }
						  }
					  }
				  }

				  // A non-zero PASS_SSL resource id replaces PUSH_CERT_PATH with "res/raw/" plus
				  // the resource entry name, so an entry named server_cert gives
				  // res/raw/server_cert. This runs after ssl_file_path is read, so it wins.
				  int passSsl = PushUtils.getIntFromStorage("PASS_SSL", context, 0);
				  if (passSsl != 0) {
					  String certPath = context.getResources().getResourceEntryName(passSsl);
					  certPath = "res/raw/" + certPath;
					  PushUtils.setStringToStorage("PUSH_CERT_PATH", certPath, context);
				  }


			  } catch (Exception ex) {
				  // Every parse or storage failure above lands here. The error is printed and init
				  // continues with the fields already set, or with the old or null pushConfig if
				  // the failure came before the new object was created.
				  ex.printStackTrace();
			  } finally {
				  // The stream is closed on every path. In the encrypted case it is the in-memory
				  // byte stream, since the asset stream was closed earlier.
				  if(configFile != null) {
					  try {
						  configFile.close();
					  } catch (IOException e) {
						  e.printStackTrace();
					  }
				  }
			  }

			  // The worker is started for any non-GCM push type, posted to the main looper. For
			  // GCM, or when no config could be loaded, it is stopped.
			  if(pushConfig != null && !pushConfig.getPushType().equals("GCM")) {

				  Handler mHandler = new Handler(Looper.getMainLooper());
				  mHandler.post(new Runnable() {
					  @Override
					  public void run() {
						  PushWorkerManager.startWorker(context);
					  }
				  });

			  }else{
				  PushWorkerManager.stopWorker(context);
			  }

			  
			  isPushInit = true;
		  
		  /**
		   * 각종수행작업,
		   * 현재 푸시가 UPNS 인지 GCM인지에 따라서
		   * 단말에거 주요 ACTION을 관찰하고 있을지 말지 결정한다.
		   */
	  }
	  
	  /**
	   * Compares a freshly fetched FCM token with the stored GCM_PSID in a thread-pool task and
	   * reports the result through the caller's Handler. The stored token is not updated here.
	   * Without a network, the work ends early and the result is "unchanged".
	   */
	  public void isGCMTokenChanged(final Context context, final Handler handler) {
		  new AsyncTask<Void, Void, String>(){
			  // Written by the token callback and read in onPostExecute, so the message reports
			  // only a change that the callback recorded before the task finished.
			  boolean changed = false;
			  @Override
			  protected String doInBackground(Void... arg0) {
				  
				  doWork();
				  
				  return null;
			  }
			  
			  protected void doWork() {
				  
				  try {

					  if(!PushUtils.checkNetwork(context)){
						  PushLog.e("Network is Not Support");
						  return;
					  }

					  if(pushConfig == null) initPushConfigInfo(context);

					  PushUtils.getFcmToken(context , new TokenCallback() {
						  @Override
						  public void onCompleted(String regid) {
	 			    	
							  if(TextUtils.isEmpty(regid)){
								  if(PushUtils.mIsSendLog){
									  PushHttpClient.getInstance(context).sendErrorLog(PushLog.getLog("gcm token is null"));
								  }
							  }

							  String oldRegId = PushUtils.getStringFromStorage("GCM_PSID", context);
							  DebugLog.d("PushHandler", "[isGCMTokenChanged] regId: "+regid);
							  DebugLog.d("PushHandler", "[isGCMTokenChanged] oldRegId: "+oldRegId);
						
							  // TextUtils.equals treats two nulls as equal, so no token with
							  // nothing stored is not a change, while a token that differs from
							  // the stored value is.
							  if(!TextUtils.equals(regid, oldRegId)){
							
								  changed = true;

								  if(TextUtils.isEmpty(regid)){
									  if(PushUtils.mIsSendLog){
										  PushHttpClient.getInstance(context).sendErrorLog(PushLog.getLog("getToken : null"));
									  }
								  }

							  }

							  return; // We now have the gcm.
						  }
					  });

				  } catch (Exception err) {
					  err.printStackTrace();

					  if(PushUtils.mIsSendLog){
						  PushHttpClient.getInstance(context).sendErrorLog(PushLog.getTraceLog(err));
					  }

					  PushUtils.showFailAcquireToken(context);
				  } 
			  }

			  //  작업이 끝났을때.
			  protected void sendResult(String result) {
				  // what is 1 when the token changed and 2 otherwise; the 0 argument becomes the
				  // obj, boxed as Integer 0.
				  Message message = handler.obtainMessage(changed ? 1 : 2, 0);
				  handler.sendMessage(message);
			  }
			  
			  @Override
			  protected void onPostExecute(String result) {
				  sendResult(result);
			  }
			  
		  }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
	  }
	  
	  /**
	   * Switches the push type at runtime. It compares the requested EDIT_PUSH_TYPE with the
	   * current type, stores it, and unregisters the current service. It then clears isPushInit
	   * and re-reads the config, which now picks up EDIT_PUSH_TYPE, and re-registers the user 500
	   * ms later on the main looper. A JSON without EDIT_PUSH_TYPE throws a JSONException, which
	   * is caught, and nothing changes.
	   */
	  public void changePushService(final Context context, final JSONObject jsonObj) {

		  /*
		  *  UPNS -> GCM, GCM -> UPNS 로 API TYPE 이 변경되면 기존 서비스를 해제하고 변경된 API type 설정으로 재등록한다.
		  * */
		  
		  if(pushConfig == null) initPushConfigInfo(context);
		  
		  try {
			  String pushType = pushConfig.getPushType();

			  String editPushType = jsonObj.getString("EDIT_PUSH_TYPE");
			  
			  // An empty or identical type returns before anything is stored. The comparison uses
			  // pushType, so with data encryption on, the current value is UPNC.
			  if(TextUtils.isEmpty(editPushType) || editPushType.equals(pushType)) {
				  DebugLog.e("PushHandler", "changePushService editPushType: "+editPushType);
				  DebugLog.e("PushHandler", "changePushService savedPushType: "+pushType);
				  return;
			  }
			  
			  // 변경할 API TYPE 값을 저장.
			  PushUtils.setStringToStorage("EDIT_PUSH_TYPE", editPushType, context);
			  
			  // GCM unregisters the token and UPNS only asks the UPNS receiver; any other current
			  // type, such as UPNC, does both.
			  if("GCM".equals(pushType) ) {
				  unregisterGcmForChange(context);
				  
			  }else if ("UPNS".equals(pushType)) {
				  broadcastUnregisterUpnsForChange(context);
				  
			  }else{
				  unregisterGcmForChange(context);
				  broadcastUnregisterUpnsForChange(context);
			  }
			  
			  // 현재 사용 할 API TYPE 에 대한 설정 적용.
			  isPushInit = false;
			  // This call re-parses the XML only because isPushInit was cleared just before it;
			  // otherwise it would return after the JSON step and keep the old type.
			  initPushConfigInfo(context);
			  
			  // 현재 사용 할 API TYPE 에 대한 cuid cname 설정 . and re regi.
			  
			  String cuid;
			  // CUID and CNAME come from the JSON when present, otherwise from storage, with GUEST
			  // as the default.
			  if (jsonObj.has("CUID")) {
				  cuid = jsonObj.getString("CUID");
			  } else {
				  cuid = PushUtils.getStringFromStorage("CUID", context, "GUEST");
			  }
						 
			  String cname;
			  if (jsonObj.has("CNAME")) {
				  cname = jsonObj.getString("CNAME");
			  } else {
				  cname = PushUtils.getStringFromStorage("CNAME", context, "GUEST");
			  }
			  
			  // A refused guest stops here: unregistration has already been issued, but no new
			  // registration is sent.
			  if(!isCuidAllowed(context , cuid)) return;

			  // After a 500 ms delay on the main looper, registerServiceAndUserForChange runs
			  // against the config that was just reloaded.
			  new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
		            @Override
		            public void run() {
		            	registerServiceAndUserForChange(context, cuid, cname);
		            }
		        }, 500);
		  } catch (Exception ex) {
			  ex.printStackTrace();
		  }
		  
	  }
	  
	  /**
	   * Routes a receive acknowledgement by the request's pnsid. "GCM" goes to ACTION_GCM with
	   * .GCM_RECEIVE_CONFIRM, and any other value to ACTION_UPNS with .UPNS_RECEIVE_CONFIRM. The
	   * AckRequest is attached under receive_msg_info, and its pnsid must not be null.
	   */
	  public void pushMessageReceiveConfirm(final Context context, final AckRequest reqVo) {
		  
		  Intent intent;
		  
		  if(reqVo.getPnsid().equals("GCM")) {
			  intent = new Intent(context.getPackageName()+".ACTION_GCM");
			  intent.putExtra("BUNDLE", ".GCM_RECEIVE_CONFIRM");	  
		  }else {
			  intent = new Intent(context.getPackageName()+".ACTION_UPNS");
			  intent.putExtra("BUNDLE", ".UPNS_RECEIVE_CONFIRM");	  		  
		  }
		  			
		  intent.putExtra("receive_msg_info", reqVo);
		  PushUtils.sendBroadcast(context, intent);
		  
	  }
	  
	  /**
	   * Same routing as pushMessageReceiveConfirm, for read acknowledgements attached under
	   * read_msg_info.
	   */
	  public void pushMessageReadConfirm(final Context context, final AckRequest reqVo) {
		  
		  Intent intent;
		  
		  if(reqVo.getPnsid().equals("GCM")) {
			  intent = new Intent(context.getPackageName()+".ACTION_GCM");
			  intent.putExtra("BUNDLE", ".GCM_READ_CONFIRM");	  
		  }else {
			  intent = new Intent(context.getPackageName()+".ACTION_UPNS");
			  intent.putExtra("BUNDLE", ".UPNS_READ_CONFIRM");	  		  
		  }
		  			
		  intent.putExtra("read_msg_info", reqVo);
		  PushUtils.sendBroadcast(context, intent);
		  
	  }
	  
	  public String getPushCuid(final Context context) {
		  return PushUtils.getStringFromStorage("CUID", context);
	  }

	  /**
	   * Returns the token stored for the active channel: GCM_PSID when the push type is GCM,
	   * otherwise UPNS_PSID, UPNC included. pushConfig must already be loaded, because this method
	   * does not call initPushConfigInfo.
	   */
	  public String getPushPsid(final Context context) {
		  String psidFirstConsideration;
		  
		  if(pushConfig.getPushType().equals("GCM")) {
			  psidFirstConsideration = "GCM_PSID";
		  }else {
			  psidFirstConsideration = "UPNS_PSID";
		  }
		  
		  return PushUtils.getStringFromStorage(psidFirstConsideration, context);
	  }
	  
	  public String getPushJsonData(final Context context) {
		  return PushUtils.getStringFromStorage("JSON_DATA", context);
	  }

	  public String getCurrentCallback(final Context context) {
		  return PushUtils.getStringFromStorage("CALLBACK", context);
	  }



	  /**
	   * Builds a JSON snapshot of the stored user: CUID, CNAME, KEY_DUMY and the active PSID. An
	   * exception, for example from getPushPsid before config is loaded, is printed, and the
	   * fields added so far are returned.
	   */
	  public JSONObject getUserInfo(final Context context) {

		  JSONObject  jobj = new JSONObject();

		  try {

			  jobj.put("CLIENT_UID", PushUtils.getStringFromStorage("CUID", context));
			  jobj.put("CLIENT_NAME", PushUtils.getStringFromStorage("CNAME", context));
			  jobj.put("CLIENT_PHONENUMBER", PushUtils.getStringFromStorage("KEY_DUMY", context));
			  jobj.put("CLIENT_PSID", getPushPsid(context));

		  }catch(Exception ex){

			  ex.printStackTrace();

		  }

		  return jobj;

	  }

	  /**
	   * Clears the three user fields by storing empty strings rather than removing the keys.
	   */
	  public void removeUserInfo(final Context context){
		  PushUtils.setStringToStorage("CUID", "", context);
		  PushUtils.setStringToStorage("CNAME", "", context);
		  PushUtils.setStringToStorage("KEY_DUMY", "", context);
	  }


	  public void setUserInfo(final Context context , String cuid , String cname , String dummy){
		  PushUtils.setStringToStorage("CUID", cuid, context);
		  PushUtils.setStringToStorage("CNAME", cname, context);
		  PushUtils.setStringToStorage("KEY_DUMY", dummy, context);
	  }



	  /**
	   * Reports "SUCCESS" when JSON_DATA holds a non-empty string, otherwise "FAIL".
	   */
	  public String hasPushJsonData(final Context context) {
		  return TextUtils.isEmpty(PushUtils.getStringFromStorage("JSON_DATA", context)) ? "FAIL" : "SUCCESS";
		  
	  }
	  
	  public void setPushJsonData(final Context context, final String jsonData) {
		  PushUtils.setStringToStorage("JSON_DATA", jsonData, context);
	  }
	  
	  public void removePushJsonData(final Context context) {
		  PushUtils.setStringToStorage("JSON_DATA", "", context);
	  }
	  
	  public void setCurrentCallback(final Context context, final String callbackName) {
		  PushUtils.setStringToStorage("CALLBACK", callbackName, context);  
	  }

	  public void setKeepAliveInterval(final Context context, long interval) {
		  PushUtils.setKeepAliveTime(interval, context);
	  }

	  public void setMqttKeepAliveInterval(final Context context, long interval) {
		  PushUtils.setMqttKeepAliveTime(interval, context);
	  }
	  
	  
	  /**
	   * Sends a user registration to the UPNS receiver. Both branches use ACTION_UPNS and the
	   * stored UPNS_PSID and differ only in pnsid: UPNS for push type UPNS, UPNC for any other
	   * value. The isCuidAllowed call at the top also loads pushConfig if needed.
	   */
	  private void registUpnsUser(final Context context, final String cuid, final String cname) {

		  if(!isCuidAllowed(context , cuid)) return;
		  
		  PushRequest  pushReq = new PushRequest();
			  
			  pushReq.setAppId(PushUtils.getAppId(context));
			  pushReq.setDeviceId(PushUtils.getDeviceId(context));
			  pushReq.setCuid(cuid);
			  pushReq.setCname(cname);
			  pushReq.setReceivertServerUrl(pushConfig.getReceiverServerUrl());
			  pushReq.setUpnsServerUrl(pushConfig.getUpnsServerUrl());
			  pushReq.setUpnsRestartInterval(pushConfig.getUpnsRestartInterval());
			  Intent intent;
					
			  if(pushConfig.getPushType().equals("UPNS")) {							
				
				pushReq.setPnsid("UPNS");
				pushReq.setPsid(PushUtils.getStringFromStorage("UPNS_PSID", context));  				

				intent = new Intent(context.getPackageName()+".ACTION_UPNS");				
	  		  
	  		} else {

	  			pushReq.setPnsid("UPNC");
		  		pushReq.setPsid(PushUtils.getStringFromStorage("UPNS_PSID", context));
				intent = new Intent(context.getPackageName()+".ACTION_UPNS");	  			  	
	  		}
			  
			intent.putExtra("BUNDLE", ".UPNS_REG_USER");
	  		intent.putExtra("regist_push_info", pushReq);
	  		  
	  		PushUtils.sendBroadcast(context, intent);	 
	 }
	  
	 /**
	  * GCM counterpart: pnsid GCM with the stored GCM_PSID, sent to ACTION_GCM with .GCM_REG_USER.
	  */
	 private void registGcmUser(final Context context, final String cuid, final String cname) {

		 if(!isCuidAllowed(context , cuid)) return;
		
		 PushRequest  pushReq = new PushRequest();
		 
		 pushReq.setAppId(PushUtils.getAppId(context));
		 pushReq.setDeviceId(PushUtils.getDeviceId(context));
		 pushReq.setCuid(cuid);
		 pushReq.setCname(cname);
		 pushReq.setReceivertServerUrl(pushConfig.getReceiverServerUrl());
		 pushReq.setUpnsServerUrl(pushConfig.getUpnsServerUrl());
		 pushReq.setUpnsRestartInterval(pushConfig.getUpnsRestartInterval());
		 pushReq.setPnsid("GCM");
		 pushReq.setPsid(PushUtils.getStringFromStorage("GCM_PSID", context));
			 
		 Intent intent = new Intent(context.getPackageName()+".ACTION_GCM");
	  		
		 
	  	intent.putExtra("BUNDLE", ".GCM_REG_USER");            		
		intent.putExtra("regist_push_info", pushReq);
	
	  	PushUtils.sendBroadcast(context, intent);			
		 
	 }

	 /**
	  * Uses the stored CUID and CNAME, or GUEST when none is stored; with allow-guest off, that
	  * default is refused by isCuidAllowed.
	  */
	 public void registPushUser(final Context context){

		 registPushUser(context ,
				 PushUtils.getStringFromStorage("CUID", context, "GUEST"),
				 PushUtils.getStringFromStorage("CNAME", context, "GUEST"));

	 }
	  
	 /**
	  * Routes by property push type. MULTI fetches an FCM token and sends one combined UPNS
	  * service-and-user registration, throttled by lastRegisterUserTime. ALL registers the user
	  * with GCM only under policy user, then with UPNS. For a single type, any push type other
	  * than UPNS registers with GCM and returns, while UPNS registers with UPNS.
	  */
	 public void registPushUser(final Context context, String cuid, String cname) {

		 if(!isCuidAllowed(context , cuid)) return;

		 if(pushConfig.getPropertyPushType().equals("MULTI")) {
			 PushUtils.getFcmToken(context, new TokenCallback() {
				 @Override
				 public void onCompleted(String regId) {
					 registerUpnsServiceAndUser(context , cuid, cname , regId);
				 }
			 });

		 }else {
			 if(pushConfig.getPropertyPushType().equals("ALL")) {
				 if(pushConfig.getServerPolicy().equals("user")) {
					 registGcmUser(context, cuid, cname);
				 }
			 }else {
				 if(!pushConfig.getPushType().equals("UPNS")) {
					 registGcmUser(context, cuid, cname);
					 return;
				 }
			 }
			 registUpnsUser(context, cuid, cname);
		 }

	 }
	 
	 
	  /**
	   * Unregister counterpart of registUpnsUser: same request fields and pnsid choice, with
	   * BUNDLE .UPNS_UNREG_USER.
	   */
	  private void unregistUpnsUser(final Context context, final String cuid, final String cname) {

		  if(!isCuidAllowed(context , cuid)) return;
		  
		  PushRequest  pushReq = new PushRequest();
		  
		  pushReq.setAppId(PushUtils.getAppId(context));
		  pushReq.setDeviceId(PushUtils.getDeviceId(context));
		  pushReq.setCuid(cuid);
		  pushReq.setCname(cname);
		  pushReq.setReceivertServerUrl(pushConfig.getReceiverServerUrl());
		  pushReq.setUpnsServerUrl(pushConfig.getUpnsServerUrl());
		  pushReq.setUpnsRestartInterval(pushConfig.getUpnsRestartInterval());
		  
		  Intent intent;
		  	  
		  if(pushConfig.getPushType().equals("UPNS")) {

			  pushReq.setPnsid("UPNS");
			  pushReq.setPsid(PushUtils.getStringFromStorage("UPNS_PSID", context));
			  intent = new Intent(context.getPackageName()+".ACTION_UPNS");
	  		  
	  		} else {
	  			
		  		pushReq.setPnsid("UPNC");
		  		pushReq.setPsid(PushUtils.getStringFromStorage("UPNS_PSID", context));
		  		intent = new Intent(context.getPackageName()+".ACTION_UPNS");	  			
	  			  	
	  		}
			  	  
		  	intent.putExtra("BUNDLE", ".UPNS_UNREG_USER");
	  		intent.putExtra("regist_push_info", pushReq);
	  		  
	  		PushUtils.sendBroadcast(context, intent);
		  
	  }
	  
	  /**
	   * GCM user unregister, sent to ACTION_GCM with .GCM_UNREG_USER and the stored GCM_PSID.
	   */
	  private void unregistGcmUser(final Context context, final String cuid, final String cname) {

		  if(!isCuidAllowed(context , cuid)) return;

		  PushRequest  pushReq = new PushRequest();
		  
		  pushReq.setAppId(PushUtils.getAppId(context));
		  pushReq.setDeviceId(PushUtils.getDeviceId(context));
		  if(pushConfig.getServerPolicy().equals("user")) {
			  pushReq.setCuid(cuid);
		  }else {
			  pushReq.setCuid("GUEST");
			  PushLog.w("UnRegister GCM [ GUEST ]");
		  }
		  
		  pushReq.setCuid(cuid);
		  pushReq.setCname(cname);
		  pushReq.setReceivertServerUrl(pushConfig.getReceiverServerUrl());
		  pushReq.setUpnsServerUrl(pushConfig.getUpnsServerUrl());
		  pushReq.setUpnsRestartInterval(pushConfig.getUpnsRestartInterval());
		  pushReq.setPnsid("GCM");
		  pushReq.setPsid(PushUtils.getStringFromStorage("GCM_PSID", context));
		  	  
	      Intent intent;	    	
		    
	  	  intent = new Intent(context.getPackageName()+".ACTION_GCM");	    	
	  	  intent.putExtra("BUNDLE", ".GCM_UNREG_USER");	  		
	  	  intent.putExtra("regist_push_info", pushReq);
	  	  
		  PushUtils.sendBroadcast(context, intent);
				
	 }

	  public void unregistPushUser(final Context context){

		  unregistPushUser(context ,
				  PushUtils.getStringFromStorage("CUID", context, "GUEST"),
				  PushUtils.getStringFromStorage("CNAME", context, "GUEST"));
	  }

	  /**
	   * MULTI unregisters from UPNS only. ALL unregisters from GCM under policy user and then from
	   * UPNS. A single type other than UPNS unregisters from GCM and returns.
	   */
	  public void unregistPushUser(final Context context, String cuid, String cname) {

		  if(!isCuidAllowed(context , cuid)) return;

		  if(!pushConfig.getPropertyPushType().equals("MULTI")) {
			  
				 if(pushConfig.getPropertyPushType().equals("ALL")) {
					 
					 if(pushConfig.getServerPolicy().equals("user")) {
						 unregistGcmUser(context, cuid, cname);
					 }
					 
				 }else {					 
					 
				 	if(!pushConfig.getPushType().equals("UPNS")) {
					 
						 unregistGcmUser(context, cuid, cname);
						 return;
				 	}					 
				 }

				 unregistUpnsUser(context , cuid , cname);
			  
		  }else {
			  unregistUpnsUser(context, cuid, cname);
		  }		
	  }
	  
	  /**
	   * Group registration goes to the UPNS receiver for UPNS and UPNC and to the GCM receiver
	   * otherwise. groupInfo is passed unparsed in the group_info extra.
	   */
	  public void registerUserGroup(Context context, String groupInfo) {  

		  if(pushConfig == null)initPushConfigInfo(context);
		  
		  Intent intent;
		  
		  if(pushConfig.getPushType().equals("UPNS") || pushConfig.getPushType().equals("UPNC"))
		  {
			  intent = new Intent(context.getPackageName()+".ACTION_UPNS");	  	
			  intent.putExtra("BUNDLE", ".UPNS_REG_GROUP");
		  }else
		  {
			  intent = new Intent(context.getPackageName()+".ACTION_GCM");	    	  	  			  		
			  intent.putExtra("BUNDLE", ".GCM_REG_GROUP");  	 
		  }
	  	  intent.putExtra("group_info", groupInfo);		  	  		  	  
		  PushUtils.sendBroadcast(context, intent);   	
	 }
	  
	  /**
	   * Same routing as registerUserGroup, for group removal.
	   */
	  public void unregisterUserGroup(Context context, String groupInfo) {  

		  if(pushConfig == null)initPushConfigInfo(context);
		  
		  Intent intent;
		  
		  if(pushConfig.getPushType().equals("UPNC") || pushConfig.getPushType().equals("UPNS"))
		  {
			  intent = new Intent(context.getPackageName()+".ACTION_UPNS");	  	
			  intent.putExtra("BUNDLE", ".UPNS_UNREG_GROUP");
		  }else
		  {
			  intent = new Intent(context.getPackageName()+".ACTION_GCM");	    	  	  			  		
			  intent.putExtra("BUNDLE", ".GCM_UNREG_GROUP");  	 
		  }
	  	  intent.putExtra("group_info", groupInfo);		  	  		  	 		  
		  PushUtils.sendBroadcast(context, intent);    	  	 	 	  		  			  
	  }
	  
	  
	  /**
	   * Same routing as unregisterPushService. MULTI sends only the UPNS alive signal, ALL sends
	   * both, and a single non-UPNS type sends only the GCM one.
	   */
	  public void reqAppAlive(final Context context) {
		  
		if(pushConfig == null) initPushConfigInfo(context);
		
		if(!pushConfig.getPropertyPushType().equals("MULTI")) {
			if(pushConfig.getPropertyPushType().equals("ALL")) {
				reqAppAliveGcm(context);
			}else {				 	 
				if(!pushConfig.getPushType().equals("UPNS")) {					
					reqAppAliveGcm(context);
					return;
				}
			}
		}
		reqAppAliveUpns(context);
		return;
	  }
	  
	  /**
	   * Asks the receivers whether the service is registered. ALL asks both, a single GCM type
	   * asks GCM only, and UPNS, UPNC and MULTI ask UPNS.
	   */
	  public void getResigterService(final Context context) {
		  
		  if(pushConfig == null) initPushConfigInfo(context);
		  
		  if(!pushConfig.getPropertyPushType().equals("MULTI")) {
				 
				 if(pushConfig.getPropertyPushType().equals("ALL")) {
					 
					 broadcastUpnsRegisterService(context);
					 broadcastGcmRegisterService(context);
					 return;
					 
				 }else {					 
					 
				 	if(pushConfig.getPushType().equals("GCM")) {
					 
				 		broadcastGcmRegisterService(context);
						return;
				 	}					 
				 }
			 }    		
				 
			 broadcastUpnsRegisterService(context);
	  }

	  /**
	   * Same routing as getResigterService, for the registered-user query.
	   */
	  public void getResigtered(final Context context) {
		  if(pushConfig == null) initPushConfigInfo(context);
		  
		  if(!pushConfig.getPropertyPushType().equals("MULTI")) {
			  if(pushConfig.getPropertyPushType().equals("ALL")) {
				  
				  // service and gcm
				  broadcastUpnsRegistered(context);
				  broadcastGcmRegistered(context);
				  return;
			  }else {
				  if(pushConfig.getPushType().equals("GCM")) {
					  
					  broadcastGcmRegistered(context);
					  return;
				  }
			  }
		  }
		  broadcastUpnsRegistered(context);
		  
	  }
	  
	  
	  /**
	   * Query for UPNS service registration, sent to the agent package when the UPNS service type
	   * is agent. pnsid is UPNC when data encryption is on, and a refused guest CUID sends
	   * nothing.
	   */
	  private void broadcastUpnsRegisterService(final Context context) {
	
			PushRequest pushReq = new PushRequest();
			
			pushReq.setAppId(PushUtils.getAppId(context));
			String pnsId = pushConfig.getPushType();							
			
			if(!pushConfig.getPushType().equals("GCM") && pushConfig.getIsDataEnc() )
				pnsId = "UPNC";
			
			pushReq.setPnsid(pnsId);			
			pushReq.setPsid(PushUtils.getStringFromStorage("UPNS_PSID", context));
			pushReq.setCuid(PushUtils.getStringFromStorage("CUID", context));
			pushReq.setDeviceId(PushUtils.getDeviceId(context));
			pushReq.setCname(PushUtils.getStringFromStorage("CNAME", context));
			pushReq.setReceivertServerUrl(pushConfig.getReceiverServerUrl());
			
			if(!isCuidAllowed(context , pushReq.getCuid())) return;
			
			String targetPkg = getUpnsTargetPackage(context);
			
			Intent intent = new Intent(targetPkg + ".ACTION_UPNS");
	
			intent.putExtra("BUNDLE", ".UPNS_IS_REGISTERED_SERVICE");
			intent.putExtra("upns_checkon_info", pushReq);
			
			DebugLog.d("PushHandler", "[getUpnsRegisterService] getRegister upns service sendBroadcast!!");
					
			PushUtils.sendBroadcast(context, intent);
		} 
	 
	 /**
	  * GCM version of the registration query. The CUID comes from PushUtils.getCUID with an empty
	  * default, and the target package follows the same agent rule as for UPNS.
	  */
	 private void broadcastGcmRegisterService(final Context context) {
	
			PushRequest pushReq = new PushRequest();
			
			pushReq.setAppId(PushUtils.getAppId(context));
			pushReq.setPnsid("GCM"); 	
			pushReq.setPsid(PushUtils.getStringFromStorage("GCM_PSID", context));
			pushReq.setCuid(PushUtils.getCUID(context, "", "GCM"));
			pushReq.setDeviceId(PushUtils.getDeviceId(context));
			pushReq.setCname(PushUtils.getStringFromStorage("CNAME", context));
			pushReq.setReceivertServerUrl(pushConfig.getReceiverServerUrl());
			
			if(!isCuidAllowed(context , pushReq.getCuid())) return;
			
			String targetPkg = getUpnsTargetPackage(context);
			
			Intent intent = new Intent(targetPkg + ".ACTION_GCM");
	
			intent.putExtra("BUNDLE", ".GCM_IS_REGISTERED_SERVICE");
			intent.putExtra("upns_checkon_info", pushReq);
			
			DebugLog.d("PushHandler", "[getGCMRegisterService] getRegister gcm service sendBroadcast!!");
					
			PushUtils.sendBroadcast(context, intent);
		} 
	 
	 /**
	  * Registered-user query for UPNS. Unlike the service query, it goes to this app's own
	  * package, never to an agent.
	  */
	 private void broadcastUpnsRegistered(final Context context) {
			PushRequest pushReq = new PushRequest();
			pushReq.setAppId(PushUtils.getAppId(context));   	
			String pushType = pushConfig.getPushType();	
			if(!pushConfig.getPushType().equals("GCM") && pushConfig.getIsDataEnc() )
				pushType = "UPNC";
			pushReq.setPnsid(pushType); 
			pushReq.setPsid(PushUtils.getStringFromStorage("UPNS_PSID", context));
			pushReq.setCuid(PushUtils.getStringFromStorage("CUID", context));
			pushReq.setDeviceId(PushUtils.getDeviceId(context));
			pushReq.setCname(PushUtils.getStringFromStorage("CNAME", context));
			pushReq.setReceivertServerUrl(pushConfig.getReceiverServerUrl());
			
			if(!isCuidAllowed(context , pushReq.getCuid())) return;
			
			Intent intent = new Intent(context.getPackageName() + ".ACTION_UPNS");
			intent.putExtra("BUNDLE", ".UPNS_GET_REGISTERED");
			intent.putExtra("regist_push_info", pushReq);
			DebugLog.d("PushHandler", "[getUpnsRegister] getRegistered upns sendBroadcast!!");
			PushUtils.sendBroadcast(context, intent);
	 } 
	
	/**
	 * GCM registered-user query; here the CUID default passed to getCUID is GUEST, not empty as in
	 * broadcastGcmRegisterService.
	 */
	private void broadcastGcmRegistered(final Context context) {
	
		PushRequest pushReq = new PushRequest();
		pushReq.setAppId(PushUtils.getAppId(context));   	
		pushReq.setPnsid("GCM"); 
		pushReq.setPsid(PushUtils.getStringFromStorage("GCM_PSID", context));
		pushReq.setCuid(PushUtils.getCUID(context, "GUEST", "GCM"));  
		pushReq.setDeviceId(PushUtils.getDeviceId(context));
		pushReq.setCname(PushUtils.getStringFromStorage("CNAME", context));
		pushReq.setReceivertServerUrl(pushConfig.getReceiverServerUrl());
		
		if(!isCuidAllowed(context , pushReq.getCuid())) return;
		
		Intent intent = new Intent(context.getPackageName() + ".ACTION_GCM");
		intent.putExtra("BUNDLE", ".GCM_GET_REGISTERED");
		intent.putExtra("regist_push_info", pushReq);
		
		DebugLog.d("PushHandler", "[getGCMRegisterService] getRegistered gcm sendBroadcast!!");
		
		PushUtils.sendBroadcast(context, intent);
	} 
	 
	 /**
	  * Sends the GCM alive signal only when GCM registration is recorded as done and
	  * PushUtils.getIsAppAliveUpdateTime allows an update for GCM_APPALIVE_UPDATE; otherwise it
	  * only logs an error.
	  */
	 private void reqAppAliveGcm(final Context context) {
		 
		 if(!PushUtils.isDoneRegisterService(context, "GCM")) {
			 PushLog.e("[reqAppAliveGCM] unregister service");
			 return;
		 }
		 
		 if(PushUtils.getIsAppAliveUpdateTime(context, "GCM_APPALIVE_UPDATE"))
		 {
			 Intent intent = new Intent(context.getPackageName()+".ACTION_GCM");
		     intent.putExtra("BUNDLE", ".GCM_APPALIVE");
		     JSONObject result = new JSONObject();
				
		     try {
				result.put("PNSID","GCM");
			 } catch (JSONException e) {
				e.printStackTrace();
			 }			
		     
		     intent.putExtra("app_alive_info", result.toString());
		     PushUtils.sendBroadcast(context, intent);
		 }
		 else
		 {
			 PushLog.e("[reqAppAliveGCM] not yet app alive update");

		 }
	 }
     
	 /**
	  * UPNS alive signal, gated only on recorded UPNS registration, with no update-time check.
	  */
	 private void reqAppAliveUpns(final Context context) {
		 
		 if(!PushUtils.isDoneRegisterService(context, "UPNS")) {
			 
			 PushLog.e("[reqAppAliveUPNS]unregister service");			 
			 return;
		 }
			 
		 Intent intent = new Intent(context.getPackageName()+".ACTION_UPNS");
	     intent.putExtra("BUNDLE", ".UPNS_APPALIVE");
	     JSONObject result = new JSONObject();
			
	     try {
			result.put("PNSID","UPNS");
		 } catch (JSONException e) {
			e.printStackTrace();
		 }			
	     
	     intent.putExtra("app_alive_info", result.toString());
	     PushUtils.sendBroadcast(context, intent);
	}
	 
	  /**
	   * Starts the UPNS service by broadcast, but only for non-GCM types and only once
	   * UPNS_SERVER_URL has been stored. The whole config object travels in push_config_info.
	   */
	  public void startPushService(final Context context){

		  if(pushConfig == null) initPushConfigInfo(context);

		  if (!pushConfig.getPushType().equals("GCM")) {

			  String getServerUrl = PushUtils.getStringFromStorage("UPNS_SERVER_URL", context, null);

			  if (getServerUrl == null) return;

			  Intent intent = new Intent(context.getPackageName() + ".START_PUSHSERVICE");

			  intent.putExtra("push_config_info", pushConfig);

			  PushUtils.sendBroadcast(context, intent);
		  }
	  }
	  
	  /**
	   * Acts only when PushUtils.isServiceRunning returns false. In agent mode it stops the
	   * agent's service through the agent package's START_PUSHSERVICE action; otherwise it calls
	   * stopPushService.
	   */
	  public void stopPushAgent( final Context context){
		  if(!PushUtils.isServiceRunning(context)){
			   if(getPushConfigInfo(context).getUpnsServiceType().equals("agent"))
			   {
				   String agentPkgName = getPushConfigInfo(context).getAgentPackageName();	
				   
				   String action = agentPkgName + ".START_PUSHSERVICE";
				   context.stopService(new Intent(action));
				   
			   }else{ 			  	   
				   stopPushService(context);
			   }
		   }	  	   
	  }	  
	  
 	/**
 	 * Sends STOP_PUSHSERVICE for every push type except GCM and FCM.
 	 */
 	public void stopPushService(final Context context) {

	 	if(pushConfig == null) initPushConfigInfo(context);
		PushLog.i("stop service");
 		if(!pushConfig.getPushType().equals("GCM") && !pushConfig.getPushType().equals("FCM")) {

 			PushUtils.sendBroadcast(context, new Intent(context.getPackageName() + ".STOP_PUSHSERVICE"));
 		}	 		

	}
 	
    /**
     * Sends STOP_PUSHSERVICE only when the push type is GCM or FCM; any exception is ignored.
     */
    public void stopUPNSService(final Context context) {

    	if(pushConfig == null) initPushConfigInfo(context);
    	PushLog.i("stop upns service");

    	try{
    	if(pushConfig.getPushType().equals("GCM") || pushConfig.getPushType().equals("FCM")) {
    		PushUtils.sendBroadcast(context, new Intent(context.getPackageName()+".STOP_PUSHSERVICE"));
    	}
    	}catch (Exception e){}
    }
	  
	  /**
	   * Lazy accessor. It can still return null after a failed first init, because isPushInit is
	   * then set and blocks another parse until removePushConfigInfo or changePushService clears
	   * it.
	   */
	  public PushConfigInfo getPushConfigInfo(final Context context)
			  {
		  if(pushConfig == null) initPushConfigInfo(context);
		  return pushConfig;
			  }
	  
	  /**
	   * Service-only registration, routed by type. MULTI fetches an FCM token and passes it to the
	   * UPNS registration, and ALL registers both GCM and UPNS, the latter without a token. Both
	   * are skipped while within REGISTER_DELAY of the last run. A single type accepted by
	   * PushUtils.isUpns registers with UPNS; other types register with GCM after setting
	   * sGcmRegType to REG_SERVICE_ONLY.
	   */
	  public void privateRegisterPushService(final Context context){
		  long now;
		  if(pushConfig == null) initPushConfigInfo(context);

		  if(pushConfig.getPropertyPushType().equals("MULTI")) {

			  now = System.currentTimeMillis();

			  if(now - lastPrivateRegisterTime <= PushConstants.REGISTER_DELAY) {
				  PushLog.v("not yet time to regServiceAndUser.");
				  return;
			  }

			  lastPrivateRegisterTime = now;


			  PushUtils.getFcmToken(context, new TokenCallback() {
				  @Override
				  public void onCompleted(String regId) {
					  registerUpnsService(context ,regId);
				  }
			  });
		  }else if(pushConfig.getPropertyPushType().equals("ALL")) {

			  now = System.currentTimeMillis();

			  if(now - lastPrivateRegisterTime <= PushConstants.REGISTER_DELAY) {
				  PushLog.v("not yet time to regServiceAndUser.");
				  return;
			  }

			  lastPrivateRegisterTime = now;

			  registerGcmService(context);
			  registerUpnsService(context ,null);

		  }else if(PushUtils.isUpns(pushConfig.getPushType())){
			  registerUpnsService(context,null);

			  now = System.currentTimeMillis();

			  if(now - lastPrivateRegisterTime <= PushConstants.REGISTER_DELAY) {
				  PushLog.v("not yet time to regServiceAndUser.");
				  return;
			  }

			  lastPrivateRegisterTime = now;

		  }else{
			  sGcmRegType = REG_SERVICE_ONLY;
			  registerGcmService(context);
		  }

	  }
	  
	  /**
	   * On API 33 and above, with PERMISSION_PASS true, the notification permission is requested
	   * first. onPermissionGranted and onPermissionDenied both call privateRegisterPushService, so
	   * registration runs either way. Below API 33, or with PERMISSION_PASS false, registration
	   * runs directly.
	   */
	  public void registerPushService(final Context context){

		  u3.c_2 permissionListener = new u3.c_2() {
			  @Override
			  public void onPermissionGranted() {
				  privateRegisterPushService(context);
			  }

			  @Override
			  public void onPermissionDenied(List<String> deniedPermissions) {
				  privateRegisterPushService(context);
			  }
		  };

		  boolean permissionPass = PushUtils.getUserBooleanFromStorage("PERMISSION_PASS" , context , true);

		  if (Build.VERSION.SDK_INT >= 33 && permissionPass) {
			  requestNotificationPermission(context, permissionListener);
		  }else{
			  privateRegisterPushService(context);
		  }

	  }

	/**
	 * The dialog texts are looked up with context.getString from PushResourceIds, so those string
	 * resources must exist in the app.
	 */
	private void requestNotificationPermission(Context context , u3.c_2 permissionListener ) {
		u3.a_2.create().setPermissionListener(permissionListener)
				.setPermissions("android.permission.POST_NOTIFICATIONS")
				.setDeniedTitle(context.getString(
						PushResourceIds.mcore_push_notice_title))
				.setDeniedMessage(context.getString(
						PushResourceIds.mcore_push_notice_contents))
				.setGotoSettingButtonText(context.getString(
						PushResourceIds.mcore_push_notice_button))
				.check();

	}
	  
	  /**
	   * Service-and-user registration, routed by type after the guest gate. MULTI fetches an FCM
	   * token and sends one combined UPNS request. ALL registers GCM with the real user under
	   * policy user, or as GUEST otherwise, then registers UPNS. A single type that
	   * PushUtils.isUpns rejects registers with GCM in mode REG_SERVICE_AND_USER and returns;
	   * other single types register with UPNS.
	   */
	  public void privateRegisterServiceAndUser(final Context context, final String cuid, final String cname){
		  
		  if(pushConfig == null) initPushConfigInfo(context);
		  
		  if(!isCuidAllowed(context , cuid)) return;
		  
		  if(pushConfig.getPropertyPushType().equals("MULTI")) {

			  PushUtils.getFcmToken(context, new TokenCallback() {
				  @Override
				  public void onCompleted(String regId) {
					  registerUpnsServiceAndUser(context , cuid , cname , regId);
				  }
			  });

		  }else {
			  if(pushConfig.getPropertyPushType().equals("ALL")) {

				  if(pushConfig.getServerPolicy().equals("user")) {
					  registerGcmServiceAndUser(context, cuid, cname);
				  }else{
					  registerGcmServiceAndUser(context, "GUEST", "GUEST");
				  }

			  }else {

				  if(!PushUtils.isUpns(pushConfig.getPushType())) {
					  sGcmRegType = REG_SERVICE_AND_USER;
					  registerGcmServiceAndUser(context, cuid, cname);
					  return;
				  }
			  }
			  registerUpnsServiceAndUser(context, cuid, cname , null);
		  }

	  }
	  
	  /**
	   * Same permission wrapper as registerPushService; both permission outcomes continue with
	   * privateRegisterServiceAndUser.
	   */
	  public void registerServiceAndUser(final Context context, final String cuid, final String cname){

		  u3.c_2 permissionListener = new u3.c_2() {
			  @Override
			  public void onPermissionGranted() {
				  privateRegisterServiceAndUser(context , cuid , cname);
			  }

			  @Override
			  public void onPermissionDenied(List<String> deniedPermissions) {
				  privateRegisterServiceAndUser(context , cuid , cname);
			  }
		  };

		  boolean permissionPass = PushUtils.getUserBooleanFromStorage("PERMISSION_PASS" , context , true);

		  if (Build.VERSION.SDK_INT >= 33 && permissionPass) {

			  requestNotificationPermission(context, permissionListener);
		  }else{
			  privateRegisterServiceAndUser(context , cuid , cname);
		  }
	  }

	  /**
	   * Called from changePushService after the config reload, so it does not load config itself.
	   * Unlike privateRegisterServiceAndUser, ALL registers GCM with the given user whatever the
	   * policy, and the UPNS request is not throttled.
	   */
	  public void registerServiceAndUserForChange(final Context context, final String cuid, final String cname){
		  
		  if(!isCuidAllowed(context , cuid)) return;
		  
		  if(pushConfig.getPropertyPushType().equals("MULTI")) {
				  
			  PushUtils.getFcmToken(context, new TokenCallback() {
					 @Override
					 public void onCompleted(String regId) {					
						 registerUpnsServiceAndUserForChange(context , cuid , cname , regId);
					 }
			  });	  

		  }else {
 			 if(pushConfig.getPropertyPushType().equals("ALL")) {
				 
				 registerGcmServiceAndUserForChange(context, cuid, cname);				  
				 			 
			 }else {					 
					 
				 if(!PushUtils.isUpns(pushConfig.getPushType())) {
					
					 sGcmRegType = REG_SERVICE_AND_USER;
					 registerGcmServiceAndUserForChange(context, cuid, cname);
						 return;
				 }					 
			 }
			 
			 registerUpnsServiceAndUserForChange(context, cuid, cname , null);
		  }
	  }
	  
		/**
		 * Service-only GCM registration. In a thread-pool task it checks the network, fetches the
		 * FCM token and broadcasts .GCM_REG_PUSHSERVICE with the token as psid. An empty token is
		 * reported through sendErrorLog when log sending is on, but the broadcast is still sent
		 * with it. An exception before the callback shows the token-failure notice.
		 */
		private void registerGcmService(final Context context) {
			
			if(pushConfig == null) initPushConfigInfo(context);

			new AsyncTask<Void, Void, String>() {
				
				@Override
				protected String doInBackground(Void... arg0) {
					
					doWork();
				
					return null;
				}
				
				
				// 작업이 끝났을때.
				protected void saveMessage(final String regid) {
					
					// Builds the service-only request: the token as psid, pnsid GCM and the server
					// policy, with no CUID.
					PushRequest pushReq = new PushRequest();
					
					pushReq.setAppId(PushUtils.getAppId(context));
					pushReq.setDeviceId(PushUtils.getDeviceId(context));
					pushReq.setPsid(regid);
					pushReq.setPnsid("GCM");
					pushReq.setReceivertServerUrl(pushConfig.getReceiverServerUrl());
					pushReq.setUpnsServerUrl(pushConfig.getUpnsServerUrl());
					pushReq.setUpnsRestartInterval(pushConfig.getUpnsRestartInterval());
					pushReq.setServerPolicy(pushConfig.getServerPolicy());
		    		
		    		Intent intent = new Intent(context.getPackageName() + ".ACTION_GCM");
		    		
		    		intent.putExtra("BUNDLE", ".GCM_REG_PUSHSERVICE");
		    		intent.putExtra("regist_push_info", pushReq);
		    		
		    		PushUtils.sendBroadcast(context, intent);
					
				}
				
				protected void doWork() {
					
					try {

						if(!PushUtils.checkNetwork(context)){
							PushLog.e("Network is Not Support");
							return;
						}

						if(pushConfig == null) initPushConfigInfo(context);

						PushUtils.getFcmToken(context , new TokenCallback() {
							@Override
							public void onCompleted(String regid) {

								if(TextUtils.isEmpty(regid)){
									if(PushUtils.mIsSendLog){
										PushHttpClient.getInstance(context).sendErrorLog(PushLog.getLog("gcm token is null"));
									}
								}

								DebugLog.d("PushHandler", "registerGcmService regId:: "+regid);
								saveMessage(regid);
								return; // We now have the gcm.
							}
						});


					} catch (Exception err) {
						err.printStackTrace();
						if(PushUtils.mIsSendLog){
							PushHttpClient.getInstance(context).sendErrorLog(PushLog.getTraceLog(err));
						}
						PushUtils.showFailAcquireToken(context);
					}
				}
			}.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
		}
	  
	  /**
	   * Service-only UPNS registration. In inapp mode it first starts the local push service when
	   * that is not running and a server URL is known. The request carries the optional FCM token,
	   * the stored UPNS_PSID and the stored user, with pnsid UPNC when data encryption is on. It
	   * is sent to the agent package in agent mode.
	   */
	  private void registerUpnsService(final Context context, String regId) {
		  
		  if (getPushConfigInfo(context).getUpnsServiceType().equals("inapp")) {
			  if(!PushUtils.isServiceRunning(context)){

				  if(PushUtils.getStringFromStorage("UPNS_SERVER_URL", context, null) != null) {
					  startPushService(context);
				  }
				  DebugLog.d("PushHandler", "registerUpnsService start pushservice!!");
			  }
		  }

		  PushRequest  pushReq = new PushRequest();
		  pushReq.setFcmToken(regId);
		  pushReq.setAppId(PushUtils.getAppId(context));
		  pushReq.setDeviceId(PushUtils.getDeviceId(context));
		  pushReq.setPsid(PushUtils.getStringFromStorage("UPNS_PSID", context));
		  
		  String pushType = pushConfig.getPushType();	
		  
		  if(!pushConfig.getPushType().equals("GCM") && pushConfig.getIsDataEnc() )
				pushType = "UPNC";
		  
		  pushReq.setPnsid(pushType);
		  pushReq.setCuid(PushUtils.getStringFromStorage("CUID", context, "GUEST"));
		  pushReq.setCname(PushUtils.getStringFromStorage("CNAME", context, "GUEST"));
		  pushReq.setReceivertServerUrl(pushConfig.getReceiverServerUrl());
		  pushReq.setUpnsServerUrl(pushConfig.getUpnsServerUrl());
		  pushReq.setUpnsRestartInterval(pushConfig.getUpnsRestartInterval());
		  pushReq.setServerPolicy(pushConfig.getServerPolicy());

		  if(!isCuidAllowed(context , pushReq.getCuid())) return;

		  pushReq.setVersion(pushConfig.getVersion());
		  
		  // For device-type stb, CNAME is replaced by PushUtils.getStdId, or by the stored STB_ID
		  // when that is empty; if both are empty, the stored CNAME stays.
		  if(pushConfig.getDeviceType().equals("stb")) {
			  
			  String stbId = PushUtils.getStdId();
			  
			  if(TextUtils.isEmpty(stbId))
				  stbId = PushUtils.getStringFromStorage("STB_ID", context);			  
			  
			  if(!TextUtils.isEmpty(stbId))
				  pushReq.setCname(stbId);
		  }
		  
		  String targetPkg = getUpnsTargetPackage(context);
		  
		  Intent intent = new Intent(targetPkg + ".ACTION_UPNS");        		  
		  intent.putExtra("BUNDLE", ".UPNS_REG_PUSHSERVICE");	
		  intent.putExtra("regist_push_info", pushReq);
		  				
		  DebugLog.d("PushHandler", "registerUpnsService sendBroadcast!!");
		  
		  PushUtils.sendBroadcast(context, intent);	 
		  
	  }
	
		/**
		 * Loads config, then hands the work to RegisterTask on the thread pool, together with this
		 * handler and the user values.
		 */
		public void registerGcmServiceAndUser(final Context context, final String cuid, final String cname) {
			
			if(pushConfig == null) initPushConfigInfo(context);

			RegisterTask registerTask = new RegisterTask(this, context, cuid, cname);
			registerTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);

		}

		/**
		 * Change-flow counterpart that uses RegisterChangeTask and relies on the config already
		 * loaded by changePushService.
		 */
		private void registerGcmServiceAndUserForChange(final Context context, final String cuid, final String cname) {

			RegisterChangeTask registerChangeTask = new RegisterChangeTask(this, context, cuid, cname);
			registerChangeTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);

		}
	  
		/**
		 * Combined UPNS service-and-user registration. After the guest gate it is throttled by
		 * lastRegisterUserTime and may start the in-app push service. It stores CNAME and sends
		 * .UPNS_REG_SERVICE_AND_USER to this app or to the agent package, with pnsid UPNC when
		 * data encryption is on.
		 */
		private void registerUpnsServiceAndUser(final Context context, final String cuid, final String cname, final String regId) {
		  
		  if(!isCuidAllowed(context , cuid)) return;
		  
		  long now = System.currentTimeMillis();

		  if(now - lastRegisterUserTime <= PushConstants.REGISTER_DELAY) {
			  PushLog.v("not yet time to regServiceAndUser.");
			  return;
		  }

		  lastRegisterUserTime = now;
		  
		  if(getPushConfigInfo(context).getUpnsServiceType().equals("inapp")) {
			  if(!PushUtils.isServiceRunning(context)){

				  if(PushUtils.getStringFromStorage("UPNS_SERVER_URL", context, null) != null) {
					  startPushService(context);
				  }
				  DebugLog.d("PushHandler", "[registerUpnsServiceAndUser] start pushservice!!");
			  }
		  }

		  PushUtils.setStringToStorage("CNAME", cname, context);
		  PushRequest  pushReq = new PushRequest();
		  
		  // Only a non-null token, as passed in MULTI mode, is sent, and saved as GCM_PSID unless
		  // it is empty (the token request failed), so a failure keeps the stored token.
		  if(regId != null){
			  if(!TextUtils.isEmpty(regId)) PushUtils.setStringToStorage("GCM_PSID", regId, context);
			  pushReq.setFcmToken(regId);
		  }
		  
		  pushReq.setAppId(PushUtils.getAppId(context));
		  pushReq.setCuid(cuid);
		  pushReq.setDeviceId(PushUtils.getDeviceId(context));
		  pushReq.setPsid(PushUtils.getStringFromStorage("UPNS_PSID", context));
		  String pushType = pushConfig.getPushType();	
		  if(!pushConfig.getPushType().equals("GCM") && pushConfig.getIsDataEnc() )
				pushType = "UPNC";
		  pushReq.setPnsid(pushType);
		  pushReq.setReceivertServerUrl(pushConfig.getReceiverServerUrl());
		  pushReq.setUpnsServerUrl(pushConfig.getUpnsServerUrl());
		  pushReq.setUpnsRestartInterval(pushConfig.getUpnsRestartInterval());
		  pushReq.setVersion(pushConfig.getVersion());
		  pushReq.setCname(cname);
		  
		  String targetPkg = getUpnsTargetPackage(context);
		  
		  Intent intent = new Intent(targetPkg + ".ACTION_UPNS");        		  
		  intent.putExtra("BUNDLE", ".UPNS_REG_SERVICE_AND_USER");	  		  	  
		  intent.putExtra("regist_push_info", pushReq);
		  				
		  DebugLog.d("PushHandler", "[registerUpnsServiceAndUser] sendBroadcast!!");
		  
		  PushUtils.sendBroadcast(context, intent);
		  
	  }
	  
		/**
		 * Change-flow version without the throttle, so a recent registration cannot cause the
		 * delayed call from changePushService to be dropped. The token is put in the request even
		 * when null, and it is not saved as GCM_PSID.
		 */
		private void registerUpnsServiceAndUserForChange(final Context context, final String cuid, final String cname, final String regId) {
		  
		  if(!isCuidAllowed(context , cuid)) return;
		  
		  if(getPushConfigInfo(context).getUpnsServiceType().equals("inapp")) {
			  if(!PushUtils.isServiceRunning(context)){

				  if(PushUtils.getStringFromStorage("UPNS_SERVER_URL", context, null) != null) {
					  startPushService(context);
				  }
				  DebugLog.d("PushHandler", "[registerUpnsServiceAndUserForChange] start pushservice!!");
			  }
		  }

		  PushUtils.setStringToStorage("CNAME", cname, context);
		  
		  PushRequest  pushReq = new PushRequest();
		  pushReq.setFcmToken(regId);
		  pushReq.setAppId(PushUtils.getAppId(context));
		  pushReq.setCuid(cuid);
		  pushReq.setDeviceId(PushUtils.getDeviceId(context));
		  pushReq.setPsid(PushUtils.getStringFromStorage("UPNS_PSID", context));
		  String pushType = pushConfig.getPushType();	
		  if(!pushConfig.getPushType().equals("GCM") && pushConfig.getIsDataEnc() )
				pushType = "UPNC";
		  pushReq.setPnsid(pushType);
		  pushReq.setReceivertServerUrl(pushConfig.getReceiverServerUrl());
		  pushReq.setUpnsServerUrl(pushConfig.getUpnsServerUrl());
		  pushReq.setUpnsRestartInterval(pushConfig.getUpnsRestartInterval());
		  pushReq.setVersion(pushConfig.getVersion());
		  pushReq.setCname(cname);
		  
		  String targetPkg = getUpnsTargetPackage(context);
		  Intent intent = new Intent(targetPkg + ".ACTION_UPNS");     		  
		  intent.putExtra("BUNDLE", ".UPNS_REG_SERVICE_AND_USER_FOR_CHANGE");	  		  	  
		  intent.putExtra("regist_push_info", pushReq);
		  				
		  DebugLog.d("PushHandler", "[registerUpnsServiceAndUserForChange] sendBroadcast!!");
		  
		  PushUtils.sendBroadcast(context, intent);
		  
	  }
	  
	  /**
	   * Starts the push side only when it is not already running. Agent mode starts the agent's
	   * service by its START_PUSHSERVICE action, and in-app mode broadcasts through
	   * startPushService once UPNS_SERVER_URL is stored.
	   */
	  public void runPushAgent(final Context context){
		  if(!PushUtils.isServiceRunning(context)){
			   if(getPushConfigInfo(context).getUpnsServiceType().equals("agent"))
			   {
				   String agentPkgName = getPushConfigInfo(context).getAgentPackageName();
				   
				   context.startService(new Intent(agentPkgName + ".START_PUSHSERVICE"));
				   
			   }else{
				   String getServerUrl = PushUtils.getStringFromStorage("UPNS_SERVER_URL", context, null);
					
					if(getServerUrl != null) {
						startPushService(context);
					}
			   }
		   }
		  
	  }
	

	  /**
	   * Receiver package for UPNS and GCM requests: the agent package name when the UPNS service
	   * type is agent, otherwise this app's package. The returned value becomes the prefix of the
	   * ACTION_UPNS or ACTION_GCM action.
	   */
	  private String getUpnsTargetPackage(Context context) {
		  
		  String targetPkg = context.getPackageName();
		  
		  if(getPushConfigInfo(context).getUpnsServiceType().equals("agent"))
		  {
			  targetPkg = getPushConfigInfo(context).getAgentPackageName();				   
		  }	
		  
		  return targetPkg;
		  
	  }
	  
	  /**
	   * Convenience overload that sends with useBadgeNo "1" through the same singleton.
	   */
	  public void sendPushMessage(final Context context, final String cuid, final String appId, final String message, final String sound, final String sendDate, final String type, final String sender, final String ext, final String priority, final String isPublicPush, final String serviceCode) {
			
		  getInstance().sendPushMessage(context, cuid, appId, message, sound, sendDate, type, sender, ext, priority, isPublicPush, serviceCode, "1");

	  }
	
	  /**
	   * Builds the same MessageRequest for both channels, which differ only in PSID, pnsid and
	   * target action. Non-GCM types use UPNS_PSID, a pnsid equal to the push type (UPNS or UPNC)
	   * and ACTION_UPNS. GCM uses GCM_PSID and ACTION_GCM. pushConfig must already be loaded.
	   */
	  public void sendPushMessage(final Context context, final String cuid, final String appId, final String message, final String sound, final String sendDate, final String type, final String sender, final String ext, final String priority, final String isPublicPush, final String serviceCode, final String useBadgeNo) {
			Intent intent;
			MessageRequest messageReq;
			if(!pushConfig.getPushType().equals("GCM"))
			{
				messageReq = new MessageRequest();
	   		   	
	   		messageReq.setCuid(cuid);
	   		messageReq.setAppId(PushUtils.getAppId(context));
	   		messageReq.setMessage(message);
	   		messageReq.setSound(sound);
	   		messageReq.setSendDate(sendDate);
	   	    messageReq.setType(type);
	   	    messageReq.setSender(sender);
	   	    messageReq.setExt(ext);
	   	    messageReq.setPriority(priority);
	   	    messageReq.setIsPublicPush(isPublicPush);
	   	    messageReq.setServiceCode(serviceCode);
	   	    messageReq.setUseBadgeNo(useBadgeNo);
	   	    messageReq.setPsid(PushUtils.getStringFromStorage("UPNS_PSID", context));
	   	    messageReq.setPnsid(pushConfig.getPushType());
	   	    messageReq.setReceivertServerUrl(pushConfig.getReceiverServerUrl());
	   	    messageReq.setUpnsServerUrl(pushConfig.getUpnsServerUrl());
	   	    messageReq.setUpnsRestartInterval(pushConfig.getUpnsRestartInterval());
	   	   	    
	   	    intent = new Intent(context.getPackageName()+".ACTION_UPNS");
			intent.putExtra("BUNDLE", ".UPNS_SEND_MESSAGE");
			intent.putExtra("send_msg_info", messageReq);
			
			PushUtils.sendBroadcast(context, intent); 
			}
			else
			{		  		

				messageReq = new MessageRequest();
				
				messageReq.setCuid(cuid);
		   	   	messageReq.setAppId(PushUtils.getAppId(context));
		   	    messageReq.setMessage(message);
		   	    messageReq.setSound(sound);
		   	    messageReq.setSendDate(sendDate);
		   	    messageReq.setType(type);
		   	    messageReq.setSender(sender);
		   	    messageReq.setExt(ext);
		   	    messageReq.setPriority(priority);
		   	    messageReq.setIsPublicPush(isPublicPush);
		   	    messageReq.setServiceCode(serviceCode);
		   	    messageReq.setUseBadgeNo(useBadgeNo);
		   	    messageReq.setPsid(PushUtils.getStringFromStorage("GCM_PSID", context));
		   	    messageReq.setPnsid("GCM");
		   	    messageReq.setReceivertServerUrl(pushConfig.getReceiverServerUrl());
		   	    messageReq.setUpnsServerUrl(pushConfig.getUpnsServerUrl());
		   	    messageReq.setUpnsRestartInterval(pushConfig.getUpnsRestartInterval());
		   	    
		   	    intent = new Intent(context.getPackageName()+".ACTION_GCM");
		   	    intent.putExtra("BUNDLE", ".GCM_SEND_MESSAGE");
				intent.putExtra("send_msg_info", messageReq);
				
	    		PushUtils.sendBroadcast(context, intent); 
		   	 
			}
		}
  
  /**
   * GCM badge reset, gated on recorded GCM registration; the badge number travels with PNSID GCM
   * as a JSON string in badge_info.
   */
  private void initBadgeNoGcm(final Context context ,  final String badgeNo){

		 // Service 연결조회
		if(!PushUtils.isDoneRegisterService(context, "GCM")) {
			
			PushLog.e("[initBadgeNoUPNS] unregister service");
			 
			return;
		}
		 
		Intent intent = new Intent(context.getPackageName()+".ACTION_GCM");
		
		intent.putExtra("BUNDLE", ".GCM_INITBADGENO");
		
		JSONObject value = new JSONObject();
		
		try {
			value.put("PNSID","GCM");
			value.put("BADGENO",badgeNo);
		} catch (JSONException e) {
			e.printStackTrace();
		}		
		
		intent.putExtra("badge_info", value.toString());
		
		PushUtils.sendBroadcast(context, intent);
 }
  
  /**
   * Routes like reqAppAlive. Under ALL, the UPNS badge reset is sent first and the GCM one 50 ms
   * later on the main looper, so the two broadcasts are not issued back to back.
   */
  public  void initBadgeNo(final Context context , final String badgeNo){
   	if(pushConfig == null) initPushConfigInfo(context);

   	if(!pushConfig.getPropertyPushType().equals("MULTI")) {
   		if(pushConfig.getPropertyPushType().equals("ALL")) {

   			// upns and gcm
   			initBadgeNoUpns(context, badgeNo);
   			
   			Handler mHandler = new Handler(context.getMainLooper());
		    mHandler.postDelayed(new Runnable() {
		      @Override
		      public void run() {
		    	  initBadgeNoGcm(context, badgeNo);
		      }
		    }, 50);
   			
   			return;
   		}else {
   		 	if(!pushConfig.getPushType().equals("UPNS")) {
   		 		
   				initBadgeNoGcm(context, badgeNo);
   				
   				return;
   		 	}
   		}
	}
   	initBadgeNoUpns(context, badgeNo);
 }
  
	/**
	 * UPNS badge reset, gated on recorded UPNS registration, using the same JSON layout with PNSID
	 * UPNS.
	 */
	private void initBadgeNoUpns(final Context context , final String badgeNo) {

		// Service 연결조회
		if (!PushUtils.isDoneRegisterService(context, "UPNS")) {

			PushLog.e("[initBadgeNoUPNS] unregister service");

			return;
		}

		Intent intent = new Intent(context.getPackageName() + ".ACTION_UPNS");

		intent.putExtra("BUNDLE", ".UPNS_INITBADGENO");

		JSONObject value = new JSONObject();

		try {
			value.put("PNSID", "UPNS");
			value.put("BADGENO", badgeNo);
		} catch (JSONException e) {
			e.printStackTrace();
		}

		intent.putExtra("badge_info", value.toString());

		PushUtils.sendBroadcast(context, intent);
	}

	/**
	 * 설정 정보를 해제한다.
	 */
	public void removePushConfigInfo() {
		// The cached object is dropped and isPushInit is cleared.
		if (pushConfig != null) pushConfig = null;
		// The next lazily initializing call re-reads the XML in full. Values already written to
		// storage and PushConstants stay until that parse overwrites them.
		isPushInit = false;
	}
}
