/*
 * Keeps one Bluetooth Low Energy link to one product at a time and reports each outcome to that
 * product's requester as a BluetoothEvent code. connect() starts a chain on the main looper:
 * connection, service discovery, a CCC descriptor write, notification enable and an RSSI read,
 * after which the state string becomes CONNECTED. A failure at any step while CONNECTING closes
 * the GATT and connects again. execRequests() fills a JSON queue whose head
 * doWriteCharacteristic() writes; each answer pops the head and sends the next, until the
 * collected answers are parsed. Timeout runnables on a separate handler report connect and request
 * timeouts.
 */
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
import fr.welmevio.connectedpool.com.requesters.BluetoothSweelerRobotRequester;
import fr.welmevio.connectedpool.data_model.App;
import fr.welmevio.connectedpool.data_model.DataManager;
import fr.welmevio.connectedpool.data_model.Log;
import fr.welmevio.connectedpool.data_model.Utilitaires;
import fr.welmevio.connectedpool.data_model.products.Product;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * A lazily created singleton whose fields all belong to the single current link, so a new
 * connect() replaces the product and device of the previous one.
 */
public class BleSweelerRobotManager {
	/**
	 * Event codes sent in BluetoothEvent. BLE_SWEELER_ROBOT_MANAGER_CONNECTED is sent when the
	 * RSSI step completes and the connected flag is still clear; BLE_MANAGER_CONNECTED_AGAIN is
	 * sent when the flag is already set.
	 */
	public static final int BLE_MANAGER_SUCCESS = 4902;
	public static final int BLE_MANAGER_CONNECT_TIMEOUT = 4904;
	public static final int BLE_MANAGER_CONNECT_TIMEOUT_2 = 4905;
	public static final int BLE_MANAGER_REQUEST_TIMEOUT = 4906;
	public static final int BLE_MANAGER_CONNECTED_AGAIN = 4907;
	public static final int BLE_MANAGER_DISCONNECTED = 4908;
	public static final int BLE_SWEELER_ROBOT_MANAGER_CONNECTED = 4921;

	public static final String RESULT = "blemanager_result_%d";
	/**
	 * Bundle key for the RSSI level index, from 0 to 4, not the raw dBm value.
	 */
	public static final String RSSI = "blemanager_rssi";

	private static BleSweelerRobotManager instance;

	/**
	 * Standard Client Characteristic Configuration descriptor (0x2902), written to turn on
	 * notifications.
	 */
	private static final UUID UUID_CCC = UUID.fromString("00002902-0000-1000-8000-00805F9B34FB");
	/**
	 * Ascending dBm thresholds. The level is how many of them the reading meets or exceeds, so -85
	 * dBm gives 2 and -50 dBm gives 4.
	 */
	private static final int[] RSSILEVELS = { -100, -90, -80, -60 };

	/**
	 * Milliseconds. The connection timeouts use three times this value (30 s); each request write
	 * arms one multiple (10 s).
	 */
	private static final int TIMEOUT_VALUE = 10000;
	private static final int TIMEOUT_VALUE_REQUEST = 20000;

	private BleUUID mBleUUID = new BleUUID(App.getInstance().getClientID());
	private Context mContext = App.getInstance();
	private Product product = null;
	private BluetoothDevice mBluetoothDevice = null;
	/**
	 * Connection phase: DISCONNECTED, CONNECTING or CONNECTED. The discovery, descriptor and RSSI
	 * callbacks act only while it is CONNECTING.
	 */
	private String state = "DISCONNECTED";
	/**
	 * Bound to the looper of the thread that first calls getInstance(). It runs the three timeout
	 * runnables.
	 */
	private Handler mTimeoutHandler = new Handler();

	/**
	 * Fires 30 s after a connect() that found a device. It is removed when the RSSI step completes
	 * or when endConnection() runs.
	 */
	private Runnable mConnectTimeoutRunnable = new Runnable() {
		public void run() {
			connectTimeoutOccurred();
		}
	};
	/**
	 * Posted at once by connect() when there is no product or no device, or posted with a delay by
	 * startSecondTimeout().
	 */
	private Runnable mConnectSecondTimeoutRunnable = new Runnable() {
		public void run() {
			connectSecondTimeoutOccurred();
		}
	};
	/**
	 * Armed by each characteristic write and removed when that request is answered.
	 */
	private Runnable mRequestTimeoutRunnable = new Runnable() {
		public void run() {
			requestTimeoutOccurred();
		}
	};

