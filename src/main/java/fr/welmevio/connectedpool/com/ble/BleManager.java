package fr.welmevio.connectedpool.com.ble;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;

import fr.welmevio.connectedpool.com.events.BluetoothEvent;
import fr.welmevio.connectedpool.com.requesters.BluetoothRequester;
import fr.welmevio.connectedpool.data_model.App;
import fr.welmevio.connectedpool.data_model.DataManager;
import fr.welmevio.connectedpool.data_model.Log;
import fr.welmevio.connectedpool.data_model.Utilitaires;
import fr.welmevio.connectedpool.data_model.models.WFBLUtils;
import fr.welmevio.connectedpool.data_model.products.Product;

import java.util.ArrayList;
import java.util.UUID;

import org.greenrobot.eventbus.EventBus;

/**
 * Singleton that drives one GATT link at a time to a controller or sensor (or to the relay it is
 * reached through), writes the frames FrameManager builds and collects the answers. Every outcome
 * goes to the product's requester (on the EventBus when it is not a BluetoothRequester) as a
 * BluetoothEvent code.
 *
 * The frames of a request message are written one after the other; after its last frame, the
 * notifications are collected until the answer message is complete, then the next message goes
 * out. When all are answered, FrameManager.parse gives the result: BLE_MANAGER_SUCCESS, or the
 * event a refusal asks for.
 */
public class BleManager {
	public static final int BLE_MANAGER_CONNECTED = 4901;
	public static final int BLE_MANAGER_SUCCESS = 4902;
	public static final int BLE_MANAGER_CONNECT_TIMEOUT = 4904;
	public static final int BLE_MANAGER_CONNECT_TIMEOUT_2 = 4905;
	public static final int BLE_MANAGER_REQUEST_TIMEOUT = 4906;
	public static final int BLE_MANAGER_CONNECTED_AGAIN = 4907;
	public static final int BLE_MANAGER_DISCONNECTED = 4908;

	public static final String RSSI = "blemanager_rssi";

	private static BleManager instance;

	/**
	 * Client Characteristic Configuration descriptor; writing it turns on notifications.
	 */
	private static final UUID UUID_CCC = UUID.fromString("00002902-0000-1000-8000-00805F9B34FB");
	/**
	 * Lower bounds of the RSSI levels; a reading maps to how many bounds it reaches, 0 to 4.
	 */
	private static final int[] RSSILEVELS = { -100, -90, -80, -60 };

	/**
	 * Milliseconds: a connect attempt waits three times this, each answer once this.
	 */
	private static final int TIMEOUT_VALUE = 10000;

	private Context mContext = App.getInstance();
	private Product product = null;
	private BluetoothDevice mBluetoothDevice = null;
	private String state = "DISCONNECTED";
	private Handler mTimeoutHandler = new Handler(mContext.getMainLooper());

	private Runnable mConnectTimeoutRunnable = new Runnable() {
		public void run() {
			notifyRequester(BLE_MANAGER_CONNECT_TIMEOUT, new Bundle());
		}
	};
	private Runnable mConnectSecondTimeoutRunnable = new Runnable() {
		public void run() {
			notifyRequester(BLE_MANAGER_CONNECT_TIMEOUT_2, new Bundle());
		}
	};
	private Runnable mRequestTimeoutRunnable = new Runnable() {
		public void run() {
			endConnection();
			notifyRequester(BLE_MANAGER_REQUEST_TIMEOUT, new Bundle());
		}
	};

	private BluetoothGatt mBluetoothGatt = null;
	/**
	 * Connect task posted and not yet run; null once run or cancelled by endConnection.
	 */
	private Runnable mPendingConnect = null;
	private BluetoothGattCharacteristic mBgcWrite = null;
	private BluetoothGattCharacteristic mBgcNotify = null;
	private UUID uuidRead = null;
	private UUID uuidWrite = null;

	private int mRssi = 0;

