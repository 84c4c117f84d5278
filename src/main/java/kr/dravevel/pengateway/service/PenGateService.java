/*
 * Runs as a sticky foreground service that sits between connected pens and client apps. App
 * requests arrive as Message objects on AppRequestHandler, which init hands to AppCommHandler, and
 * become calls on GB_Handler. Pen events come back through onReceiveMessage and onReceiveDot.
 * These turn them into byte frames sent through AG_Handler, and into intents sent locally through
 * GI_BroadcastManager or system-wide. GB_Handler, AG_Handler and GI_BroadcastManager stay null
 * until onStartCommand runs init. Offline-data requests run one at a time, using
 * isOfflineTransferring and the offlineRequests queue, and each success or failure result starts
 * the next queued request.
 */
package kr.dravevel.pengateway.service;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Binder;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.StrictMode;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.widget.Toast;

import java.io.File;
import java.net.SocketException;
import java.nio.ByteBuffer;
import java.util.ArrayDeque;

import kr.dravevel.pengateway.R;
import kr.dravevel.pengateway.UI.MainActivity;
import kr.dravevel.pengateway.UI.PasswordInputActivity;
import kr.dravevel.pengateway.bluetooth.BluetoothConnectionHandler;
import kr.dravevel.pengateway.comm.AppCommHandler;
import kr.dravevel.pengateway.comm.AppMsg;
import kr.dravevel.pengateway.provider.PenGateProvider;
import kr.dravevel.pengateway.provider.PenProvider;
import kr.dravevel.pengateway.utils.ByteConverter;
import kr.dravevel.pengateway.utils.Constants;
import kr.dravevel.pengateway.utils.PGLog;
import kr.dravevel.pengateway.utils.ServerConstants;
import kr.dravevel.sdk.ink.structure.Dot;
import kr.dravevel.sdk.pen.bluetooth.BTLEAdt;
import kr.dravevel.sdk.pen.bluetooth.lib.ProtocolNotSupportedException;
import kr.dravevel.sdk.pen.filter.Fdot;
import kr.dravevel.sdk.pen.penmsg.IPenDotListener;
import kr.dravevel.sdk.pen.penmsg.IPenMsgListener;
import kr.dravevel.sdk.pen.penmsg.PenMsg;
import kr.dravevel.sdk.util.NLog;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implements both pen listener interfaces, and init passes this instance to
 * BluetoothConnectionHandler.getInstance, so pen messages and dots are delivered to the methods
 * further down.
 */
public class PenGateService extends Service implements Constants, IPenMsgListener, IPenDotListener {
	/**
	 * Returned by onBind. In-process clients call getService on it and then use the public request
	 * methods directly.
	 */
	public final IBinder mBinder = new PenGateBinder();
	public BluetoothConnectionHandler GB_Handler;
	public AppCommHandler AG_Handler;
	public LocalBroadcastManager GI_BroadcastManager;
	/**
	 * Static, so other classes can read it without binding. It is set on every onStartCommand and
	 * cleared in onDestroy.
	 */
	public static boolean isRunning = false;
	/**
	 * Holds the new password from reqSetupPassword until a type 82 result stores it through
	 * PenGateProvider.changePassword. Only one value is kept, so a second request made before the
	 * result overwrites the first.
	 */
	private String passwordTemp;
	/**
	 * True from the moment an offline-data request is sent to a pen until a type 51 or 52 result
	 * clears it in getOfflineRequest.
	 */
	private boolean isOfflineTransferring = false;
	/**
	 * Each entry is {address String, section Integer, owner Integer, note Integer}, in that order.
	 * getOfflineRequest casts the entries back by position, so the layout must match
	 * reqOfflineData. Entries are served first in, first out.
	 */
	private final ArrayDeque<Object[]> offlineRequests = new ArrayDeque<Object[]>();
	
	/*if other app try to connect PenGate, it check whether its pen are connected via PenGateService.*/
    BroadcastReceiver mBTDuplicateRemoveBroadcasterReceiver = new BroadcastReceiver(){
		@Override
		public void onReceive(Context context, Intent intent) {
			// Another package asks to connect. If at least one pen is held here, the service
			// replies to that package alone with a "connected" broadcast carrying its own package
			// name. A null or empty requester, or a request from this same package, gets no reply.
			if( intent.getAction() != null && intent.getAction().equals( "kr.dravevel.sdk.connection.reqconnect" ) ){
				String connectingPackageName = intent.getStringExtra("connect_packagename");
				boolean isPenConnected = false;
				
				if( GB_Handler != null ){
					String[] connectedAddressList = GB_Handler.getConnectedMacAddresses();
					if( connectedAddressList != null && connectedAddressList.length > 0 ){
						isPenConnected = true;
					}
				}
				
				if( connectingPackageName != null && connectingPackageName.length() > 0 && !connectingPackageName.equals( context.getPackageName() ) && isPenConnected ){
					Intent reIntent = new Intent( "kr.dravevel.sdk.connection.connected");
					reIntent.setPackage( connectingPackageName );
					reIntent.putExtra("connect_packagename", context.getPackageName() );
					context.sendBroadcast( reIntent );
				}
				
				NLog.d("BTDuplicateRemoveBroadcasterReceiver "
						+ "connecting_packagename="
						+ intent.getStringExtra("connect_packagename")
						+ ";connected_packagename"
						+ context.getPackageName()
						+ ",isPenConnected = " + isPenConnected
						);
			}else if( intent.getAction() != null && intent.getAction().equals( "kr.dravevel.sdk.connection.connected" ) ){
				String connectingPackageName = intent.getStringExtra("connect_packagename");
				
				// A "connected" reply from another package is wrapped as a type 84 PenMsg.
				// notifyConnectionResult forwards it to sendPenData, which frames it with leading
				// byte 97. The service's own reply, which carries its own package name, is ignored
				// here.
				boolean isEquals = context.getPackageName().equals( connectingPackageName );
				if( !isEquals ){
					PenMsg msg = new PenMsg( 84 , "packageName", connectingPackageName );
					notifyConnectionResult( msg );
				}
			}
		}
    };
    BroadcastReceiver mPortBroadcasterReceiver = new BroadcastReceiver(){
		@Override
		public void onReceive(Context context, Intent intent) {
			if( intent.getAction().equals("pengateway.broadcast.action.SERVER_PORT") ){
				PGLog.i("[PenGateBroadcastReceiver] onReceive " + " pengateway.broadcast.action.SERVER_PORT: " + ServerConstants.PORT);
				// This block only logs the server socket details. If reading the reuse flag fails,
				// it is logged as false.
				if( AG_Handler.getServerSocket() != null ){
					boolean reuse = false;
					try {
						reuse = AG_Handler.getServerSocket().getReuseAddress();
					} catch (SocketException e) {
						e.printStackTrace();
					}
					PGLog.i("[PenGateBroadcastReceiver] onReceive " + " AG_Handler.getLocalPort():" + AG_Handler.getServerSocket().getLocalPort() + 
							"getInetAddress:" + AG_Handler.getServerSocket().getInetAddress() +
							"getLocalSocketAddress:" + AG_Handler.getServerSocket().getLocalSocketAddress() +
							"reuse=" + reuse
					);
				}
				// A port of 0 is never broadcast. Instead the service is started, which runs
				// onStartCommand and init again, and the querying side has to ask again later.
				if( ServerConstants.PORT == 0 ){
					Intent i = new Intent(context, PenGateService.class);
					context.startService( i );
				}else{
					// The broadcast has no package set, so any receiver registered for this action
					// gets the port in the SERVER_PORT int extra.
					Intent newIntent = new Intent("sdk.broadcast.action.SERVER_PORT" );
					newIntent.putExtra("SERVER_PORT", ServerConstants.PORT);
					
					context.sendBroadcast( newIntent );
					PGLog.i("[PenGateBroadcastReceiver] Send APP port : " + ServerConstants.PORT);
				}
				
			}
		}
    };
    /**
     * Bound to the main looper. LE connect requests are posted here instead of running inside
     * handleMessage.
     */
    private Handler mHandler = new Handler( Looper.getMainLooper() );
    
    
    