	private BluetoothGatt mBluetoothGatt = null;
	/**
	 * Characteristic matched during discovery. It receives the CCC write and carries
	 * notifications, and its UUID identifies answers in onCharacteristicChanged.
	 */
	private BluetoothGattCharacteristic mBgcWrite = null;

	/**
	 * Level index derived from the last successful RSSI read.
	 */
	private int mRssi = 0;

	private BluetoothGattCallback mGattCallback;
	/**
	 * Set once the connected event has been sent; connect() clears it.
	 */
	private boolean mDidSendBleManagerConnected = false;
	/**
	 * Pending requests in order. Index 0 is the request currently written and awaiting its answer.
	 */
	private JSONArray mRequestArray = new JSONArray();
	/**
	 * Notification payloads for the current batch, kept in arrival order and handed to the
	 * product's frame manager when the queue empties.
	 */
	private ArrayList<byte[]> mAnswerArray = new ArrayList<byte[]>();

	/**
	 * Every GATT operation is posted through this main-looper handler, so the operations and the
	 * state checks run on one thread.
	 */
	private Handler mRunningHandler = new Handler(mContext.getMainLooper());

	private BleSweelerRobotManager() {
		// The GATT callback is created only on devices with BLE support; otherwise mGattCallback
		// stays null.
		if (App.getInstance().hasBleFeature()) {
			mGattCallback = new BluetoothGattCallback() {
				@Override
				public void onConnectionStateChange(final BluetoothGatt gatt, final int status, final int newState) {
					// Handling runs on the main looper 500 ms after the event, on the same thread
					// that posts the GATT calls and changes state.
					mRunningHandler.postDelayed(new Runnable() {
						@Override
						public void run() {
							if (status == BluetoothGatt.GATT_SUCCESS) {
								// A new link during CONNECTING cancels the product's pending
								// device removal and starts service discovery, which continues in
								// onServicesDiscovered.
								if (newState == BluetoothProfile.STATE_CONNECTED) {
									if (state.equals("CONNECTING")) {
										DataManager.getInstance().cancelBluetoothDeviceRemovalHandler(product);
										try
										{
											mRunningHandler.post(new Runnable() {
												@Override
												public void run() {
													mBluetoothGatt.discoverServices();
											    }
											});
					                    }
										catch (final NullPointerException ignored)
										{
											
										}
									}
								} else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
									// Losing the link while still connecting counts as a failed
									// attempt. The GATT is closed and a new connectGatt is queued
									// behind the close, so attempts repeat for as long as state
									// stays CONNECTING.
									if (state.equals("CONNECTING")) {
										try
										{
											mRunningHandler.post(new Runnable() {
												@Override
												public void run() {
													mBluetoothGatt.close();
											    }
											});
					                    }
										catch (final NullPointerException ignored)
										{
											
										}
										mRunningHandler.post(new Runnable() {
											@Override
											public void run() {
												mBluetoothGatt = mBluetoothDevice.connectGatt(mContext, false, mGattCallback);
										    }
										});
									} else {
										// A disconnect in any other phase ends the connection and
										// reports BLE_MANAGER_DISCONNECTED.
										endConnection();
										((BluetoothSweelerRobotRequester) product.getRequester()).onBluetoothEvent(new BluetoothEvent(product,
												BLE_MANAGER_DISCONNECTED));
									}
								}
							} else {
								// A non-success status retries during CONNECTING, ends the link
								// when CONNECTED, and is ignored when DISCONNECTED.
								if (state.equals("CONNECTING")) {
									try
									{
										mRunningHandler.post(new Runnable() {
											@Override
											public void run() {
												mBluetoothGatt.close();
										    }
										});
				                    }
									catch (final NullPointerException ignored)
									{
										
									}
									mRunningHandler.post(new Runnable() {
										@Override
										public void run() {
											mBluetoothGatt = mBluetoothDevice.connectGatt(mContext, false, mGattCallback);
									    }
									});
								} else if (state.equals("CONNECTED")) {
									endConnection();
									((BluetoothSweelerRobotRequester) product.getRequester()).onBluetoothEvent(new BluetoothEvent(product,
											BLE_MANAGER_DISCONNECTED));
								}
							}
						}
					}, 500);
				}

				@Override
				public void onServicesDiscovered(final BluetoothGatt gatt, final int status) {
					mRunningHandler.postDelayed(new Runnable() {
						@Override
						public void run() {
							// mBgcWrite is reset so that only characteristics found in this
							// discovery can match.
							if (state.equals("CONNECTING")) {
								mBgcWrite = null;
								if (status == BluetoothGatt.GATT_SUCCESS) {
									List<BluetoothGattService> gattServiceList = gatt.getServices();
									for (BluetoothGattService gattService : gattServiceList) {
										Log.e("service", gattService.getUuid().toString());
										List<BluetoothGattCharacteristic> gattCharacteristicList = gattService.getCharacteristics();
										for (BluetoothGattCharacteristic gattCharacteristic : gattCharacteristicList) {
											Log.e("characteristic", gattCharacteristic.getUuid().toString());
											// The expected write characteristic UUID depends on
											// the product's manufacturer type and ipx type. If
											// several characteristics match, the last one found is
											// kept.
											if (gattCharacteristic.getUuid().equals(new BleUUID(App.getInstance().getClientID()).getWriteCharacteristicUUID(
												product.manufacturerData.getType(), product.ipxData.getmIpxType()))) {
												mBgcWrite = gattCharacteristic;
											}
										}
									}
									// Without a match, the attempt is retried from a fresh
									// connection.
									if (mBgcWrite != null) {
										doWriteDescriptor();
									} else {
										try
										{
											mRunningHandler.post(new Runnable() {
												@Override
												public void run() {
													mBluetoothGatt.close();
											    }
											});
					                    }
										catch (final NullPointerException ignored)
										{
											
										}
										mRunningHandler.post(new Runnable() {
											@Override
											public void run() {
												mBluetoothGatt = mBluetoothDevice.connectGatt(mContext, false, mGattCallback);
										    }
										});
									}
								} else {
									try
									{
										mRunningHandler.post(new Runnable() {
											@Override
											public void run() {
												mBluetoothGatt.close();
										    }
										});
				                    }
									catch (final NullPointerException ignored)
									{
										
									}
									mRunningHandler.post(new Runnable() {
										@Override
										public void run() {
											mBluetoothGatt = mBluetoothDevice.connectGatt(mContext, false, mGattCallback);
									    }
									});
								}
							}
						}
					}, 500);
				}

				@Override
				public void onDescriptorWrite(final BluetoothGatt gatt, final BluetoothGattDescriptor descriptor, final int status) {
					mRunningHandler.postDelayed(new Runnable() {
						@Override
						public void run() {
							if (state.equals("CONNECTING")) {
								if (status == BluetoothGatt.GATT_SUCCESS) {
									// Only the CCC descriptor of the write characteristic counts;
									// a write to any other descriptor restarts the attempt.
									if (descriptor.getUuid().compareTo(mBgcWrite.getDescriptor(UUID_CCC).getUuid()) == 0) {
										try
										{
											mRunningHandler.post(new Runnable() {
												@Override
												public void run() {
													// Notification delivery must also be enabled
													// locally. If that succeeds, an RSSI read follows
													// and completes the connection in onReadRemoteRssi.
													if (mBluetoothGatt.setCharacteristicNotification(mBgcWrite, true)) {
														mBluetoothGatt.readRemoteRssi();
													} else {
														try
														{
															mRunningHandler.post(new Runnable() {
																@Override
																public void run() {
																	mBluetoothGatt.close();
															    }
															});
									                    }
														catch (final NullPointerException ignored)
														{
															
														}
														mRunningHandler.post(new Runnable() {
															@Override
															public void run() {
																mBluetoothGatt = mBluetoothDevice.connectGatt(mContext, false, mGattCallback);
														    }
														});
													}
											    }
											});
					                    }
										catch (final NullPointerException ignored)
										{
											
										}
									} else {
										try
										{
											mRunningHandler.post(new Runnable() {
												@Override
												public void run() {
													mBluetoothGatt.close();
											    }
											});
					                    }
										catch (final NullPointerException ignored)
										{
											
										}
										mRunningHandler.post(new Runnable() {
											@Override
											public void run() {
												mBluetoothGatt = mBluetoothDevice.connectGatt(mContext, false, mGattCallback);
										    }
										});
									}
								} else {
									try
									{
										mRunningHandler.post(new Runnable() {
											@Override
											public void run() {
												mBluetoothGatt.close();
										    }
										});
				                    }
									catch (final NullPointerException ignored)
									{
										
									}
									mRunningHandler.post(new Runnable() {
										@Override
										public void run() {
											mBluetoothGatt = mBluetoothDevice.connectGatt(mContext, false, mGattCallback);
									    }
									});
								}
							}
						}
					}, 500);
				}

				@Override
				public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
					super.onCharacteristicWrite(gatt, characteristic, status);
					try {
						// Logs the frame at the head of the queue. On an empty queue getJSONObject
						// throws, and only the stack trace is printed.
						JSONObject o = mRequestArray.getJSONObject(0);
						JSONArray frame = o.optJSONArray("frame");
						if (frame != null) {
							byte[] b = new byte[frame.length()];
							for (int i = 0; i < frame.length(); i++) {
								b[i] = (byte) frame.getInt(i);
							}
							fr.welmevio.connectedpool.data_model.Log.e("BLE", "BleManager out - " + characteristic.getUuid().toString() + " : " + Utilitaires.toHexa(b));
						}
					} catch (JSONException e1) {
						e1.printStackTrace();
					}

					// Only writes without response count as finished here, and no answer payload
					// is stored for them. Acknowledged writes advance the queue when their
					// notification arrives in onCharacteristicChanged.
					if (characteristic.getWriteType() == BluetoothGattCharacteristic.WRITE_TYPE_NO_RESPONSE) {
						JSONArray out = new JSONArray();
						// Rebuilds the queue without its head: three pending requests become two,
						// and one or none leaves it empty.
						if (mRequestArray.length() > 1) {
							for (int i = 1; i < mRequestArray.length(); i++) {
								try {
									out.put(mRequestArray.get(i));
								} catch (Exception ignored) {
								}
							}
							mRequestArray = out;
						} else {
							mRequestArray = out;
						}

						// The request is done, so its timeout is withdrawn before the next write
						// arms a new one.
						if (mTimeoutHandler != null) {
							mTimeoutHandler.removeCallbacks(mRequestTimeoutRunnable);
						}

						// Remaining requests are written in order. When the queue is empty, the
						// answers collected so far are parsed and reported as BLE_MANAGER_SUCCESS.
						if (mRequestArray.length() > 0) {
							mRunningHandler.post(new Runnable() {
								@Override
								public void run() {
									doWriteCharacteristic();
								}
							});
						} else {
							Bundle b = product.getFrameManager().parse(mAnswerArray);
							((BluetoothSweelerRobotRequester) product.getRequester()).onBluetoothEvent(new BluetoothEvent(product, BLE_MANAGER_SUCCESS, b));
						}
					}
				}

				@Override
				public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
					byte[] b = characteristic.getValue();
					fr.welmevio.connectedpool.data_model.Log.e("BLE", "BleManager in - " + characteristic.getUuid().toString() + " : " + Utilitaires.toHexa(b));
					// Only notifications from the write characteristic count as the answer to the
					// head request; others are just logged.
					if (characteristic.getUuid().compareTo(mBgcWrite.getUuid()) == 0) {
						JSONArray out = new JSONArray();
						if (mRequestArray.length() > 1) {
							for (int i = 1; i < mRequestArray.length(); i++) {
								try {
									out.put(mRequestArray.get(i));
								} catch (Exception ignored) {
								}
							}
							mRequestArray = out;
						} else {
							mRequestArray = out;
						}

						// Answers are stored in order, so when each request gets exactly one
						// notification, the nth payload belongs to the nth request.
						mAnswerArray.add(b);

						if (mTimeoutHandler != null) {
							mTimeoutHandler.removeCallbacks(mRequestTimeoutRunnable);
						}

						if (mRequestArray.length() > 0) {
							mRunningHandler.post(new Runnable() {
								@Override
								public void run() {
									doWriteCharacteristic();
								}
							});
						} else {
							Bundle bu = product.getFrameManager().parse(mAnswerArray);
							((BluetoothSweelerRobotRequester) product.getRequester()).onBluetoothEvent(new BluetoothEvent(product, BLE_MANAGER_SUCCESS, bu));
						}
					}
				}

