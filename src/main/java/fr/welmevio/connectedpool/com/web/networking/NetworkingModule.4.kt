package fr.welmevio.connectedpool.com.web.networking

import fr.welmevio.connectedpool.com.web.WebConstants
import fr.welmevio.connectedpool.data_model.App
import fr.welmevio.connectedpool.data_model.DataManager
import fr.welmevio.connectedpool.data_model.products.Product
import kotlin.coroutines.resume
import kotlin.coroutines.suspendCoroutine
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import org.json.JSONException
import org.json.JSONObject

object NetworkingModule : Networking() {
	fun updateAndReportDataSent(device: Product) {
		updateAndReportModuleDataSent(device)
	}

	fun updateAndReportModuleDataSent(device: Product) {
		CoroutineScope(Dispatchers.IO).launch {
			// Both callbacks resume, so the report below runs once the update finishes, whether or
			// not it succeeded.
			suspendCoroutine<Unit> { continuation ->
				updateIJCModule(device,
					{
						continuation.resume(Unit)
					},
					{
						continuation.resume(Unit)
					}
				)
			}
			IJCReportModuleDatasSent(device, null)
		}
	}

	fun addBackupToModule(device: Product, name: String) {
		// The name is compared with the cached copy on the calling thread, before the coroutine
		// starts, so later changes to either object do not affect the decision.
		val nameChanged = Ref.BooleanRef();
		if(DataManager.getInstance().getDeviceCache(device).generalData.name != device.generalData.name) {
			nameChanged.element = true;
		}
		CoroutineScope(Dispatchers.IO).launch {
			// Just-created devices skip the data-sent report.
			if(!device.generalData.isJustCreated) {
				IJCReportModuleDatasSent(device, null)
			}
			// The module update only runs when the name differs from the cache, and the backup
			// waits for it to complete.
			if(nameChanged.element) {
				suspendCoroutine<Unit> {continuation ->
					updateIJCModule(device,
						{
							continuation.resume(Unit)
						},
						{
							continuation.resume(Unit)
						}
					)
				}
			}
			addBackup(device, name)
		}
	}

	/**
	 * Fails without any network call when the device is missing or incompatible, or when there is
	 * no user token.
	 */
	suspend fun addBackup(device: Product?, name: String) : Result<Unit> {
		if (device == null || !device.isIJCCompatible()) {
			return Result.failure(NetworkingException.WrongParamsException)
		}
		if (App.getInstance().userToken.isEmpty()) {
			return Result.failure(NetworkingException.TokenInvalidException)
		}
		return suspendCoroutine { continuation ->
			val request = WebConstants.createWebRequest(
				25,
				{ response ->
					if (response.opt("err") != null) {
						continuation.resume(Result.failure(NetworkingException.ServerResponseException(response)))
					} else {
						continuation.resume(Result.success(Unit))
					}
				},
				{ error ->
					continuation.resume(Result.failure(NetworkingException.ServerAnswering()))
				})
			val requestHeaders = mapOf("Authorization" to App.getInstance().userToken)
			request.addHeaders(requestHeaders)
			// An empty name leaves the "name" parameter out of the request.
			if (name.isNotEmpty()) {
				addParams(request, mapOf("name" to name))
			}
			addParams(request, mapOf("module" to device.manufacturerData.idIJC))
			App.getInstance().addToRequestQueue(request)
		}
	}

	/**
	 * When a precondition fails it returns without running either runnable.
	 */
	fun addBackup(device: Product?, name: String, successRunnable: Runnable?, errorRunnable: Runnable?) {
		if(device == null){
			return
		}
		if(!device.isIJCCompatible){
			return
		}
		if(App.getInstance().userToken.length == 0){
			return
		}
		val request = WebConstants.createWebRequest(25,
			{ r ->
				if(r.opt("err") != null){
					errorRunnable?.run()
				}
				else{
					successRunnable?.run()
				}
			},
			{ e ->
				errorRunnable?.run()
			})

		val requestHeaders: MutableMap<String, String> = HashMap()
		requestHeaders["Authorization"] = App.getInstance().userToken
		request.addHeaders(requestHeaders)
		val params = JSONObject()
		try {
			if(name.isNotEmpty()){
				params.put("name", name)
			}
			params.put("module", device.manufacturerData.idIJC)
		} catch (e: JSONException) {
		}
		request.addParams(params)
		App.getInstance().addToRequestQueue(request)
	}

	/**
	 * For a just-created device, the flag is cleared and saved only in the success callbacks, so a
	 * failed update or add leaves it set.
	 */
	fun IJCSyncAfterRead(device: Product, lastIsIdentical: Boolean) {
		if (device.generalData.isJustCreated) {
			if (DataManager.getInstance().getLastDevice(device) != null) {
				// There is no error callback here, so a failed update does nothing.
				updateIJCModule(
					DataManager.getInstance().getDeviceCache(device),
					{
						device.generalData.isJustCreated = false
						DataManager.getInstance().saveProduct(device)
						if (lastIsIdentical) {
							IJCReportModuleDatasSent(device, null)
						}
					},
					null
				)
			} else {
				CoroutineScope(Dispatchers.IO).launch {
					suspendCoroutine<Unit> { continuation ->
						addDevice(device,
							{
								device.generalData.isJustCreated = false
								DataManager.getInstance().saveProduct(device)
								continuation.resume(Unit)
							},
							{
								continuation.resume(Unit)
							}
						)
					}
				}
			}
		}
		else if(lastIsIdentical) {
			CoroutineScope(Dispatchers.IO).launch {
				suspendCoroutine<Unit> {continuation ->
					IJCReportModuleDatasSent(device,
						{
							continuation.resume(Unit)
						},
						{
							continuation.resume(Unit)
						}
					)
				}
			}
		}
		// This runs right away, without waiting for the asynchronous calls started above.
		if(lastIsIdentical) {
			DataManager.getInstance().dropCurrent(device)
		}
	}

