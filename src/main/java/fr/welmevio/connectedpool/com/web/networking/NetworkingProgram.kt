package fr.welmevio.connectedpool.com.web.networking

import fr.welmevio.connectedpool.R
import fr.welmevio.connectedpool.com.events.GCMEvent
import fr.welmevio.connectedpool.com.web.WebConstants
import fr.welmevio.connectedpool.data_model.App
import fr.welmevio.connectedpool.data_model.DataManager
import fr.welmevio.connectedpool.data_model.Log
import fr.welmevio.connectedpool.data_model.models.BLAGMistingProgram
import fr.welmevio.connectedpool.data_model.models.IrrigationProgram
import fr.welmevio.connectedpool.data_model.models.PoolProgramming
import fr.welmevio.connectedpool.data_model.models.RelayLine
import fr.welmevio.connectedpool.data_model.models.WFBLUtils
import fr.welmevio.connectedpool.data_model.products.Product

import java.util.HashMap
import java.util.Locale
import java.util.concurrent.CountDownLatch

import org.greenrobot.eventbus.EventBus
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

/**
 * Syncs module programs with the backend: fetches programs, pushes local edits, and reports
 * programs as sent. Each entry point reports its outcome through optional success and error
 * runnables.
 */
object NetworkingProgram {
	fun getModulePrograms(device: Product, fromPush: Boolean) {
		getModulePrograms(device, null, null, fromPush)
	}

	/**
	 * Both outcomes count the latch down once, so a waiter is released on success and on error
	 * alike.
	 */
	fun getModulePrograms(device: Product, doneSignal: CountDownLatch) {
		getModulePrograms(device, Runnable { doneSignal.countDown() }, Runnable { doneSignal.countDown() })
	}

	fun getModulePrograms(device: Product, successRunnable: Runnable?, errorRunnable: Runnable?) {
		getModulePrograms(device, successRunnable, errorRunnable, false)
	}