	private BluetoothGattCallback mGattCallback;
	private boolean mDidSendBleManagerConnected = false;
	/**
	 * Frames still to write; index 0 is in flight.
	 */
	private ArrayList<byte[]> mRequestArray = new ArrayList<>();
	private ArrayList<byte[]> mAnswerArray = new ArrayList<>();
	/**
	 * True once the last frame of a message is written, until its answer is complete.
	 */
	private boolean mWaitingAnswer = false;

	/**
	 * All GATT calls and state changes run here, one at a time on the main thread.
	 */
	private Handler mRunningHandler = new Handler(mContext.getMainLooper());

	private BleManager() {
		if (!App.getInstance().hasBleFeature()) {
			return;
		}
		mGattCallback = new BluetoothGattCallback() {
			@Override
			public void onConnectionStateChange(final BluetoothGatt gatt, final int status, final int newState) {
				mRunningHandler.post(new Runnable() {
					@Override
					public void run() {
						if (!state.equals("CONNECTING")) {
							if (newState == BluetoothProfile.STATE_DISCONNECTED && state.equals("CONNECTED")) {
								state = "DISCONNECTED";
								notifyRequester(BLE_MANAGER_DISCONNECTED, new Bundle());
							}
							return;
						}
						if (status == BluetoothGatt.GATT_SUCCESS && newState == BluetoothProfile.STATE_CONNECTED) {
							// The link is up, so the pending removal started by endConnection is
							// cancelled.
							DataManager.getInstance().cancelBluetoothDeviceRemovalHandler(product);
							mBluetoothGatt.discoverServices();
						} else {
							retryConnection();
						}
					}
				});
			}

			@Override
			public void onServicesDiscovered(final BluetoothGatt gatt, final int status) {
				mRunningHandler.post(new Runnable() {
					@Override
					public void run() {
						if (!state.equals("CONNECTING")) {
							return;
						}
						mBgcWrite = null;
						mBgcNotify = null;
						if (status == BluetoothGatt.GATT_SUCCESS) {
							for (BluetoothGattService gattService : gatt.getServices()) {
								for (BluetoothGattCharacteristic characteristic : gattService.getCharacteristics()) {
									if (characteristic.getUuid().equals(uuidWrite)) {
										mBgcWrite = characteristic;
									}
									if (characteristic.getUuid().equals(uuidRead)) {
										mBgcNotify = characteristic;
									}
								}
							}
						}
						// Answers come on the read characteristic, or on the write one when the
						// device has no other.
						if (mBgcNotify == null) {
							mBgcNotify = mBgcWrite;
						}
						BluetoothGattDescriptor descriptor = mBgcNotify == null ? null : mBgcNotify.getDescriptor(UUID_CCC);
						if (mBgcWrite != null && descriptor != null && mBluetoothGatt.setCharacteristicNotification(mBgcNotify, true)) {
							descriptor.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
							mBluetoothGatt.writeDescriptor(descriptor);
						} else {
							retryConnection();
						}
					}
				});
			}

			@Override
			public void onDescriptorWrite(final BluetoothGatt gatt, final BluetoothGattDescriptor descriptor, final int status) {
				mRunningHandler.post(new Runnable() {
					@Override
					public void run() {
						if (!state.equals("CONNECTING")) {
							return;
						}
						if (status == BluetoothGatt.GATT_SUCCESS) {
							mBluetoothGatt.readRemoteRssi();
						} else {
							retryConnection();
						}
					}
				});
			}

			@Override
			public void onReadRemoteRssi(final BluetoothGatt gatt, final int rssi, final int status) {
				mRunningHandler.post(new Runnable() {
					@Override
					public void run() {
						if (!state.equals("CONNECTING")) {
							return;
						}
						// Example: -85 reaches -100 and -90 but not -80, giving level 2.
						mRssi = 0;
						while (status == BluetoothGatt.GATT_SUCCESS && mRssi < RSSILEVELS.length && rssi >= RSSILEVELS[mRssi]) {
							mRssi++;
						}
						state = "CONNECTED";
						Bundle b = new Bundle(1);
						b.putInt(RSSI, mRssi);
						if (mDidSendBleManagerConnected) {
							// A reconnection resumes the frames still queued.
							if (!mRequestArray.isEmpty()) {
								doWriteCharacteristic();
							}
							notifyRequester(BLE_MANAGER_CONNECTED_AGAIN, b);
						} else {
							mTimeoutHandler.removeCallbacks(mConnectTimeoutRunnable);
							mTimeoutHandler.removeCallbacks(mConnectSecondTimeoutRunnable);
							mDidSendBleManagerConnected = true;
							notifyRequester(BLE_MANAGER_CONNECTED, b);
						}
					}
				});
			}

			@Override
			public void onCharacteristicWrite(final BluetoothGatt gatt, final BluetoothGattCharacteristic characteristic, final int status) {
				mRunningHandler.post(new Runnable() {
					@Override
					public void run() {
						if (!state.equals("CONNECTED") || mRequestArray.isEmpty()) {
							return;
						}
						byte[] written = mRequestArray.remove(0);
						Log.e("BLE", "BleManager out - " + Utilitaires.toHexa(written));
						if (FrameManager.isLastFrame(written)) {
							// The answer timeout armed by the write keeps running.
							mWaitingAnswer = true;
						} else {
							mTimeoutHandler.removeCallbacks(mRequestTimeoutRunnable);
							doWriteCharacteristic();
						}
					}
				});
			}

			@Override
			public void onCharacteristicChanged(final BluetoothGatt gatt, final BluetoothGattCharacteristic characteristic) {
				final byte[] b = characteristic.getValue();
				mRunningHandler.post(new Runnable() {
					@Override
					public void run() {
						Log.e("BLE", "BleManager in - " + Utilitaires.toHexa(b));
						if (!state.equals("CONNECTED") || !mWaitingAnswer) {
							return;
						}
						mAnswerArray.add(b);
						if (FrameManager.isLastFrame(b)) {
							mWaitingAnswer = false;
							mTimeoutHandler.removeCallbacks(mRequestTimeoutRunnable);
							if (!mRequestArray.isEmpty()) {
								doWriteCharacteristic();
							} else {
								answer();
							}
						}
					}
				});
			}
		};
	}

