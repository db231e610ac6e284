/*
 * Shows a manual lighting control screen for one spotlight output and sends each choice to the
 * device as a JSON command. onCreate reads the output index and spotlight type from the saved
 * bundle or from the launching intent. For CCEI it builds white and colour grids, a program list
 * and speed radio buttons; for Seamaid it builds change-colour and reset rows in the same list.
 * Every tap goes through sendCommand, which shows the busy state and passes commandToSend's
 * payload to the device, and product events then end the busy state or confirm the change. The
 * current program, colour and speed live in three fields that the nested list sections read and
 * write, and updateUISection turns them into visibility.
 */
package fr.welmevio.connectedpool.activities

import android.graphics.PorterDuff
import android.graphics.drawable.GradientDrawable
import android.os.Bundle
import android.view.Gravity
import android.view.View
import android.view.animation.Animation
import android.view.animation.ScaleAnimation
import android.widget.GridLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RadioButton
import android.widget.RadioGroup
import android.widget.TextView

import androidx.appcompat.widget.Toolbar
import androidx.cardview.widget.CardView
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.recyclerview.widget.RecyclerView.ViewHolder

import fr.welmevio.connectedpool.R
import fr.welmevio.connectedpool.com.events.ProductEvent
import fr.welmevio.connectedpool.custom_views.Section
import fr.welmevio.connectedpool.custom_views.SectionedRecyclerViewAdapter
import fr.welmevio.connectedpool.data_model.App
import fr.welmevio.connectedpool.data_model.SoundPlayer
import fr.welmevio.connectedpool.data_model.models.PoolProgramming

import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode
import org.json.JSONException
import org.json.JSONObject

/**
 * Holds the selection state for one output of the device. The nested sections below are private to
 * it and use its private fields and methods directly.
 */
class SpotlightCommandActivity() : WFBLActivity() {

    private lateinit var recyclerView: RecyclerView
    private lateinit var recyclerViewAdapter: ProgramsRecyclerViewAdapter
    /**
     * Program names paired with their CCEI commands. The list is built in onCreate because the
     * names come from string resources, and its order is the row order in the program section.
     */
    var programs:  List<Pair<String, LightingProgramManualCommand.CCEI>>? = null
    /**
     * Restored in onCreate from the bundle or the intent. It decides which controls are built,
     * which command name commandToSend writes, and which sections the adapter holds.
     */
    private var currentSpotlightType: PoolProgramming.PoolProgram.SpotlightType? = null
    /**
     * Last program row tapped, or null after a colour tap. A non-null value shows the speed
     * section and the save row and puts the checkmark on the matching row.
     */
    private var currentProgram: Pair<String, LightingProgramManualCommand.CCEI>? = null
    /**
     * Last colour cell tapped, or null after a program tap, so a colour and a program are never
     * both set.
     */
    private var currentColor: Pair<Int, LightingProgramManualCommand.CCEI>? = null
    /**
     * Passed through unchanged by every colour and program tap. For CCEI, onCreate sets it to the
     * 100% pair before any of those taps can read it with !!.
     */
    private var currentProgramSpeed: Pair<String, LightingProgramManualCommand.CCEI>? = null
    /**
     * Sent as outputIndex in every command; it defaults to 0 when neither the bundle nor the
     * intent carries one.
     */
    private var programIndex = 0
    private lateinit var programSpeedRadioGroup: RadioGroup
    private lateinit var programSpeedRadioGroupSection: CardView
    private lateinit var speed50Button: RadioButton
    private lateinit var speed100Button: RadioButton
    private lateinit var speed200Button: RadioButton
    private lateinit var programColorSection: ConstraintLayout
    private lateinit var programSpeedSection: ConstraintLayout
    private lateinit var titleColorSection: TextView
    private lateinit var titleSpeedSection: TextView
    private lateinit var titleProgramsSection: TextView
    /**
     * Labels and commands for the three radio buttons, read by position: index 0 goes to the 50%
     * button, 1 to the 100% button and 2 to the 200% button.
     */
    private var programSpeed: List<Pair<String, LightingProgramManualCommand.CCEI>> by mutableStateOf(
        listOf(
            Pair(
                first = "50%",
                second = LightingProgramManualCommand.CCEI.SPEED50
            ),
            Pair(
                first = "100%",
                second = LightingProgramManualCommand.CCEI.SPEED100
            ),
            Pair(
                first = "200%",
                second = LightingProgramManualCommand.CCEI.SPEED200
            )
        )
    )