	fun getModulePrograms(device: Product, successRunnable: Runnable?, errorRunnable: Runnable?, fromPush: Boolean) {
		// A device with no outputs has nothing to fetch, so it is reported as an error without any
		// request.
		if (device.manufacturerData.nbOut == 0) {
			errorRunnable?.run()
			return
		}
		val getPrograms = WebConstants.createWebRequest(WebConstants.typeGetPrograms, { jsonObject ->
			if (jsonObject.opt("err") != null) {
				errorRunnable?.run()
				return@createWebRequest
			}
			// Without a backup cache there is nothing to sync, and the caller is told so.
			val localDeviceCache = DataManager.getInstance().getDeviceCache(device)
			         ?: run { errorRunnable?.run(); return@createWebRequest }
			// Decoding goes into a clone so the backup cache keeps its previous programming for
			// the isProgrammingDifferent checks and the timestamp comparisons below.
			val clonedDeviceCache = localDeviceCache.clone()
			// Captured before the backup cache's timestamp is overwritten further down.
			val oldLocalLastUpdatedAt = localDeviceCache.programmingLastUpdatedAt
			val oldLocalLastSentAt = localDeviceCache.programmingLastSentAt

			val jsonArray = jsonObject.optJSONArray("programs")
			if (jsonArray != null) {
				val slotCount = if (clonedDeviceCache.poolProgramming != null) {
					device.manufacturerData.nbOut
				} else if (clonedDeviceCache.lightingData != null) {
					4
				} else if (clonedDeviceCache.irrigationData != null) {
					12
				} else {
					clonedDeviceCache.manufacturerData.nbOut
				}
				val len = jsonArray.length()
				for (i in 0 until len) {
					val jsonProgram = jsonArray.optJSONObject(i)
					if (jsonProgram != null) {
						if (clonedDeviceCache.poolProgramming != null) {
							// Pool programs are placed by their "index" field, falling back to
							// array position. Out-of-range indices are ignored.
							val id = jsonProgram.optInt("index", i)
							if (id >= 0 && id < clonedDeviceCache.poolProgramming.mPrograms.size) {
								val program = clonedDeviceCache.poolProgramming.mPrograms[id]
								// The program is decoded into a fresh object and copied onto the
								// cached one, so the cached instance stays the same. The id is
								// assigned separately from the field copy.
								val tmpProgram = PoolProgramming.PoolProgram(id)
								tmpProgram.jsonIJCDecode(jsonProgram)
								tmpProgram.copyFieldsTo(program)
								program.mId = tmpProgram.mId
							}
						} else if (clonedDeviceCache.irrigationData != null) {
							val program = IrrigationProgram()
							program.jsonIJCDecode(jsonProgram)
							// Non-pool types are placed by array position i, not by an index
							// field.
							program.copyFieldsToProgram(clonedDeviceCache.irrigationData.mPrograms[i])
							clonedDeviceCache.irrigationData.mPrograms[i].id = program.id
						} else if (clonedDeviceCache.lightingData != null) {
							val line = RelayLine()
							line.jsonIJCDecode(jsonProgram)
							line.copyFieldsTo(clonedDeviceCache.lightingData.mLines[i])
							clonedDeviceCache.lightingData.mLines[i].id = line.id
						} else if (clonedDeviceCache.agriculturalData != null) {
							val program = BLAGMistingProgram()
							program.jsonIJCDecode(jsonProgram)
							program.copyFieldsToProgram(clonedDeviceCache.agriculturalData.mPrograms[i])
							clonedDeviceCache.agriculturalData.mPrograms[i].id = program.id
						}
					}
				}
				// Slots past the returned count have no backend entry. Their id is cleared and
				// they are reset unless already reset. Pool programs are not reset here.
				for (i in jsonArray.length() until slotCount) {
					if (clonedDeviceCache.lightingData != null) {
						clonedDeviceCache.lightingData.mLines[i].id = ""
						if (!clonedDeviceCache.lightingData.mLines[i].isReset) {
							clonedDeviceCache.lightingData.mLines[i].doReset()
						}
					} else if (clonedDeviceCache.irrigationData != null) {
						clonedDeviceCache.irrigationData.mPrograms[i].id = ""
						if (!clonedDeviceCache.irrigationData.mPrograms[i].isReset()) {
							clonedDeviceCache.irrigationData.mPrograms[i].resetAll()
						}
					} else if (clonedDeviceCache.agriculturalData != null) {
						clonedDeviceCache.agriculturalData.mPrograms[i].id = ""
						if (!clonedDeviceCache.agriculturalData.mPrograms[i].isReset) {
							clonedDeviceCache.agriculturalData.mPrograms[i].resetAll()
							// A reset agricultural slot is renamed to the station label plus its
							// 1-based number, e.g. slot 0 becomes "<station> 1".
							val programName = String.format(Locale.FRANCE, "%s %d", App.getInstance().getString(R.string.station), i + 1)
							clonedDeviceCache.agriculturalData.mPrograms[i].setName(programName)
						}
					}
				}
			}

			// This copy runs regardless of the timestamp comparison below, so these four
			// attributes always follow the backend.
			if (device.isAgriculturalProduct) {
				//copy only the program attributes (debit, ecartRang, ecartPlante, surfaceParcelle) to the device,
				//keeping its own ids and names
				for (idx in 0 until minOf(device.agriculturalData.mPrograms.size, clonedDeviceCache.agriculturalData.mPrograms.size)) {
					device.agriculturalData.mPrograms[idx].debit = clonedDeviceCache.agriculturalData.mPrograms[idx].debit
					device.agriculturalData.mPrograms[idx].ecartRang = clonedDeviceCache.agriculturalData.mPrograms[idx].ecartRang
					device.agriculturalData.mPrograms[idx].ecartPlante = clonedDeviceCache.agriculturalData.mPrograms[idx].ecartPlante
					device.agriculturalData.mPrograms[idx].surfaceParcelle = clonedDeviceCache.agriculturalData.mPrograms[idx].surfaceParcelle
				}
			}

			//setup timestamps
			clonedDeviceCache.generalData.programmingUpdatedAt = jsonObject.optString("programmingUpdatedAt", "")
			clonedDeviceCache.generalData.programmingSentAt = jsonObject.optString("programmingSentAt", "")

			// Read after the backend strings were stored on the clone.
			val newBackendUpdatedAt = clonedDeviceCache.programmingLastUpdatedAt
			val newBackendSentAt = clonedDeviceCache.programmingLastSentAt
			// True when the backend's last send is not older than its last update.
			val sentInSync = newBackendSentAt >= newBackendUpdatedAt

			// Backend ids always reach the device and the backup cache, whatever the timestamps
			// say.
			if (device.poolProgramming != null) {
				//update only ids of device program items
				for (i in 0 until minOf(device.poolProgramming.mPrograms.size, clonedDeviceCache.poolProgramming.mPrograms.size)) {
					device.poolProgramming.mPrograms[i].mId = clonedDeviceCache.poolProgramming.mPrograms[i].mId
				}
			} else if (device.irrigationData != null) {
				//update only ids of device program items
				for (i in 0 until minOf(device.irrigationData.mPrograms.size, clonedDeviceCache.irrigationData.mPrograms.size)) {
					device.irrigationData.mPrograms[i].id = clonedDeviceCache.irrigationData.mPrograms[i].id
				}
				// justCreated is set only when both backend timestamps are zero. Pool programming
				// has no such flag.
				if (newBackendUpdatedAt == 0L && newBackendSentAt == 0L) {
					device.irrigationData.setJustCreated(true)
				} else {
					device.irrigationData.setJustCreated(false)
				}
			} else if (device.lightingData != null) {
				//update only ids of device program items
				for (i in 0 until minOf(device.lightingData.mLines.size, clonedDeviceCache.lightingData.mLines.size)) {
					device.lightingData.mLines[i].id = clonedDeviceCache.lightingData.mLines[i].id
				}
				if (newBackendUpdatedAt == 0L && newBackendSentAt == 0L) {
					device.lightingData.setJustCreated(true)
				} else {
					device.lightingData.setJustCreated(false)
				}
			} else if (device.agriculturalData != null) {
				//update only ids of device program items
				for (i in 0 until minOf(device.agriculturalData.mPrograms.size, clonedDeviceCache.agriculturalData.mPrograms.size)) {
					device.agriculturalData.mPrograms[i].id = clonedDeviceCache.agriculturalData.mPrograms[i].id
				}
				if (newBackendUpdatedAt == 0L && newBackendSentAt == 0L) {
					device.agriculturalData.setJustCreated(true)
				} else {
					device.agriculturalData.setJustCreated(false)
				}
			}

			var needsDisplay = false
			//do same for local backup cache
			if (localDeviceCache.poolProgramming != null) {
				for (i in 0 until minOf(localDeviceCache.poolProgramming.mPrograms.size, clonedDeviceCache.poolProgramming.mPrograms.size)) {
					localDeviceCache.poolProgramming.mPrograms[i].mId = clonedDeviceCache.poolProgramming.mPrograms[i].mId
				}
			} else if (localDeviceCache.irrigationData != null) {
				for (i in 0 until minOf(localDeviceCache.irrigationData.mPrograms.size, clonedDeviceCache.irrigationData.mPrograms.size)) {
					localDeviceCache.irrigationData.mPrograms[i].id = clonedDeviceCache.irrigationData.mPrograms[i].id
				}
				if (newBackendUpdatedAt == 0L && newBackendSentAt == 0L) {
					localDeviceCache.irrigationData.setJustCreated(true)
				} else {
					localDeviceCache.irrigationData.setJustCreated(false)
				}
			} else if (localDeviceCache.lightingData != null) {
				for (i in 0 until minOf(localDeviceCache.lightingData.mLines.size, clonedDeviceCache.lightingData.mLines.size)) {
					localDeviceCache.lightingData.mLines[i].id = clonedDeviceCache.lightingData.mLines[i].id
				}
				if (newBackendUpdatedAt == 0L && newBackendSentAt == 0L) {
					localDeviceCache.lightingData.setJustCreated(true)
				} else {
					localDeviceCache.lightingData.setJustCreated(false)
				}
			} else if (localDeviceCache.agriculturalData != null) {
				for (i in 0 until minOf(localDeviceCache.agriculturalData.mPrograms.size, clonedDeviceCache.agriculturalData.mPrograms.size)) {
					localDeviceCache.agriculturalData.mPrograms[i].id = clonedDeviceCache.agriculturalData.mPrograms[i].id
				}
				if (newBackendUpdatedAt == 0L && newBackendSentAt == 0L) {
					localDeviceCache.agriculturalData.setJustCreated(true)
				} else {
					localDeviceCache.agriculturalData.setJustCreated(false)
				}
			}
			// Saved here so the new ids persist even if no timestamp branch below runs.
			DataManager.getInstance().saveProduct(device)


			// Backend newer than the backup cache: pull. Backend older: possibly push. Equal:
			// nothing happens in this block.
			if (newBackendUpdatedAt > oldLocalLastUpdatedAt) {
				//no local programming timestamp yet -> take the backend programming
				if (oldLocalLastUpdatedAt == 0L) {
					when {
						localDeviceCache.poolProgramming != null -> {
							needsDisplay = true
							clonedDeviceCache.poolProgramming.copyFieldsTo(device.poolProgramming)
						}
						localDeviceCache.irrigationData != null -> {
							needsDisplay = true
							clonedDeviceCache.irrigationData.copyProgrammingFieldsTo(device.irrigationData)
						}
						localDeviceCache.lightingData != null -> {
							needsDisplay = true
							clonedDeviceCache.lightingData.copyFieldsTo(device.lightingData)
						}
						localDeviceCache.agriculturalData != null -> {
							needsDisplay = true
							clonedDeviceCache.agriculturalData.copyFieldsTo(device.agriculturalData)
						}
					}
					DataManager.getInstance().saveProduct(device)
				}
				//try to update backup cache
				when {
					localDeviceCache.poolProgramming != null && localDeviceCache.poolProgramming.isProgrammingDifferent(clonedDeviceCache.poolProgramming) -> {
						needsDisplay = true
						clonedDeviceCache.poolProgramming.copyFieldsTo(localDeviceCache.poolProgramming)
					}
					localDeviceCache.irrigationData != null && localDeviceCache.irrigationData.isProgrammingDifferent(clonedDeviceCache.irrigationData) -> {
						needsDisplay = true
						clonedDeviceCache.irrigationData.copyProgrammingFieldsTo(localDeviceCache.irrigationData)
					}
					localDeviceCache.lightingData != null && localDeviceCache.lightingData.isProgrammingDifferent(clonedDeviceCache.lightingData) -> {
						needsDisplay = true
						clonedDeviceCache.lightingData.copyFieldsTo(localDeviceCache.lightingData)
					}
					localDeviceCache.agriculturalData != null && localDeviceCache.agriculturalData.isProgrammingDifferent(clonedDeviceCache.agriculturalData) -> {
						needsDisplay = true
						clonedDeviceCache.agriculturalData.copyFieldsTo(localDeviceCache.agriculturalData)
					}
				}
				//backup cache is now up to date
				localDeviceCache.generalData.programmingUpdatedAt = clonedDeviceCache.generalData.programmingUpdatedAt
				DataManager.getInstance().saveCurrent(localDeviceCache)
			} else if (newBackendUpdatedAt < oldLocalLastUpdatedAt) {
				// The local programming is newer than the backend's.
				val differsWithLocalLabels =
					(localDeviceCache.poolProgramming != null && localDeviceCache.poolProgramming.isProgrammingDifferent(clonedDeviceCache.poolProgramming)) ||
					(localDeviceCache.irrigationData != null && localDeviceCache.irrigationData.isProgrammingDifferent(clonedDeviceCache.irrigationData)) ||
					(localDeviceCache.lightingData != null && localDeviceCache.lightingData.isProgrammingDifferent(clonedDeviceCache.lightingData)) ||
					(localDeviceCache.agriculturalData != null && localDeviceCache.agriculturalData.isProgrammingDifferent(clonedDeviceCache.agriculturalData))
				//local programming is newer: check whether it has already been sent
				val sameSentAt = localDeviceCache.programmingLastSentAt >= localDeviceCache.programmingLastUpdatedAt
				// Fetches triggered by a push never push local programming back.
				if (!fromPush) {
					if (differsWithLocalLabels) {
						val finalSameSentAt = sameSentAt
						// After the push succeeds, the programs are reported as sent only if the
						// local copy had already been sent.
						updateIJCPrograms(localDeviceCache, Runnable { if (finalSameSentAt) IJCReportProgramsDatasSent(device) }, null)
					} else if (sameSentAt && newBackendSentAt < oldLocalLastSentAt) {
						IJCReportProgramsDatasSent(device)
					}
				}
			}

			// The backend has sent its latest programming. The device adopts the backup cache's
			// programming, which may have been refreshed just above.
			if (sentInSync) {
				if (newBackendSentAt > oldLocalLastSentAt) {
					when {
						device.poolProgramming != null && device.poolProgramming.isProgrammingDifferent(localDeviceCache.poolProgramming) -> {
							needsDisplay = true
							localDeviceCache.poolProgramming.copyFieldsTo(device.poolProgramming)
						}
						device.irrigationData != null && device.irrigationData.isProgrammingDifferent(localDeviceCache.irrigationData) -> {
							needsDisplay = true
							localDeviceCache.irrigationData.copyProgrammingFieldsTo(device.irrigationData)
						}
						device.lightingData != null && device.lightingData.isProgrammingDifferent(localDeviceCache.lightingData) -> {
							needsDisplay = true
							localDeviceCache.lightingData.copyFieldsTo(device.lightingData)
						}
						device.agriculturalData != null && device.agriculturalData.isProgrammingDifferent(localDeviceCache.agriculturalData) -> {
							needsDisplay = true
							localDeviceCache.agriculturalData.copyFieldsTo(device.agriculturalData)
						}
					}
					localDeviceCache.generalData.programmingSentAt = clonedDeviceCache.generalData.programmingSentAt
					//backup cache programmingUpdateAt has maybe already been set above
					device.generalData.programmingUpdatedAt = localDeviceCache.generalData.programmingUpdatedAt
					device.generalData.programmingSentAt = localDeviceCache.generalData.programmingSentAt
					DataManager.getInstance().saveProduct(device)
				}
			}
			// Once its data is sent, the backup cache is dropped.
			if (localDeviceCache.dataHasBeenSent()) {
				DataManager.getInstance().dropCurrent(device)
			}
			// A single event is posted even if several steps changed programming.
			if (needsDisplay) {
				EventBus.getDefault().post(GCMEvent("updateModule", localDeviceCache.manufacturerData.idIJC))
			}
			// Runs after all local saves. A push started above may still be pending.
			successRunnable?.run()
		}, { errorRunnable?.run() })
		val headerParams = HashMap<String, String>()
		headerParams["Authorization"] = App.getInstance().userToken
		getPrograms.addHeaders(headerParams)
		val queryParams = JSONObject()
		try {
			// The JSONException is swallowed; the request is still queued.
			queryParams.put("id", device.manufacturerData.idIJC)
		} catch (e: JSONException) {
		}

		getPrograms.addParams(queryParams)
		App.getInstance().addToRequestQueue(getPrograms)
	}