	public static synchronized BleManager getInstance() {
		if (instance == null) {
			instance = new BleManager();
		}
		return instance;
	}

	/**
	 * Any current link is closed first. A product without a Bluetooth device (its own or its
	 * relay's) reports BLE_MANAGER_CONNECT_TIMEOUT_2 at once.
	 */
	public void connect(Product product) {
		if (mBluetoothGatt != null) {
			endConnection();
		}
		this.product = product;
		if (product == null || mGattCallback == null) {
			mTimeoutHandler.post(mConnectSecondTimeoutRunnable);
			return;
		}
		int type = product.manufacturerData.getType();
		if (product.communicationData.getParentBluetoothDevice() != null) {
			// Reached through its relay: the relay's link and characteristics.
			mBluetoothDevice = product.communicationData.getParentBluetoothDevice();
			type = WFBLUtils.getTypeFromSerialNumber(product.generalData.getParentSN());
		} else {
			mBluetoothDevice = product.communicationData.getBluetoothDevice();
		}
		BleUUID bleUUID = new BleUUID(App.getInstance().getClientID());
		uuidRead = bleUUID.getReadCharacteristicUUID(type);
		uuidWrite = bleUUID.getWriteCharacteristicUUID(type);
		if (mBluetoothDevice == null) {
			mTimeoutHandler.post(mConnectSecondTimeoutRunnable);
			return;
		}
		mTimeoutHandler.postDelayed(mConnectTimeoutRunnable, TIMEOUT_VALUE * 3);
		state = "CONNECTING";
		mDidSendBleManagerConnected = false;
		mPendingConnect = new Runnable() {
			@Override
			public void run() {
				if (mPendingConnect != this) {
					return;
				}
				mPendingConnect = null;
				mBluetoothGatt = mBluetoothDevice.connectGatt(mContext, false, mGattCallback);
			}
		};
		mRunningHandler.post(mPendingConnect);
	}