    /**
     * Ten colour cells in display order, each holding a colour resource id for the cell background
     * and the command the cell sends. Index i lands in row i / 5, column i % 5, so the favourite
     * entry at index 9 sits at row 1, column 4.
     */
    var colors: List<Pair<Int, LightingProgramManualCommand.CCEI>> by mutableStateOf(
        listOf(
            Pair(
                first = R.color.spotlightCCEI_blue,
                second = LightingProgramManualCommand.CCEI.BLUE_COLOR
            ),
            Pair(
                first = R.color.spotlightCCEI_lagonColor,
                second = LightingProgramManualCommand.CCEI.LAGON_COLOR
            ),
            Pair(
                first = R.color.spotlightCCEI_cyan,
                second = LightingProgramManualCommand.CCEI.CYAN_COLOR
            ),
            Pair(
                first = R.color.spotlightCCEI_purple,
                second = LightingProgramManualCommand.CCEI.PURPLE_COLOR
            ),
            Pair(
                first = R.color.spotlightCCEI_magenta,
                second = LightingProgramManualCommand.CCEI.MAGENTA_COLOR
            ),Pair(
                first = R.color.spotlightCCEI_pink,
                second = LightingProgramManualCommand.CCEI.PINK_COLOR
            ),Pair(
                first = R.color.spotlightCCEI_red,
                second = LightingProgramManualCommand.CCEI.RED_COLOR
            ),Pair(
                first = R.color.spotlightCCEI_orange,
                second = LightingProgramManualCommand.CCEI.ORANGE_COLOR
            ),
            Pair(
                first = R.color.spotlightCCEI_green,
                second = LightingProgramManualCommand.CCEI.GREEN_COLOR
            ),
            Pair(
                first = R.color.spotlightCCEI_favorite,
                second = LightingProgramManualCommand.CCEI.FAVORITE_COLOR
            )
        )
    )

    /**
     * Five white and brightness entries that fill the single row of the white grid; here each
     * colour id tints a sun icon rather than the cell background.
     */
    private var whiteColors: List<Pair<Int, LightingProgramManualCommand.CCEI>> by mutableStateOf(
        listOf(
            Pair(
                first = R.color.spotlightCCEI_hot_white,
                second = LightingProgramManualCommand.CCEI.HOT_WHITE_COLOR
            ),
            Pair(
                first = R.color.spotlightCCEI_white,
                second = LightingProgramManualCommand.CCEI.WHITE_COLOR
            ),
            Pair(
                first = R.color.spotlightCCEI_white75,
                second = LightingProgramManualCommand.CCEI.LIGHT75
            ),
            Pair(
                first = R.color.spotlightCCEI_white50,
                second = LightingProgramManualCommand.CCEI.LIGHT50
            ),
            Pair(
                first = R.color.spotlightCCEI_white25,
                second = LightingProgramManualCommand.CCEI.LIGHT25
            )
        )
    )

    /**
     * Steps run in a fixed order: size the grids, set the toolbar, restore the type and index,
     * build the program list, bind the views, and only then create the type-specific controls,
     * which use all of the earlier results.
     */
    override  fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(R.layout.activity_spotlight_command)
        val whiteColorGridLayout: GridLayout = findViewById(R.id.gridWhiteColorLayout)
        // Five columns match the i % 5 placement in initWhiteCommandGrid, so the five white
        // entries fill exactly one row.
        whiteColorGridLayout.rowCount = 1
        whiteColorGridLayout.columnCount = 5
        val colorGridLayout: GridLayout = findViewById(R.id.gridBasicColorLayout)

        // Two rows of five hold the ten colours, matching the i / 5 and i % 5 placement in
        // initColorCommandGrid.
        colorGridLayout.rowCount = 2
        colorGridLayout.columnCount = 5


        val toolbar: Toolbar = findViewById(R.id.toolbar)
        setSupportActionBar(toolbar)


        // The up arrow is configured only when setSupportActionBar produced an action bar.
        if (this.supportActionBar != null) {
            this.supportActionBar!!.setDisplayHomeAsUpEnabled(true)
            this.supportActionBar!!.setDisplayShowHomeEnabled(true)
        }
        // The toolbar's navigation arrow acts like the back action.
        toolbar.setNavigationOnClickListener { onBackPressed() }