	fun updateIJCPrograms(product: Product) {
		updateIJCPrograms(product, null, null)
	}

	/**
	 * Without IJC support, a module id or a user token, nothing is sent and success is reported. A
	 * product of no known type also reports success.
	 */
	fun updateIJCPrograms(product: Product, successRunnable: Runnable?, errorRunnable: Runnable?) {
		if (!product.isIJCCompatible) {
			successRunnable?.run()
			return
		}
		val idIJC = product.manufacturerData.idIJC
		if (idIJC.isEmpty()) {
			successRunnable?.run()
			return
		}
		val token = App.getInstance().userToken
		if (token.isEmpty()) {
			successRunnable?.run()
			return
		}
		val jsonArray = JSONArray()
		if (product.isPoolProgrammingProduct) {
			var jsonObject = JSONObject()
			product.poolProgramming.jsonIJCEncode(jsonObject, product.manufacturerData.nbOut)
			var fullProgram = jsonObject.optJSONArray("programs")
			if (fullProgram == null) {
				fullProgram = JSONArray()
			}

			// The local update time is stamped and saved before the request. On success it is
			// replaced by the server's value when that value is non-empty.
			product.generalData.programmingUpdatedAt = WFBLUtils.getTimeRepresentation()
			DataManager.getInstance().saveCurrent(product)

			// An empty payload is reported as an error and no request is made.
			if (fullProgram.length() > 0) {
				val updatePrograms = WebConstants.createWebRequest(WebConstants.typeUpdatePrograms, { jsonObject ->
					if (jsonObject.opt("err") != null) {
						errorRunnable?.run()
						return@createWebRequest
					}
					Log.e("updated programs", jsonObject.toString())
					try {
						// Parsing throws JSONException if "updatedPrograms" is missing. The
						// exception is caught, and success still runs.
						val result = JSONObject(jsonObject.toString())
						val updatedPrograms = result.getJSONArray("updatedPrograms")
						if (updatedPrograms != null) {
							val updatedLen = updatedPrograms.length()
							for (i in 0 until updatedLen) {
								val program = updatedPrograms.optJSONObject(i)
								if (program != null) {
									if (product.poolProgramming != null) {
										// Entries without "index" default to -1 and are skipped,
										// unlike the fetch path, which falls back to position.
										val id = program.optInt("index", -1)
										if (id >= 0 && id < product.poolProgramming.mPrograms.size) {
											val deviceProgram = product.poolProgramming.mPrograms[id]
											val tmpProgram = PoolProgramming.PoolProgram(id)
											tmpProgram.jsonIJCDecode(program)
											tmpProgram.copyFieldsTo(deviceProgram)
											deviceProgram.mId = tmpProgram.mId
										}
									}
								}
							}
						}
						val programmingUpdatedAt = result.optString("programmingUpdatedAt", "")
						if (programmingUpdatedAt.isNotEmpty()) {
							product.generalData.programmingUpdatedAt = result.optString("programmingUpdatedAt", "")
						}
						DataManager.getInstance().saveCurrent(product)

					} catch (e: JSONException) {
						e.printStackTrace()
					}

					successRunnable?.run()
				}, {
					errorRunnable?.run()
				})
				val headerParams = HashMap<String, String>()
				headerParams["Authorization"] = App.getInstance().userToken
				updatePrograms.addHeaders(headerParams)
				val queryParams = JSONObject()
				try {
					queryParams.put("programs", fullProgram)
					queryParams.put("module", product.manufacturerData.idIJC)
					// Pool updates always send programming type 1. Irrigation sends its own type.
					queryParams.put("programmationType", 1)
				} catch (e: JSONException) {
				}

				updatePrograms.addParams(queryParams)
				App.getInstance().addToRequestQueue(updatePrograms)
			} else {
				errorRunnable?.run()
			}
		} else if (product.isLightingProduct) {
			// Only lines that already have a backend id are sent.
			for (i in 0 until product.lightingData.mLines.size) {
				val programItem = product.lightingData.mLines[i]
				val itemId = programItem.id
				if (itemId.isNotEmpty()) {
					var jsonObject = JSONObject()
					programItem.jsonIJCEncode(jsonObject)
					jsonArray.put(jsonObject)
				}
			}
			product.generalData.programmingUpdatedAt = WFBLUtils.getTimeRepresentation()
			DataManager.getInstance().saveCurrent(product)
			if (jsonArray.length() > 0) {
				val updatePrograms = WebConstants.createWebRequest(WebConstants.typeUpdatePrograms, { jsonObject ->
					if (jsonObject.opt("err") != null) {
						errorRunnable?.run()
						return@createWebRequest
					}
					try {
						val result = JSONObject(jsonObject.toString())
						val updatedPrograms = result.getJSONArray("updatedPrograms")
						// The response maps to lines by position. Lines past the response length
						// are reset.
						val len = product.lightingData.mLines.size
						for (i in 0 until len) {
							val program = product.lightingData.mLines[i]
							if (i < updatedPrograms.length()) {
								val updatedProgram = updatedPrograms.optJSONObject(i)
								if (updatedProgram != null) {
									val decodedProgram = RelayLine()
									decodedProgram.jsonIJCDecode(updatedProgram)
									decodedProgram.copyFieldsTo(program)
									program.id = decodedProgram.id
								}
							} else {
								program.doReset()
							}
						}
						val programmingUpdatedAt = result.optString("programmingUpdatedAt", "")
						if (programmingUpdatedAt.isNotEmpty()) {
							product.generalData.programmingUpdatedAt = result.optString("programmingUpdatedAt", "")
						}
						DataManager.getInstance().saveCurrent(product)

					} catch (e: JSONException) {
						e.printStackTrace()
					}

					successRunnable?.run()
				}, {
					errorRunnable?.run()
				})
				val headerParams = HashMap<String, String>()
				headerParams["Authorization"] = App.getInstance().userToken
				updatePrograms.addHeaders(headerParams)
				val queryParams = JSONObject()
				try {
					queryParams.put("programs", jsonArray)
					queryParams.put("module", product.manufacturerData.idIJC)
				} catch (e: JSONException) {
				}

				updatePrograms.addParams(queryParams)
				App.getInstance().addToRequestQueue(updatePrograms)
			} else {
				errorRunnable?.run()
			}
		} else if (product.isWateringProduct) {
			// Only the set programs are sent. Programs without an id are also included when the
			// programming type is 1.
			for (i in 0 until product.irrigationData.numberOfSettedWateringPrograms()) {
				val programItem = product.irrigationData.mPrograms[i]
				val itemId = programItem.id
				// put item only if it has an id or the programmation type is 1
				if (itemId.isNotEmpty() || product.irrigationData.mProgrammationType == 1) {
					jsonArray.put(product.irrigationData.mPrograms[i].jsonIJCEncode())
				}
			}

			product.generalData.programmingUpdatedAt = WFBLUtils.getTimeRepresentation()
			DataManager.getInstance().saveCurrent(product)
			if (jsonArray.length() > 0) {
				val updatePrograms = WebConstants.createWebRequest(WebConstants.typeUpdatePrograms, { jsonObject ->
					if (jsonObject.opt("err") != null) {
						errorRunnable?.run()
						return@createWebRequest
					}
					try {
						val result = JSONObject(jsonObject.toString())
						val updatedPrograms = result.getJSONArray("updatedPrograms")
						val len = product.irrigationData.mPrograms.size
						for (i in 0 until len) {
							val program = product.irrigationData.mPrograms[i]
							if (i < updatedPrograms.length()) {
								val updatedProgram = updatedPrograms.optJSONObject(i)
								if (updatedProgram != null) {
									val decodedProgram = IrrigationProgram()
									decodedProgram.jsonIJCDecode(updatedProgram)
									decodedProgram.copyFieldsToProgram(program)

									program.id = decodedProgram.id
								}
							} else {
								program.resetAll()
							}
						}
						val programmingUpdatedAt = result.optString("programmingUpdatedAt", "")
						if (programmingUpdatedAt.isNotEmpty()) {
							product.generalData.programmingUpdatedAt = result.optString("programmingUpdatedAt", "")
						}
						DataManager.getInstance().saveCurrent(product)

					} catch (e: JSONException) {
						e.printStackTrace()
					}

					successRunnable?.run()
				}, {
					errorRunnable?.run()
				})
				val headerParams = HashMap<String, String>()
				headerParams["Authorization"] = App.getInstance().userToken
				updatePrograms.addHeaders(headerParams)
				val queryParams = JSONObject()
				try {
					queryParams.put("programs", jsonArray)
					queryParams.put("module", product.manufacturerData.idIJC)
					queryParams.put("programmationType", product.irrigationData.mProgrammationType)
				} catch (e: JSONException) {
				}

				updatePrograms.addParams(queryParams)
				App.getInstance().addToRequestQueue(updatePrograms)
			} else {
				errorRunnable?.run()
			}
		} else if (product.isAgriculturalProduct) {
			if (product.agriculturalData == null) {
				errorRunnable?.run()
				return
			}
			// Limited to the smaller of the program count and nbOut.
			for (i in 0 until minOf(product.agriculturalData.mPrograms.size, product.manufacturerData.nbOut)) {
				val programItem = product.agriculturalData.mPrograms[i]
				val itemId = programItem.id
				if (itemId.isNotEmpty()) {
					jsonArray.put(programItem.jsonIJCEncode())
				}
			}

			product.generalData.programmingUpdatedAt = WFBLUtils.getTimeRepresentation()
			DataManager.getInstance().saveCurrent(product)

			if (!product.isIJCCompatible) {
				return
			}
			val userToken = App.getInstance().userToken
			if (userToken.isEmpty()) {
				return
			}

			if (jsonArray.length() > 0) {
				val updatePrograms = WebConstants.createWebRequest(WebConstants.typeUpdatePrograms, { jsonObject ->
					if (jsonObject.opt("err") != null) {
						errorRunnable?.run()
						return@createWebRequest
					}
					Log.e("updated programs", jsonObject.toString())
					try {
						val result = JSONObject(jsonObject.toString())
						val updatedPrograms = result.getJSONArray("updatedPrograms")
						val len = product.agriculturalData.mPrograms.size
						// Same bound as the encoding loop. Slots past the response length are
						// reset and renamed, as in the fetch path.
						for (i in 0 until minOf(len, product.manufacturerData.nbOut)) {
							val program = product.agriculturalData.mPrograms[i]
							if (i < updatedPrograms.length()) {
								val updatedProgram = updatedPrograms.optJSONObject(i)
								if (updatedProgram != null) {
									val decodedProgram = BLAGMistingProgram()
									decodedProgram.jsonIJCDecode(updatedProgram)
									decodedProgram.copyFieldsToProgram(program)
									program.id = decodedProgram.id
								}
							} else {
								program.resetAll()
								val programName = String.format(Locale.FRANCE, "%s %d", App.getInstance().getString(R.string.station), i + 1)
								program.setName(programName)
							}
						}
						val programmingUpdatedAt = result.optString("programmingUpdatedAt", "")
						if (programmingUpdatedAt.isNotEmpty()) {
							product.generalData.programmingUpdatedAt = result.optString("programmingUpdatedAt", "")
						}
						// After a successful push the current copy is kept only while it still has
						// unsent data.
						if (!product.dataHasBeenSent()) {
							DataManager.getInstance().saveCurrent(product)
						} else {
							DataManager.getInstance().dropCurrent(product)
						}
						// A server flag reports a full master valve controller, and it is
						// forwarded as an event.
						if (result.optBoolean("agriculturalModuleGroupMasterValveControllerFull", false)) {
							EventBus.getDefault().post(GCMEvent("agriculturalModuleGroupMasterValveControllerFull", product.manufacturerData.idIJC))
						}

					} catch (e: JSONException) {
						e.printStackTrace()
					}

					successRunnable?.run()
				}, {
					errorRunnable?.run()
				})
				val headerParams = HashMap<String, String>()
				headerParams["Authorization"] = App.getInstance().userToken
				updatePrograms.addHeaders(headerParams)
				val queryParams = JSONObject()
				try {
					queryParams.put("programs", jsonArray)
					queryParams.put("module", product.manufacturerData.idIJC)
				} catch (e: JSONException) {
				}

				updatePrograms.addParams(queryParams)
				App.getInstance().addToRequestQueue(updatePrograms)
			} else {
				errorRunnable?.run()
			}
		} else {
			successRunnable?.run()
		}
	}

