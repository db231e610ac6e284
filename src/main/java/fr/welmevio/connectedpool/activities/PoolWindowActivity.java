/*
 * Edits one time window of one pool program: a start and end time, set on two pickers in 5-minute
 * steps, and a set of weekdays, with a delete row shown when the window already exists. onCreate
 * fills the poolWindow field from the device cache, or builds a fresh window with all seven day
 * bits set. The pickers, the day rows and the validation all read and write that field. Done runs
 * onValidate, which checks end-after-start and overlaps, then copies the window back into the
 * cache slot at the same program and window index and finishes. A failed check shows a dialog
 * instead. updateUI pushes poolWindow back into the pickers, the duration label and the list.
 */
package fr.welmevio.connectedpool.activities;

import android.content.DialogInterface;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.format.DateFormat;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.TextView;
import android.widget.TimePicker;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.floatingactionbutton.FloatingActionButton;

import fr.welmevio.connectedpool.R;
import fr.welmevio.connectedpool.custom_views.CurvesView;
import fr.welmevio.connectedpool.custom_views.CustomTimePicker;
import fr.welmevio.connectedpool.custom_views.Section;
import fr.welmevio.connectedpool.custom_views.SectionedRecyclerViewAdapter;
import fr.welmevio.connectedpool.data_model.App;
import fr.welmevio.connectedpool.data_model.DataManager;
import fr.welmevio.connectedpool.data_model.models.PoolProgramming.PoolProgram;
import fr.welmevio.connectedpool.data_model.models.PoolProgramming.PoolProgram.PoolWindow;
import fr.welmevio.connectedpool.data_model.products.Product;

import java.util.Calendar;

public class PoolWindowActivity extends WFBLActivity {
	private Product device;
	private FloatingActionButton mSendButton;
	private CurvesView curvesView;

	/**
	 * Indexes into the cached mPrograms array and that program's mWindows array. They come from
	 * saved state if present, else from the intent extras, and default to 0. onSaveInstanceState
	 * stores them so a recreated activity edits the same slot.
	 */
	private int programIndex;
	private int windowIndex;

	private RecyclerView recyclerView;

	private CustomTimePicker mEndTimePicker;
	private CustomTimePicker mStartTimePicker;
	private PoolWindowRecyclerViewAdapter recyclerViewAdapter;
	private TextView durationTextView;