        // A saved bundle takes precedence over the intent, so a recreated screen keeps the values
        // written by onSaveInstanceState.
        if (savedInstanceState != null) {
            this.programIndex = savedInstanceState.getInt("programIndex", 0)
            val spotlightType =
                savedInstanceState.getString("spotlightType", "")
            // The stored string is the enum name saved in onSaveInstanceState, turned back into
            // the enum with valueOf.
            currentSpotlightType = spotlightType?.let { PoolProgramming.PoolProgram.SpotlightType.valueOf(it) }
        } else if (intent != null) {
            this.programIndex = intent.getIntExtra("programIndex", 0)
            // The extra is read as a SpotlightType name; when the extra is absent,
            // currentSpotlightType stays null.
            val spotlightType = intent.getStringExtra("spotlightType")
            currentSpotlightType = spotlightType?.let { PoolProgramming.PoolProgram.SpotlightType.valueOf(it) }
        }
        // Built here rather than at declaration because the titles need the activity's resources.
        this.programs = listOf(
            Pair(
                first = resources.getString(R.string.gradiantProgram),
                second = LightingProgramManualCommand.CCEI.GRADIENT
            ),
            Pair(
                first = resources.getString(R.string.rainbowProgram),
                second = LightingProgramManualCommand.CCEI.RAINBOW
            ),
            Pair(
                first = resources.getString(R.string.paradeProgram),
                second = LightingProgramManualCommand.CCEI.PARADE
            ),
            Pair(
                first = resources.getString(R.string.technoProgram),
                second = LightingProgramManualCommand.CCEI.TECHNO
            ),
            Pair(
                first = resources.getString(R.string.horizonProgram),
                second = LightingProgramManualCommand.CCEI.HORIZON
            ),
            Pair(
                first = resources.getString(R.string.randomProgram),
                second = LightingProgramManualCommand.CCEI.RANDOM
            ),
            Pair(
                first = resources.getString(R.string.magicProgram),
                second = LightingProgramManualCommand.CCEI.MAGIC
            )
        )