	@Override
	public void onCreate() {
		super.onCreate();
		// Lifts StrictMode thread checks for the thread running onCreate, the main thread, so disk
		// or network work done there is not flagged.
		StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
		StrictMode.setThreadPolicy(policy);
		
		// Stored in a static field so that code outside the service can reach an application
		// context.
		ServerConstants.ServiceContext = getApplicationContext();
		IntentFilter connectionBroadcast = new IntentFilter();
		connectionBroadcast.addAction( "kr.dravevel.sdk.connection.reqconnect" );
		connectionBroadcast.addAction( "kr.dravevel.sdk.connection.connected" );
		// Both receivers registered here are unregistered in onDestroy. The pairing must be kept,
		// because unregisterReceiver throws IllegalArgumentException for a receiver that was never
		// registered.
		registerReceiver( mBTDuplicateRemoveBroadcasterReceiver , connectionBroadcast );
		
	    IntentFilter portIntent = new IntentFilter();
	    portIntent.addAction("pengateway.broadcast.action.SERVER_PORT");
	    registerReceiver( mPortBroadcasterReceiver, portIntent );
	    
	    PGLog.d("PenGateService starts.");
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Runs on every start command, not only the first. startForeground, PenGateProvider.ready
		// and the handler lookups therefore repeat each time the service is started again, for
		// example from the port receiver.
		init();
		
		isRunning = true;
		PGLog.d("[PenGateService] onStartCommand flags=" + flags);
		// With START_STICKY the system may recreate the service and pass a null intent. The intent
		// is never read here, so that case needs no handling.
		return Service.START_STICKY;
	}

	@Override
	public void onDestroy() {
		isRunning = false;
		// The app communication side is stopped before the provider is closed. Receivers are
		// removed last, just before super.onDestroy.
		AG_Handler.stop();
		PenGateProvider.close();
		
		unregisterReceiver( mBTDuplicateRemoveBroadcasterReceiver );
		unregisterReceiver( mPortBroadcasterReceiver );
		
		PGLog.d("[PenGateService] onDestroy");
	    super.onDestroy();
	}

	@Override
	public IBinder onBind(Intent intent) {
		PGLog.d("PenGateSerivice is bound.");
		return mBinder;
	}
	
	/**
	 * Works only inside the same process. getService hands out the outer service instance itself.
	 */
	public class PenGateBinder extends Binder {
		public PenGateService getService() {
			return PenGateService.this;
		}
	}
	
	private void init() {
		// startForeground runs first. The pen and app handlers are only obtained after
		// PenGateProvider.ready has been given the application context.
		startForeground(1, createNotification(this));
		
		PenGateProvider.ready( getApplicationContext() );

		GB_Handler = BluetoothConnectionHandler.getInstance(this, this, getApplicationContext());
		// AppRequestHandler is a final field initialised when the object is constructed, so it is
		// already non-null when it is passed here.
		AG_Handler = AppCommHandler.getInstance(AppRequestHandler);
		
		GI_BroadcastManager = LocalBroadcastManager.getInstance(getApplicationContext());
	}
	
	private NotificationManager notifManager;
	public Notification createNotification(Context context) {
		NotificationCompat.Builder builder = null;
		// The NotificationManager is looked up once and cached for later calls.
		if (notifManager == null) {
			notifManager = (NotificationManager) context.getSystemService(NOTIFICATION_SERVICE);
	    }

		// API 26 and above require a channel. It is created only when no channel with this id
		// exists yet, and IMPORTANCE_LOW with a null sound keeps it silent.
		if (Build.VERSION.SDK_INT >= 26) {
			String CHANNEL_ID = "my_channel_01";

			if (notifManager.getNotificationChannel(CHANNEL_ID) == null) {
				NotificationChannel notificationChannel = new NotificationChannel(CHANNEL_ID, "Title", NotificationManager.IMPORTANCE_LOW);
				notificationChannel.setSound(null, null);
				notifManager.createNotificationChannel(notificationChannel);
			}

			builder = new NotificationCompat.Builder(context, CHANNEL_ID);
			Intent notificationIntent = new Intent(context, MainActivity.class);
			// Tapping the notification opens MainActivity. CLEAR_TOP with SINGLE_TOP reuses an
			// existing instance, clears activities above it, and delivers the intent to it instead
			// of creating a new one.
			notificationIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
			PendingIntent pendingIntent = PendingIntent.getActivity(context, 0, notificationIntent, 0);

			builder.setContentTitle(getString(R.string.foreground_noti_msg1))
					.setSmallIcon(android.R.drawable.ic_popup_reminder)  // required
					.setContentText(context.getString(R.string.foreground_noti_msg2))
					.setDefaults(Notification.DEFAULT_LIGHTS)
					.setAutoCancel(false)
					.setOngoing(true)
					.setContentIntent(pendingIntent);
		} else {
			// Below API 26 the channel id is not used by the platform. PRIORITY_HIGH is set
			// instead, since there is no channel importance.
			builder = new NotificationCompat.Builder(context, "my_channel_01");
			Intent notificationIntent = new Intent(context, MainActivity.class);
			notificationIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
			PendingIntent pendingIntent = PendingIntent.getActivity(context, 0, notificationIntent, 0);
			builder.setContentTitle(getString(R.string.foreground_noti_msg1))
					.setSmallIcon(android.R.drawable.ic_popup_reminder)  // required
					.setContentText(context.getString(R.string.foreground_noti_msg2))
					.setDefaults(Notification.DEFAULT_LIGHTS)
					.setAutoCancel(false)
					.setOngoing(true)
					.setContentIntent(pendingIntent).setPriority(NotificationCompat.PRIORITY_HIGH);

		}
		return builder.build();
	}
	
