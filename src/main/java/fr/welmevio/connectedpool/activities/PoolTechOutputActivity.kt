package fr.welmevio.connectedpool.activities

import android.content.Intent
import android.os.Bundle
import android.view.MotionEvent

import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout

import fr.welmevio.connectedpool.R
import fr.welmevio.connectedpool.com.web.Networking
import fr.welmevio.connectedpool.custom_views.CurvesView
import fr.welmevio.connectedpool.data_model.App
import fr.welmevio.connectedpool.data_model.DataManager
import fr.welmevio.connectedpool.data_model.models.Input
import fr.welmevio.connectedpool.data_model.models.Output
import fr.welmevio.connectedpool.data_model.models.PoolProgramming
import fr.welmevio.connectedpool.data_model.models.PoolTech
import fr.welmevio.connectedpool.data_model.products.Product

import org.json.JSONArray
import org.json.JSONObject

class PoolTechOutputActivity : WFBLActivity() {

    private var poolTechDeviceSerialNumber: String? = null
    private var pumpControllerSerialNumber: String? = null
    private var inputIndex: Int? = null
    private var outputIndex: Int? = null
    private lateinit var poolTechDevice: Product
    private lateinit var pumpController: Product
    private lateinit var poolTechOutput: PoolTech.Output
    private var pendingPoolTechOutput: PoolTech.Output? = null
    private lateinit var toolbar: Toolbar
    private lateinit var mRecyclerView: RecyclerView
    private lateinit var mRecyclerViewAdapter: PoolTechOutputRecyclerViewAdapter
    private lateinit var swipeRefreshLayout: SwipeRefreshLayout
    private var curvesView: CurvesView? = null
    private var input: Input? = null
    private lateinit var output: Output
    private var pumpProgram: PoolProgramming.PoolProgram? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(R.layout.pooltech_output_activity)

        if (savedInstanceState != null) {
            poolTechDeviceSerialNumber = savedInstanceState.getString("poolTechDeviceSerialNumber")
            pumpControllerSerialNumber = savedInstanceState.getString("pumpControllerSerialNumber")
            // getInt gives 0 when the key is absent, so a restored state without indices opens
            // input and output 0.
            inputIndex = savedInstanceState.getInt("inputIndex")
            outputIndex = savedInstanceState.getInt("outputIndex")
        } else if (intent != null) {
            if (intent.extras != null) {
                poolTechDeviceSerialNumber = intent.getStringExtra("poolTechDeviceSerialNumber")
                pumpControllerSerialNumber = intent.getStringExtra("pumpControllerSerialNumber")
                inputIndex = intent.getIntExtra("inputIndex", 0)
                outputIndex = intent.getIntExtra("outputIndex", 0)
            }
        }

        if (poolTechDeviceSerialNumber != null && pumpControllerSerialNumber != null) {
            this.poolTechDevice = DataManager.getInstance().getDevice(poolTechDeviceSerialNumber)
            this.pumpController = DataManager.getInstance().getDevice(pumpControllerSerialNumber)
            val i = inputIndex
            // An inputIndex of -1 means this output has no input, so input stays null; a missing
            // index falls back to input 0.
            if (i == null || i != -1) {
                input = poolTechDevice.inputsData.mInputs[inputIndex ?: 0]
            }
            // outputIndex counts only outputs whose IPX data is set, not every output of the
            // device.
            output = poolTechDevice.outputsWithIpxDataSetted()[outputIndex ?: 0]
            if (pumpController.poolProgramming != null) {
                // first throws if no program has type poolPump, so a pump controller with
                // programming must hold one.
                pumpProgram = pumpController.poolProgramming.mPrograms.first {
                    it.programType == PoolProgramming.PoolProgram.PoolProgramType.poolPump
                }
            }
        } else {
            finish()
        }

        // Must run before the header is filled, since the header text comes from
        // poolTechOutput.type.
        parsePoolTechOutput()

        toolbar = findViewById(R.id.toolbar)
        setSupportActionBar(toolbar)
        if (supportActionBar != null) {
            // Show the Up button in the action bar.
            supportActionBar?.setDisplayHomeAsUpEnabled(true)
            supportActionBar?.setDisplayShowHomeEnabled(true)
        }
        this.toolbar.setNavigationOnClickListener { onBackPressed() }

        mEnteteTextView = findViewById(R.id.enteteTextView)
        mEnteteTextView.text = poolTechOutput.type?.displayName()

        // With these two configuration codes, an electrolyzer output is titled as UV treatment
        // instead of its type name.
        if (PoolTech.parseConfigurationCodeBCValue(poolTechDevice.ipxData.ipxDataJson) == "42") {
            if (PoolTech.parseConfigurationCodeGHValue(poolTechDevice.ipxData.ipxDataJson) == "34" && poolTechOutput.type == PoolTech.IpxOutputType.ELECTROLYZER) {
                mEnteteTextView.text = getString(R.string.uvTreatment)
            }
        }

        mRecyclerView = findViewById(R.id.recyclerView)
        mRecyclerViewAdapter = PoolTechOutputRecyclerViewAdapter(this@PoolTechOutputActivity)

        mRecyclerView.layoutManager = LinearLayoutManager(this)
        mRecyclerView.adapter = mRecyclerViewAdapter

        swipeRefreshLayout = findViewById(R.id.swipe_container)
        swipeRefreshLayout.setOnRefreshListener { onClickRefresh() }
        swipeRefreshLayout.setColorSchemeResources(R.color.primary, R.color.primary_dark)
    }

    override fun onResume() {
        super.onResume()
        updateUI()
    }

    override fun updateUI() {
        // Re-parsed on every update so data fetched by a refresh is shown, not what was parsed at
        // creation.
        parsePoolTechOutput()
        mRecyclerViewAdapter.update()
        if (connectedPool.limitedAccess == true) {
            // Limited access: the list does not react to touches
            mRecyclerView.addOnItemTouchListener(object : RecyclerView.OnItemTouchListener {
                // Intercepting every event keeps touches from reaching the rows.
                override fun onInterceptTouchEvent(rv: RecyclerView, e: MotionEvent): Boolean = true

                override fun onTouchEvent(rv: RecyclerView, e: MotionEvent) {}

                override fun onRequestDisallowInterceptTouchEvent(disallowIntercept: Boolean) {}
            })
        }
    }

    fun parsePoolTechOutput() {
        poolTechOutput = PoolTech.Output.parseFromJson(output.ipxDataJSON)
        // With no pending data an empty object is parsed, so pendingPoolTechOutput is built from
        // empty JSON.
        pendingPoolTechOutput = PoolTech.Output.parseFromJson(output.pendingIpxDataJson ?: JSONObject())
    }

    fun onClickRefresh() {

        // Both callbacks stop the refresh spinner; only success re-parses and redraws.
        Networking.getModule(poolTechDevice, {
            swipeRefreshLayout.isRefreshing = false
            updateUI()
        }, {
            swipeRefreshLayout.isRefreshing = false
            App.getInstance().infoManager.showPopupCross(mThisActivity as AppCompatActivity, mThisActivity.getString(R.string.errorInternetNotAvailable))
        })
    }

    fun showAlarms(alarms: JSONArray) {

        val alarmsIntent = Intent(this, ElectrolyzerAlarmsActivity::class.java)
        // Sent as a string because an Intent extra cannot hold a JSONArray.
        alarmsIntent.putExtra("alarms", alarms.toString())
        startActivity(alarmsIntent)
        overridePendingTransition(R.anim.slide_in, R.anim.slide_out)
    }
}