        // Views are bound before the type branch because updateUISection reads them for both
        // spotlight types.
        programColorSection = findViewById(R.id.colorCommandSection)
        programSpeedSection = findViewById(R.id.speedCommandSection)
        programSpeedRadioGroup = findViewById(R.id.programSpeedRadioGroup)
        speed50Button = findViewById(R.id.speed50RadioButton)
        speed100Button = findViewById(R.id.speed100RadioButton)
        speed200Button = findViewById(R.id.speed200RadioButton)
        titleColorSection = findViewById(R.id.colorPickerTitle)
        titleProgramsSection = findViewById(R.id.programCommandTitle)
        titleSpeedSection = findViewById(R.id.speedCommandTitle)
        programSpeedRadioGroupSection = findViewById(R.id.programSpeedRadioGroupWrapper)
        // CCEI gets every control. The speed starts at 100% so the colour and program click
        // handlers have a speed to pass along. updateUISection runs last so the speed section and
        // the save row start hidden while no program is chosen.
        if (currentSpotlightType!! == PoolProgramming.PoolProgram.SpotlightType.CCEI) {
            initWhiteCommandGrid(whiteColorGridLayout, whiteColors)
            initColorCommandGrid(colorGridLayout, colors)
            initProgramCommandList()
            initSpeedProgramCommandButton()
            currentProgramSpeed = Pair("100%", LightingProgramManualCommand.CCEI.SPEED100)
            updateUISection()
        }
        else if (currentSpotlightType!! == PoolProgramming.PoolProgram.SpotlightType.Seamaid)
        {
          // Seamaid needs only the list, whose sections depend on the type; updateUISection then
          // hides the colour and speed views and all three titles.
          initProgramCommandList()
            updateUISection()
        }
    }

    /**
     * Saves the two values that onCreate restores. The selection fields are not saved, so after
     * recreation no program or colour is marked.
     */
    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        outState.putInt("programIndex", programIndex)
        currentSpotlightType?.let { outState.putString("spotlightType", it.name) }
    }

    /**
     * Both overloads mark the screen busy before sending; onProductEvent ends the busy state on a
     * communication error.
     */
    private fun sendCommand(ccei: LightingProgramManualCommand.CCEI) {
        showBusy(true)
        device.sendManualCommand(commandToSend(ccei, null))
    }
    private fun sendCommand(seamaid: LightingProgramManualCommand.Seamaid) {
        showBusy(true)
        device.sendManualCommand(commandToSend(null, seamaid))
    }

    // Builds the manual command payload for the current spotlight type and output
    private fun commandToSend(commandCCEI: LightingProgramManualCommand.CCEI?,commandSeamaid: LightingProgramManualCommand.Seamaid?): JSONObject {
        // Only the argument that matches currentSpotlightType is read, and it is read with !!, so
        // each caller must pass the command kind that matches the screen's spotlight type.
        val command = JSONObject()
        try {
            if (currentSpotlightType == PoolProgramming.PoolProgram.SpotlightType.Seamaid) {
                command.put("command", "colorChangeSeamaid")
                command.put("mode", commandSeamaid!!.value)
            } else if (currentSpotlightType == PoolProgramming.PoolProgram.SpotlightType.CCEI) {
                command.put("command", "colorChangeCCEI")
                command.put("mode", commandCCEI!!.value)
            }
            // outputIndex is added for any type. Example: on a CCEI screen for output 2, a tap on
            // the 50% button yields command colorChangeCCEI, mode set to SPEED50's value, and
            // outputIndex 2.
            command.put(
                "outputIndex",
                programIndex
            )
        } catch (e: JSONException) {
            // A JSONException is only printed; the object built so far is still returned and sent.
            e.printStackTrace()
        }
        return command
    }

    /**
     * Adds one clickable rounded cell per white entry. Each cell holds a sun icon tinted with that
     * entry's colour.
     */
    private fun initWhiteCommandGrid(
        gridLayout: GridLayout,
        colorArray: List<Pair<Int, LightingProgramManualCommand.CCEI>>
    ) {

        for (i in colorArray.indices) {
            val color = colorArray[i].first
            val colorCommand = colorArray[i].second
            val colorImage  = ContextCompat.getDrawable(mThisActivity, R.drawable.sun_icon)
            colorImage?.setTint(resources.getColor(color))
            val image = ImageView(this@SpotlightCommandActivity)
            image.setImageDrawable(colorImage)
            // The icon spans the cell width at a fixed height of 75 pixels and is centred.
            val imageLayout = LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 75)
            imageLayout.gravity = Gravity.CENTER
            image.layoutParams = imageLayout

            val mLayout = LinearLayout(this@SpotlightCommandActivity)
            val lp = GridLayout.LayoutParams()
            // Sizes and margins are raw pixel values, so each cell is 160 by 160 pixels with
            // 15-pixel side margins and 20-pixel top and bottom margins.
            lp.width = 160
            lp.height = 160
            // Position comes from the index, so entry 3 lands in row 0, column 3. The 1.0f weights
            // share spare space evenly between rows and between columns.
            lp.rowSpec = GridLayout.spec(i / 5, 1.0f)
            lp.columnSpec = GridLayout.spec(i % 5, 1.0f)
            lp.setMargins(15, 20, 15, 20)

            mLayout.layoutParams = lp
            val shape = GradientDrawable()
            // Every white cell uses the same background colour; the entry's own colour goes only
            // to the icon.
            shape.setColor(resources.getColor(R.color.spotlightCCEI_background))
            shape.shape = GradientDrawable.RECTANGLE
            shape.cornerRadius = 45f
            mLayout.background = shape
            // A tap records the colour and clears the program, refreshes the sections, sends the
            // colour command and plays the scale pulse; the speed is passed through unchanged.
            mLayout.setOnClickListener {
                updateCurrentCommandState(
                    null, colorArray[i],
                    currentProgramSpeed!!
                )
                updateUISection()
                sendCommand(colorCommand)
                animateSquare(mLayout)
            }
            mLayout.addView(image)
            gridLayout.addView(mLayout)
        }

    }

    /**
     * Adds one rounded cell per colour, whose background is the colour itself; only the favourite
     * entry also shows a yellow star.
     */
    private fun initColorCommandGrid(
        gridLayout: GridLayout,
        colorArray: List<Pair<Int, LightingProgramManualCommand.CCEI>>
    ) {
        for (i in colorArray.indices) {
            var colorButton = ImageView(this@SpotlightCommandActivity)
            val color = colorArray[i].first
            val colorCommand = colorArray[i].second
            // mutate gives this copy its own state, so the yellow filter does not carry over to
            // other users of the same star drawable.
            val colorImage  = ContextCompat.getDrawable(
                mThisActivity,
                R.drawable.star_favorite
            )!!.mutate()
            colorImage.setColorFilter(
                ContextCompat.getColor(
                    mThisActivity,
                    R.color.spotlightCCEI_favorite_yellow
                ), PorterDuff.Mode.SRC_ATOP
            )
            val lp = GridLayout.LayoutParams()
            // Cells are 60 pixels wide and 160 pixels high, with the same margins as the white
            // grid.
            lp.width = 60
            lp.height = 160
            lp.rowSpec = GridLayout.spec(i / 5, 1.0f)
            lp.columnSpec = GridLayout.spec(i % 5, 1.0f)
            lp.setMargins(15, 20, 15, 20)
            colorButton.layoutParams = lp
            val shape = GradientDrawable()
            shape.setColor(colorButton.resources.getColor(color))
            shape.shape = GradientDrawable.RECTANGLE
            shape.cornerRadius = 45f
            // The star is set as the image only for the favourite entry; the other cells show only
            // their background colour.
            if (colorArray[i].second == LightingProgramManualCommand.CCEI.FAVORITE_COLOR) {
                colorButton.setImageDrawable(colorImage)
            }
            colorButton.background = shape
            colorButton.isClickable = true
            // Ids run from 1 to 10 in list order.
            colorButton.id = i + 1
            // Same order of steps as a white cell: record the colour, refresh, send, then pulse.
            colorButton.setOnClickListener {
                updateCurrentCommandState(
                    null, colorArray[i],
                    currentProgramSpeed!!
                )
                updateUISection()
                sendCommand(colorCommand)
                animateSquare(colorButton)
            }
            gridLayout.addView(colorButton)
        }
    }

    /**
     * The adapter picks its sections from currentSpotlightType, so this must run after the type is
     * restored.
     */
    private fun initProgramCommandList() {
        recyclerView = findViewById<RecyclerView>(R.id.gridProgramsCommandLayout)
        recyclerViewAdapter = ProgramsRecyclerViewAdapter(this, programs!!, currentSpotlightType!!)
        recyclerView.adapter = recyclerViewAdapter
        recyclerView.layoutManager = LinearLayoutManager(this)
        recyclerViewAdapter.setRecyclerViewSectionMode(SectionedRecyclerViewAdapter.RecyclerViewSectionMode.cardview)

    }

    /**
     * Labels come from programSpeed by position. The listener only sends the matching speed
     * command and does not change currentProgramSpeed.
     */
    private fun initSpeedProgramCommandButton() {
        speed50Button.text = programSpeed[0].first
        speed100Button.text = programSpeed[1].first
        speed200Button.text = programSpeed[2].first
        programSpeedRadioGroup.setOnCheckedChangeListener { radioGroup: RadioGroup, buttonId: Int ->
            when (buttonId) {
                R.id.speed100RadioButton -> sendCommand(
                    LightingProgramManualCommand.CCEI.SPEED100
                )
                R.id.speed200RadioButton -> sendCommand(
                    LightingProgramManualCommand.CCEI.SPEED200
                )
                R.id.speed50RadioButton -> sendCommand(
                    LightingProgramManualCommand.CCEI.SPEED50
                )
            }
        }
    }

    /**
     * Replaces all three selection fields at once. Callers pass null for the field they clear, so
     * a program tap clears the colour and a colour tap clears the program.
     */
    private fun updateCurrentCommandState(
        program: Pair<String, LightingProgramManualCommand.CCEI>?,
        color: Pair<Int, LightingProgramManualCommand.CCEI>?,
        speed: Pair<String, LightingProgramManualCommand.CCEI>?
    ) {
        currentProgram = program
        currentColor = color
        currentProgramSpeed = speed
    }

    /**
     * Runs the base screen refresh first, then maps the selection onto this screen's views for the
     * current type.
     */
    private fun updateUISection() {
        super.updateUI()

        if (currentSpotlightType == PoolProgramming.PoolProgram.SpotlightType.CCEI) {
            // The isInitialized check keeps this call off an adapter that has not been created.
            // Rebinding moves the checkmark to the newly chosen program row.
            if (::recyclerViewAdapter.isInitialized) {
                recyclerViewAdapter.notifyDataSetChanged()
            }
            // Example: after a program tap currentProgram is set, so the speed section shows and
            // section "1", the save row, becomes visible; after a colour tap both are hidden
            // again.
            programSpeedSection.visibility =  if (currentProgram != null) View.VISIBLE else View.GONE
            recyclerViewAdapter.updateUI(currentProgram != null, currentSpotlightType!!)
        }
        else if (currentSpotlightType == PoolProgramming.PoolProgram.SpotlightType.Seamaid) {

            // Seamaid has no colour or speed controls, so every related container, title and
            // button is hidden and only the list rows remain.
            programSpeedRadioGroupSection.visibility = View.GONE
            programColorSection.visibility = View.GONE
            titleColorSection.visibility = View.GONE
            titleProgramsSection.visibility = View.GONE
            titleSpeedSection.visibility = View.GONE
            programSpeedRadioGroup.visibility = View.GONE
            speed50Button.visibility = View.GONE
            speed100Button.visibility = View.GONE
            speed200Button.visibility = View.GONE
        }

    }
    /**
     * Gives tap feedback: the view grows to 110% around its centre over 200 ms, then shrinks back
     * over another 200 ms.
     */
    private fun animateSquare(square: View) {
        // Define the scale animation
        val pushAnimation = ScaleAnimation(
            1f, 1.1f, // Scale X from 1 to 1.1 (increase size)
            1f, 1.1f, // Scale Y from 1 to 1.1 (increase size)
            Animation.RELATIVE_TO_SELF, 0.5f, // Pivot X (relative to the view)
            Animation.RELATIVE_TO_SELF, 0.5f // Pivot Y (relative to the view)
        )
        pushAnimation.duration = 200 // Animation duration in milliseconds
        pushAnimation.fillAfter = true // Keep the final state after animation

        // Define the scale back animation
        val pullAnimation = ScaleAnimation(
            1.1f, 1f, // Scale X from 1.1 back to 1 (default size)
            1.1f, 1f, // Scale Y from 1.1 back to 1 (default size)
            Animation.RELATIVE_TO_SELF, 0.5f, // Pivot X
            Animation.RELATIVE_TO_SELF, 0.5f  // Pivot Y
        )
        pullAnimation.startOffset = 0 // No extra delay once started
        pullAnimation.duration = 200 // Animation duration in milliseconds
        pullAnimation.fillAfter = true // Keep the final state after animation

        // Apply the push animation, then pull animation
        square.startAnimation(pushAnimation)
        // The pull is posted after the push's duration, so the two halves run back to back.
        // fillAfter on both keeps the view at 110% between them and at 100% at the end.
        square.postDelayed({
            square.startAnimation(pullAnimation) // Start pull animation after push completes
        }, pushAnimation.duration) // Delay based on push animation duration
    }


    /**
     * Delivered on the main thread, so views can be changed directly. An event is ignored unless
     * this screen is resumed and the event concerns this screen's device.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    override fun onProductEvent(event: ProductEvent) {
        if (this.isResumed && event.product != null && event.product == this.device) {
            // A communication error ends the busy state started by sendCommand and refreshes the
            // screen.
            if (event.type == ProductEvent.ERROR_COM) {
                showBusy(false)
                updateUI()
            }else if (event.type == ProductEvent.DEVICE_UPDATED) {
                // A device update confirms the command with the check popup and a sound before the
                // refresh.
                App.getInstance().infoManager.showPopupCheck(mThisActivity, "")
                SoundPlayer.getInstance().playSound(true)
                updateUI()
            }
        }
    }

    /**
     * Seamaid section with a header and one centred item that sends CHANGE_COLOR.
     */
    private class ChangeColorProgramsCommandSection(var activity: SpotlightCommandActivity) :
        Section(
            R.layout.custom_header,
            R.layout.home_listitem
        ) {

        override fun getContentItemsTotal(): Int {
            return 1
        }

        override fun getItemViewHolder(view: View, viewType: Int): ViewHolder {
            return ChangeColorProgramsCommandViewHolder(view)
        }

        override fun onBindItemViewHolder(holder: ViewHolder, position: Int) {
            val itemHolder: ChangeColorProgramsCommandViewHolder = holder as ChangeColorProgramsCommandViewHolder

            // Only position 0 is bound, since the section reports a single item.
            if (position == 0) {
                itemHolder.tvTitle.text = activity.resources.getString(R.string.changeColor)
                itemHolder.tvTitle.setTextColor(ContextCompat.getColor(activity, R.color.primary))
                itemHolder.itemView.textAlignment = View.TEXT_ALIGNMENT_CENTER
                itemHolder.itemView.setOnClickListener {
                    activity.sendCommand(LightingProgramManualCommand.Seamaid.CHANGE_COLOR)
                }
            }
        }

        override fun getItemViewTypeForPosition(position: Int): Int {
            return 0
        }

        /**
         * Uses the home list item layout and hides its two image views, so only the centred title
         * shows.
         */
        class ChangeColorProgramsCommandViewHolder(view: View) : ViewHolder(view) {
            var tvTitle: TextView

            var ivProduct: ImageView
            var ivAlert: ImageView

            init {

                ivProduct = view.findViewById(R.id.productImageView)
                tvTitle = view.findViewById(R.id.titleTextView)
                ivAlert = view.findViewById(R.id.alertImageView)

                ivProduct.visibility = View.GONE
                ivAlert.visibility = View.GONE
                tvTitle.gravity = Gravity.CENTER
            }

        }
    }

    /**
     * CCEI program list with one row per entry of programs, in list order, and a checkmark on the
     * row equal to the activity's currentProgram.
     */
    private class ProgramsCommandSection (var activity: SpotlightCommandActivity, var programs:  List<Pair<String, LightingProgramManualCommand.CCEI>>) :
        Section(
            R.layout.custom_half_listitem
        ) {


        override fun getContentItemsTotal(): Int {
            return programs.size
        }

        override fun getItemViewHolder(view: View, viewType: Int): ViewHolder {
            return ProgramsCommandViewHolder(view)
        }

        override fun onBindItemViewHolder(holder: ViewHolder, position: Int) {
            val itemHolder: ProgramsCommandViewHolder = holder as ProgramsCommandViewHolder
            itemHolder.tvTitle.text = programs[position].first
            // Pairs compare by both values, so the checkmark shows only on the row whose name and
            // command both equal the current program. INVISIBLE keeps each row's layout the same
            // whether or not it is checked.
            itemHolder.ivAlert.visibility =
                if ((activity.currentProgram == programs[position])) View.VISIBLE else View.INVISIBLE
            // A tap records the program and clears the colour, refreshes so the speed section and
            // save row appear, then sends the program command.
            itemHolder.container.setOnClickListener {
                activity.updateCurrentCommandState(programs[position], null,  activity.currentProgramSpeed!!)
                activity.updateUISection()
                activity.sendCommand(programs[position].second)
            }

        }

        override fun getItemViewTypeForPosition(position: Int): Int {
            return 0
        }

        /**
         * Holds one program row: a title plus a checkmark that starts invisible, with the status
         * text and product image hidden.
         */
        class ProgramsCommandViewHolder(view: View) : ViewHolder(view) {
            val tvTitle: TextView
            val tvStatus: TextView
            val ivProduct: ImageView
            val ivAlert: ImageView
            val container: LinearLayout

            init {

                ivProduct = view.findViewById(R.id.productImageView)
                tvTitle = view.findViewById(R.id.titleTextView)
                tvStatus = view.findViewById(R.id.infoTextView)
                ivAlert = view.findViewById(R.id.alertImageView)
                container = view.findViewById(R.id.container)


                // mutate keeps the primary-colour tint on this copy of the checkmark only.
                val alertOk = ContextCompat.getDrawable(App.getInstance(), R.drawable.checkmark)!!
                alertOk.mutate()
                alertOk.setColorFilter(
                    ContextCompat.getColor(
                        App.getInstance(),
                        R.color.primary
                    ), PorterDuff.Mode.SRC_ATOP
                )

                ivAlert.setImageDrawable(alertOk)

                ivProduct.visibility = View.GONE
                tvStatus.visibility = View.GONE
                ivAlert.visibility = View.INVISIBLE
            }


        }
    }

    /**
     * Sections are chosen once, at construction, from the spotlight type. CCEI gets the program
     * list under tag "0" and the save row under "1"; Seamaid gets the change-colour row under "0"
     * and the reset row under "2".
     */
    private class ProgramsRecyclerViewAdapter(activity: SpotlightCommandActivity, programs:  List<Pair<String, LightingProgramManualCommand.CCEI>>,currentSpotlightType: PoolProgramming.PoolProgram.SpotlightType) :
        SectionedRecyclerViewAdapter() {
        init {
            if (currentSpotlightType == PoolProgramming.PoolProgram.SpotlightType.CCEI) {
                addSection("0", ProgramsCommandSection(activity, programs))
                addSection("1", SaveColorProgramsCommandSection(activity))
            }
            else if (currentSpotlightType == PoolProgramming.PoolProgram.SpotlightType.Seamaid) {
                    addSection("0", ChangeColorProgramsCommandSection(activity))
                    addSection("2", ResetColorProgramsCommandSection(activity))
                }

        }

        /**
         * Shows or hides the save row. Section "1" is looked up only for CCEI, the only type whose
         * adapter adds a section under that tag.
         */
        fun updateUI(visibility: Boolean, forType: PoolProgramming.PoolProgram.SpotlightType) {
            if (forType == PoolProgramming.PoolProgram.SpotlightType.CCEI) {
                getSection("1").isVisible = visibility
            }
        }
    }

    /**
     * Single save row that sends SAVE_COLOR from the command set matching the activity's current
     * type.
     */
    private class SaveColorProgramsCommandSection(var activity: SpotlightCommandActivity) :
        Section(
            R.layout.custom_header,
            R.layout.home_listitem
        ) {

        override fun getContentItemsTotal(): Int {
            return 1
        }

        override fun getItemViewHolder(view: View, viewType: Int): ViewHolder {
            return SaveColorProgramsCommandViewHolder(view)
        }

        override fun onBindItemViewHolder(holder: ViewHolder, position: Int) {
            val itemHolder: SaveColorProgramsCommandViewHolder = holder as SaveColorProgramsCommandViewHolder

            if (position == 0) {
                itemHolder.tvTitle.text = activity.resources.getString(R.string.saveColorProgram)
                itemHolder.tvTitle.setTextColor(ContextCompat.getColor(activity, R.color.primary))
                itemHolder.itemView.textAlignment = View.TEXT_ALIGNMENT_CENTER
                itemHolder.itemView.setOnClickListener {
                    // The type is read when the row is tapped, so the command kind matches the
                    // type commandToSend checks.
                    if (activity.currentSpotlightType == PoolProgramming.PoolProgram.SpotlightType.CCEI) {
                        activity.sendCommand(LightingProgramManualCommand.CCEI.SAVE_COLOR)
                    }
                    else if (activity.currentSpotlightType == PoolProgramming.PoolProgram.SpotlightType.Seamaid) {
                        activity.sendCommand(LightingProgramManualCommand.Seamaid.SAVE_COLOR)
                    }
                }
            }
        }

        override fun getItemViewTypeForPosition(position: Int): Int {
            return 0
        }

        /**
         * Same layout handling as the change-colour row: the images are hidden and the title is
         * centred.
         */
        class SaveColorProgramsCommandViewHolder(view: View) : ViewHolder(view) {
            var tvTitle: TextView

            var ivProduct: ImageView
            var ivAlert: ImageView

            init {

                ivProduct = view.findViewById(R.id.productImageView)
                tvTitle = view.findViewById(R.id.titleTextView)
                ivAlert = view.findViewById(R.id.alertImageView)

                ivProduct.visibility = View.GONE
                ivAlert.visibility = View.GONE
                tvTitle.gravity = Gravity.CENTER
            }

        }
    }
    /**
     * Seamaid section with one item that sends RESET; its title is the resetOutputActivationTime
     * string.
     */
    private class ResetColorProgramsCommandSection(var activity: SpotlightCommandActivity) :
        Section(
            R.layout.custom_header,
            R.layout.home_listitem
        ) {

        override fun getContentItemsTotal(): Int {
            return 1
        }

        override fun getItemViewHolder(view: View, viewType: Int): ViewHolder {
            return ResetColorProgramsCommandViewHolder(view)
        }

        override fun onBindItemViewHolder(holder: ViewHolder, position: Int) {
            val itemHolder: ResetColorProgramsCommandViewHolder = holder as ResetColorProgramsCommandViewHolder

            if (position == 0) {
                itemHolder.tvTitle.text = activity.resources.getString(R.string.resetOutputActivationTime)
                itemHolder.tvTitle.setTextColor(ContextCompat.getColor(activity, R.color.primary))
                itemHolder.itemView.textAlignment = View.TEXT_ALIGNMENT_CENTER
                itemHolder.itemView.setOnClickListener {
                    activity.sendCommand(LightingProgramManualCommand.Seamaid.RESET)
                }

            }
        }

        override fun getItemViewTypeForPosition(position: Int): Int {
            return 0
        }

        /**
         * Hides the product and alert images so only the centred title shows.
         */
        class ResetColorProgramsCommandViewHolder(view: View) : ViewHolder(view) {
            var tvTitle: TextView

            var ivProduct: ImageView
            var ivAlert: ImageView

            init {

                ivProduct = view.findViewById(R.id.productImageView)
                tvTitle = view.findViewById(R.id.titleTextView)
                ivAlert = view.findViewById(R.id.alertImageView)

                ivProduct.visibility = View.GONE
                ivAlert.visibility = View.GONE
                tvTitle.gravity = Gravity.CENTER
            }

        }
    }

}