	/**
	 * Created with the no-argument Handler constructor, so it runs on the looper of the thread
	 * that builds the service, normally the main thread. msg.what selects the protocol and msg.obj
	 * holds the AppMsg. Several cases read "address_flag" strings split on "_".
	 */
	private final Handler AppRequestHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			JSONObject msgContent;
			switch(msg.what){
				/* Protocol 0x18 : Bluetooth connection */
				case 24:
					msgContent = ((AppMsg)msg.obj).getContentByJSONObject();
					// arg1 equal to 1 selects SPP, which needs only mac_address. Any other value
					// is treated as LE, which needs both mac_address and mac_spp_address.
					boolean isSPPConnection = (msg.arg1 == 1);
					
					if(isSPPConnection){
						try {
							String mac_address = msgContent.getString("mac_address");
							IG_connect(mac_address);
						} catch (Exception e) {
							e.printStackTrace();
						}
					}else{
						try {
							final String address = msgContent.getString("mac_address");
							final String sppAddress = msgContent.getString("mac_spp_address");
							BTLEAdt.UUID_VER uuidVer = null;
							// When uuid_ver is absent it defaults to VER_2. When present it must
							// exactly match an enum constant name; otherwise valueOf throws
							// IllegalArgumentException, the catch below logs it, and no connection
							// is attempted.
							if(!msgContent.has("uuid_ver")) {
								uuidVer = BTLEAdt.UUID_VER.VER_2;
							}else {
								uuidVer = BTLEAdt.UUID_VER.valueOf(msgContent.getString("uuid_ver"));
							}
							final BTLEAdt.UUID_VER ver = uuidVer;
							
							mHandler.post(new Runnable() {
								@Override
								public void run() {
									IG_connectLe(address , sppAddress , ver);
								}
							});
							
						} catch (Exception e) {
							e.printStackTrace();
						}
					}
					break;
				/* Protocol 0x19 : Bluetooth disconnection */
				case 25:
					String mac_address = ((AppMsg)msg.obj).getContentByString();
					disconnect(mac_address);
					break;
				/* Protocol 0x1A : Get connected pen list*/
				case 26:
					reqConnectedPenList();
					break;
				/* Protocol 0x21 : Set Auto Power Setup.*/
				case 33:
					// For example, "AA:BB:CC:DD:EE:FF_1" splits into the MAC and "1", which gives
					// true; any other number gives false. Content without "_" or with a
					// non-numeric flag throws out of handleMessage, since the parse is not inside
					// a try.
					String[] autoSetupPower_info = ((AppMsg)msg.obj).getContentByString().split("_");
					boolean autoPowerOnOffSetup = (Integer.parseInt(autoSetupPower_info[1]) == 1)? true: false;
					GB_Handler.reqAutoPowerSetupOnOff(autoSetupPower_info[0], autoPowerOnOffSetup);
					break;
				/* Protocol 0x22 : Set beep sound on-off */
				case 34:
					String[] penBeepOnOff_info = ((AppMsg)msg.obj).getContentByString().split("_");
					boolean isPenBeepSetup = (Integer.parseInt(penBeepOnOff_info[1]) == 1) ? true : false;
					GB_Handler.reqPenBeepSetup(penBeepOnOff_info[0],  isPenBeepSetup);
					break;
				/* Protocol 0x23 : Change auto power off time */
				case 35:
					String[] powerTime_info = ((AppMsg)msg.obj).getContentByString().split("_");
					// The int is narrowed to short, so values above 32767 wrap. For example, 70000
					// becomes 70000 - 65536 = 4464.
					short autoShutdownTime = (short) Integer.parseInt(powerTime_info[1]);
					GB_Handler.reqSetAutoShutdownTime(powerTime_info[0], autoShutdownTime );
					break;
				/* Protocol 0x24 : Get status info */
				case 36:
					String device_address = ((AppMsg)msg.obj).getContentByString();
					PGLog.d("[PenGateService] PenStatus: " + device_address);
					GB_Handler.reqPenStatus( device_address );
					break;					
				/* Protocol 0x25 : set cap on-off */
				case 37:
					String[] capOption = ((AppMsg)msg.obj).getContentByString().split("_");
					boolean isCapOn = (Integer.parseInt(capOption[1]) == 1) ? true : false;
					PGLog.e("Pen_G PEN_CAP_ONOFF."+ isCapOn);
					 
					try {
						GB_Handler.reqSetupPenCapOnOff(capOption[0], isCapOn);
					} catch (ProtocolNotSupportedException e) {
						/* tell the app that the pen does not support this protocol */
						ByteBuffer bb = ByteBuffer.allocate( 1 + 6 );
						// Pens that reject the protocol are answered with a 7-byte frame: byte 47,
						// then the 6 MAC bytes.
						byte[] mac_bytes = ByteConverter.convertMacAddressToByteArray(capOption[0]);
						bb.put( (byte) 47 );
						bb.put( mac_bytes );
						AG_Handler.sendMessageToApp(bb.array());
						e.printStackTrace();
					}
					break;
				/* Protocol 0x26 : Set Same Dot Skip */
				case 38 :
					String[] skipOption = ((AppMsg)msg.obj).getContentByString().split("_");
					boolean isSkip = (Integer.parseInt(skipOption[1]) == 1) ? true : false;
					PGLog.e("Pen_G SAME_DOT_SKIP." + isSkip);
					GB_Handler.reqSameDotSkip(skipOption[0], isSkip);
					break;
				/* Protocol 0x70(112) : Fw Upgrade */
				case 112:
					PGLog.d("[PenGateService] fw upgrade request.");
					JSONObject json = ((AppMsg)msg.obj).getContentByJSONObject();
					// Each of the three values stays null when its key is missing or holds JSON
					// null.
					String filePath = null;
					String version = null;
					String macAddress = null;
					try {
						if( !json.isNull("pen_fw_upgrade_path") ){
							filePath = json.getString("pen_fw_upgrade_path");
						}
						
						if( !json.isNull("pen_fw_upgrade_version" ) ){
							version = json.getString("pen_fw_upgrade_version" );
						}
						
						if( !json.isNull("mac_address") ){
							macAddress = json.getString("mac_address");
						}
						
						// No path: the pen is asked with no file, and reports the upgrade failed.
						File file = filePath != null ? new File(filePath) : null;
						GB_Handler.reqPenFWUpgrade(file, version, macAddress);
					} catch (JSONException e) {
						e.printStackTrace();
					}
					break;
				/* Protocol 0x71(113) : Suspend fw upgrade */
				case 113:
					PGLog.d("[PenGateService] request to suspend fw upgrade .");
					String deviceAddr = ((AppMsg) msg.obj).getContentByString();
					GB_Handler.reqSuspendPenFWUpgrade(deviceAddr);
					break;
				/* Protocol 0x40(64) : Offline data request */
				case 64:
					JSONObject offline = ((AppMsg)msg.obj).getContentByJSONObject();
					try {
						// If any of the four keys is missing, getString or getInt throws and
						// nothing is queued or sent.
						reqOfflineData(offline.getString("mac_address"), offline.getInt("section_id"), offline.getInt("owner_id"), offline.getInt("note_id"));
					} catch (JSONException e) {
						e.printStackTrace();
					}
					break;
				/* Protocol 0x55(85) : Hover mode on-off */
				case 85:
					String[] hoverOnOff_info = ((AppMsg)msg.obj).getContentByString().split("_");
					boolean isHoverOn = (Integer.parseInt(hoverOnOff_info[1]) == 1)? true: false;
					reqHoverModeOnOff(hoverOnOff_info[0], isHoverOn);
					
					break;
				/* An unknown protocol */
				default:
					PGLog.e("Pen_G Unknown AppMsg Protocol.");
					break;
			}
		}
	};
	
	/***************************************************************************************************
	 * Following methods are the interfaces to connect/disconnect a pen or to get infomation from a pen.
	 ***************************************************************************************************/
	/**
	 * A method to connect to the pen with the given MAC address over SPP.
	 * @param device_address 
	 */
	public void IG_connect(String device_address) {
		PGLog.i("PenGateService - IG_connect SPP: " + device_address);
		GB_Handler.connect(device_address);
	}
	
	/**
	 * A method to connect to the pen with the given MAC address over LE.
	 * @param device_address, sppAddress
	 */
	public void IG_connectLe(String device_address , String sppAddress ) {
		PGLog.i("PenGateService - IG_connect LE: " + device_address + ",spp address:" + sppAddress );
		// This overload passes no UUID version, so GB_Handler's own choice applies. App messages
		// use the three-argument overload below.
		GB_Handler.connectLe(device_address ,sppAddress );
	}
	
	/**
	 * A method to connect to the pen with the given MAC address over LE.
	 * @param device_address, sppAddress
	 */
	public void IG_connectLe(String device_address , String sppAddress , BTLEAdt.UUID_VER uuid_ver) {
		PGLog.i("PenGateService - IG_connect LE: " + device_address + ",spp address:" + sppAddress );
		GB_Handler.connectLe(device_address ,sppAddress , uuid_ver );
	}
	
	/**
	 * A method to disconnect a pen.
	 * @param device_address
	 */
	public void disconnect(String device_address) {
		GB_Handler.disconnect(device_address);
	}
	
	/**
	 * A method to remove the collection kept for the given pen.
	 * @param device_address
	 */
	public void removeCollection(String device_address) {
		GB_Handler.removeCollection(device_address);
	}
	/**
	 * A method to check whether the speficied device is connected.
	 * @param device_address : Device to be checked.
	 * @return TRUE if the pen is connected.
	 */
	public boolean isDeviceConnected(String device_address) {
		return GB_Handler.isConnected(device_address);
	}
	/**
	 * A method to return connected devices
	 * @return connected devices.
	 */
	public String[] getConnectedDeviceList() {
		return GB_Handler.getConnectedMacAddresses();
	}
	/**
	 * A method to set Pen Beep on-off.
	 * @param device_address : to be set
	 * @param onoff : TRUE if pen beep is enabled.
	 */
	public void reqSetupPenBeepOnOff(String device_address, boolean onoff) {
		GB_Handler.reqPenBeepSetup(device_address, onoff);
	}
	/**
	 * A method to set Auto Power on-off.
	 * @param device_address
	 * @param onoff
	 */
	public void reqSetupAutoPowerOnOff(String device_address, boolean onoff) {
		PGLog.d("[PenGateService] AutoPowerOnOff");
		GB_Handler.reqAutoPowerSetupOnOff(device_address, onoff);
	}
	
	/**
	 * A method to set password of a pen.
	 * @param deviceAddress
	 * @param oldPasswordStr
	 * @param newPasswordStr
	 */
	public void reqSetupPassword(String deviceAddress, String oldPasswordStr, String newPasswordStr) {
		// The new password is kept before the request is sent, so the type 82 result can store it.
		passwordTemp = newPasswordStr;
		GB_Handler.reqSetUpPassword(deviceAddress, oldPasswordStr, newPasswordStr);
	}
	/**
	 * A method to input password for unlocking pen.
	 * @param macAddress
	 * @param passwordStr
	 */
	public void inputPassword(String macAddress, String passwordStr) {
		PGLog.d("[PenGateService] password input: its mac_address is " + macAddress);
		GB_Handler.reqInputPassword(macAddress, passwordStr);
	}
	/**
	 * A method to set pen sensitivity.
	 * @param deviceAddress
	 * @param sensitivity
	 */
	public void reqSetupPenSensitivity(String deviceAddress, short sensitivity) {
		PGLog.d("[PenGateService] sensitivity level: " + sensitivity + " and its mac address is " + deviceAddress);
		GB_Handler.reqSetPenSensitivity(deviceAddress, sensitivity);
	}
	/**
	 * A method to set auto power off time.
	 * @param deviceAddress
	 * @param time
	 */
	public void reqSetupAutoShutdownTime(String deviceAddress, short time) {
		GB_Handler.reqSetAutoShutdownTime(deviceAddress, time);	
	}
	/**
	 * A method to force calibration.
	 * @param deviceAddress
	 */
	public void reqForceCalibrate(String deviceAddress) {
		GB_Handler.reqForceCalibrate(deviceAddress);	
	}
	/**
	 * A method to update pen's firmware.
	 * @param filePath
	 * @param version
	 * @param deviceAddress
	 */
	public void reqFWUpgrade(String filePath, String version, String deviceAddress) {
		// Unlike the app-message path for protocol 112, a null filePath here throws
		// NullPointerException from the File constructor.
		File file = new File(filePath);
		GB_Handler.reqPenFWUpgrade(file, version, deviceAddress);
	}
	/**
	 * A method to get pen's status.
	 * @param deviceAddress.
	 */
	public void reqPenStatus(String deviceAddress) {
		GB_Handler.reqPenStatus(deviceAddress);
	}
	/**
	 * A method to suspend pen's firmware upgrade
	 * @param deviceAddress.
	 */
	public void reqSuspendFWUpgrade(String deviceAddress) {
		GB_Handler.reqSuspendPenFWUpgrade(deviceAddress);
	}
	
	public void setHoverModeOnOff(String deviceAddress, boolean onoff) {
		GB_Handler.reqHoverModeOnOff(deviceAddress, onoff);
	}
	
	public void reqSetupPenCapOnOff(String deviceAddress, boolean onoff) {
		// When the pen does not support the protocol, the exception is only logged. No frame 47 is
		// sent to apps, unlike case 37 of AppRequestHandler.
		try {
			GB_Handler.reqSetupPenCapOnOff(deviceAddress, onoff);
		} catch (ProtocolNotSupportedException e) {
			e.printStackTrace();
		}	
	}
	
	public void reqSameDotSkip(String deviceAddress, boolean onoff) {
		GB_Handler.reqSameDotSkip(deviceAddress, onoff);
	}
	
	public void reqOfflineNoteList(String deviceAddress) {
		GB_Handler.reqOfflineDataList(deviceAddress);
	}
	
	public void reqOfflineDataWithIds(String deviceAddress, int sectionId, int ownerId, int noteId) {
		// Public entry into the same one-at-a-time queue used by app messages.
		reqOfflineData(deviceAddress, sectionId, ownerId, noteId);
	}
	
	private void reqOfflineData(String deviceAddress, int sectionId, int ownerId, int noteId) {
		// If a transfer is running, the request is queued even when the pen is not connected. If
		// no transfer is running and the pen is not connected, the request is dropped without
		// notice. Otherwise the flag is set before the request is sent.
		if( isOfflineTransferring ){
			offlineRequests.add( new Object[]{ deviceAddress, sectionId, ownerId, noteId } );
		}else if( GB_Handler.isConnected( deviceAddress ) ){
			isOfflineTransferring = true;
			GB_Handler.reqOfflineData(deviceAddress, sectionId, ownerId, noteId);
		}
	}
	
	private void getOfflineRequest() {
		// Clears the flag, then polls until one request actually starts. For example, with queue
		// [A (pen gone), B (connected)], A is dropped, B starts and sets the flag, and the loop
		// stops with the queue empty.
		isOfflineTransferring = false;
		while( !isOfflineTransferring && !offlineRequests.isEmpty() ){
			Object[] req = offlineRequests.poll();
			reqOfflineData((String) req[0], (Integer) req[1], (Integer) req[2], (Integer) req[3]);
		}
	}
	
	/********************************************************************************
	 * Following methods are to notify Application or Activity of the arrival of data
	 ********************************************************************************/
	// realtime dot data
	@Override
	public void onReceiveDot(String sectionOwnerId, Dot _dot) {
		// The cast assumes GB_Handler always delivers Fdot instances. Any other Dot subtype throws
		// ClassCastException.
		Fdot dot = (Fdot)_dot;
		byte[] dot_bytes = dot.toByteArray();
	    // 61 bytes hold 1 type byte, the dot bytes, 6 MAC bytes and an 8-byte timestamp, so the
	    // dot bytes fit exactly at 61 - 1 - 6 - 8 = 46. A longer array throws
	    // BufferOverflowException; a shorter one leaves trailing zero bytes.
	    ByteBuffer bb = ByteBuffer.allocate( 61 );
	    
		bb.put( (byte) 48 );
					
		bb.put(dot_bytes);
		bb.put( ByteConverter.convertMacAddressToByteArray(dot.mac_address) );
		bb.putLong(dot.timestamp);
		
		byte[] array = bb.array();
		NLog.d("onReceiveDot AG_Handler.onRealtimeReceiveDot  ="+ array.length);
		
		// The whole backing array is sent, including any unused tail.
		AG_Handler.onRealtimeReceiveDot( bb.array() );
	}

	// message
	@Override
	public void onReceiveMessage(String sectionOwnerId, PenMsg msg) {
		PGLog.d("Pen_GonReceiveMessage:"+msg.penMsgType + msg.sppAddress);
		
		// Messages without an SPP address are dropped here, so every handler below can rely on
		// msg.sppAddress being non-null.
		if( msg.sppAddress == null ) return;
		
		switch(msg.penMsgType){
			/* Send message for connection status. */
			case 1:
			case 2:
			case 3:
			case 4:
			case 5:
			case 6:
				notifyConnectionResult(msg);
				NLog.d("Pen_G",  msg.sppAddress);
				break;
			// The firmware version is stored first, and then execution falls through into the
			// status path.
			case 16:
				PenProvider.setPenFWVersion(msg.sppAddress, msg.getContent());
				/* and on to the app, as the status */
			case 17:
				sendPenData( msg );
				break;
			/* response of pen change setting result */
			case 18:
			case 19:
			case 22:
			case 23:
			case 96:
				// After each setup result, the pen status is requested again, so apps later
				// receive a fresh type 17 status.
				GB_Handler.reqPenStatus( msg.sppAddress );
				notifySetupResult(msg);
				break;
			/* response whether the pen auto shutdown time is successfully changed */
			case 20:
				GB_Handler.reqPenStatus( msg.sppAddress );
				notifyAutoShutDownResult(msg);
				break;
			/* response whether the sensitivity setup is successful/unsuccessful */
			case 21:
				GB_Handler.reqPenStatus( msg.sppAddress );
				notifySensitivityResult(msg);
				break;
			/* disable offline data; pens of type 1 also get their firm setting read */
			case 26:
				// Type 26 turns offline data off for this pen. Only pens reported as type 1 also
				// have their firm setting read, and that answer returns as type 72.
				GB_Handler.setAllowOfflineData(msg.sppAddress, false);
				if( GB_Handler.getConnectPenType(msg.sppAddress) == 1 ){
					GB_Handler.reqReadFirmSetting(msg.sppAddress);
				}
				break;
			case 32:
			case 33:
				notifyCalibration(msg);
				break;
			/* hover mode result */
			case 97:
				// Hover results go to activities and to apps through separate helpers.
				notifyPenHoverMode(msg);
				break;
			case 34:
			case 35:
			case 36:
			case 37:
				// Types 34 to 37 are broadcast to activities first, and then fall through to
				// sendPenData.
				notifyFWUpgradeResult( msg );
				/* and on to the app */
			case 99:
			case 100:
				sendPenData( msg );
				break;
			/* Provide offline note list. */
			case 48:
				notifyOfflineNoteList( msg );
				break;
			/* Provide offline data result */
			case 49:
			case 51:
			case 52:
				notifyOfflineDataResult( msg );
				break;
			/* send offline data status */
			case 50:
				notifyOfflineSendStatus( msg );
				break;
			case 53:
			case 54:
				notifyOfflineFileResult(msg);
				break;
			/* Response of reqReadFirmSetting command */
			case 72:
				JSONObject obj = msg.getContentByJSONObject();
				String devAddr = msg.sppAddress;
				
				// These defaults matter if parsing stops early. With x and y still -1 and
				// isUsePenTipConfig still true, nothing is written.
				int penTipX = -1;
				int penTipY = -1;
				int penTipView = 0;
				int penTipViewAngle = 0;
				int penTipSensitivity = 0;
				boolean isUsePenTipConfig = true;
				
				try {
					penTipX = obj.getInt("penTip_x");
					penTipY = obj.getInt("penTip_y");
					
					penTipView = obj.getInt("penTipView");
					
					penTipViewAngle = obj.getInt("penTipViewAngle");
					
					penTipSensitivity = obj.getInt("penTipSensitivity");
					
					isUsePenTipConfig = obj.getBoolean("isUsePenTipConfig");
					
				} catch (JSONException e) {
					e.printStackTrace();
				}
				
				// For example, x=0 and y=0 writes 80000 and 0 whatever the flag says. x=120 and
				// y=40 with the flag false writes 120 and 40. Any nonzero x or y with the flag
				// true writes nothing.
				if( penTipX == 0 && penTipY == 0 ){
					GB_Handler.reqWriteFirmSettingPenTip(msg.sppAddress, true, penTipView, penTipViewAngle, penTipSensitivity, 80000, 0);
				}else {
					if( !isUsePenTipConfig ){
						GB_Handler.reqWriteFirmSettingPenTip(msg.sppAddress, true, penTipView, penTipViewAngle, penTipSensitivity, penTipX, penTipY);
					}
				}
				
				break;
			/* Request password input for unlocking pen.  */
			case 81:
				notifyPasswordRequest( msg );
				break;
			/* Password setup result notification */
			case 82:
			case 83:
				notifyPasswordSetupResult( msg );
				break;
		}
	}
	
	/** 
	 * password setup result notifying.
	 * @param msg
	 */
	private void notifyPasswordSetupResult(PenMsg msg) {
		boolean isPasswordSetupSuccess = false;
		// 82 means success and stores passwordTemp. 83 means failure. Any other type would also
		// report false.
		if( msg.penMsgType == 82 ){
			PGLog.d("PasswordSeupResult - update Database: changePassword");
			isPasswordSetupSuccess = true;
			PenGateProvider.changePassword(msg.sppAddress, passwordTemp);
		}else if( msg.penMsgType == 83 ){
			isPasswordSetupSuccess = false;
		}
		
		Intent intent = new Intent( "kr.dravevel.pengateway.broadcast.action.password_setup_result" );
		intent.putExtra( "kr.dravevel.pengateway.broadcast.extra.mac_address", msg.sppAddress );
		intent.putExtra( "kr.dravevel.pengateway.broadcast.extra.status" , isPasswordSetupSuccess );
		
		// Unlike most results here, this one uses a system-wide broadcast rather than
		// GI_BroadcastManager.
		sendBroadcast(intent);
	}
	/**
	 * password request notifying.
	 * @param msg
	 */
	private void notifyPasswordRequest(PenMsg msg) {
		PGLog.d("PasswordRequest");
		JSONObject obj = msg.getContentByJSONObject();
		int retryCount;
		int resetCount;
		try {
			retryCount = obj.getInt("retry_count");
			resetCount = obj.getInt("reset_count");
			PGLog.i("[PenGateService] password retry: " + retryCount);
			// retry_count 0 tries the stored password, or disconnects when none is stored. Exactly
			// 1 opens PasswordInputActivity. 2 or more sends a local broadcast with both counts.
			// For example, 3 leads to the broadcast.
			if( retryCount < 1 ) {
				String password = PenGateProvider.getPassword( msg.sppAddress );
				if( password == null ){
					PGLog.e("[PenGateService] password request:: no pen info is stored in the database.");
					GB_Handler.disconnect( msg.sppAddress );
				}else{
					GB_Handler.reqInputPassword(msg.sppAddress, password);
				}
			}else if( retryCount < 2 ) {
				PasswordInputActivity.startPasswordInputActivity(getApplicationContext(), msg.sppAddress, retryCount, resetCount);
			}else{	
				PGLog.d("[PenGateService] password request:: send broadcast.");
				Intent intent = new Intent( "kr.dravevel.pengateway.broadcast.action.password_request" );
				intent.putExtra( "kr.dravevel.pengateway.broadcast.extra.arg1", retryCount );
				intent.putExtra( "kr.dravevel.pengateway.broadcast.extra.arg2", resetCount );
				intent.putExtra( "kr.dravevel.pengateway.broadcast.extra.mac_address", msg.sppAddress );
				GI_BroadcastManager.sendBroadcast(intent);
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Sending message to activities.
	 * Activities : Foreground && background
	 * @param msg
	 */
	private void notifyConnectionResult(PenMsg msg) {
		NLog.d("notifyConnectionResult ="+msg.penMsgType);
		
		// Connection types map to app codes: 2→20, 3→21, 5→23, 1→30, 6→31. Type 4 goes through
		// sendPenData as 22. Type 84 goes only to sendPenData as 97, with no activity broadcast.
		if(msg.penMsgType == 2){
			ConnectionResultHelperToActivity(msg.sppAddress, msg.penMsgType);
			ConnectionResultHelperToApp((byte) 20, msg.sppAddress);
		}
		
		else if(msg.penMsgType == 3 ){
			// For types 3 and 4 the pen's collection is removed before any listener is notified.
			removeCollection( msg.sppAddress );
			
			ConnectionResultHelperToActivity(msg.sppAddress, msg.penMsgType);
			ConnectionResultHelperToApp((byte) 21, msg.sppAddress);
		}
		else if(msg.penMsgType == 4 ){
			removeCollection( msg.sppAddress );
			
			ConnectionResultHelperToActivity(msg.sppAddress, msg.penMsgType);
			sendPenData( msg );
		}else if(msg.penMsgType == 5){
			// Notes are added only when GB_Handler reports a sub name for this pen.
			if(GB_Handler.getConnectSubName(msg.sppAddress) != null) {
				GB_Handler.reqAddUsingNoteAll(msg.sppAddress);
			}
			
			ConnectionResultHelperToActivity(msg.sppAddress, msg.penMsgType);
			ConnectionResultHelperToApp((byte) 23, msg.sppAddress);
		}
		else if(msg.penMsgType == 1){
			ConnectionResultHelperToActivity( msg.sppAddress, msg.penMsgType);
			ConnectionResultHelperToApp((byte) 30, msg.sppAddress);
		}else if( msg.penMsgType == 6 ){
			ConnectionResultHelperToActivity( msg.sppAddress, msg.penMsgType);
			ConnectionResultHelperToApp((byte) 31, msg.sppAddress);
		}else if( msg.penMsgType == 84 ){
			sendPenData(msg);
		}
	}
	
	/**
	 * Sending pen connection result to apps.
	 * @param message_type
	 * @param address
	 */
	private void ConnectionResultHelperToApp(byte message_type, String address){
		// 7-byte frame: the message type byte followed by the 6 MAC bytes.
		ByteBuffer bb = ByteBuffer.allocate( 1 + 6 );
		byte[] mac_bytes = ByteConverter.convertMacAddressToByteArray(address);
		bb.put(message_type);
		bb.put( mac_bytes );
		AG_Handler.sendMessageToApp(bb.array());
		
	}
	/**
	 * Sending pen connection result to PenGate's background and foreground activity.
	 * @param address
	 * @param type
	 */
	private void ConnectionResultHelperToActivity(String address, int type){
		Intent intent = new Intent( "kr.dravevel.pengateway.broadcast.action.connection" );
		intent.putExtra( "kr.dravevel.pengateway.broadcast.extra.status" , type);
		intent.putExtra( "kr.dravevel.pengateway.broadcast.extra.mac_address" , address );
		
		GI_BroadcastManager.sendBroadcast(intent);
	}
	/**
	 * A method to sending status/notification from pen(s) to Apps
	 * @param msg
	 */
	private void sendPenData(PenMsg msg) {
		// Frame layout: the code byte, the content bytes in the platform default charset (UTF-8 on
		// Android), then 6 MAC bytes if an address is present. For example, 7 content bytes with
		// an address gives 1 + 7 + 6 = 14 bytes.
		byte[] status_path_bytes = null;
		
		if(msg.getContent() != null)
			status_path_bytes = msg.getContent().getBytes();
		int status_path_bytes_length = (status_path_bytes != null)? status_path_bytes.length : 0;
		int mac_byte_length = (msg.sppAddress != null && msg.sppAddress.length() > 0) ? 6 : 0;
		PGLog.d("sendPenData penMsgType: " + msg.penMsgType + ", mac_address:" + msg.sppAddress + " , status length: " + status_path_bytes_length);
		ByteBuffer bb = ByteBuffer.allocate( 1 + status_path_bytes_length + mac_byte_length);

		// Every current caller passes a listed type. A new type needs its own case here; otherwise
		// the content is written from index 0 and the frame ends in a zero byte instead of
		// starting with a code.
		switch(msg.penMsgType) {
			case 4:
				bb.put( (byte) 22 );
				break;
			case 84:
				bb.put( (byte) 97 );
				break;
			case 16:
				bb.put( (byte) 96 );
				break;
			/* BatteryPowerInfo, data status, memory usage,autoPowerOn/offresult beepOnOff result */
			case 17:
				// Activities get the status broadcast before the app frame is built.
				penStatusHelper( msg.sppAddress, msg.getContentByJSONObject() );
				bb.put( (byte) 36 );
				break;
			case 99:
				bb.put( (byte) 39 );
				break;
			case 100:
				bb.put( (byte) 40 );
				break;
			case 34:
				bb.put( (byte) 117 );
				break;
			case 35:
				bb.put( (byte) 114 );
				break;
			case 36:
				bb.put( (byte) 115 );
				break;
			case 37:
				bb.put( (byte) 116 );
				break;
		}
		if(status_path_bytes != null)
			bb.put( status_path_bytes );

		if( msg.sppAddress != null && msg.sppAddress.length() > 0 )
			bb.put( ByteConverter.convertMacAddressToByteArray( msg.sppAddress ) );

		AG_Handler.sendMessageToApp( bb.array() );
	}
	/**
	 * Helper method to broadcast the pen status to PenGate's activities.
	 * @param address
	 * @param obj
	 */
	private void penStatusHelper(String address, JSONObject obj) {
		Intent intent = new Intent( "kr.dravevel.pengateway.broadcast.action.status" );
		try {
			intent.putExtra( "kr.dravevel.pengateway.broadcast.extra.battery", obj.getInt("battery") )
			.putExtra( "kr.dravevel.pengateway.broadcast.extra.mem_used", obj.getInt("used_memory") )
			.putExtra( "kr.dravevel.pengateway.broadcast.extra.force_max", obj.getInt("force_max"))
			.putExtra( "kr.dravevel.pengateway.broadcast.extra.auto_power_onoff"  , obj.getBoolean("auto_power_onoff")  )
			.putExtra( "kr.dravevel.pengateway.broadcast.extra.beep" , obj.getBoolean("beep")  )
			.putExtra( "kr.dravevel.pengateway.broadcast.extra.auto_power_off_time" , obj.getInt("auto_power_off_time")  )
			.putExtra( "kr.dravevel.pengateway.broadcast.extra.hover_mode" , obj.getBoolean("hover_mode")  )
			.putExtra( "kr.dravevel.pengateway.broadcast.extra.data_status" , true  )
			.putExtra( "kr.dravevel.pengateway.broadcast.extra.mac_address", address );
			// The address is non-null because onReceiveMessage filters null addresses. Only the
			// pen matching PenProvider.currentMacAddress updates the stored auto-off time and
			// force.
			if( address.equals( PenProvider.currentMacAddress ) ){
				PenProvider.setAutoPowerOff( obj.getInt("auto_power_off_time") );
				PenProvider.setForce( obj.getInt("sensitivity") );
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}finally {
			// The intent is sent even when a key is missing. It then carries only the extras added
			// before the failing get call.
			GI_BroadcastManager.sendBroadcast(intent);
		}
			
	}
	
	private void notifyPenHoverMode(PenMsg msg) {
		PGLog.d("Pen Hover Mode.");
		//notify to PenGate
		HoverModeToPG(msg);
		//notify to App
		HoverModeToApp(msg);
	}
	

	
	private void HoverModeToPG(PenMsg msg) {
		String deviceAddress = msg.sppAddress;
		Intent intent = new Intent( "kr.dravevel.pengateway.broadcast.action.autopower_onoff_result" );
		// Hover results reach activities under the setup-result action, with status 97 telling
		// them apart.
		intent.putExtra( "kr.dravevel.pengateway.broadcast.extra.status" , msg.penMsgType );
		intent.putExtra( "kr.dravevel.pengateway.broadcast.extra.mac_address", deviceAddress);
		GI_BroadcastManager.sendBroadcast(intent);
	}
	
	private void HoverModeToApp(PenMsg msg) {
		byte[] mac_bytes = ByteConverter.convertMacAddressToByteArray(msg.sppAddress);
		// Type 97 builds an 8-byte frame [86, 6 MAC bytes, flag], where content "1" gives flag 1
		// and anything else gives 0. Other types build a 7-byte frame [21, MAC]. The only current
		// caller passes 97.
		if(msg.penMsgType == 97) {
			
			int isHoverOn = (msg.content.equals("1")) ? 1:0;
			byte[] bi = new byte[8];
			bi[0] = 86;
			bi[bi.length-1] = (byte) isHoverOn;
			System.arraycopy(mac_bytes, 0, bi, 1, 6);
			AG_Handler.sendMessageToApp(bi);
		}
		else {
			byte[] bi = new byte[7];
			bi[0] = 21;
			System.arraycopy(mac_bytes, 0, bi, 1, 6);
			AG_Handler.sendMessageToApp(bi);
		}
	}
	
	private void notifyOfflineDataResult(PenMsg msg) {
		// Types 51 and 52 free the offline slot and may start the next queued request before this
		// broadcast goes out. Type 49 is only logged. All three are broadcast.
		if( msg.penMsgType == 49 ){
			PGLog.d("OfflineDataResult: start.");
		}else if( msg.penMsgType == 51 ) {
			PGLog.d("OfflineDataResult: success.");
			getOfflineRequest();
		}else if(msg.penMsgType == 52 ) {
			PGLog.d("OfflineDataResult: failure.");
			getOfflineRequest();
		}
		
		String deviceAddress= msg.sppAddress;
		Intent intent = new Intent( "kr.dravevel.pengateway.broadcast.action.offline_data" );
		intent.putExtra( "kr.dravevel.pengateway.broadcast.extra.status" , msg.penMsgType )
		.putExtra( "kr.dravevel.pengateway.broadcast.extra.mac_address", deviceAddress );
		
		GI_BroadcastManager.sendBroadcast(intent);
	}
	
	private void notifyOfflineFileResult(PenMsg msg) {
		PGLog.d("OfflineFileResult: file created or deleted.");
		// Only type 53 content is parsed. Type 54 is logged and nothing else happens.
		if( msg.penMsgType == 53 ){
			String deviceAddress= msg.sppAddress;
			JSONObject obj = msg.getContentByJSONObject();
			try {
				int sectionId = obj.getInt("section_id");
				int ownerId = obj.getInt("owner_id");
				int noteId = obj.getInt("note_id");
				String temp_path = obj.getString("file_path");
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
	}
	
	private void notifyOfflineSendStatus(PenMsg msg) {
		int totalSize = 0;
		int receivedSize = 0;
		JSONObject json = msg.getContentByJSONObject();
		String deviceAddress = msg.sppAddress;
		try{
			// Sizes stay 0 if a key is missing. The broadcast shares the offline_data action with
			// notifyOfflineDataResult, and status 50 tells them apart.
			totalSize = json.getInt("total_size");
			receivedSize = json.getInt("received_size");
		}catch(JSONException e){
			e.printStackTrace();
		}finally{
			Intent intent = new Intent( "kr.dravevel.pengateway.broadcast.action.offline_data" );
			intent.putExtra( "kr.dravevel.pengateway.broadcast.extra.status", msg.penMsgType);
			intent.putExtra( "kr.dravevel.pengateway.broadcast.extra.arg1", totalSize );
			intent.putExtra( "kr.dravevel.pengateway.broadcast.extra.arg2", receivedSize );
			intent.putExtra( "kr.dravevel.pengateway.broadcast.extra.mac_address", deviceAddress);
			GI_BroadcastManager.sendBroadcast(intent);
		}
	}
	
	private void notifyOfflineNoteList(PenMsg msg) {
		JSONArray jsonArray = msg.getContentByJSONArray();
		String[] infoList = new String[jsonArray.length()];
		for(int i=0;i<jsonArray.length();i++) {
			try {
				JSONObject json = jsonArray.getJSONObject(i);
				int section_id = json.getInt("section_id");
				int owner_id = json.getInt("owner_id");
				int notebook_id = json.getInt("note_id");
				// Each entry is "section_owner_note", for example "3_27_610". An element that
				// fails to parse leaves a null slot in the array.
				infoList[i] = section_id + "_" + owner_id + "_" + notebook_id;
				
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		
		Intent intent = new Intent( "kr.dravevel.pengateway.broadcast.action.offline_data_note_list" );
		intent.putExtra("kr.dravevel.pengateway.broadcast.extra.mac_address", msg.sppAddress)
		.putExtra("kr.dravevel.pengateway.broadcast.extra.status", infoList);
		GI_BroadcastManager.sendBroadcast(intent);
	}
	
	private void notifyFWUpgradeResult(PenMsg msg) {
		String deviceAddress= msg.sppAddress;
		Intent intent = new Intent( "kr.dravevel.pengateway.broadcast.action.fw_upgrade" );
		intent.putExtra( "kr.dravevel.pengateway.broadcast.extra.status" , msg.penMsgType );
		intent.putExtra( "kr.dravevel.pengateway.broadcast.extra.mac_address", deviceAddress);
		// Only progress type 34 carries sizes. Other upgrade types send just the status and the
		// address.
		if( msg.penMsgType == 34 ) {
			try {
				JSONObject json = msg.getContentByJSONObject();
				int totalSize = json.getInt("total_size");
				int sentSize = json.getInt("sent_size");
				
				intent.putExtra( "kr.dravevel.pengateway.broadcast.extra.arg1", totalSize );
				intent.putExtra( "kr.dravevel.pengateway.broadcast.extra.arg2", sentSize );
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		GI_BroadcastManager.sendBroadcast(intent);
	}
	
	/**
	 * A method to send the result of setup.
	 * @param msg
	 */
	private void notifySetupResult(PenMsg msg) {
		PGLog.d("notifySetupResult");
		String deviceAddress= msg.sppAddress;
		Intent intent = new Intent( "kr.dravevel.pengateway.broadcast.action.autopower_onoff_result" );
		intent.putExtra( "kr.dravevel.pengateway.broadcast.extra.status" , msg.penMsgType );
		intent.putExtra( "kr.dravevel.pengateway.broadcast.extra.mac_address", deviceAddress);
		GI_BroadcastManager.sendBroadcast(intent);
		
		
	}
	
	private void notifySensitivityResult(PenMsg msg) {
		JSONObject obj = msg.getContentByJSONObject();
		String deviceAddress = msg.sppAddress;
		// Reports false when the result key is missing. The broadcast is always sent, from the
		// finally block.
		boolean result = false;
		try {
			result = obj.getBoolean("result");
		} catch (JSONException e) {
			e.printStackTrace();
		}finally{
			Intent intent = new Intent( "kr.dravevel.pengateway.broadcast.action.sensitivity_result" );
			intent.putExtra( "kr.dravevel.pengateway.broadcast.extra.status" , result );
			intent.putExtra( "kr.dravevel.pengateway.broadcast.extra.mac_address", deviceAddress);
			
			GI_BroadcastManager.sendBroadcast(intent);
		}
		
	}
	private void notifyAutoShutDownResult(PenMsg msg) {
		JSONObject obj = msg.getContentByJSONObject();
		String deviceAddress = msg.sppAddress;
		// Same pattern as the sensitivity result: false when the key is missing, and the broadcast
		// is always sent.
		boolean result = false;
		try {
			result = obj.getBoolean("result");
		} catch (JSONException e) {
			e.printStackTrace();
		}finally{
			Intent intent = new Intent( "kr.dravevel.pengateway.broadcast.action.auto_shutdown_time_result" );
			intent.putExtra( "kr.dravevel.pengateway.broadcast.extra.status" , result );
			intent.putExtra( "kr.dravevel.pengateway.broadcast.extra.mac_address", deviceAddress);
			
			GI_BroadcastManager.sendBroadcast(intent);
		}
		
	}
	
	private void notifyCalibration(PenMsg msg) {
		// Only type 33 shows a toast. Type 32 produces nothing.
		if(msg.penMsgType == 33) {
			Toast.makeText(getApplicationContext(), R.string.set_pen_force_calibration_message, Toast.LENGTH_SHORT).show();
		}
		
	}
	
	
	
	private void reqConnectedPenList(){
		PGLog.d("[PenGateService] reqConnectedPenList()");
		String deviceAddresses = GB_Handler.getConnectedDeviceJSONString();
		byte[] devices_bytes = deviceAddresses.getBytes();
		ByteBuffer bb2 = ByteBuffer.allocate( 1 + deviceAddresses.length());
		// Frame: byte 26 followed by the JSON string of connected devices from GB_Handler.
		bb2.put( (byte) 26 );
		bb2.put(devices_bytes);
		AG_Handler.sendMessageToApp(bb2.array());
	}
	
	private void reqHoverModeOnOff(String deviceAddress, boolean onoff) {
		GB_Handler.reqHoverModeOnOff(deviceAddress, onoff);
	}
}