	/**
	 * Working copy taken from a new PoolProgram rather than the cached one. Picker and day edits
	 * land here, and onValidate is the only path in this class that writes them into the cache.
	 */
	private PoolProgram.PoolWindow poolWindow;
	private TextView mOptionTextView;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.pool_window_activity);

		Toolbar toolbar = findViewById(R.id.toolbar);
		setSupportActionBar(toolbar);
		if (getSupportActionBar()!=null) {
			getSupportActionBar().setDisplayHomeAsUpEnabled(true);
			getSupportActionBar().setDisplayShowHomeEnabled(true);
		}

		curvesView = findViewById(R.id.blueCurves);
		curvesView.setType(CurvesView.CurvesType.toolbar_blue);

		mSendButton = findViewById(R.id.sendButton);

		// Saved state is checked first, so after recreation it wins over the launching intent.
		if (savedInstanceState != null) {
			programIndex = savedInstanceState.getInt("programIndex", 0);
			windowIndex = savedInstanceState.getInt("windowIndex", 0);
		}
		else if (getIntent() != null) {
			programIndex = getIntent().getIntExtra("programIndex", 0);
			windowIndex = getIntent().getIntExtra("windowIndex", 0);
		}

		device = connectedPool.getPoolController();
		// Everything below dereferences device through the cache, so the activity closes right
		// away when there is no pool controller.
		if (device == null) {
			finish();
			return;
		}

		poolWindow = new PoolProgram(programIndex).mWindows[windowIndex]; // to be returned to pool configuration
		// A window counts as existing when the program has more set windows than windowIndex. With
		// 3 set windows, index 2 loads the cached values, while index 3 is treated as new.
		if (DataManager.getInstance().getDeviceCache(device).poolProgramming.mPrograms[programIndex].getNumberOfSettedWindows() > windowIndex) {
			DataManager.getInstance().getDeviceCache(device).poolProgramming.mPrograms[programIndex].mWindows[windowIndex].copyFieldsTo(poolWindow);
		}
		else { //new window
			// Sets the low seven bits, one per weekday, so a new window starts active every day.
			poolWindow.setDays(0b1111111); //all days
		}

		mEnteteTextView = findViewById(R.id.enteteTextView);
		// The header shows the 1-based slot number, e.g. windowIndex 0 reads as slot 1.
		mEnteteTextView.setText(getString(R.string.timeSlot) + " " +(windowIndex+1));

		toolbar.setNavigationOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				onBackPressed();
			}
		});

		recyclerView = findViewById(R.id.recyclerView);
		recyclerViewAdapter = new PoolWindowRecyclerViewAdapter((PoolWindowActivity) mThisActivity);
		recyclerView.setAdapter(recyclerViewAdapter);
		recyclerView.setLayoutManager(new LinearLayoutManager(mThisActivity));
		recyclerViewAdapter.setRecyclerViewSectionMode(SectionedRecyclerViewAdapter.RecyclerViewSectionMode.cardview);

		mOptionTextView = findViewById(R.id.optionTextView);
		mOptionTextView.setText(R.string.done);
		mOptionTextView.setVisibility(View.VISIBLE);
		mOptionTextView.setOnClickListener(new View.OnClickListener(){
			public void onClick(View v) {
				onValidate();
			}
		});

		mStartTimePicker = findViewById(R.id.startTimePicker);
		mEndTimePicker = findViewById(R.id.endTimePicker);

		mStartTimePicker.setMinutesGranularity(5);
		mEndTimePicker.setMinutesGranularity(5);

		mStartTimePicker.setClickable(false);
		mEndTimePicker.setClickable(false);

		// The two radio buttons swap which picker is visible, so only one time is edited at a
		// time.
		RadioButton startButton = findViewById(R.id.debutButton);
		startButton.setOnClickListener(new View.OnClickListener(){
			public void onClick(View v) {
				onClickStart();
			}
		});

		RadioButton endButton = findViewById(R.id.finButton);
		endButton.setOnClickListener(new View.OnClickListener(){
			public void onClick(View v) {
				onClickEnd();
			}
		});

		durationTextView = findViewById(R.id.durationTextView);

		mStartTimePicker.setOnTimeChangedListener(new TimePicker.OnTimeChangedListener() {
			@Override
			public void onTimeChanged(TimePicker view, int hourOfDay, int minute) {
				// Either picker's change rebuilds both times as minutes since midnight (08:30
				// gives 510) and refreshes the label. getDuration is shown as HH:MM, so 90 gives
				// 01:30.
				poolWindow.setTime(mStartTimePicker.getCurrentHour()*60 + mStartTimePicker.getCurrentMinute(), mEndTimePicker.getCurrentHour()*60 + mEndTimePicker.getCurrentMinute());
				durationTextView.setText(getString(R.string.duration) + " : " + String.format("%02d:%02d", poolWindow.getDuration()/60, poolWindow.getDuration()%60));
			}
		});
		mEndTimePicker.setOnTimeChangedListener(new TimePicker.OnTimeChangedListener() {
			@Override
			public void onTimeChanged(TimePicker view, int hourOfDay, int minute) {
				poolWindow.setTime(mStartTimePicker.getCurrentHour()*60 + mStartTimePicker.getCurrentMinute(), mEndTimePicker.getCurrentHour()*60 + mEndTimePicker.getCurrentMinute());
				durationTextView.setText(getString(R.string.duration) + " : " + String.format("%02d:%02d", poolWindow.getDuration()/60, poolWindow.getDuration()%60));
			}
		});
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putInt("programIndex", programIndex);
		outState.putInt("windowIndex", windowIndex);
	}

	@Override
	protected void onResume() {
		super.onResume();
		updateUI();
	}

	@Override
	protected void updateUI() {
		super.updateUI();

		if (recyclerViewAdapter != null) {
			recyclerViewAdapter.update();
		}

		// Update time pickers
		mStartTimePicker.setIs24HourView(android.text.format.DateFormat.is24HourFormat(this));
		mEndTimePicker.setIs24HourView(android.text.format.DateFormat.is24HourFormat(this));

		// getTime fills its arguments as out parameters, hence the one-element arrays.
		int startMin[] = new int[1], endMin[] = new int[1];
		poolWindow.getTime(startMin, endMin);
		int startTime = startMin[0], endTime = endMin[0];

		// Any value outside 0..1439 minutes is shown as 00:00 rather than passed to the picker.
		if (startTime >= 0 && startTime < 24*60) {
			mStartTimePicker.setCurrentHour(startTime/60);
			mStartTimePicker.setCurrentMinute(startTime%60);
		}
		else {
			mStartTimePicker.setCurrentHour(0);
			mStartTimePicker.setCurrentMinute(0);
		}

		if (endTime >= 0 && endTime < 24*60) {
			mEndTimePicker.setCurrentHour(endTime/60);
			mEndTimePicker.setCurrentMinute(endTime%60);
		}
		else {
			mEndTimePicker.setCurrentHour(0);
			mEndTimePicker.setCurrentMinute(0);
		}

		durationTextView.setText(getString(R.string.duration) + " : " + String.format("%02d:%02d", poolWindow.getDuration()/60, poolWindow.getDuration()%60));
	}

	private void onValidate() {
		// A null message means the window passed every check.
		if (getValidationFailedMessageFor(poolWindow) == null) {
			// The duration in minutes is multiplied by 60 before setOn, e.g. 90 becomes 5400.
			poolWindow.setOn(poolWindow.getDuration()*60);

			// Copies into the cache slot at the same indices. For a new window this fills the slot
			// at windowIndex, which makes the delete section visible on later visits.
			poolWindow.copyFieldsTo(DataManager.getInstance().getDeviceCache(device).poolProgramming.mPrograms[programIndex].mWindows[windowIndex]);
			finish();
		}
		else {
			showWrongProgrammingPopup();
		}
	}

	private void showWrongProgrammingPopup() {
		AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);
		alertDialogBuilder.setTitle(R.string.wrongProgramming);
		// set alert_dialog message
		alertDialogBuilder
				.setMessage(getValidationFailedMessageFor(poolWindow))
				.setPositiveButton(R.string.ok,new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog,int id) {
						// if this button is clicked, just close
					}
				})
		;
		// With cancel disabled, only the OK button closes the dialog, and the user stays on the
		// edit screen.
		alertDialogBuilder.setCancelable(false);

		// create alert dialog
		AlertDialog alertDialog = alertDialogBuilder.show();
		// The positive button is fetched after show(), because AlertDialog creates its buttons
		// only when shown.
		alertDialog.getButton(AlertDialog.BUTTON_POSITIVE).setTextColor(ContextCompat.getColor(this, R.color.primary));
	}

	/**
	 * A reset window always passes. An end of 0 is exempt from the order check: start 600 with end
	 * 0 passes, but start 600 with end 540 fails. Overlap is then tested against each set window
	 * except this slot, and the first hit wins. Its message names the other slot 1-based with its
	 * time range.
	 */
	private String getValidationFailedMessageFor(PoolWindow poolWindow) {
		if (!poolWindow.isReset()) {
			if (poolWindow.start >= poolWindow.end && poolWindow.end != 0) {
				return App.getInstance().getString(R.string.theEndTimeMustBeLaterThanTheStartTime);
			}
			PoolProgram poolProgram = DataManager.getInstance().getDeviceCache(device).poolProgramming.mPrograms[programIndex];
			for (int i = 0 ; i < poolProgram.getNumberOfSettedWindows() ; i++) {
				if (this.windowIndex != i && poolWindow.overlaps(poolProgram.mWindows[i])) {
					String reason = App.getInstance().getString(R.string.theTimeSlotOverlapsWithAnotherOne) + " : ";
					reason += App.getInstance().getString(R.string.timeSlot);
					reason += " " + (i+1) + " ";
					reason += "(" + poolProgram.mWindows[i].getTimeStringRepresentation(App.getInstance()) + ").";
					return reason;
				}
			}
		}
		return null;
	}

	/**
	 * Start and end visibility are always set together, so exactly one picker is visible after
	 * either button.
	 */
	public void onClickStart() {
		mStartTimePicker.setVisibility(View.VISIBLE);
		mEndTimePicker.setVisibility(View.INVISIBLE);
	}

	public void onClickEnd() {
		mEndTimePicker.setVisibility(View.VISIBLE);
		mStartTimePicker.setVisibility(View.INVISIBLE);
	}

	@Override
	protected void handleDeviceUpdate(Product product) {
		// Acts only for this activity's device and only while resumed. The module update popup is
		// hidden when the cache matches the device on both configuration and programming;
		// otherwise it is shown, and the screen is refreshed either way.
		if (this.isResumed && device != null && device.equals(product)) {
			// The popup is hidden only when neither the configuration nor the programming
			// differs from the cache. Every other case shows it.
			if (!DataManager.getInstance().getDeviceCache(product).isConfigurationDifferent(product) && !DataManager.getInstance().getDeviceCache(product).isProgrammingDifferent(product)) {
				App.getInstance().hideModuleUpdatePopup();
			}
			else {
				App.getInstance().showModuleUpdatePopup(mThisActivity);
			}
			updateUI();
		}
	}

	//----------------------------------------------------------------------------------------------------------------------------

	private class PoolWindowRecyclerViewAdapter extends SectionedRecyclerViewAdapter {

		/**
		 * Two sections keyed "0" and "1": the seven day rows, then the delete row. update looks
		 * the delete section up by that key.
		 */
		public PoolWindowRecyclerViewAdapter(PoolWindowActivity activity) {
			super();
			addSection(String.valueOf(0), new PoolWindowDaysSection(activity, "", 0));
			addSection(String.valueOf(1), new DeleteSection(activity, "", 0));
		}

		public void update() {
			// Uses the same existing-window test as onCreate, so deleting is offered only for a
			// window already set in the cache.
			recyclerViewAdapter.getSection(String.valueOf(1)).setVisible(DataManager.getInstance().getDeviceCache(device).poolProgramming.mPrograms[programIndex].getNumberOfSettedWindows() > windowIndex);
			recyclerViewAdapter.notifyDataSetChanged();
		}
	}

	//----------------------------------------------------------------------------------------------------------------------------

	static class PoolWindowDaysSection extends Section {

		/**
		 * Holds the activity so each row can read and toggle the activity's poolWindow day bits
		 * and then call updateUI.
		 */
		PoolWindowActivity activity;
		String title;
		int index;

		/**
		 * One Calendar is reused by every bind, and DAY_OF_WEEK is overwritten on each call.
		 */
		Calendar calendar;

		public PoolWindowDaysSection(PoolWindowActivity activity, String title, int index) {
			super(R.layout.custom_header, R.layout.custom_half_listitem);

			this.activity = activity;
			this.title = title;
			this.index = index;

			calendar = Calendar.getInstance();
		}

		@Override
		public RecyclerView.ViewHolder getHeaderViewHolder(View view) {
			return new HeaderViewHolder(view);
		}

		@Override
		public void onBindHeaderViewHolder(RecyclerView.ViewHolder holder) {
			HeaderViewHolder viewHolder = (HeaderViewHolder) holder;
			viewHolder.tvTitle.setText(title);
			viewHolder.tvTitle.setAllCaps(true);
		}

		@Override
		public RecyclerView.ViewHolder getItemViewHolder(View view, int viewType) {
			return new PoolWindowDaysViewHolder(view);
		}

		@Override
		public void onBindItemViewHolder(RecyclerView.ViewHolder holder, int position) {
			PoolWindowDaysViewHolder viewHolder = (PoolWindowDaysViewHolder) holder;

			// Rows follow the locale's first day of week. With Monday first (2), position 0 sets 2
			// (MONDAY) and position 6 sets 1 (SUNDAY).
			calendar.set(Calendar.DAY_OF_WEEK, (calendar.getFirstDayOfWeek() + position) % 7);
			// "cccc" gives the full standalone weekday name. Its first letter is then upper-cased
			// because some locales return it in lower case.
			CharSequence day = new DateFormat().format("cccc", calendar.getTime());
			String dayString = day.toString();
			if (!dayString.isEmpty()) {
				dayString = dayString.substring(0, 1).toUpperCase() + dayString.substring(1);
			}

			// Et le bit est à 1 si le programme est activé, monday=0*, tuesday=1, ... *Translate according calendar.getFirstDayOfWeek()
			int bitIndex = (position + (calendar.getFirstDayOfWeek() - 2)) % 7;
			// Java's % keeps the sign of the left operand, so a negative result must be shifted
			// back into 0..6.
			if (bitIndex < 0) bitIndex += 7;
			int mask = 1 << bitIndex;
			boolean isUsed = (activity.poolWindow.getDays() & mask) != 0;

			viewHolder.tvTitle.setText(dayString);
			viewHolder.ivAlert.setVisibility(isUsed ? View.VISIBLE : View.INVISIBLE);

			// The click toggles only this row's bit, based on the state captured at bind time.
			// updateUI then calls notifyDataSetChanged, which rebinds the row with the new state
			// and a fresh listener.
			final int finalOffset = bitIndex;
			viewHolder.container.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					int days = activity.poolWindow.getDays();
					if (isUsed) {
						activity.poolWindow.setDays(days & ~(1 << finalOffset)); //disable
					}
					else {
						activity.poolWindow.setDays(days |  (1 << finalOffset)); //enable
					}

					activity.updateUI();
				}
			});
		}

		@Override
		public int getContentItemsTotal() {
			// One row per weekday, matching the seven day bits.
			return 7; // 7 jours
		}

		@Override
		public int getItemViewTypeForPosition(int index) {
			return 0;
		}

		// Represents our header
		class HeaderViewHolder extends RecyclerView.ViewHolder {

			private final TextView tvTitle;

			public HeaderViewHolder(View itemView) {
				super(itemView);
				tvTitle = itemView.findViewById(R.id.tvTitle);
			}
		}

		// Represents item
		class PoolWindowDaysViewHolder extends RecyclerView.ViewHolder {

			private final ImageView ivProduct;
			private final ImageView ivAlert;

			private final TextView tvTitle;
			private final TextView tvStatus;

			private final LinearLayout container;

			public PoolWindowDaysViewHolder(View itemView) {
				super(itemView);

				ivProduct = itemView.findViewById(R.id.productImageView);
				ivAlert = itemView.findViewById(R.id.alertImageView);
				tvTitle = itemView.findViewById(R.id.titleTextView);
				tvStatus = itemView.findViewById(R.id.infoTextView);

				container = itemView.findViewById(R.id.container);

				// mutate() lets this tint apply to this row's checkmark without changing other
				// drawables loaded from the same resource.
				Drawable icon = ContextCompat.getDrawable(activity, R.drawable.checkmark);
				icon.mutate();
				icon.setColorFilter(ContextCompat.getColor(activity, R.color.primary), PorterDuff.Mode.SRC_ATOP);

				ivAlert.setImageDrawable(icon);
				ivProduct.setVisibility(View.GONE);
				tvStatus.setVisibility(View.GONE);
				// The checkmark stays hidden until the bind shows it for active days.
				ivAlert.setVisibility(View.INVISIBLE);
			}
		}
	}

	//----------------------------------------------------------------------------------------------------------------------------

	static class DeleteSection extends Section {

		PoolWindowActivity activity;
		String title;
		int index;

		public DeleteSection(PoolWindowActivity activity, String title, int index) {
			super(R.layout.custom_header, R.layout.home_listitem);

			this.activity = activity;
			this.title = title;
			this.index = index;
		}

		@Override
		public RecyclerView.ViewHolder getHeaderViewHolder(View view) {
			return new HeaderViewHolder(view);
		}

		@Override
		public void onBindHeaderViewHolder(RecyclerView.ViewHolder holder) {
			HeaderViewHolder viewHolder = (HeaderViewHolder) holder;
			viewHolder.tvTitle.setText(title);
			viewHolder.tvTitle.setAllCaps(true);
		}

		@Override
		public RecyclerView.ViewHolder getItemViewHolder(View view, int viewType) {
			return new DeleteViewHolder(view);
		}

		@Override
		public void onBindItemViewHolder(RecyclerView.ViewHolder holder, int position) {
			DeleteViewHolder viewHolder = (DeleteViewHolder) holder;

			// Rows are set up only for index 0, which is the index this adapter passes.
			if (this.index == 0) {
				if (position == 0) {
					viewHolder.ivProduct.setVisibility(View.GONE);

					viewHolder.tvTitle.setText(R.string.delete);
					viewHolder.tvTitle.setTextColor(ContextCompat.getColor(activity, R.color.redcolor));
					viewHolder.tvTitle.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL);
				}
				viewHolder.itemView.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View view) {
						// Reset the window
						activity.poolWindow.doReset();
						activity.onValidate(); // And validate it
					}
				});
			}
		}

		@Override
		public int getContentItemsTotal() {
			// A single delete row.
			return 1;
		}

		@Override
		public int getItemViewTypeForPosition(int index) {
			return 0;
		}

		// Represents our header
		class HeaderViewHolder extends RecyclerView.ViewHolder {

			private final TextView tvTitle;

			public HeaderViewHolder(View itemView) {
				super(itemView);
				tvTitle = itemView.findViewById(R.id.tvTitle);
			}
		}

		// Represents item
		class DeleteViewHolder extends RecyclerView.ViewHolder {

			private final ImageView ivProduct;
			private final ImageView ivAlert;

			private final TextView tvTitle;

			public DeleteViewHolder(View itemView) {
				super(itemView);

				ivProduct = itemView.findViewById(R.id.productImageView);
				ivAlert = itemView.findViewById(R.id.alertImageView);
				tvTitle = itemView.findViewById(R.id.titleTextView);

				ivAlert.setVisibility(View.GONE);
			}
		}
	}
}