				@Override
				public void onReadRemoteRssi(final BluetoothGatt gatt, final int rssi, final int status) {
					mRunningHandler.postDelayed(new Runnable() {
						@Override
						public void run() {
							if (state.equals("CONNECTING")) {
								if (status == BluetoothGatt.GATT_SUCCESS) {
									// Map the raw RSSI onto a level index
									mRssi = 0;
									// Counts the thresholds met. For -85 dBm the reading passes
									// -100 and -90 but not -80, so mRssi ends at 2; below -100 it
									// stays 0.
									while (mRssi < RSSILEVELS.length && rssi >= RSSILEVELS[mRssi]) {
										mRssi++;
									}
									// If the connected event was already sent, pending requests
									// resume and CONNECTED_AGAIN is reported. Otherwise the
									// connect timeout is cancelled and the first connected event
									// is sent.
									if (mDidSendBleManagerConnected) {
										if (mRequestArray.length() > 0) {
											doWriteCharacteristic();
										}
										state = "CONNECTED";
										Bundle b = new Bundle(1);
										b.putInt(RSSI, mRssi);
										((BluetoothSweelerRobotRequester) product.getRequester()).onBluetoothEvent(new BluetoothEvent(product, BLE_MANAGER_CONNECTED_AGAIN, b));
									} else {
										mTimeoutHandler.removeCallbacks(mConnectTimeoutRunnable);
										state = "CONNECTED";
										Bundle b = new Bundle(1);
										b.putInt(RSSI, mRssi);
										((BluetoothSweelerRobotRequester) product.getRequester()).onBluetoothEvent(new BluetoothEvent(product,
												BLE_SWEELER_ROBOT_MANAGER_CONNECTED, b));
										mDidSendBleManagerConnected = true;
									}
								} else {
									// A failed RSSI read retries the whole connection.
									try
									{
										mRunningHandler.post(new Runnable() {
											@Override
											public void run() {
												mBluetoothGatt.close();
										    }
										});
				                    }
									catch (final NullPointerException ignored)
									{
										
									}
									mRunningHandler.post(new Runnable() {
										@Override
										public void run() {
											mBluetoothGatt = mBluetoothDevice.connectGatt(mContext, false, mGattCallback);
									    }
									});
								}
							}
						}
					}, 500);
				}
			};
		}
	}

	/**
	 * Created on first use under the class lock. The first caller's thread supplies the looper of
	 * mTimeoutHandler.
	 */
	public static synchronized BleSweelerRobotManager getInstance() {
		if (instance == null) {
			instance = new BleSweelerRobotManager();
		}
		return instance;
	}

	/**
	 * Any current link is closed first. A missing device reports BLE_MANAGER_CONNECT_TIMEOUT_2
	 * right away, without trying to connect; a null product, which has no requester to tell, is
	 * reported to no one.
	 */
	public void connect(Product product) {
		// A link that is open or opening is ended first. That cancels its timeouts and starts the
		// removal handler for the previous product.
		if (!state.equals("DISCONNECTED") && mBluetoothGatt != null) {
			endConnection();
		}

		this.product = product;
		if (product == null) {
			mTimeoutHandler.post(mConnectSecondTimeoutRunnable);
		} else {
			// When a parent device is set, it is connected instead of the product's own device.
			if (product.communicationData.getParentBluetoothDevice() != null) {
				this.mBluetoothDevice = product.communicationData.getParentBluetoothDevice();
			} else {
				this.mBluetoothDevice = product.communicationData.getBluetoothDevice();
			}
			if (this.mBluetoothDevice == null) {
				mTimeoutHandler.post(mConnectSecondTimeoutRunnable);
			} else {
				// The 30 s connect timeout only reports BLE_MANAGER_CONNECT_TIMEOUT. It changes
				// neither state nor the GATT, so reconnect attempts go on.
				mTimeoutHandler.postDelayed(mConnectTimeoutRunnable, TIMEOUT_VALUE * 3);
				state = "CONNECTING";
				// Clearing the flag makes the RSSI step send the first-connection event for this
				// product.
				mDidSendBleManagerConnected = false;

				mRunningHandler.post(new Runnable() {
					@Override
					public void run() {
						mBluetoothGatt = mBluetoothDevice.connectGatt(mContext, false, mGattCallback);
				    }
				});
			}
		}
	}

	/**
	 * Replaces any previous batch and its answers, copies the request objects and writes the first
	 * one. Does nothing while mBluetoothGatt is null.
	 */
	public void execRequests(JSONArray array) {
		if (mBluetoothGatt != null) {
			mRequestArray = new JSONArray();
			mAnswerArray = new ArrayList<byte[]>();
			try {
				// Copying stops at the first element that is not an object; the elements before it
				// are kept.
				for (int i = 0; i < array.length(); i++) {
					mRequestArray.put(array.getJSONObject(i));
				}
			} catch (Exception ignored) {
			}
			if (mRequestArray.length() > 0) {
				doWriteCharacteristic();
			} else {
				// An empty batch is reported at once as success, with the parse of an empty answer
				// list.
				Bundle b = product.getFrameManager().parse(mAnswerArray);
				((BluetoothSweelerRobotRequester) product.getRequester()).onBluetoothEvent(new BluetoothEvent(product, BLE_MANAGER_SUCCESS, b));
			}
		}
	}

	/**
	 * Ends the link without reporting anything: all timeouts are cancelled, state becomes
	 * DISCONNECTED, the GATT is closed on the main looper and the product's device removal handler
	 * starts. mBluetoothGatt keeps its reference after the close.
	 */
	void endConnection() {
		if (mTimeoutHandler != null) {
			mTimeoutHandler.removeCallbacks(mConnectTimeoutRunnable);
			mTimeoutHandler.removeCallbacks(mConnectSecondTimeoutRunnable);
			mTimeoutHandler.removeCallbacks(mRequestTimeoutRunnable);
		}
		state = "DISCONNECTED";
		if (mBluetoothGatt != null) {
			mRunningHandler.post(new Runnable() {
				@Override
				public void run() {
					mBluetoothGatt.close();
			    }
			});
		}
		if (product != null) {
			DataManager.getInstance().startBluetoothDeviceRemovalHandler(product);
		}
	}

	/**
	 * Only notifies the requester; connection state is left as it is.
	 */
	private void connectTimeoutOccurred() {
		((BluetoothSweelerRobotRequester) product.getRequester()).onBluetoothEvent(new BluetoothEvent(product, BLE_MANAGER_CONNECT_TIMEOUT));
	}

	private void connectSecondTimeoutOccurred() {
		if (product == null) {
			return;
		}
		((BluetoothSweelerRobotRequester) product.getRequester()).onBluetoothEvent(new BluetoothEvent(product, BLE_MANAGER_CONNECT_TIMEOUT_2));
	}

	/**
	 * A request with no answer within 10 s ends the whole connection before the timeout is
	 * reported.
	 */
	private void requestTimeoutOccurred() {
		endConnection();
		((BluetoothSweelerRobotRequester) product.getRequester()).onBluetoothEvent(new BluetoothEvent(product, BLE_MANAGER_REQUEST_TIMEOUT));
	}

	/**
	 * Asks the device for notifications by writing ENABLE_NOTIFICATION_VALUE to the write
	 * characteristic's CCC descriptor; the outcome arrives in onDescriptorWrite. If that
	 * descriptor is missing, the connection is retried.
	 */
	private void doWriteDescriptor() {
		BluetoothGattDescriptor descriptor = mBgcWrite.getDescriptor(UUID_CCC);
		if (descriptor != null) {
			descriptor.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
			mBluetoothGatt.writeDescriptor(descriptor);
		} else {
			try
			{
				mRunningHandler.post(new Runnable() {
					@Override
					public void run() {
						mBluetoothGatt.close();
				    }
				});
            }
			catch (final NullPointerException ignored)
			{
				
			}
			mRunningHandler.post(new Runnable() {
				@Override
				public void run() {
					mBluetoothGatt = mBluetoothDevice.connectGatt(mContext, false, mGattCallback);
			    }
			});
		}
	}

	/**
	 * Writes the head request's frame to the characteristic named by its service and
	 * characteristic UUID strings, and returns true only if the write was started. An empty queue,
	 * a missing or empty frame, an unknown service or characteristic, or a parse error returns
	 * false without arming the timeout.
	 */
	private boolean doWriteCharacteristic() {
		JSONObject o = mRequestArray.optJSONObject(0);
		if (o != null) {
			try {
				UUID serviceUUID = UUID.fromString(o.getString("service"));
				UUID characteristicUUID = UUID.fromString(o.getString("characteristic"));
				JSONArray frame = o.optJSONArray("frame");
				if (frame != null) {
					byte[] b = new byte[frame.length()];
					for (int i = 0; i < frame.length(); i++) {
						// Each JSON integer is narrowed to a byte, so 255 becomes -1 (0xFF).
						b[i] = (byte) frame.getInt(i);
					}

					if (b.length > 0) {
						boolean serviceFound = false;
						BluetoothGattService service = null;
						for (BluetoothGattService s : mBluetoothGatt.getServices()) {
							if (s.getUuid().equals(serviceUUID)) {
								service = s;
								serviceFound = true;
								break;
							}
						}
						if (serviceFound) {
							boolean characteristicFound = false;
							BluetoothGattCharacteristic characteristic = null;
							for (BluetoothGattCharacteristic c : service.getCharacteristics()) {
								if (c.getUuid().equals(characteristicUUID)) {
									characteristic = c;
									characteristicFound = true;
									break;
								}
							}
							if (characteristicFound) {
								characteristic.setValue(b);
								// The timeout is armed before the write, so a write that fails to
								// start also ends in the timeout after 10 s.
								mTimeoutHandler.postDelayed(mRequestTimeoutRunnable, TIMEOUT_VALUE * 1);
								// When a characteristic offers both write kinds, the acknowledged
								// type is forced. Otherwise it keeps its current type, and only a
								// no-response type lets onCharacteristicWrite advance the queue.
								if ((characteristic.getProperties() & BluetoothGattCharacteristic.PROPERTY_WRITE) != 0 && (characteristic.getProperties() & BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE) != 0) {
									characteristic.setWriteType(BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT);
								}

								if (mBluetoothGatt.writeCharacteristic(characteristic)) {
									return true;
								}
							}
						}
					}
				}
			} catch (Exception ignored) {
				return false;
			}
		}
		return false;
	}

	/**
	 * CONNECTING counts as not connected.
	 */
	public boolean isConnected() {
		return state.equals("CONNECTED");
	}

	/**
	 * Calls a no-argument method named refresh on the GATT object through reflection and returns
	 * its result. Any failure in lookup or invocation gives false.
	 */
	private static boolean refreshDeviceCache(BluetoothGatt gatt) {
		try {
			Method localMethod = gatt.getClass().getMethod("refresh");
			if (localMethod != null) {
				return ((Boolean) localMethod.invoke(gatt)).booleanValue();
			}
		} catch (Exception ignored) {

		}
		return false;
	}

	/**
	 * Arms the 30 s BLE_MANAGER_CONNECT_TIMEOUT_2 report; endConnection() cancels it.
	 */
	public void startSecondTimeout() {
		mTimeoutHandler.postDelayed(mConnectSecondTimeoutRunnable, TIMEOUT_VALUE*3);
	}
}
