package com.dradalor.airbi;

import android.annotation.TargetApi;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.NetworkRequest;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.provider.Settings;
import android.telephony.TelephonyManager;

import com.google.gson.Gson;
import com.dradalor.airbi.descriptors.CaligooWiFiStatusDescriptor;
import com.dradalor.airbi.descriptors.CreateAccountRequestDescriptor;
import com.dradalor.airbi.descriptors.MyNetworkInfoDescriptor;
import com.dradalor.airbi.descriptors.NotificationDescriptor;
import com.dradalor.airbi.descriptors.QoSRequestDescriptor;
import com.dradalor.airbi.descriptors.QoSResponseDescriptor;
import com.dradalor.airbi.descriptors.SMSAccountPendingDescriptor;
import com.dradalor.airbi.descriptors.SMSAccountValidationDescriptor;
import com.dradalor.airbi.descriptors.UserAccount;
import com.dradalor.airbi.descriptors.WiFiLocationDescriptor;
import com.dradalor.airbi.descriptors.updateUserAccountDescriptor;
import com.dradalor.airbi.login.DradalorLoginRequestDescriptor;
import com.dradalor.airbi.login.DradalorLoginResponseDescriptor;
import com.dradalor.airbi.login.LoginResultDescriptor;
import com.dradalor.airbi.rest.RESTRequest;
import com.dradalor.airbi.rest.RESTRequestExecutor;
import com.dradalor.airbi.rest.RESTResponse;
import com.dradalor.airbi.rest.util.ConnectivityResponse;
import com.dradalor.airbi.rest.util.DradalorConnectitivyChecker;
import com.dradalor.airbi.storage.ABDBManager;
import com.dradalor.airbi.util.Logger;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Timer;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The constructor is private and getInstance hands out one stored instance, so one engine, one
 * context and one set of fields serve every caller in the process.
 */
public class ABEngine {

	
    @SuppressWarnings("FieldCanBeLocal")
    public static final String SDK_VERSION = "2.3.5";
	/**
	 * These three are the only levels requestQosChange accepts; the check uses equals, so case
	 * matters and "High" is rejected.
	 */
	public static final String QOS_LEVEL_HIGH = "high";
    public static final String QOS_LEVEL_MEDIUM = "medium";
    public static final String QOS_LEVEL_LOW = "low";
    
    /**
     * Return values of init(): 0 when the configuration is complete and the config singleton has
     * been filled, 1 otherwise.
     */
    public static final int AB_ENGINE_INIT_CODE_OK	                      = 0;
    public static final int AB_ENGINE_INIT_CODE_ERROR_CONFIGURATION_FILE  = 1;
    
	public static final String TAG = "ab-engine";
	/**
	 * Created on the first getInstance call; the context passed then is kept for good, and
	 * contexts passed to later calls are ignored.
	 */
	private static ABEngine instance; 
	/**
	 * Static and null until init() succeeds, so init() must run before any call that builds a
	 * backend URL or reads the app name or token.
	 */
	private static ABConfig airBiConfig;
	/**
	 * Account the running engine works with: the unique-code start loads it from saved credentials
	 * or clears it, and the account start or setUserAccount set it directly; getUserAccount
	 * returns it.
	 */
	private UserAccount userAccount = null;
	private Context context = null;
	/**
	 * One preferences file holds username, password, unique_code, PhoneUniqueCode and
	 * waitingSMSVerification, and deleteSavedUserCredential clears all of them together.
	 */
	static String PREFS_NAME = "AbPreferences";
	/**
	 * True from a checkAndCreateNewAccount call until its retrieve or create callback finishes.
	 * While set, a failed retrieve falls through to account creation, and creation errors report
	 * 503 instead of 500.
	 */
	private boolean isCheckAndCreateMethodCalled = false;
    /**
     * Set when a start with a different unique code replaces the saved account; nothing in this
     * class sets it back to false, so it stays true for the life of the instance.
     */
    private boolean isNotificationUserRefreshNeeded = false;
	/**
	 * Holds the info passed to checkAndCreateNewAccount until
	 * retrieveUserAccountWithAdditionalInfo copies the reference and clears the field.
	 */
	private HashMap<String,String> additionalInfo = null;
	// guards registration and un-registration of the general receiver
	private Object wiFiServiceGeneralReceiverSemaphore = new Object();
	/**
	 * Null whenever no receiver is registered; register uses this to avoid a second registration,
	 * and unregister resets it.
	 */
	private WiFiServiceGeneralReceiver wifiServiceGeneralReceiver = null;	
	// kept so that the timer can be cancelled when the service stops
	private java.util.Timer wifiManagerTimer = null;
	/**
	 * Non-null exactly while the engine runs: both start paths create it and stop clears it.
	 * isEngineRunning, requestStatusUpdate and the start guards all test it.
	 */
	private WiFiManagerTask wiFiManagerTask = null;
	/**
	 * Only ever switched on; the package reads it through getDisableNetworkScan.
	 */
	private boolean disableNetworkScan = false;
	/**
	 * Created lazily by the first addWiFiServiceStatusListener call; the notify and remove methods
	 * return early while it is still null.
	 */
	private CopyOnWriteArrayList<WiFiServiceStatusListener> wiFiServiceStatusListenerArrayList;
	/**
	 * The unique-code start stores its unique code and info here, even when it found a different
	 * saved account. The pending getters and setters read or replace them.
	 */
	private String pendingUniqueCode;
	private HashMap<String,String> pendingAdditionalInfo;
	/**
	 * In-memory copy of the waitingSMSVerification preference. Both become true after a 201 from
	 * the pending-account POST and false after a successful code validation.
	 */
	private boolean waitingSMSVerification = false;
	