	fun IJCReportProgramsDatasSent(product: Product) {
		IJCReportProgramsDatasSent(product, null, null)
	}

	/**
	 * The sent time is stamped and saved locally before any precondition check. Products that skip
	 * the request still record it.
	 */
	fun IJCReportProgramsDatasSent(product: Product, successRunnable: Runnable?, errorRunnable: Runnable?) {
		val nowFormatted = WFBLUtils.getTimeRepresentation()
		product.generalData.programmingSentAt = nowFormatted
		DataManager.getInstance().getDeviceCache(product).generalData.programmingSentAt = nowFormatted
		DataManager.getInstance().saveProduct(product)

		if (!product.isIJCCompatible) {
			successRunnable?.run()
			return
		}
		val idIJC = product.manufacturerData.idIJC
		if (idIJC.isEmpty()) {
			successRunnable?.run()
			return
		}
		val token = App.getInstance().userToken
		if (token.isEmpty()) {
			successRunnable?.run()
			return
		}

		val putPrograms = WebConstants.createWebRequest(WebConstants.typeReportProgramsDatasSent, { jsonObject ->
			if (jsonObject.opt("err") != null) {
				errorRunnable?.run()
				return@createWebRequest
			}
			val programmingSentAt = jsonObject.optString("programmingSentAt", "")
			if (programmingSentAt.isNotEmpty()) {
				// The server's sent time replaces the local one on the product and on the backup
				// cache, and justCreated is cleared on both.
				product.generalData.programmingSentAt = jsonObject.optString("programmingSentAt", "")
				if (product.irrigationData != null) {
					product.irrigationData.setJustCreated(false)
				} else if (product.lightingData != null) {
					product.lightingData.setJustCreated(false)
				} else if (product.agriculturalData != null) {
					product.agriculturalData.setJustCreated(false)
				}
				DataManager.getInstance().getDeviceCache(product).generalData.programmingSentAt = jsonObject.optString("programmingSentAt", "")
				if (DataManager.getInstance().getDeviceCache(product).irrigationData != null) {
					DataManager.getInstance().getDeviceCache(product).irrigationData.setJustCreated(false)
				} else if (DataManager.getInstance().getDeviceCache(product).lightingData != null) {
					DataManager.getInstance().getDeviceCache(product).lightingData.setJustCreated(false)
				} else if (DataManager.getInstance().getDeviceCache(product).agriculturalData != null) {
					DataManager.getInstance().getDeviceCache(product).agriculturalData.setJustCreated(false)
				}
				DataManager.getInstance().saveProduct(product)
			}

			successRunnable?.run()
		}, {
			errorRunnable?.run()
		})
		val headerParams = HashMap<String, String>()
		headerParams["Authorization"] = App.getInstance().userToken
		putPrograms.addHeaders(headerParams)
		val queryParams = JSONObject()

		// Every program with a non-empty backend id is listed. The ids of one programming type are
		// sent, checked in order pool, irrigation, lighting, agricultural.
		val array = JSONArray()
		if (product.poolProgramming != null) {
			val nbPrograms = product.poolProgramming.mPrograms.size
			for (i in 0 until nbPrograms) {
				val itemId = product.poolProgramming.mPrograms[i].mId
				if (itemId.isNotEmpty()) {
					array.put(product.poolProgramming.mPrograms[i].mId)
				}
			}
		} else if (product.irrigationData != null) {
			val nbPrograms = product.irrigationData.mPrograms.size
			for (i in 0 until nbPrograms) {
				val itemId = product.irrigationData.mPrograms[i].id
				if (itemId.isNotEmpty()) {
					array.put(product.irrigationData.mPrograms[i].id)
				}
			}
		} else if (product.lightingData != null) {
			val nbPrograms = product.lightingData.mLines.size
			for (i in 0 until nbPrograms) {
				val itemId = product.lightingData.mLines[i].id
				if (itemId.isNotEmpty()) {
					array.put(product.lightingData.mLines[i].id)
				}
			}
		} else if (product.agriculturalData != null) {
			val numPrograms = product.agriculturalData.mPrograms.size
			for (i in 0 until numPrograms) {
				val itemId = product.agriculturalData.mPrograms[i].id
				if (itemId.isNotEmpty()) {
					array.put(product.agriculturalData.mPrograms[i].id)
				}
			}
		}
		try {
			queryParams.put("programs", array)
			queryParams.put("module", product.manufacturerData.idIJC)
		} catch (e: JSONException) {
		}

		putPrograms.addParams(queryParams)
		App.getInstance().addToRequestQueue(putPrograms)
	}

	/**
	 * Sends only the program's metadata, where "bypassFillingTimeRangeLimit" is kept.
	 */
	fun updateBypassFillingTimeRangeLimit(program: BLAGMistingProgram, successRunnable: Runnable?, errorRunnable: Runnable?) {
		val token = App.getInstance().userToken
		if (token.isEmpty() || program.id.isEmpty()) {
			errorRunnable?.run()
			return
		}
		val updateProgram = WebConstants.createWebRequest(WebConstants.typeUpdateProgram, { jsonObject ->
			if (jsonObject.opt("err") != null) {
				errorRunnable?.run()
				return@createWebRequest
			}
			successRunnable?.run()
		}, {
			errorRunnable?.run()
		})
		val headerParams = HashMap<String, String>()
		headerParams["Authorization"] = token
		updateProgram.addHeaders(headerParams)
		val queryParams = JSONObject()
		try {
			val programJson = JSONObject()
			programJson.put("id", program.id)
			programJson.put("metadata", program.metadata)
			queryParams.put("program", programJson)
		} catch (e: JSONException) {
		}
		updateProgram.addParams(queryParams)
		App.getInstance().addToRequestQueue(updateProgram)
	}
}