	public boolean isConnected() {
		return state.equals("CONNECTED");
	}

	/**
	 * Replaces any queued frames and answers. An empty list is answered at once.
	 */
	public void execRequests(ArrayList<byte[]> requests) {
		// Copied now: the caller goes on filling its own list.
		final ArrayList<byte[]> frames = new ArrayList<>(requests);
		mRunningHandler.post(new Runnable() {
			@Override
			public void run() {
				mRequestArray = frames;
				mAnswerArray = new ArrayList<>();
				mWaitingAnswer = false;
				mTimeoutHandler.removeCallbacks(mRequestTimeoutRunnable);
				if (mRequestArray.isEmpty()) {
					answer();
				} else if (isConnected()) {
					doWriteCharacteristic();
				}
			}
		});
	}

	/**
	 * Cancels the timeouts and closes the link. The product's removal handler is started; the next
	 * connection cancels it.
	 */
	public void endConnection() {
		mTimeoutHandler.removeCallbacks(mConnectTimeoutRunnable);
		mTimeoutHandler.removeCallbacks(mConnectSecondTimeoutRunnable);
		mTimeoutHandler.removeCallbacks(mRequestTimeoutRunnable);
		state = "DISCONNECTED";
		mWaitingAnswer = false;
		mPendingConnect = null;
		final BluetoothGatt gatt = mBluetoothGatt;
		mBluetoothGatt = null;
		if (gatt != null) {
			mRunningHandler.post(new Runnable() {
				@Override
				public void run() {
					gatt.disconnect();
					gatt.close();
				}
			});
		}
		if (product != null) {
			DataManager.getInstance().startBluetoothDeviceRemovalHandler(product);
		}
	}

	/**
	 * Reports BLE_MANAGER_CONNECT_TIMEOUT_2 after 30 s unless a connection or endConnection
	 * cancels it first.
	 */
	public void startSecondTimeout() {
		mTimeoutHandler.postDelayed(mConnectSecondTimeoutRunnable, TIMEOUT_VALUE * 3);
	}

	private void retryConnection() {
		if (mBluetoothGatt != null) {
			mBluetoothGatt.close();
		}
		mBluetoothGatt = mBluetoothDevice.connectGatt(mContext, false, mGattCallback);
	}

	/**
	 * Writes the head frame; the answer timeout starts with it.
	 */
	private void doWriteCharacteristic() {
		if (mBluetoothGatt == null || mBgcWrite == null || mRequestArray.isEmpty()) {
			return;
		}
		mTimeoutHandler.postDelayed(mRequestTimeoutRunnable, TIMEOUT_VALUE);
		mBgcWrite.setWriteType(BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT);
		mBgcWrite.setValue(mRequestArray.get(0));
		mBluetoothGatt.writeCharacteristic(mBgcWrite);
	}

	private void answer() {
		Bundle b = product.getFrameManager().parse(mAnswerArray);
		notifyRequester(b.getInt(FrameManager.EVENT, BLE_MANAGER_SUCCESS), b);
	}

	private void notifyRequester(int type, Bundle body) {
		if (product == null) {
			return;
		}
		BluetoothEvent event = new BluetoothEvent(product, type, body);
		if (product.getRequester() instanceof BluetoothRequester) {
			((BluetoothRequester) product.getRequester()).onBluetoothEvent(event);
		} else {
			EventBus.getDefault().post(event);
		}
	}
}