	/**
	 * Keeps the context from the first getInstance call; every preference, system-service and
	 * receiver call in this class uses it.
	 */
	private ABEngine(Context context) {
		Logger.d(TAG, "ABEngine Created !", Logger.GENERAL_LOG);
		this.context = context;
		// saved like the phone number, so an SMS code can still be validated after a restart
		waitingSMSVerification = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).getBoolean("waitingSMSVerification", false);
	}	
	
	public static ABEngine getInstance(Context context) {
		if (instance == null) {
			instance = new ABEngine(context);
		}
		return instance;
	}
	
	/**
	 * Once called, the flag stays set for the life of the instance; no method here clears it.
	 */
	public void disableAutomaticNetworkScan() {
		Logger.d(TAG, "disableAutomaticNetworkScan()", Logger.DEBUG_LOG);
		disableNetworkScan = true;
	}
	
	protected boolean getDisableNetworkScan() {
		return disableNetworkScan;
	}

	/* overload accepting a notification descriptor (the descriptor is ignored)
	 * 
	 * */
	public void startABWiFiService(String unique_code, HashMap<String, String> additional_info, NotificationDescriptor notification){
		// Delegates to the two-argument start and prints any exception instead of passing it on.
		try {
			startABWiFiService(unique_code,additional_info);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	public void startABWiFiService(String unique_code, HashMap<String, String> additional_info){
		try {		
			// Starts only when no task is running and the configuration is complete. A second call
			// while running, or any call with incomplete configuration, just logs the
			// already-active warning.
			if( wiFiManagerTask == null && checkConfigurationStatus(context) == true  ){//if engine is  close and configuration file is ok
				Logger.i(TAG, "WiFiManagerTask started", Logger.GENERAL_LOG);
				
				// getInstance returns this same object here, so this reads this engine's own saved
				// credentials.
				UserAccount ua = getInstance(context).retrieveSavedUserCredential();
				// A saved account whose unique code differs, ignoring case, is deleted and the
				// refresh flag is raised. With "ABC" saved and "abc" passed, the saved account is
				// kept. A null unique_code makes equalsIgnoreCase return false, so a saved account
				// is deleted.
				if(ua != null && !ua.getUnique_code().equalsIgnoreCase(unique_code)){
					Logger.d(TAG, "Detected user account change", Logger.GENERAL_LOG);
					deleteSavedUserAccount();
					userAccount = null;
					isNotificationUserRefreshNeeded=true;
				} else {
					userAccount = ua;
				}

				// Stored even when the saved account was just cleared, so later code can read the
				// code and info that started this run.
				pendingUniqueCode = unique_code;
				pendingAdditionalInfo = additional_info;

				//start the engine
				wifiManagerTimer = new java.util.Timer();
				// A new Timer is made for each start and kept in the field, because a cancelled
				// Timer cannot schedule again and stop needs this one to cancel it.
				wiFiManagerTask = new WiFiManagerTask();
				wiFiManagerTask.setContext(context);
				// first run after 2 seconds, then every 5 seconds
				wifiManagerTimer.schedule(wiFiManagerTask, 2000, 5000);
				// Registration happens under the same lock that stop uses for unregistration, and
				// before listeners are told the service started.
				synchronized (wiFiServiceGeneralReceiverSemaphore) {
					registerWiFiServiceGeneralReceiver();
				}
				notifyRegisteredListenerOnStart();

			} else {// engine is already ACTIVE
				Logger.w(TAG, "WiFiManagerTask Already Active", Logger.GENERAL_LOG);
			}
			
		} catch (Exception e) {
			e.printStackTrace();
		}
		
	}

	/**
	 * Delegates to the account start; the notification argument is not used.
	 */
	public void startABWiFiService(UserAccount userAccount, NotificationDescriptor notification) {	
		try {
			startABWiFiService(userAccount);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}	

    /**
     * Unlike the unique-code start, this path takes the account as given. It neither checks the
     * configuration nor reads, compares or deletes saved credentials, and it leaves the pending
     * code and info unchanged.
     */
    public void startABWiFiService(UserAccount userAccount){
		try {
            if (wiFiManagerTask == null) {//if engine is  close 
				// set user account
				this.userAccount = userAccount;

				//start the engine
				wifiManagerTimer = new java.util.Timer();
				wiFiManagerTask = new WiFiManagerTask();
				wiFiManagerTask.setContext(context);
				// first run after 2 seconds, then every 5 seconds
				wifiManagerTimer.schedule(wiFiManagerTask, 2000, 5000);
				synchronized (wiFiServiceGeneralReceiverSemaphore) {
					registerWiFiServiceGeneralReceiver();
				}
				notifyRegisteredListenerOnStart();
			} else {// engine is already ACTIVE
				Logger.w(TAG, "WiFiManagerTask Already Active", Logger.GENERAL_LOG);
			}

		} catch (Exception e) {
			e.printStackTrace();
		}
    }
    
    /**
     * Logout runs first, while the task still exists, and only when the caller asks for it; the
     * full stop follows either way.
     */
    public void stopABConnectivityService(boolean unregisterDeviceProperty) {
    	try {
    		if (wiFiManagerTask != null && unregisterDeviceProperty) {
    			wiFiManagerTask.logoutProcedure();
    		}
    		stopABConnectivityService();
		} catch (Exception e) {
			e.printStackTrace();
		}    	
	}
	
    public void stopABConnectivityService(){
		try {
			// The null test makes a second stop a no-op, so listeners get onServiceStopped once
			// per run.
			if (wiFiManagerTask != null) {
                // Cancelling the Timer discards its queued runs, and cancelling the task stops any
                // later execution. Clearing the field then makes isEngineRunning false and allows
                // a fresh start.
                wifiManagerTimer.cancel();
				wiFiManagerTask.cancel();//cancel is a method of TimerTask
				wiFiManagerTask = null;
				synchronized (wiFiServiceGeneralReceiverSemaphore) {
					unregisterWiFiServiceGeneralReceiver();
				}
				notifyRegisteredListenerOnStop();
			} 
		} catch (Exception e) {
			e.printStackTrace();
		}   	
    }

    /**
     * The context argument is ignored; the engine's own context is used.
     */
    public void requestStatusUpdate(Context context) {
    	requestStatusUpdate();
    }

	public void requestStatusUpdate() {
    	// Does nothing while the engine is stopped.
    	if( wiFiManagerTask != null ){
    		wiFiManagerTask.requestStatusUpdate();
    	}
    }
    
	public boolean isEngineRunning() {		

		if( wiFiManagerTask != null){
			return true;
		} 
		
		return false;		
	}
	
	public UserAccount getUserAccount() {
		return userAccount;
	}

	public boolean isNotificationUserRefreshNeeded() {
		return isNotificationUserRefreshNeeded;
	}

	/**
	 * Both the unique-code start and init() gate on this result from ABConfigUtilities.
	 */
	private boolean checkConfigurationStatus(Context applicationsContext) {
		Logger.d(TAG, "ABEngine --> checkConfigurationStatus()", Logger.GENERAL_LOG);
		return ABConfigUtilities.getInstance(applicationsContext).isConfigurationCompleted();
	}
	
	/**
	 * This method checks if the SIM in the client device is available
	 * @param context
	 * @return
	 */
	public boolean isTelephonyFeatureAvailable(Context context){

		// Returns true for any SIM state other than absent, including a SIM that is present but
		// locked or not yet ready.
		TelephonyManager telephonyManager = (TelephonyManager)context.getSystemService(Context.TELEPHONY_SERVICE);
		if(telephonyManager==null){
			return false;						
		}else if(telephonyManager.getSimState() == TelephonyManager.SIM_STATE_ABSENT){
			return false;
		}else{
			return true;
		}

	}
	
	/**
	 * This method is used to get the subscriber identity (IMSI for a GSM phone)
	 * @param context
	 * @return
	 */
	public String getSimSubscriberId(Context context){
		
		// Null is returned when there is no telephony service, no SIM, or no subscriber id; the
		// only non-null result is the id itself.
		TelephonyManager telephonyManager = (TelephonyManager)context.getSystemService(Context.TELEPHONY_SERVICE);
		
		if(telephonyManager!=null){
			if(telephonyManager.getSimState() == TelephonyManager.SIM_STATE_ABSENT){
				return null;
			}else{
				String SubscriberId=telephonyManager.getSubscriberId();
				if(SubscriberId!=null){
					return SubscriberId;
				}else{
					return null;
				}

			}
		}else{
			return null;
		}

	}

	/**********
	 * 
	 *  Sync methods
	 *  
	 */

	// retrieves the account, creating it if it is not found
	public UserAccount checkAndCreateNewUserAccountSync(String unique_code, HashMap<String, String> additional_info) {
		// Blocks for up to two requests: a GET for the account and, if that gives no usable
		// account, a POST that creates one. Returns null only when both fail.
		UserAccount ua = null;
		JSONObject jsonObject;

		try {
			RESTRequest rr = new RESTRequest(airBiConfig.getUserAccountUrl(unique_code));
			rr.isMethodGET(true);
			RESTResponse rresp = RESTRequestExecutor.completeExecute(rr);
			if (rresp != null && rresp.getBody() != null) {
				// Retrieve Response Code/Body
				Logger.d(TAG, "Retrieve User Account With AddInfo Response Code: " + rresp.getRespCode(), Logger.DEBUG_LOG);
				String body = rresp.getBody();

				// Retrieve user account
				jsonObject = new JSONObject(body);

				// Retrieve Additional Info
				JSONArray additionalInfoJsonArray = jsonObject.getJSONArray("additional_info");
				// getJSONArray throws when additional_info is missing or is not an array. A body
				// such as an error object therefore goes to the catch and then to the create
				// request. Duplicate info_name entries keep the last value.
				HashMap<String, String> additionalInfo = new HashMap<>();
				for (int i=0; i<additionalInfoJsonArray.length(); i++) {
					JSONObject infoJsonObject = additionalInfoJsonArray.getJSONObject(i);
					String name = infoJsonObject.getString("info_name");
					String value = infoJsonObject.getString("info_value");
					additionalInfo.put(name, value);
				}

				// The third constructor argument is a fixed string constant, not a value taken
				// from the response.
				ua = new UserAccount(jsonObject.getString("username"), jsonObject.getString("password"),
						"test-airbi", jsonObject.getString("unique_code"), additionalInfo);

				Logger.d(TAG, "checkAndCreateNewUserAccountSync() ---> Account Retrieved !", Logger.DEBUG_LOG);

			}
		} catch (Exception e) {
			ua = null;
			Logger.e(TAG, "checkAndCreateNewUserAccountSync() --> Error retrieving account: "+e.getLocalizedMessage(), Logger.GENERAL_LOG);
		}

		// Reached when the GET returned nothing, threw, or returned a body that failed parsing.
		if (ua == null) {
			// User with id not found. Create new one
			try {
				Logger.d(TAG, "checkAndCreateNewUserAccountSync() --> User with id " + unique_code + " not found ! ", Logger.GENERAL_LOG);
				// The create body carries the requested unique code, the configured app name and
				// the caller's additional info.
				CreateAccountRequestDescriptor createAccountRequestDescriptor = new CreateAccountRequestDescriptor(unique_code, airBiConfig.getAppName(), additional_info);
				Gson gson = new Gson();
				String jsonCreateRequest = gson.toJson(createAccountRequestDescriptor);
				// Invoking REST Service
				RESTRequest rr = new RESTRequest(airBiConfig.getUserRegistrationUrl());
				rr.isMethodPOST(true);
				// The JSON body is passed under an empty parameter name, as the other JSON bodies
				// sent with addParameter in this class are.
				rr.addParameter("", jsonCreateRequest);
				RESTResponse rresp = RESTRequestExecutor.completeExecute(rr);
				if (rresp != null && rresp.getBody() != null) {
					// Retrieve Response Code/Body
					String body = rresp.getBody();
					// Retrieve user account
					jsonObject = new JSONObject(body);
					// The created account is built without additional info, even when some was
					// sent in the request.
					ua = new UserAccount(jsonObject.getString("username"), jsonObject.getString("password"),
							"test-airbi", jsonObject.getString("unique_code"));

					Logger.d(TAG, "checkAndCreateNewUserAccountSync() ---> Account Created !", Logger.DEBUG_LOG);

				} else {
					ua = null;
					Logger.e(TAG, "checkAndCreateNewUserAccountSync() --> Error creating account", Logger.GENERAL_LOG);
				}
			} catch (Exception e) {
				ua = null;
				Logger.e(TAG, "checkAndCreateNewUserAccountSync() --> Error creating account: "+e.getLocalizedMessage(), Logger.GENERAL_LOG);		
			}
		}

		return ua;
	}


	/**
	 * This method is used to create a pending user account based on the phone number
	 * @param app_base_url
	 * @param phoneNumber
	 * @param additionalInfo
	 * @param accountManagementListener
	 */
	public void createPendingUserAccountWithPhoneNumber(final String app_base_url, final String phoneNumber, final HashMap<String, String> additionalInfo, final AccountManagementListener accountManagementListener){
		
		Logger.d(TAG, "createPendingUserAccountWithPhoneNumber()", Logger.GENERAL_LOG);

		// Runs the POST on a background thread and reports on the main thread through
		// onAccountSmsPendingCreated or onAccountError; the method itself returns at once.
		AsyncTask<Void, Object, Boolean> userAccountCreationAsyncTask = new AsyncTask<Void, Object, Boolean>(){
			protected Boolean doInBackground(Void... inputDataList) {
				
				// The request body carries app_base_url, the phone number, the configured app name
				// and the caller's info.
				SMSAccountPendingDescriptor smsAccountPendingDescriptor = new SMSAccountPendingDescriptor(app_base_url, phoneNumber, airBiConfig.getAppName(), additionalInfo);
				
				try {
					Gson gson = new Gson();
					String jsonCreateRequest = gson.toJson(smsAccountPendingDescriptor);
					
					// Invoking REST Service
					RESTRequest rr = new RESTRequest(airBiConfig.getUSER_SMS_REGISTRATION_SMS());

					rr.isMethodPOST(true);
					rr.addParameter("", jsonCreateRequest);
					
					RESTResponse rresp = RESTRequestExecutor.completeExecute(rr);
					// Only HTTP 201 counts as success; any other status, even one with a body,
					// returns false.
					if (rresp != null && rresp.getBody() != null && rresp.getRespCode() == 201) {
						
						// Retrieve Response Code/Body
						
						waitingSMSVerification = true;
						// Flag and phone number are persisted before success is reported, so the
						// code-based validateSmsAccount can later find both.
						context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).edit().putBoolean("waitingSMSVerification", true).apply();
						
						savePhoneUniqueCode(phoneNumber);
						
						Logger.d(TAG, "createPendingUserAccountWithPhoneNumber() ---> Create Request Response Code: " + rresp.getRespCode(), Logger.DEBUG_LOG);
						
						Logger.d(TAG, "createPendingUserAccountWithPhoneNumber() ---> Create Request Response Body: " + rresp.getBody(), Logger.DEBUG_LOG);
						
						return true;
					} else {
						Logger.e(TAG, "createPendingUserAccountWithPhoneNumber() --> Error Null Response", Logger.GENERAL_LOG);
						return false;
					}
				} catch (Exception e) {
					Logger.e(TAG, "createPendingUserAccountWithPhoneNumber() --> createNewUserAccount() exception: "+e.getLocalizedMessage(), Logger.GENERAL_LOG);
					return false;
				}
			}
			protected void onPostExecute(Boolean result) {
				if(result){
					accountManagementListener.onAccountSmsPendingCreated();
				}else{
					// Null responses, non-201 statuses and exceptions all arrive here with code
					// 504.
					accountManagementListener.onAccountError(504, " method createPendingUserAccountWithPhoneNumber() error");
				}

		  }
		};
		userAccountCreationAsyncTask.execute(null, null, null);
	}
		
	
	/**
	 * This method validates the account with its url
	 * @param validationUrl
	 * @param uniqueCode The phone number
	 * @param accountManagementListener
	 */
	public void validateSmsAccount(String validationUrl, final String uniqueCode, final AccountManagementListener accountManagementListener){

		
		// Takes the token after a single '='. For "a?t=xyz" the split gives ["a?t", "xyz"] and the
		// token is "xyz". "a?t=x&u=y" gives three parts and "a?t=" gives one, because trailing
		// empty strings are dropped. Both are rejected with 505 before any request.
		String[] validationTokenArray = validationUrl.split("=");
		
		if(validationTokenArray.length==2){
		
			final String validationToken = validationTokenArray[1];
			
			if(validationToken!=null && validationToken.length()>0){
				AsyncTask<Void, Object, UserAccount> userAccountValidationAsyncTask = new AsyncTask<Void, Object, UserAccount>(){
					protected UserAccount doInBackground(Void... inputDataList) {

					UserAccount newAccount = null;

					try {

						// Preparing PUT Content
						SMSAccountValidationDescriptor smsAccountValidationDescriptor = new SMSAccountValidationDescriptor(validationToken, uniqueCode, airBiConfig.getAppName());
						Gson gson = new Gson();
						String jsonCreateRequest = gson.toJson(smsAccountValidationDescriptor);

						// Invoking REST Service
						RESTRequest rr = new RESTRequest(airBiConfig.getUSER_SMS_REGISTRATION_SMS());
						// PUTs to the same registration URL that the pending-account POST uses.
						// Unlike the code-based overload, it neither checks nor clears the
						// SMS-wait flag.
						rr.isMethodPUT(true);
						rr.addParameter("", jsonCreateRequest);
						
						RESTResponse rresp = RESTRequestExecutor.completeExecute(rr);
						if (rresp != null && rresp.getBody() != null) {
							// Retrieve Response Code/Body
							Logger.d(TAG, "validateSmsAccount old --->  Request Response Code: " + rresp.getRespCode(), Logger.DEBUG_LOG);
							JSONObject jsonObject = new JSONObject(rresp.getBody());

							// Retrieve Additional Info
							JSONArray additionalInfoJsonArray = jsonObject.getJSONArray("additional_info");
							HashMap<String, String> additionalInfo = new HashMap<String, String>();
							for (int i=0; i<additionalInfoJsonArray.length(); i++) {
								JSONObject infoJsonObject = additionalInfoJsonArray.getJSONObject(i);
								String name = infoJsonObject.getString("info_name");
								String value = infoJsonObject.getString("info_value");
								additionalInfo.put(name, value);
							}

							// Any status whose body has additional_info, username, password and
							// unique_code yields an account. Otherwise the exception is logged,
							// and the null result leads to the 505 callback.
							newAccount = new UserAccount(jsonObject.getString("username"), jsonObject.getString("password"), "test-airbi", jsonObject.getString("unique_code"), additionalInfo);
							// return the new account
							return newAccount;
						} else {
							Logger.e(TAG, "validateSmsAccount() --> Error Null Response", Logger.GENERAL_LOG);
							return newAccount;
						}
					} catch (Exception e) {
						Logger.e(TAG, "validateSmsAccount() --> exception: "+e.getLocalizedMessage(), Logger.GENERAL_LOG);
					}
					return newAccount;
				}

				protected void onPostExecute(UserAccount result) {
					if(result!=null){
						accountManagementListener.onAccountCreated(result);
					}else{
						accountManagementListener.onAccountError(505, "Validation error !");
					}

					}
				};
				userAccountValidationAsyncTask.execute(null, null, null);
			}else{
				accountManagementListener.onAccountError(505, "invalid validation_url !");
			}
		}else{
			accountManagementListener.onAccountError(505, "invalid validation_url !");	
		}
	}
	

	/**
	 * This method validates an account with its sms received code
	 * @param validationSmsCode
	 * @param accountManagementListener
	 */
	public void validateSmsAccount(final String validationSmsCode, final AccountManagementListener accountManagementListener){

			Logger.d(TAG, "waiting sms bool: "+waitingSMSVerification, Logger.DEBUG_LOG);
			
			// The whole code must be ASCII digits: "0421" passes, while "42a" or "" is rejected
			// with 505 before any background work.
			if(validationSmsCode!=null && validationSmsCode.length()>0 && validationSmsCode.matches("[0-9]+")){
				
				AsyncTask<Void, Object, UserAccount> userAccountValidationAsyncTask = new AsyncTask<Void, Object, UserAccount>(){
					protected UserAccount doInBackground(Void... inputDataList) {

					UserAccount newAccount = null;

					try {

						// The phone number saved by createPendingUserAccountWithPhoneNumber is
						// sent as the unique code alongside the SMS code.
						String uniqueCode = retrieveSavedPhoneUniqueCode();
						
						// Both the flag and the saved number are required; if either is missing no
						// request is made and the listener gets 505.
						if(waitingSMSVerification==true && uniqueCode!=null){
						
							// Preparing PUT Content
							SMSAccountValidationDescriptor smsAccountValidationDescriptor = new SMSAccountValidationDescriptor(validationSmsCode, uniqueCode, airBiConfig.getAppName());
							Gson gson = new Gson();
							String jsonCreateRequest = gson.toJson(smsAccountValidationDescriptor);

							// Invoking REST Service
							RESTRequest rr = new RESTRequest(airBiConfig.getUSER_SMS_REGISTRATION_SMS());
							rr.isMethodPUT(true);
							rr.addParameter("", jsonCreateRequest);
							
							RESTResponse rresp = RESTRequestExecutor.completeExecute(rr);
							if (rresp != null && rresp.getBody() != null) {
									
									// Retrieve Response Code/Body
									Logger.d(TAG, "validateSmsAccount() --->  Request Response Code: " + rresp.getRespCode(), Logger.DEBUG_LOG);
									JSONObject jsonObject = new JSONObject(rresp.getBody());
	
									// Retrieve Additional Info
									JSONArray additionalInfoJsonArray = jsonObject.getJSONArray("additional_info");
									HashMap<String, String> additionalInfo = new HashMap<String, String>();
									for (int i=0; i<additionalInfoJsonArray.length(); i++) {
										JSONObject infoJsonObject = additionalInfoJsonArray.getJSONObject(i);
										String name = infoJsonObject.getString("info_name");
										String value = infoJsonObject.getString("info_value");
										additionalInfo.put(name, value);
									}
	
									// The wait ends only once the body has parsed as far as its
									// additional_info array. A failed or unparsable response
									// leaves the flag set, so another code can still be submitted.
									waitingSMSVerification = false;
									context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).edit().putBoolean("waitingSMSVerification", false).apply();
									newAccount = new UserAccount(jsonObject.getString("username"), jsonObject.getString("password"), "test-airbi", jsonObject.getString("unique_code"), additionalInfo);
									// return the new account
									return newAccount;
							} else {
								Logger.e(TAG, "validateSmsAccount() --> Error Null Response", Logger.GENERAL_LOG);
								return newAccount;
							}
					}else{
						Logger.e(TAG, "validateSmsAccount() --> The pending phone number is nil, validation code is not valid or the validation process has been interrupted", Logger.GENERAL_LOG);
						return newAccount;
					}
						
					} catch (Exception e) {
						Logger.e(TAG, "validateSmsAccount() --> exception: "+e.getLocalizedMessage(), Logger.GENERAL_LOG);
					}
					return newAccount;
				}

				protected void onPostExecute(UserAccount result) {
					if(result!=null){
						accountManagementListener.onAccountCreated(result);
					}else{
						accountManagementListener.onAccountError(505, "Validation error !");
					}

					}
				};
				userAccountValidationAsyncTask.execute(null, null, null);

			}else{
				accountManagementListener.onAccountError(505, "Invalid validation code !");
			}
	}
	
	/**
	 * Creates a new user account asynchronously
	 * @param unique_code
	 * @param additional_info
	 * @param mam
	 */
	public void createNewUserAccount(final String unique_code, final HashMap<String, String> additional_info , final AccountManagementListener mam){
		
		Logger.d(TAG, "createNewUserAccount()", Logger.GENERAL_LOG);
		// Returns the raw response body or the sentinel "Error"; all parsing happens in
		// onPostExecute on the main thread.
		AsyncTask<Void, Object, String> userAccountCreationAsyncTask = new AsyncTask<Void, Object, String>(){
			protected String doInBackground(Void... inputDataList) {
				
				CreateAccountRequestDescriptor createAccountRequestDescriptor = new CreateAccountRequestDescriptor(unique_code, airBiConfig.getAppName(), additional_info);
				
				try {
					Gson gson = new Gson();
					String jsonCreateRequest = gson.toJson(createAccountRequestDescriptor);
					
					// Invoking REST Service
					RESTRequest rr = new RESTRequest( airBiConfig.getUserRegistrationUrl() );
					rr.isMethodPOST(true);
					rr.addParameter("", jsonCreateRequest);
					
					RESTResponse rresp = RESTRequestExecutor.completeExecute(rr);
					// Any status is accepted as long as a body came back; a body that is not an
					// account object fails later in onPostExecute as a JSON error.
					if (rresp != null && rresp.getBody() != null) {
						// Retrieve Response Code/Body
						Logger.d(TAG, "createNewUserAccount ---> Create Request Response Code: " + rresp.getRespCode(), Logger.DEBUG_LOG);
						return rresp.getBody();
					} else {
						Logger.e(TAG, "createNewUserAccount() --> Error Null Response", Logger.GENERAL_LOG);
						return "Error";
					}
				} catch (Exception e) {
					Logger.e(TAG, "createNewUserAccount() --> createNewUserAccount() exception: "+e.getLocalizedMessage(), Logger.GENERAL_LOG);
					return "Error";
				}
			}
			protected void onPostExecute(String bodyResp) {
			  if (!bodyResp.equals("Error")) {
				try {
					JSONObject jsonObject = new JSONObject(bodyResp);
					// The four-argument constructor is used, so the created account carries no
					// additional info.
					UserAccount newAccount = new UserAccount(jsonObject.getString("username"), jsonObject.getString("password"), "test-airbi", jsonObject.getString("unique_code"));
					// Clears the check-and-create flag so the next standalone call reports its own
					// 500 codes.
					if (isCheckAndCreateMethodCalled) {
						isCheckAndCreateMethodCalled = false;
					}
					mam.onAccountCreated(newAccount);
				} catch (JSONException e) {
					Logger.e(TAG,
							"Exception "+e.getLocalizedMessage(),
							Logger.GENERAL_LOG);
					// On the check-and-create path errors report 503, otherwise 500. Both error
					// branches clear the flag when they find it set.
					if (isCheckAndCreateMethodCalled) {
						isCheckAndCreateMethodCalled = false;
						mam.onAccountError(503 ,
								"checkAndCreateAccount() method JSon error");
					} else {
						mam.onAccountError(500 ,
								"createNewUserAccount() method JSon error");
					}
				}
			  } else {
				if (isCheckAndCreateMethodCalled) {
					isCheckAndCreateMethodCalled = false;
					mam.onAccountError(503 , "checkAndCreateAccount() method error");
				} else {
					mam.onAccountError(500 , "createNewUserAccount() method error");
				}
			  }
			}
		};
		userAccountCreationAsyncTask.execute(null, null, null);
			
	}

	/**
	 * Updates the additional info of a user account asynchronously
	 * @param updatedUserAccount
	 * @param amListener
	 */
	public void updateUserAccount(final UserAccount updatedUserAccount, final AccountManagementListener amListener){
		
		Logger.d(TAG, "updateUserAccount()", Logger.GENERAL_LOG);
		// Sends the account's additional info as a list of name/value objects by PUT, then reports
		// the server's version of the account through onAccountUpdated.
		AsyncTask<Void, Object, String> updateUserAccountAsyncTask = new AsyncTask<Void, Object, String>(){
			protected String doInBackground(Void... inputDataList) {
			
				UserAccount updateUserAccount = updatedUserAccount;
				try {
					// Update Json Generation
					List<HashMap<String, String>> addinfo = new ArrayList<HashMap<String, String>>();
					// Each map entry becomes one object, so {"city":"Rome"} is sent as
					// [{"info_name":"city","info_value":"Rome"}], in HashMap order. A null info
					// map throws here and ends as the 502 error.
					Set<Map.Entry<String, String>> set = updateUserAccount.getAdditional_info().entrySet();
					for (Iterator<Map.Entry<String, String>> iter = set.iterator(); iter.hasNext();){
						Map.Entry<String, String> entry = iter.next();
						HashMap<String, String> map = new HashMap<String, String>();
						map.put("info_name", entry.getKey());
						map.put("info_value", entry.getValue());
						addinfo.add(map);
					}
					// The request carries the account's unique code, the app name and the
					// converted list; the URL embeds the unique code as well.
					updateUserAccountDescriptor updateUserAccountDescriptor = new updateUserAccountDescriptor(updateUserAccount.getUnique_code(), airBiConfig.getAppName(), addinfo);
	
	
					Gson gson = new Gson();
	
					String jsonUpdateRequest = gson.toJson(updateUserAccountDescriptor);
					// Invoking REST Service
					RESTRequest rr = new RESTRequest(airBiConfig.getUpdateUserAccountUrl(updateUserAccount.getUnique_code()));
					rr.isMethodPUT(true);
					rr.addParameter("", jsonUpdateRequest);
					
					RESTResponse rresp = RESTRequestExecutor.completeExecute(rr);
					if (rresp != null && rresp.getBody() != null) {
						Logger.d(TAG, "updateUserAccount ---> Update Request Response Code: " + rresp.getRespCode(), Logger.DEBUG_LOG);
						return rresp.getBody();
					} else {
						Logger.e(TAG, "updateUserAccount() --> Error Null Response", Logger.GENERAL_LOG);
						return "Error";
					}
				} catch (Exception e) {
					Logger.e(TAG, "updateUserAccount() --> exception: "+e.getLocalizedMessage(), Logger.GENERAL_LOG);
					return "Error";
				}
			}
			protected void onPostExecute(String bodyResp) {
			  if (!bodyResp.equals("Error")) {
				try {
					JSONObject jsonObject = new JSONObject(bodyResp);
					
					// Retrieve Additional Info
					JSONArray additionalInfoJsonArray = jsonObject.getJSONArray("additional_info");
					HashMap<String, String> additionalInfo = new HashMap<String, String>();
					for (int i=0; i<additionalInfoJsonArray.length(); i++) {
						JSONObject infoJsonObject = additionalInfoJsonArray.getJSONObject(i);
						String name = infoJsonObject.getString("info_name");
						String value = infoJsonObject.getString("info_value");
						additionalInfo.put(name, value);
					}
					
					// Uses the four-argument constructor with username, the fixed string and
					// unique code, so the returned account holds no password from the response.
					UserAccount updatedAccount = new UserAccount(jsonObject.getString("username"), "test-airbi" , jsonObject.getString("unique_code"), additionalInfo);
					
					amListener.onAccountUpdated(updatedAccount);
					
				} catch (Exception e) {
					Logger.e(TAG,
							"Exception "+e.getLocalizedMessage(),
							Logger.GENERAL_LOG);
					// Every failure of this method, whether in the request or in parsing, reports
					// 502.
					amListener.onAccountError(502,
					"updateUserAccount() method JSon error");
				}
			  } else {
					amListener.onAccountError(502 , "updateUserAccount() method error");
			  }
			}
		};
		updateUserAccountAsyncTask.execute(null, null, null);
		
	}

	/**
	 * Retrieves a user account with its additional info asynchronously
	 * @param unique_code
	 * @param accountManagementListener
	 */
	public void retrieveUserAccountWithAdditionalInfo(final String unique_code, final AccountManagementListener accountManagementListener){
		
		Logger.d(TAG, "retrieveUserAccountWithAdditionalInfo()", Logger.GENERAL_LOG);
		// The field is read and cleared before the task starts, so info from
		// checkAndCreateNewAccount serves only this call's create fallback.
		final HashMap<String,String> oldAddInfo = additionalInfo;
		additionalInfo = null;
		
		AsyncTask<Void, Object, String> userAccountCreationAsyncTask = new AsyncTask<Void, Object, String>(){
			protected String doInBackground(Void... inputDataList) {
				
				try {
					
					// Invoking REST Service
					RESTRequest rr = new RESTRequest( airBiConfig.getUserAccountUrl(unique_code) );
					rr.isMethodGET(true);
					
					RESTResponse rresp = RESTRequestExecutor.completeExecute(rr);
					if (rresp != null && rresp.getBody() != null) {
						// Retrieve Response Code/Body
						String body = rresp.getBody();
						Logger.d(TAG, "Retrieve User Account With AddInfo Response Code: " + rresp.getRespCode(), Logger.DEBUG_LOG);
						
						return body;
						
					} else {
						Logger.e(TAG, "retrieveUserAccountWithAdditionalInfo() --> Error Null Response", Logger.GENERAL_LOG);
						return "Error";
					}
					
				} catch (Exception e) {
					Logger.e(TAG, "retrieveUserAccountWithAdditionalInfo() --> Exception: "+e.getLocalizedMessage(), Logger.GENERAL_LOG);
					return "Error";
				}
			}
			protected void onPostExecute(String bodyResp) {
			  // Only a missing body or a request exception produces the sentinel. A body that
			  // fails to parse takes the 501 path below and never triggers creation.
			  if (!bodyResp.equals("Error")) {
				try {
					JSONObject jsonObject = new JSONObject(bodyResp);
					
					// Retrieve Additional Info
					JSONArray additionalInfoJsonArray = jsonObject.getJSONArray("additional_info");
					HashMap<String, String> additionalInfo = new HashMap<String, String>();
					for (int i=0; i<additionalInfoJsonArray.length(); i++) {
						JSONObject infoJsonObject = additionalInfoJsonArray.getJSONObject(i);
						String name = infoJsonObject.getString("info_name");
						String value = infoJsonObject.getString("info_value");
						additionalInfo.put(name, value);
					}
					
					UserAccount uaAdditionalInfo = new UserAccount(jsonObject.getString("username"), jsonObject.getString("password"), "test-airbi" , jsonObject.getString("unique_code"), additionalInfo);
					if (isCheckAndCreateMethodCalled) {
						isCheckAndCreateMethodCalled = false;
					}
					accountManagementListener.onAccountRetrieved(uaAdditionalInfo);	
					
				} catch (Exception e) {
				Logger.e(TAG,
							"Exception "+e.getLocalizedMessage(),
							Logger.GENERAL_LOG);
				// The flag is cleared unconditionally here, so a parse failure ends a
				// check-and-create run with 501 instead of creating an account.
				isCheckAndCreateMethodCalled = false;
				accountManagementListener.onAccountError(501,
							"retrieveUserAccountWithAdditionalInfo() method JSon error");
				}
			  } else {
				// On the check-and-create path, a failed request starts createNewUserAccount with
				// the saved info and the same listener. That call later clears the flag and
				// reports onAccountCreated or a 503 error.
				if (isCheckAndCreateMethodCalled) {
					createNewUserAccount(unique_code, oldAddInfo, accountManagementListener);
				} else {
					accountManagementListener.onAccountError(501, "retrieveUserAccountWithAdditionalInfo() method error");
				}
			  }
			}
		};
		userAccountCreationAsyncTask.execute(null, null, null);
		
	}

	/**
	 * Retrieves the user account, creating it if it does not exist
	 * @param unique_code
	 * @param additional_info
	 * @param accountManagementListener
	 */
	public void checkAndCreateNewAccount(String unique_code, HashMap<String,String> additional_info, AccountManagementListener accountManagementListener) {
		
		Logger.d(TAG, "checkAndCreateNewAccount()", Logger.DEBUG_LOG);
		
		// A null or empty code returns without calling the listener or setting any state.
		if( unique_code != null &&  unique_code.length() > 0 ) {
			// Both fields are instance state read by the async callbacks. A second
			// check-and-create started before the first finishes replaces the info and shares the
			// flag.
			isCheckAndCreateMethodCalled = true;
			additionalInfo = additional_info;
			
			retrieveUserAccountWithAdditionalInfo(unique_code, accountManagementListener);
		}
		
	}
	
	/**
	 * apply() writes to disk in the background, so true means the edit was queued; the in-memory
	 * preferences return the new values at once.
	 */
	public boolean saveUserCredential(String username, String password, String unique_code) {
		try {
			
			Logger.d(TAG, "saveUserCredential()" ,  Logger.GENERAL_LOG);
			SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
			SharedPreferences.Editor prefsPrvtEditor = prefs.edit();
			prefsPrvtEditor.putString("username", username);
			prefsPrvtEditor.putString("password", password);
			prefsPrvtEditor.putString("unique_code", unique_code);
			// Commit the edits!
			prefsPrvtEditor.apply();
			
			return true;
		}catch(Exception e){
			Logger.e(TAG,
					"saveUserCredential() exception --> "+e.getMessage(),
					Logger.GENERAL_LOG);
			return false;
		}
	}
	
	/**
	 * All three keys must be present, otherwise null is returned; the account built here carries
	 * no additional info.
	 */
	public UserAccount retrieveSavedUserCredential() {
		
		try {
			Logger.d(TAG, "retrieveSavedUserCredential()", Logger.DEBUG_LOG);
			SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);

			String username = prefs.getString("username", null);
			String password = prefs.getString("password", null);
			String unique_code = prefs.getString("unique_code", null);
			
			if (username != null && password != null && unique_code != null) {
				UserAccount retrievedAccount = new UserAccount(username, password, "test-airbi", unique_code, null);
				Logger.d(TAG, "retrieveSavedUserCredential() - account retrieved", Logger.DEBUG_LOG);
				return retrievedAccount;
			} else {
				Logger.d(TAG, "retrieveSavedUserCredential() - account empty", Logger.DEBUG_LOG);
				return null;
			}
		}catch(Exception e){
			e.printStackTrace();
			Logger.e(TAG,
					"retrieveSavedUserCredential() exception --> "+e.getMessage(),
					Logger.GENERAL_LOG);
			return null;
		}	
	}
	
	
	/**
	 * Removes only the three credential keys, leaving PhoneUniqueCode and the SMS-wait flag in
	 * place; any exception is swallowed.
	 */
	private void deleteSavedUserAccount() {
		try {
			Logger.d(TAG, "deleteSavedUserAccount()", Logger.DEBUG_LOG);
			SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
			SharedPreferences.Editor prefsPrvtEditor = prefs.edit();
			prefsPrvtEditor.remove("username");
			prefsPrvtEditor.remove("password");
			prefsPrvtEditor.remove("unique_code");
			
			prefsPrvtEditor.apply();

		} catch (Exception e) {
				e.getLocalizedMessage();
		}
	}
	
	
	/**
	 * clear() empties the whole AbPreferences file, including PhoneUniqueCode and
	 * waitingSMSVerification. It does not touch the in-memory waitingSMSVerification field or
	 * userAccount.
	 */
	public boolean deleteSavedUserCredential() {

		try {
			SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
			SharedPreferences.Editor prefsPrvtEditor = prefs.edit();
			prefsPrvtEditor.clear();
			
			prefsPrvtEditor.apply();
			
			return true;
		}catch(Exception e){
			Logger.e(TAG, "deleteSavedUserCredential() exception --> "+e.getMessage(), Logger.GENERAL_LOG);
			return false;
		}
		
		
	}
	
	
	/**
	 * Written by the pending-account flow and read only by the code-based validation.
	 */
	private boolean savePhoneUniqueCode(String phoneUniqueCode) {
		
		try {
			
			Logger.d(TAG, "savePhoneUniqueCode()", Logger.DEBUG_LOG);
			SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
			SharedPreferences.Editor prefsPrvtEditor = prefs.edit();
			prefsPrvtEditor.putString("PhoneUniqueCode", phoneUniqueCode);

			// Commit the edits!
			prefsPrvtEditor.apply();

			return true;
		}catch(Exception e){
			Logger.e(TAG, "savePhoneUniqueCode() exception --> "+e.getMessage(), Logger.GENERAL_LOG);
			return false;
		}
	}

	
	private String retrieveSavedPhoneUniqueCode() {

		try {
			Logger.d(TAG, "retrieveSavedPhoneUniqueCode()", Logger.DEBUG_LOG);
			SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);

			String phoneUniqueCode = prefs.getString("PhoneUniqueCode", null);
			
			if (phoneUniqueCode != null) {
				Logger.d(TAG, "retrieveSavedPhoneUniqueCode() - uniqueCode retrieved", Logger.DEBUG_LOG);
				return phoneUniqueCode;
			} else {
				Logger.d(TAG, "retrieveSavedPhoneUniqueCode() - uniqueCode empty", Logger.DEBUG_LOG);
				return null;
			}
		}catch(Exception e){
			e.printStackTrace();
			Logger.e(TAG, "retrieveSavedPhoneUniqueCode() exception --> "+e.getMessage(), Logger.GENERAL_LOG);
			return null;
		}
		
	}

	
	/**
	 * This method retrieves the location list of an app
	 * @return ArrayList<WiFiLocationDescriptor>
	 */
	public ArrayList<WiFiLocationDescriptor> getLocationList() {

		try{

			// Returned empty when the server sends an empty array, and null when there is no body
			// or any element fails to parse.
			ArrayList<WiFiLocationDescriptor> locationArray = new ArrayList<WiFiLocationDescriptor>();	

			String locationListUrl = airBiConfig.getLocationListUrl();
			locationListUrl = String.format(locationListUrl);

			RESTRequest rr = new RESTRequest( locationListUrl );
			
			rr.isMethodGET(true);
			RESTResponse rresp = RESTRequestExecutor.completeExecute(rr);
			if (rresp != null && rresp.getBody() != null) {
				// Retrieve Response Code/Body
				Logger.d(TAG, "Get Location With App Name Response Code: " + rresp.getRespCode(), Logger.DEBUG_LOG);
				String body = rresp.getBody();

				// Retrieve Locations
				JSONArray locationList =  new JSONArray(body);


				// Every element needs lat, lng, name and address, with lat and lng convertible to
				// double. One bad element makes the whole call return null through the catch.
				for (int i=0; i<locationList.length(); i++) {
					JSONObject location = locationList.getJSONObject(i);
					double lat = location.getDouble("lat");
					double lng = location.getDouble("lng");
					String name = location.getString("name");
					String address = location.getString("address");

					locationArray.add(new WiFiLocationDescriptor(lat, lng, name, address));
				}
			}else{
				return null;
			}

			return locationArray;

		}catch(Exception e){
			Logger.e(TAG, "getLocationList() exception: "+e.getLocalizedMessage(), Logger.GENERAL_LOG);
			return null;
		}

	}

	public LoginResultDescriptor startPcLoginFromQrCode (String qrCode) {

		// Blocks for one POST; the saved credentials, not the userAccount field, supply the login
		// username and password.
		UserAccount account = retrieveSavedUserCredential();

		// Every failure before a server code is parsed returns 529 with the same generic message.
		final Short errorCode = 529;

		// A null or empty QR code, or the absence of saved credentials, fails without a request.
		if ( qrCode != null && qrCode.length()>0 && account != null) {

			try {

				// The parser returns null for an empty code; any non-empty string yields a
				// descriptor, because the map always serialises to at least an empty JSON object.
				DradalorLoginRequestDescriptor glrd = retrieveLocationInfoFromQrCode(qrCode);

				if (glrd == null) {
					return new LoginResultDescriptor(errorCode, "GENERIC_OR_TIMED_OUT");
				}

				return pcDradalorLoginProcedure(account, glrd);

			}catch(Exception e){
				Logger.e(TAG, "startPcLoginFromQrCode() Exception --> "+e.getLocalizedMessage(), Logger.GENERAL_LOG);
				return new LoginResultDescriptor(errorCode, "GENERIC_OR_TIMED_OUT");
			}

		}else{
			return new LoginResultDescriptor(errorCode, "GENERIC_OR_TIMED_OUT");
		}
	}

	/**
	 * Copies the saved username and password into the descriptor built from the QR code, POSTs it
	 * as JSON and maps the server's numeric code to a LoginResultDescriptor.
	 */
	private LoginResultDescriptor pcDradalorLoginProcedure (UserAccount account, DradalorLoginRequestDescriptor glrd) {
		final Short errorCode = 529;

		try {

			glrd.setUsername(account.getUsername());
			glrd.setPassword(account.getPassword());


			// Preparing POST Content
			Gson gson = new Gson();
			String jsonCreateRequest = gson.toJson(glrd);

			// Invoking REST Service
			RESTRequest rr = new RESTRequest(airBiConfig.getPcDradalorLoginUrl());

			rr.isMethodPOST(true);
			rr.addParameter("", jsonCreateRequest);
			RESTResponse rresp = RESTRequestExecutor.completeExecute(rr);
			if (rresp != null && rresp.getBody() != null) {
				DradalorLoginResponseDescriptor glrdResponse = gson.fromJson(rresp.getBody(), DradalorLoginResponseDescriptor.class);

				if (glrdResponse != null) {

					// Login response code mapping
					int loginCode = Integer.parseInt(glrdResponse.getCode());
					// The code arrives as a string and is parsed with Integer.parseInt, so a
					// missing or non-numeric code throws and is reported as 529. Codes 50 and 100
					// are the two successes; each listed failure code is returned unchanged with
					// its own message.
					switch (loginCode) {
						case 50:
							Logger.d(TAG, "DradalorLoginPcProcedure ---> Login AUT: success.", Logger.GENERAL_LOG);
							return new LoginResultDescriptor( (short)50 , "DradalorWifiLoginThread LOGIN SUCCESS !");
						case 100:
							Logger.d(TAG, "DradalorLoginPcProcedure ---> Login: success.", Logger.GENERAL_LOG);
							return new LoginResultDescriptor( (short)100 , "DradalorWifiLoginThread LOGIN SUCCESS !");
						case 60:
							Logger.e(TAG, "DradalorLoginPcProcedure ---> Login AUT: login failure, exit. resCode = 60", Logger.GENERAL_LOG);
							return new LoginResultDescriptor( (short)60 , "DradalorWifiLoginThread LOGIN_FAILURE resCode=60");
						case 70:
							Logger.e(TAG, "DradalorLoginPcProcedure ---> Login: already connected, exit.", Logger.GENERAL_LOG);
							return new LoginResultDescriptor( (short)70 , "DradalorWifiLoginThread ALREADY_CONNECTED resCode=70");
						case 301:
							Logger.e(TAG, "DradalorLoginPcProcedure ---> Login: invalid querystring.", Logger.GENERAL_LOG);
							return new LoginResultDescriptor( (short)301 , "DradalorWifiLoginThread INVALID_QUERYSTRING resCode=301");
						case 302:
							Logger.e(TAG, "DradalorLoginPcProcedure ---> Login: empty credentials, exit.", Logger.GENERAL_LOG);
							return new LoginResultDescriptor( (short)302 , "DradalorWifiLoginThread EMPTY_CREDENTIALS resCode=302");
						case 303:
							Logger.e(TAG, "DradalorLoginPcProcedure ---> Login: already logged out.", Logger.GENERAL_LOG);
							return new LoginResultDescriptor( (short)303 , "DradalorWifiLoginThread ALREADY_LOGGED_OUT resCode=303");
						case 304:
							Logger.e(TAG, "DradalorLoginPcProcedure ---> Login: already logged out.", Logger.GENERAL_LOG);
							return new LoginResultDescriptor( (short)304 , "DradalorWifiLoginThread PROCEDURE_ERROR resCode=304");
						case 305:
							Logger.e(TAG, "DradalorLoginPcProcedure ---> Login: location denyed, exit.", Logger.GENERAL_LOG);
							return new LoginResultDescriptor( (short)305 , "DradalorWifiLoginThread LOCATION_DENYED resCode=305");
						case 306:
							Logger.e(TAG, "DradalorLoginPcProcedure ---> Login: access failure, exit.", Logger.GENERAL_LOG);
							return new LoginResultDescriptor( (short)306 , "DradalorWifiLoginThread ACCESS_FAILURE resCode=306");
						case 307:
							Logger.e(TAG, "DradalorLoginPcProcedure ---> Login: account not active, exit.", Logger.GENERAL_LOG);
							return new LoginResultDescriptor( (short)307 , "DradalorWifiLoginThread ACCOUNT_NOT_ACTIVE resCode=307");
						case 308:
							Logger.e(TAG, "DradalorLoginPcProcedure ---> Login: zero time, exit.", Logger.GENERAL_LOG);
							return new LoginResultDescriptor( (short)308 , "DradalorWifiLoginThread ZERO_TIME resCode=308");
						case 309:
							Logger.e(TAG, "DradalorLoginPcProcedure ---> Login: unauthorize, exit.", Logger.GENERAL_LOG);
							return new LoginResultDescriptor( (short)309 , "DradalorWifiLoginThread UNAUTHORIZED resCode=309");
						case 300:
							Logger.e(TAG, "DradalorLoginPcProcedure ---> Login: unknown error.", Logger.GENERAL_LOG);
							return new LoginResultDescriptor( (short)300 , "DradalorWifiLoginThread UNKNOWN_ERROR resCode=300");
						// Unknown codes are offset by 10000 before the cast to short, so a server
						// code 42 is returned as 10042.
						default:
							Logger.e(TAG, "DradalorLoginPcProcedure ---> Login: login failed (code " + loginCode + "), exit.", Logger.GENERAL_LOG);
							return new LoginResultDescriptor( (short)(loginCode + 10000) , "GENERIC_LOGIN_ERROR resCode: " + loginCode);
					}
				}
			}
		} catch(Exception e){
			Logger.e(TAG, "PcLoginFromQrCode() Exception --> "+e.getLocalizedMessage(), Logger.GENERAL_LOG);
			return new LoginResultDescriptor(errorCode , "GENERIC_OR_TIMED_OUT");
		}

		// Reached when there is no body or the body maps to null.
		return new LoginResultDescriptor(errorCode , "GENERIC_OR_TIMED_OUT");
	}

	/**
	 * This method retrieves the information from the QR Code and prepare the json
	 * @param qrCode
	 * @return DradalorLoginRequestDescriptor or null if error occurred
	 */
	private DradalorLoginRequestDescriptor retrieveLocationInfoFromQrCode (String qrCode) {

		if (qrCode == null || qrCode.length() <= 0) {
			return null;
		}

		// Pairs are split on '&', then each pair on '='. "UI=n1&RN=c1&lang=x" yields UI to n1, RN
		// to c1 and lang to x. Values are taken as written, with no URL decoding.
		String[] qrCodeInformation = qrCode.split("&");
		HashMap<String, String> dict = new HashMap<String, String>();

		for (String info : qrCodeInformation) {

			if(!info.contains("=")){
				continue;
			}

			// "flag" (no '='), "a=b=c" (three parts) and "k=" (one part, since trailing empty
			// strings are dropped) are all skipped. A repeated key keeps its last value.
			String[] temp = info.split("=");

			if (temp.length != 2) {
				continue;
			}
			dict.put(temp[0], temp[1]);
		}

		// edit hashmap to use new field for login information
		dict.remove("RLF");
		dict.remove("mp");
		dict.remove("OS");
		dict.remove("lang");

		// Each QR key is renamed to its request field: UI to nasid, UIP to nasip, RN to clientip
		// and MA to mac. A missing source key still leaves the new key mapped to null.
		dict.put("nasid", dict.get("UI"));
		dict.remove("UI");

		dict.put("nasip", dict.get("UIP"));
		dict.remove("UIP");

		dict.put("clientip", dict.get("RN"));
		dict.remove("RN");

		dict.put("mac", dict.get("MA"));
		dict.remove("MA");

		//in some PcQR the "lt" is named "ltm"
		if(dict.containsKey("ltm")){
			// Only when ltm is present is it copied to lt, replacing any lt value already there.
			dict.put("lt", dict.get("ltm"));
			dict.remove("ltm");
		}


		// Initialize DradalorLoginRequestDescriptor parsing
		//json format for request
		Gson gson = new Gson();
		// The map is serialised to JSON and read back as the descriptor. Only keys matching the
		// descriptor's field names set anything; Gson ignores the rest.
		String jsonQr = gson.toJson(dict);
		DradalorLoginRequestDescriptor glrd = gson.fromJson(jsonQr, DradalorLoginRequestDescriptor.class);

		if (glrd != null) {
			return glrd;
		}else{
			return null;
		}

	}

	/**
	 * This method is used to change the qos of the current network connection
	 * @param qosLevel Can be one of: QOS_LEVEL_HIGH, QOS_LEVEL_MEDIUM or QOS_LEVEL_LOW (static attributes).
	 * @return Result of the request or NULL in case of errors
	 */
	public QoSResponseDescriptor requestQosChange(String qosLevel){

		// The level is checked before any request, and an unknown string returns null at once.
		if(qosLevel.equals(QOS_LEVEL_LOW)==false && qosLevel.equals(QOS_LEVEL_MEDIUM)==false && qosLevel.equals(QOS_LEVEL_HIGH)==false){
			Logger.e(TAG, "requestQosChange() Invalid QoS Level Request !", Logger.GENERAL_LOG);
			return null;
		}else{
			try {

				Gson gson = new Gson();
				RESTRequest restRequest = new RESTRequest(airBiConfig.getQosManageUrl());
				restRequest.isMethodPOST(true);
				
				// The body holds the saved username, the requested level and the configured token.
				// With no saved credentials, the getUsername call throws inside the try and the
				// method returns null.
				restRequest.setBody(
						gson.toJson(
								new QoSRequestDescriptor(
										retrieveSavedUserCredential().getUsername(), qosLevel,
										airBiConfig.getToken()
								)
						)
				);

				// Any status with a body is parsed into QoSResponseDescriptor; a body Gson cannot
				// map throws, and the result is null.
				RESTResponse restResponse = RESTRequestExecutor.completeExecute(restRequest);

				if( restResponse != null && restResponse.getBody() != null ){
					return gson.fromJson(restResponse.getBody(), QoSResponseDescriptor.class);
				}else{
					Logger.e(TAG, "requestQosChange() Null Response !", Logger.GENERAL_LOG);
					return null;
				}
			} catch (Exception e) {
				Logger.e(TAG, "requestQosChange() exception: "+e.getLocalizedMessage(), Logger.GENERAL_LOG);
				return null;
			}
		}

	}
	
	/**
	 * This method is used to reset the qos of the current network connection
	 * @return Result of the request or NULL in case of errors
	 */
	public QoSResponseDescriptor resetQos(){

		try {
			Logger.d(TAG, "requestQosChange ---> Reset QoS Level", Logger.DEBUG_LOG);
			
			Gson gson = new Gson();
			RESTRequest restRequest = new RESTRequest(airBiConfig.getQoSResetUrl());
			restRequest.isMethodPOST(true);
			
			// Same request shape as requestQosChange, but with a null level and sent to the reset
			// URL.
			restRequest.setBody(
					gson.toJson(
							new QoSRequestDescriptor(
									retrieveSavedUserCredential().getUsername(), null,
									airBiConfig.getToken()
							)
					)
			);

			RESTResponse restResponse = RESTRequestExecutor.completeExecute(restRequest);

			if( restResponse != null && restResponse.getBody() != null ){
				// Retrieve Response Code/Body
		        Logger.d(TAG, "resetQos ---> Response Code: " + restResponse.getRespCode(), Logger.DEBUG_LOG);
				
				return gson.fromJson(restResponse.getBody(), QoSResponseDescriptor.class);
			}else{
				Logger.e(TAG, "resetQos() Null Response !", Logger.GENERAL_LOG);
				return null;
			}
		} catch (Exception e) {
			Logger.e(TAG, "resetQos() exception: "+e.getLocalizedMessage(), Logger.GENERAL_LOG);
			return null;
		}


	}


	// ----------------- Configuration Methods
	
	
	/**
	 * Method called from the app in order to load the setup the configuration parameters 
	 * @return
	 */
	
	public int	init(){
		// Must run before the account, login, QoS and unlock methods. It opens the local database,
		// creates the config singleton and copies app name and token into it.
		Logger.d(TAG, "ABEngine --> init()",          Logger.GENERAL_LOG);
		int ret = AB_ENGINE_INIT_CODE_OK;
		if( checkConfigurationStatus(context) ) {
			// The database is initialised only when the configuration is complete, the same
			// condition the unique-code start checks.
			ABDBManager.getInstance(context).init();
			airBiConfig = ABConfig.getInstance();
			airBiConfig.setAppName( ABConfigUtilities.getInstance(context).getAppName() );
			airBiConfig.setToken( ABConfigUtilities.getInstance(context).getToken() );			
		} else {
			Logger.e(TAG, "Cannot open configuration file", Logger.GENERAL_LOG);
			// On failure the config singleton is not fetched, so the static field keeps its
			// previous value, which is null if init() never succeeded.
			ret = AB_ENGINE_INIT_CODE_ERROR_CONFIGURATION_FILE;
		}
		return ret;
	}

	
	public String getCurrentWiFiNetworkSsid(Context context) {
		
		try {
			// Android reports a named SSID wrapped in double quotes, and every quote is stripped.
			// An SSID reported as Cafe inside quotes becomes Cafe, and one made only of two quotes
			// gives null.
			WifiManager wifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
			WifiInfo wifiInfo = wifiManager.getConnectionInfo();
			if (wifiInfo != null && wifiInfo.getSSID() != null && wifiInfo.getSSID().length() > 0 && wifiInfo.getSSID().replace("\"", "").length() > 0) {
				return wifiInfo.getSSID().replace("\"", "");
			} else {
				return null;
			}
		} catch (Exception e) {
			Logger.d(TAG, "getCurrentWiFiNetworkSsid() exception: " + e.getLocalizedMessage(), Logger.GENERAL_LOG);
			return null;
		}
		
	}

	
	public boolean isDeviceAssociatedToEnableWiFiNetwork(Context context) {
		
		try {
			WifiManager wifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
			WifiInfo wifiInfo = wifiManager.getConnectionInfo();
			// Returns false when WiFi is off, no SSID is known, or the stripped SSID is not listed
			// in the local database; any exception also yields false.
			if (wifiManager.isWifiEnabled()) {
				if (wifiInfo != null && wifiInfo.getSSID() != null && wifiInfo.getSSID().length() > 0 && wifiInfo.getSSID().replace("\"", "").length() > 0) {
					String ssid = wifiInfo.getSSID().replace("\"", "");
					return ABDBManager.getInstance(context).isDradalorWiFiNetwork(ssid);
				} else {
					return false;
				}
			} else {
				return false;
			}
		} catch (Exception e) {
			Logger.e(TAG, "isDeviceAssociatedToEnableWiFiNetwork() exception: " + e.getLocalizedMessage(), Logger.GENERAL_LOG);
			return false;
		}		
		
	}
	
	
	private void saveDeviceId(String deviceId) {
		
		Logger.d(TAG, "saveDeviceId()",                             Logger.DEBUG_LOG);
		
		try {
			// Kept in a separate INTERNAL_PREF file, so the clear() in deleteSavedUserCredential
			// does not touch it; commit() writes synchronously.
			SharedPreferences prefs = context.getSharedPreferences("INTERNAL_PREF", Context.MODE_PRIVATE);
			SharedPreferences.Editor prefsPrvtEditor = prefs.edit();
			prefsPrvtEditor.putString("DeviceId", deviceId);
			prefsPrvtEditor.commit();
		} catch (Exception e) {
			Logger.e(TAG, "saveDeviceId() exception: " + e.getLocalizedMessage(),           Logger.GENERAL_LOG);
		}
		
	}
	
	
	/**
	 * Returns null when nothing was saved or the read throws.
	 */
	private String getDeviceId() {
		
		Logger.d(TAG, "getDeviceId()",                             Logger.DEBUG_LOG);
		String retVal = null;
		
		try {
			SharedPreferences prefs = context.getSharedPreferences("INTERNAL_PREF", Context.MODE_PRIVATE);
			retVal = prefs.getString("DeviceId", null);
		} catch (Exception e) {
			Logger.e(TAG, "getDeviceId() exception: " + e.getLocalizedMessage(),             Logger.GENERAL_LOG);
		}
		
		return retVal;
		
	}


	private void deleteSavedDeviceId() {
		
		Logger.d(TAG, "deleteSavedDeviceId()",                             Logger.DEBUG_LOG);
		
		try {
			SharedPreferences prefs = context.getSharedPreferences("INTERNAL_PREF", Context.MODE_PRIVATE);
			SharedPreferences.Editor prefsPrvtEditor = prefs.edit();
			prefsPrvtEditor.remove("DeviceId");
			prefsPrvtEditor.apply();
		} catch (Exception e) {
			Logger.e(TAG, "deleteSavedDeviceId() exception: " + e.getLocalizedMessage(),             Logger.GENERAL_LOG);
		}
		
	}
	
	
	/**
	 * The pending getters return what the last unique-code start stored, unless a setter has
	 * replaced it since.
	 */
	public String getPendingUniqueCode() {
		return pendingUniqueCode;
	}

	public HashMap<String, String> getPendingAdditionalInfo() {
		return pendingAdditionalInfo;
	}

	public void setPendingUniqueCode(String pendingUniqueCode) {
		this.pendingUniqueCode = pendingUniqueCode;
	}

	public void setPendingAdditionalInfo(
			HashMap<String, String> pendingAdditionalInfo) {
		this.pendingAdditionalInfo = pendingAdditionalInfo;
	}
	
	public void setUserAccount(UserAccount userAccount) {
		this.userAccount = userAccount;
	}

	/**
	 * Reports only through the listener. On API 23 and above, when the current SSID is listed
	 * locally, it first waits for a WiFi network and binds the process to it; otherwise it starts
	 * the unlock attempts at once.
	 */
	public void unlockHttpsTraffic(final HttpsUnlockListener httpsUnlockListener) {
		Logger.d(TAG, "unlockHttpsTraffic starts", Logger.GENERAL_LOG);
		if (isDeviceAssociatedToEnableWiFiNetwork(context)) {
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
				setWiFiOverMobileAndPerformTask(httpsUnlockListener);
			} else {
				unlockHttpsTrafficProcedure(httpsUnlockListener, 0);
			}
		} else {
			unlockHttpsTrafficProcedure(httpsUnlockListener, 0);
		}
	}

	/**
	 * attempt counts from 0. Each run fetches network info, POSTs it to the unlock URL and, unless
	 * the status is 200, starts the next run from onPostExecute until attempt 3. That makes at
	 * most four runs.
	 */
	private void unlockHttpsTrafficProcedure(final HttpsUnlockListener httpsUnlockListener, final int attempt) {

		AsyncTask<Void, Object, String> unlockHttpsTrafficAsyncTask = new AsyncTask<Void, Object, String>(){
			protected String doInBackground(Void... inputDataList) {

				// getMyNetworkInfo itself makes up to four GETs, so one unlock call can issue up
				// to sixteen info requests.
				MyNetworkInfoDescriptor mnid = getMyNetworkInfo(0);

				if (mnid != null) {
					try {
						// Preparing POST Content
						Gson gson = new Gson();
						String bodyStr = gson.toJson(mnid);

						RESTRequest restRequest = new RESTRequest(airBiConfig.getUnlockHttpsUrl());
						restRequest.isMethodPOST(true);
						restRequest.addParameter("", bodyStr);
						RESTResponse response = RESTRequestExecutor.completeExecute(restRequest);
						if (response != null && response.getBody() != null) {
							// Retrieve Response Code/Body
							Logger.d(TAG, "unlockHttpsTrafficProcedure: " + response.getRespCode(), Logger.DEBUG_LOG);
							// The status code is returned as a string and parsed back to an int in
							// onPostExecute.
							return Integer.toString(response.getRespCode());
						} else {
							Logger.e(TAG, "unlockHttpsTrafficProcedure --> Error Null Response", Logger.GENERAL_LOG);
							// "500" here marks a missing response or an exception, and "0" below
							// marks missing network info. Both go through the same retry logic as
							// real server codes.
							return "500";
						}
					} catch (Exception e) {
						Logger.e(TAG, "unlockHttpsTrafficProcedure --> Exception: "+ e.getLocalizedMessage(), Logger.GENERAL_LOG);
						return "500";
					}
				} else {
					return "0";
				}

			}
			protected void onPostExecute(String resp) {
				int returnCode = Integer.parseInt(resp);
				Logger.d(TAG, "unlockHttpsTraffic returnCode: " + returnCode, Logger.DEBUG_LOG);
				if (returnCode == 200) {
					httpsUnlockListener.onHttpsUnlockRequestCompleted(HttpsUnlockListener.HttpsUnlockStatus.SUCCESS);
				} else {
					// With repeated failures, attempts 0, 1 and 2 each start a new run; attempt 3
					// is the last, and its code picks the listener status.
					if (attempt < 3) {
						unlockHttpsTrafficProcedure(httpsUnlockListener, attempt+1);
					} else {
						// After the final attempt 400, 404 and 405 have their own status; 500, 0
						// and any other code, for example 302, are reported as CONNECTION_ERROR.
						if (returnCode == 400) {
							httpsUnlockListener.onHttpsUnlockRequestCompleted(HttpsUnlockListener.HttpsUnlockStatus.BAD_REQUEST);
						} else if (returnCode == 404) {
							// 404 is reported as UNAUTHORIZED.
							httpsUnlockListener.onHttpsUnlockRequestCompleted(HttpsUnlockListener.HttpsUnlockStatus.UNAUTHORIZED);
						} else if (returnCode == 405) {
							httpsUnlockListener.onHttpsUnlockRequestCompleted(HttpsUnlockListener.HttpsUnlockStatus.METHOD_NOT_ALLOWED);
						} else if (returnCode == 500) {
							httpsUnlockListener.onHttpsUnlockRequestCompleted(HttpsUnlockListener.HttpsUnlockStatus.CONNECTION_ERROR);
						} else if (returnCode == 0) {
							httpsUnlockListener.onHttpsUnlockRequestCompleted(HttpsUnlockListener.HttpsUnlockStatus.CONNECTION_ERROR);
						} else {
							httpsUnlockListener.onHttpsUnlockRequestCompleted(HttpsUnlockListener.HttpsUnlockStatus.CONNECTION_ERROR);
						}
					}
				}
			}
		};
		unlockHttpsTrafficAsyncTask.execute(null, null, null);
	}

	/**
	 * The callback unregisters itself when a WiFi network first becomes available, then binds the
	 * process and starts the unlock sequence.
	 */
	@TargetApi(Build.VERSION_CODES.M)
	private void setWiFiOverMobileAndPerformTask(final HttpsUnlockListener httpsUnlockListener) {
		// With no WiFi manager, or with WiFi off, nothing is registered and the listener is never
		// called.
		WifiManager wfm = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
		if (wfm != null && wfm.isWifiEnabled()) {
			final ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
			NetworkRequest.Builder builder = new NetworkRequest.Builder();
			builder.addTransportType(NetworkCapabilities.TRANSPORT_WIFI);
			try {
				connectivityManager.registerNetworkCallback(builder.build(), new ConnectivityManager.NetworkCallback() {

					@Override
					public void onAvailable(Network network) {
						// one unlock per call: later WiFi connections do not run it again
						connectivityManager.unregisterNetworkCallback(this);

						Logger.i(TAG,
								"WiFi over Mobile requested because of system Android API#: " + Build.VERSION.SDK_INT,
								Logger.GENERAL_LOG);

						try {
							// bindProcessToNetwork routes the process's later sockets through this
							// network, including the unlock requests started next.
							connectivityManager.bindProcessToNetwork(network);
							unlockHttpsTrafficProcedure(httpsUnlockListener, 0);
						} catch (Exception e) {
							e.getLocalizedMessage();
							Logger.e(TAG,
									"Cannot bind process to WiFi network",
									Logger.GENERAL_LOG);
						}

					}

				});
			} catch (Exception e) {
				e.getLocalizedMessage();
				Logger.e(TAG,
						"Cannot register network callback",
						Logger.GENERAL_LOG);
			}
		}
	}

	/**
	 * Blocks for up to four GETs: attempts 0, 1 and 2 recurse on a null response or an exception,
	 * and attempt 3 gives up with null.
	 */
	private MyNetworkInfoDescriptor getMyNetworkInfo(int attempt) {
		MyNetworkInfoDescriptor mnid;

		Gson gson = new Gson();

		try {
			Logger.d(TAG, "getMyNetworkInfo", Logger.DEBUG_LOG);

			RESTRequest restRequest = new RESTRequest(airBiConfig.getMyNetworkInfoUrl());
			restRequest.isMethodGET(true);
			
			RESTResponse response = RESTRequestExecutor.completeExecute(restRequest);
			if( response != null && response.getBody() != null ){
				// Retrieve Response Code/Body
		        Logger.d(TAG, "getMyNetworkInfo ---> Response Code: " + response.getRespCode(), Logger.DEBUG_LOG);
		        
				mnid = gson.fromJson(response.getBody(), MyNetworkInfoDescriptor.class);
				return mnid;
			}else{
				Logger.e(TAG, "getMyNetworkInfo() Null Response !", Logger.GENERAL_LOG);
				if (attempt < 3) {
					return getMyNetworkInfo(attempt+1);
				} else {
					return null;
				}
			}
		} catch (Exception e) {
			Logger.e(TAG, "getMyNetworkInfo() exception: "+e.getLocalizedMessage(), Logger.GENERAL_LOG);
			if (attempt < 3) {
				return getMyNetworkInfo(attempt+1);
			} else {
				return null;
			}
		}
	}

	// ----------------- Event Listeners
	
	public void addWiFiServiceStatusListener(WiFiServiceStatusListener wiFiServiceStatusListener) {
		try {
			// The list is created on the first add; contains() keeps each listener at most once,
			// compared with equals.
			if (wiFiServiceStatusListenerArrayList == null) {
				wiFiServiceStatusListenerArrayList = new CopyOnWriteArrayList<WiFiServiceStatusListener>();
			}
			// Locking on the list serialises add, remove and notify against each other; the notify
			// methods run listener code while holding this lock.
			synchronized (wiFiServiceStatusListenerArrayList) {
				if (!wiFiServiceStatusListenerArrayList.contains(wiFiServiceStatusListener)) {
					Logger.d(TAG, "addWiFiServiceStatusListener() adding " + wiFiServiceStatusListener, Logger.DEBUG_LOG);
					wiFiServiceStatusListenerArrayList.add(wiFiServiceStatusListener);
				}
			}
		} catch (Exception e) {
			Logger.e(TAG, "addWiFiServiceStatusListener Exception "+e.getLocalizedMessage(),
					Logger.GENERAL_LOG);
		}
	}

	/**
	 * Removing a listener that was never added, or before any was added, does nothing.
	 */
	public void removeWiFiServiceStatusListener(WiFiServiceStatusListener wiFiServiceStatusListener) {
		try {
			if (wiFiServiceStatusListenerArrayList == null) {
				return;
			}
			synchronized (wiFiServiceStatusListenerArrayList) {
				if (wiFiServiceStatusListenerArrayList != null && wiFiServiceStatusListenerArrayList.contains(wiFiServiceStatusListener)) {
					wiFiServiceStatusListenerArrayList.remove(wiFiServiceStatusListener);
				}
			}
		} catch (Exception e) {
			Logger.e(TAG, "removeWiFiServiceStatusListener Exception "+e.getLocalizedMessage(),
					Logger.GENERAL_LOG);
		}
	}


	/**
	 * Called after each successful start; onServiceStarted runs on the thread that called
	 * startABWiFiService.
	 */
	private void notifyRegisteredListenerOnStart() {
		try {
			if (wiFiServiceStatusListenerArrayList == null) {
				return;
			}
			synchronized (wiFiServiceStatusListenerArrayList) {
				if (wiFiServiceStatusListenerArrayList != null && wiFiServiceStatusListenerArrayList.size() > 0) {
					for (WiFiServiceStatusListener listener: wiFiServiceStatusListenerArrayList) {
						if (listener != null) {
							listener.onServiceStarted();
						}
					}
				}
			}
		} catch (Exception e) {
			Logger.e(TAG, "notifyRegisteredListenerOnStart Exception "+e.getLocalizedMessage(),
					Logger.GENERAL_LOG);
		}

	}


	/**
	 * Called once by each stop that found a running task, on the thread that called stop.
	 */
	private void notifyRegisteredListenerOnStop() {
		try {
			if (wiFiServiceStatusListenerArrayList == null) {
				return;
			}
			synchronized (wiFiServiceStatusListenerArrayList) {
				if (wiFiServiceStatusListenerArrayList != null && wiFiServiceStatusListenerArrayList.size() > 0) {
					for (WiFiServiceStatusListener listener: wiFiServiceStatusListenerArrayList) {
						if (listener != null) {
							Logger.d(TAG, "notifyRegisteredListenerOnStop() to " + listener, Logger.DEBUG_LOG);
							listener.onServiceStopped();
						}
					}
				}
			}
		} catch (Exception e) {
			Logger.e(TAG, "notifyRegisteredListenerOnStop Exception "+e.getLocalizedMessage(),
					Logger.GENERAL_LOG);
		}

	}


	/**
	 * Called from the broadcast receiver, so onWiFiStatusChanged runs on the receiver's thread,
	 * which is the main thread for a receiver registered without a handler.
	 */
	protected void notifyRegisteredListenerOnWiFiStatusChanged(CaligooWiFiStatusDescriptor caligooWiFiStatusDescriptor) {
		try {
			if (wiFiServiceStatusListenerArrayList == null) {
				return;
			}
			synchronized (wiFiServiceStatusListenerArrayList) {
				if (wiFiServiceStatusListenerArrayList != null && wiFiServiceStatusListenerArrayList.size() > 0) {
					for (WiFiServiceStatusListener listener: wiFiServiceStatusListenerArrayList) {
						if (listener != null) {
							listener.onWiFiStatusChanged(caligooWiFiStatusDescriptor);
						}
					}
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
			Logger.e(TAG, "notifyRegisteredListenerOnWiFiStatusChanged Exception "+e.getLocalizedMessage(), Logger.GENERAL_LOG);
		}
	}


	// ---------------- Active Methods
	
	
	private void registerWiFiServiceGeneralReceiver() {
		Logger.d(TAG, "registerWiFiServiceGeneralReceiver()",Logger.GENERAL_LOG);
		try {
			// The field check makes a second registration a no-op until unregister clears the
			// field.
			if( context!=null ){
				if(wifiServiceGeneralReceiver == null){
					wifiServiceGeneralReceiver = new WiFiServiceGeneralReceiver();
					IntentFilter intentFilter   = new IntentFilter();
					// The action is the app's package name followed by WiFiManagerTask.NEW_STATE,
					// so each app embedding this code listens only for its own action string.
					intentFilter.addAction(context.getApplicationContext().getPackageName() + WiFiManagerTask.NEW_STATE);
					context.registerReceiver( wifiServiceGeneralReceiver, intentFilter );
					Logger.d(TAG, "registerWiFiServiceGeneralReceiver()-> GenericReceiver registration completed !",Logger.DEBUG_LOG);
				}
			}
		} catch (Exception e) {
			Logger.e(TAG, "registerWiFiServiceGeneralReceiver() Exception: "+e.getLocalizedMessage(),Logger.GENERAL_LOG);
		}
	}


	private void unregisterWiFiServiceGeneralReceiver() {
		Logger.d(TAG, "unregisterWiFiServiceGeneralReceiver()",Logger.GENERAL_LOG);
		try {
			// Unregistering only when the field is set avoids the IllegalArgumentException
			// unregisterReceiver throws for a receiver that is not registered. Clearing the field
			// lets the next start register a fresh receiver.
			if( context != null && wifiServiceGeneralReceiver != null ){
				context.unregisterReceiver(wifiServiceGeneralReceiver);
				wifiServiceGeneralReceiver = null;
				Logger.d(TAG, "unregisterWiFiServiceGeneralReceiver()-> GenericReceiver un-registration completed !", Logger.DEBUG_LOG);
			}
		} catch (Exception e) {
			Logger.e(TAG, "unregisterWiFiServiceGeneralReceiver() Exception: "+e.getLocalizedMessage(), Logger.GENERAL_LOG);
		}
	}


	/**
	 * Package-private. Records ANDROID_ID as the device id in the config, then sends the
	 * registration in the background and only logs the outcome.
	 */
	void sendInfoInBackground(final UserAccount account) {
		
		Logger.d(TAG, "ABEngine --> backgroundInfo()",           Logger.DEBUG_LOG);

		AsyncTask<Void, Object, Boolean> sendInfoInBackgroundAsyncTask = new AsyncTask<Void, Object, Boolean>(){
			protected Boolean doInBackground(Void... inputDataList) {
				try {
					
					// Update Airbi configuration
					airBiConfig.setDeviceId(Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID));
					
					// A null account ends the task with false, and nothing is sent.
					if (account != null) {
						
						if(sendInfoToBackend(account)){
							
							return true;
							
						} else {
							
							return false;
							
						}
						
					} else {
						
						return false;
					}
					
				} catch (Exception e) {
					Logger.e(TAG, "backgroundInfo() exception: "+e.getLocalizedMessage(), Logger.GENERAL_LOG);
					return false;
				}
			}
			protected void onPostExecute(Boolean result) {
				
				if (result==true) {
					Logger.d(TAG, "ABEngine --> backgroundInfo() -> onPostExecute(): info sent ", Logger.DEBUG_LOG);
				}else{
					Logger.d(TAG, "ABEngine --> backgroundInfo() -> onPostExecute(): error", Logger.DEBUG_LOG);
				}
				
			}
		};
		sendInfoInBackgroundAsyncTask.execute(null, null, null);
	
	}	
	
	
	/**
	 * Posts a JSON object with username, lower-cased app name, platform and a uuid object holding
	 * the device id. Returns true only for HTTP 200 with a body, and false on any other status or
	 * exception.
	 */
	private boolean sendInfoToBackend( UserAccount account ){
		
		try {
			HashMap<String,Object> params = new HashMap<String, Object>();
			params.put("username", account.getUsername());
			params.put("application", airBiConfig.getAppName().toLowerCase());
			params.put("device_token", ""); // Android fake notification token
			params.put("platform", "ANDROID");	
			HashMap<String,Object> uuid = new HashMap<String, Object>();
			 uuid.put("advertising_uuid", "00000000-0000-0000-0000-000000000000"); //Android fake advertising uuid
			 uuid.put("vendor_uuid", airBiConfig.getDeviceId()); // Android device id
			params.put("uuid", uuid);

			Gson gson = new Gson();

			RESTRequest rr = new RESTRequest(airBiConfig.getUserNotificationRegistrationUrl());
			rr.isMethodPOST(true);
			rr.setBody(gson.toJson(params));
			// The Authorization header carries the lower-cased app name.
			rr.addHTTPHeader("Authorization", airBiConfig.getAppName().toLowerCase());
			RESTResponse resp = RESTRequestExecutor.completeExecute(rr);

			if(resp != null && resp.getRespCode() == 200 && resp.getBody() != null){
				return true;
			}else {
				return false;
			}
		
		} catch (Exception e) {
			return false;
		}
		
	}	
	
	// --------------------------- utility
	
	public String generateAnonymousUniqueCode() {
		// A random version 4 UUID has 32 hex digits and 4 hyphens, so removing the hyphens leaves
		// a 32-character code.
		String randomID = UUID.randomUUID().toString().replaceAll("-", "");
		return randomID;
	}

	/**
	 * This method check if the device is connected to an internet connection. If an internet connection is available, onConnectivityAvailable()
	 * is called, otherwise onConnectivityNotAvailable() is called, if an error occurs, onConnectivityCheckError()
	 * @param attempts
	 * @param delay
	 */
	public void isConnectivityAvailable(int attempts, int delay, CaligooConnectivityCheckListener listener) {
		// attempts must be at least 1 and delay at least 0, in milliseconds as Handler.postDelayed
		// takes it. Any other values report onConnectivityCheckError at once, on the caller's
		// thread.
		if (attempts > 0 && delay >= 0) {
			connectivityCheck(0, attempts, delay, listener);
		} else {
			listener.onConnectivityCheckError("isConnectivityAvailable: Please insert positive values for attempts and delay");
		}
	}

	/**
	 * counter starts at 0, and a not-available result retries while counter < attempts, so there
	 * are attempts + 1 checks. With attempts 2, checks run at counter 0, 1 and 2 before
	 * onConnectivityNotAvailable is passed on. Success or an error ends the chain at once.
	 */
	final void connectivityCheck (int counter, int attempts, int delay, final CaligooConnectivityCheckListener listener) {
		Logger.i(TAG, "Starting connectivity check...", Logger.GENERAL_LOG);
		new ConnectivityCheckerAsyncTask(new CaligooConnectivityCheckListener() {
			@Override
			public void onConnectivityAvailable(String methodName) {
				listener.onConnectivityAvailable(methodName);
			}

			@Override
			public void onConnectivityNotAvailable(String methodName) {
				if (counter < attempts) {
					if (delay > 0) {
						Handler handler = new Handler();
						// The Handler is created inside onPostExecute on the main thread, so the
						// delayed retry starts there too.
						handler.postDelayed(() -> connectivityCheck(counter + 1, attempts, delay, listener), delay);
					} else {
						connectivityCheck(counter + 1, attempts, delay, listener);
					}
				} else {
					listener.onConnectivityNotAvailable(methodName);
				}
			}

			@Override
			public void onConnectivityCheckError(String methodName) {
				listener.onConnectivityCheckError(methodName);
			}
		}).execute();
	}

	/**
	 * Always returns null.
	 */
	public NotificationDescriptor getNotificationDescriptor(){
		return null;
	};

	//------------------ inner classes

	private class WiFiServiceGeneralReceiver extends BroadcastReceiver {

		/**
		 * Runs for each matching broadcast. Missing extras become null strings and false for the
		 * private-network flag. Any exception, including one from a broadcast without an action,
		 * is logged and dropped.
		 */
		public void onReceive(Context context, Intent intent) {
			try{

				String packageName = context.getApplicationContext().getPackageName();

				if( intent!=null && intent.getAction().equals(packageName + WiFiManagerTask.NEW_STATE)){

					Logger.d(TAG, "WiFiManagerTask.NEW_STATE", Logger.DEBUG_LOG);
					// Retrieve the bundle message
					Bundle extra = intent.getExtras();
					if(extra != null ){

						String currentWiFiStatus = extra.getString(WiFiManagerTask.CURRENT_WIFI_STATUS_EXTRA, null);
						String currentMobileStatus = extra.getString(WiFiManagerTask.CURRENT_MOBILE_STATUS_EXTRA, null);
						String currentSSID = extra.getString(WiFiManagerTask.CURRENT_SSID_EXTRA, null);
						boolean isPrivateNetwork = extra.getBoolean(WiFiManagerTask.PRIVATE_NETWORK, false);
						//notify listener
						notifyRegisteredListenerOnWiFiStatusChanged(new CaligooWiFiStatusDescriptor(currentWiFiStatus, currentMobileStatus, currentSSID, isPrivateNetwork));

					}

				}


			} catch( Exception e ){
				Logger.e(TAG, "WiFiServiceGeneralReceiver exception: " + e.getLocalizedMessage(), Logger.GENERAL_LOG);
			}
		}
	}//close inner class

	/**
	 * Static, so it holds only the listener it is given. doInBackground calls the shared
	 * connectivity checker, and onPostExecute maps the result to one of the three callbacks on the
	 * main thread.
	 */
	private static class ConnectivityCheckerAsyncTask extends AsyncTask<Void, Object, ConnectivityResponse> {
		private CaligooConnectivityCheckListener listener;

		ConnectivityCheckerAsyncTask(CaligooConnectivityCheckListener caligooConnectivityCheckListener) {
			listener = caligooConnectivityCheckListener;
		}

		protected ConnectivityResponse doInBackground(Void... inputDataList) {
			try {
				return DradalorConnectitivyChecker.isConnectivityAvailable();
			} catch (Exception e) {
				Logger.e(TAG, "connectivityCheck() -> exception: "+e.getLocalizedMessage(), Logger.GENERAL_LOG);
				return null;
			}

		}
		/**
		 * A null result, or one without a REST response, counts as a timeout or network error
		 * rather than as no connectivity, so connectivityCheck does not retry it.
		 */
		protected void onPostExecute(ConnectivityResponse result) {
			if (result != null && result.getRestResponse() != null) {
				if (result.isConnectivityAvailable())  {
					listener.onConnectivityAvailable("isConnectivityAvailable: true");
				} else {
					listener.onConnectivityNotAvailable("isConnectivityAvailable: false");
				}
			} else {
				listener.onConnectivityCheckError("isConnectivityAvailable: connection timeout or generic network error");
			}
		}
	}
	
	//--------------- classes inner

	// configuration inner static singleton class
	private static class ABConfig {

		/**
		 * Process-wide singleton fetched by init(). The setters change this shared object, so URL
		 * getters called afterwards use the new values.
		 */
		private static ABConfig instance = null;

		//configuration parameters
		private String APP_NAME = "";
		private String TOKEN = "";
		/**
		 * Set from ANDROID_ID by sendInfoInBackground and sent as the vendor id in the device
		 * registration.
		 */
		private String DEVICE_ID = "";

		// Gateway Base URL
		private String GATEWAY_BASE_URL = "gateway.example";
		private String QOS_MANAGE_URL = "https://%s/airbi/modify.php";
		private String QOS_RESET_URL = "https://%s/airbi/reset.php";

		// CMS Base URL
		private String URL = "cms.example/api/bi/core/v2";

		// User Registration
		private String USER_REGISTRATION_URL = "https://%s/user?app=%s&token=%s";
		private String USER_ACCOUNT_URL  = "https://%s/user/%s?app=%s&token=%s";
		private String USER_ACCOUNT_UPDATE_URL = "https://%s/user/%s?app=%s&token=%s";
		private String USER_SMS_REGISTRATION_SMS = "https://%s/user/phonenumber?app=%s&token=%s";

		//Location List acquisition
		private String LOCATION_LIST_URL = "https://%s/location?app=%s&token=%s";
		private String UPDATE_SSID_LIST_URL = "https://%s/ssid?app=%s&token=%s";
		private String PC_DRADALOR_LOGIN_URL = "https://login.example/SmartLoginService/";
		private String MY_NETWORK_INFO_URL = "http://netinfo.example/index.php/api";
		private String UNLOCK_HTTPS_URL = "http://unlock.example/https_unlock/index.php/unlock";

		//push service
		private String PUSH_URL = "push.example/push";
		private String USER_NOTIFICATION_REGISTRATION_URL = "https://%s/devices/new";

		/**
		 * synchronized, so concurrent first calls still create a single instance.
		 */
		public static synchronized ABConfig getInstance(){

			if(instance==null){
				instance = new ABConfig();
			}

			return instance;
		}

		public ABConfig(){


		}

		// Setter/Getter methods
		void setToken(String token){
			this.TOKEN = token;
		}
		void setAppName(String appName){
			this.APP_NAME = appName;
		}
		String getAppName(){
			return this.APP_NAME;
		}
		String getToken(){
			return this.TOKEN;
		}
		void setDeviceId(String deviceId){
			this.DEVICE_ID = deviceId;
		}

		String getDeviceId(){
			return this.DEVICE_ID;
		}

		/**
		 * The URL templates are formatted on every call: the first %s receives the base host, and
		 * the remaining placeholders take the other values in order.
		 */
		String getUserRegistrationUrl() {
			return String.format(USER_REGISTRATION_URL, URL, APP_NAME, TOKEN);
		}

		String getUSER_SMS_REGISTRATION_SMS() {
			return String.format(USER_SMS_REGISTRATION_SMS, URL, APP_NAME, TOKEN);
		}

		/**
		 * With unique code u1, the four placeholders receive the base path, u1, the app name and
		 * the token, giving the path /user/u1 followed by app and token query parameters.
		 */
		String getUserAccountUrl(String uniqueCode) {
			return String.format(USER_ACCOUNT_URL, URL, uniqueCode, APP_NAME, TOKEN);
		}

		String getUpdateUserAccountUrl(String uniqueCode) {
			return String.format(USER_ACCOUNT_UPDATE_URL, URL, uniqueCode, APP_NAME, TOKEN);
		}

		String getLocationListUrl() {
			return String.format(LOCATION_LIST_URL, URL, APP_NAME, TOKEN);
		}

		String getUpdateSsidListUrl() {
			return String.format(UPDATE_SSID_LIST_URL, URL, APP_NAME, TOKEN);
		}

		String getPcDradalorLoginUrl() { return PC_DRADALOR_LOGIN_URL; }

		/**
		 * Both QoS URLs are built on the gateway host rather than on the base used by the account
		 * URLs.
		 */
		String getQosManageUrl() { return String.format(QOS_MANAGE_URL, GATEWAY_BASE_URL); }

		String getQoSResetUrl() { return String.format(QOS_RESET_URL, GATEWAY_BASE_URL); }

		String getMyNetworkInfoUrl() { return MY_NETWORK_INFO_URL; }

		String getUnlockHttpsUrl() { return UNLOCK_HTTPS_URL; }

		/**
		 * The push host is formatted into the registration template, which appends its
		 * /devices/new path.
		 */
		String getUserNotificationRegistrationUrl() { return String.format(USER_NOTIFICATION_REGISTRATION_URL, PUSH_URL); }

	}
}