	suspend fun getModuleBackups(device: Product) : Result<Unit> {
		return suspendCoroutine { continuation ->
			val request = WebConstants.createWebRequest(24,
				{ response ->
					if (response.opt("err") != null) {
						continuation.resume(Result.failure(NetworkingException.ServerResponseException(response)))
					} else {
						// On success the server response is stored as the device's backups.
						DataManager.getInstance().saveProductBackups(device, response)
						continuation.resume(Result.success(Unit))
					}
				},
				{ e -> continuation.resume(Result.failure(NetworkingException.ServerAnswering())) })
			val requestHeaders = mapOf("Authorization" to App.getInstance().userToken)
			request.addHeaders(requestHeaders)
			addParams(request, mapOf("module" to device.manufacturerData.idIJC))
			App.getInstance().addToRequestQueue(request)
		}
	}

	fun getModuleBackups(device: Product, successRunnable: Runnable?, errorRunnable: Runnable?) {
		val request = WebConstants.createWebRequest(24,
			{ r ->
				if(r.opt("err") != null){
					errorRunnable?.run()
				}
				else{
					DataManager.getInstance().saveProductBackups(device, r)
					successRunnable?.run()
				}
			},
			{ e ->
				errorRunnable?.run()
			})

		val requestHeaders: MutableMap<String, String> = HashMap()
		requestHeaders["Authorization"] = App.getInstance().userToken
		request.addHeaders(requestHeaders)
		val params = JSONObject()
		try {
			params.put("module", device.manufacturerData.idIJC)
		} catch (e: JSONException) {
		}
		request.addParams(params)
		App.getInstance().addToRequestQueue(request)
	}

	suspend fun removeModuleBackup(device: Product, backupJson: JSONObject) : Result<Unit> {
		return suspendCoroutine { continuation ->
			val request = WebConstants.createWebRequest(26,
				{ response ->
					if (response.opt("err") != null) {
						continuation.resume(Result.failure(NetworkingException.ServerResponseException(response)))
					}
					else {
						// On success the local backups cache is changed to match the server. A
						// missing "values" array yields an empty list, and non-object entries are
						// dropped.
						val backups = DataManager.getInstance().loadProductBackups(device)
						val bList = ArrayList<JSONObject>()
						val jsonArray = backups.optJSONArray("values")
						jsonArray?.let {
							for (i in 0 until it.length()) {
								val jsonObject = it.optJSONObject(i)
								jsonObject?.let{bList.add(it)}
							}
						}
						try {
							// Iterating backwards keeps removeAt from skipping the entry that
							// shifts into slot i. With ids [a, b, b], removing b clears both b
							// entries. A forward pass would check index 1, remove it, move on to
							// index 2, and miss the b now at index 1.
							for (i in bList.indices.reversed()){
								if (backupJson.optString("id") == bList[i].optString("id")) {
									bList.removeAt(i)
								}
							}
							backups.put("values", bList)
							DataManager.getInstance().saveProductBackups(device, backups)
						} catch (e: JSONException) {
							e.printStackTrace()
						}
						// Success is reported even if updating the local cache threw.
						continuation.resume(Result.success(Unit))
					}
				},
				{ e ->
					continuation.resume(Result.failure(NetworkingException.ServerAnswering()))
				})
			val requestHeaders = mapOf("Authorization" to App.getInstance().userToken)
			request.addHeaders(requestHeaders)
			addParams(request, mapOf("moduleBackup" to backupJson.optString("id")))
			App.getInstance().addToRequestQueue(request)
		}
	}

	fun removeModuleBackup(device: Product?, backupJson: JSONObject, successRunnable: Runnable?, errorRunnable: Runnable?) {
		val request = WebConstants.createWebRequest(26,
			{ r ->
				if(r.opt("err") != null){
					errorRunnable?.run()
				}
				else{
					val backups = DataManager.getInstance().loadProductBackups(device)
					val bList = ArrayList<JSONObject>()
					val jsonArray = backups.optJSONArray("values")
					jsonArray?.let {
						for (i in 0 until it.length()) {
							val jsonObject = it.optJSONObject(i)
							jsonObject?.let{bList.add(it)}
						}
					}
					try {
						// Iterates backwards for the same reason, removing every entry whose id
						// matches.
						for (i in bList.indices.reversed()){
							if (backupJson.optString("id") == bList[i].optString("id")) {
								bList.removeAt(i)
							}
						}
						backups.put("values", bList)
						DataManager.getInstance().saveProductBackups(device, backups)
					} catch (e: JSONException) {
						e.printStackTrace()
					}
					successRunnable?.run()
				}
			},
			{ e ->
				errorRunnable?.run()
			})

		val requestHeaders: MutableMap<String, String> = HashMap()
		requestHeaders["Authorization"] = App.getInstance().userToken
		request.addHeaders(requestHeaders)
		val params = JSONObject()
		try {
			params.put("moduleBackup", backupJson.optString("id"))
		} catch (e: JSONException) {
		}
		request.addParams(params)
		App.getInstance().addToRequestQueue(request)
	}
}
