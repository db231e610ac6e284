package fr.welmevio.connectedpool.activities;

import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.Switch;
import android.widget.TextView;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;
import fr.welmevio.connectedpool.R;
import fr.welmevio.connectedpool.custom_views.Section;
import fr.welmevio.connectedpool.data_model.DataManager;
import fr.welmevio.connectedpool.data_model.models.PoolProgramming;

public class PoolProgramActivity extends WFBLActivity {
    /**
     * Index into poolProgramming.mPrograms that every section reads, in both the device cache and
     * activity.device, so it must be valid for both arrays.
     */
    private int programIndex;
	private ImageView imageView;

	/**
	 * One title-only row, present only once the activity has a device.
	 */
	static class FrostFreeSection extends Section {

		PoolProgramActivity activity;
		String title;
		int index;
		String footer;

		class FrostFreeViewHolder extends RecyclerView.ViewHolder {
			private final ImageView ivProduct;
			private final ImageView ivAlert;
			private final TextView tvTitle;
			private final TextView tvStatus;
			private final Switch onOffSwitch;
			private final LinearLayout container;

			public FrostFreeViewHolder(View itemView) {
				super(itemView);

				ivProduct = itemView.findViewById(R.id.productImageView);
				ivAlert = itemView.findViewById(R.id.alertImageView);
				tvTitle = itemView.findViewById(R.id.titleTextView);
				tvStatus = itemView.findViewById(R.id.infoTextView);
				onOffSwitch = itemView.findViewById(R.id.infoSwitch);
				container = itemView.findViewById(R.id.container);

				// Only the title stays visible. Alert, product image, status and switch are hidden
				// once per holder and are not restored on bind.
				ivAlert.setVisibility(View.GONE);
				ivProduct.setVisibility(View.GONE);
				tvStatus.setVisibility(View.GONE);
				onOffSwitch.setVisibility(View.GONE);
			}
		}

		class HeaderViewHolder extends RecyclerView.ViewHolder {
			private final TextView tvTitle;

			public HeaderViewHolder(View view) {
				super(view);
				tvTitle = view.findViewById(R.id.tvTitle);
			}
		}

		class FooterViewHolder extends RecyclerView.ViewHolder {
			private final TextView tvTitle;

			public FooterViewHolder(View view) {
				super(view);
				tvTitle = view.findViewById(R.id.tvTitle);
				tvTitle.setVisibility(View.VISIBLE);
			}
		}

		public FrostFreeSection(PoolProgramActivity activity, String title, String footer, int sectionParameters) {
			super(R.layout.custom_header, R.layout.custom_footer, R.layout.pool_programming_listitem);

			this.activity = activity;
			this.title = title;
			this.footer = footer;
			this.index = sectionParameters;
		}

		@Override
		public int getContentItemsTotal() {
			if ((activity).device != null) {
				return 1;
			} else {
				return 0;
			}
		}

		@Override
		public RecyclerView.ViewHolder getHeaderViewHolder(View view) {
			return new FrostFreeSection.HeaderViewHolder(view);
		}

		@Override
		public void onBindHeaderViewHolder(RecyclerView.ViewHolder holder) {
			FrostFreeSection.HeaderViewHolder headerHolder = (FrostFreeSection.HeaderViewHolder) holder;
			headerHolder.tvTitle.setText(title);
			headerHolder.tvTitle.setAllCaps(true);
			// An empty title hides the header text rather than leaving a blank caps line.
			if (title.isEmpty()) {
				headerHolder.tvTitle.setVisibility(View.GONE);
			} else {
				headerHolder.tvTitle.setVisibility(View.VISIBLE);
			}
		}

		@Override
		public RecyclerView.ViewHolder getFooterViewHolder(View view) {
			return new FrostFreeSection.FooterViewHolder(view);
		}

		@Override
		public void onBindFooterViewHolder(RecyclerView.ViewHolder holder) {
			FrostFreeSection.FooterViewHolder footerHolder = (FrostFreeSection.FooterViewHolder) holder;
			footerHolder.tvTitle.setText(footer);
		}

		@Override
		public void onBindItemViewHolder(RecyclerView.ViewHolder holder, int position) {
			FrostFreeViewHolder itemHolder = (FrostFreeViewHolder) holder;
			itemHolder.tvTitle.setText(activity.getString(R.string.frostProtection));
		}

		@Override
		public RecyclerView.ViewHolder getItemViewHolder(View view, int viewType) {
			return new FrostFreeSection.FrostFreeViewHolder(view);
		}

		@Override
		public int getItemViewTypeForPosition(int position) {
			return 0;
		}
	}

	/**
	 * One row showing the program's daily adjustment offset, with a grey arrow inviting a tap.
	 */
	static class DailyAjustSection extends Section {
		PoolProgramActivity activity;
		String title;
		int index;
		String footer;

		class DailyAjustViewHolder extends RecyclerView.ViewHolder {
			private final ImageView ivProduct;
			private final ImageView ivAlert;
			private final TextView tvTitle;
			private final TextView tvStatus;
			private final Switch onOffSwitch;
			private final LinearLayout container;

			public DailyAjustViewHolder(View itemView) {
				super(itemView);

				ivProduct = itemView.findViewById(R.id.productImageView);
				ivAlert = itemView.findViewById(R.id.alertImageView);
				tvTitle = itemView.findViewById(R.id.titleTextView);
				tvStatus = itemView.findViewById(R.id.infoTextView);
				onOffSwitch = itemView.findViewById(R.id.infoSwitch);
				container = itemView.findViewById(R.id.container);

				// Grey arrow shown in place of the alert icon
				Drawable d = ContextCompat.getDrawable(activity, R.drawable.action_arrow);
				// The drawable state is shared between every load of action_arrow, so it must be
				// mutated before the colour filter is applied. Otherwise other screens showing
				// that arrow would turn grey too.
				d.mutate();
				//noinspection deprecation
				d.setColorFilter(ContextCompat.getColor(activity, android.R.color.darker_gray), PorterDuff.Mode.SRC_ATOP);
				ivAlert.setImageDrawable(d);

				ivProduct.setVisibility(View.GONE);
				onOffSwitch.setVisibility(View.GONE);
			}
		}

		class HeaderViewHolder extends RecyclerView.ViewHolder {
			private final TextView tvTitle;

			public HeaderViewHolder(View view) {
				super(view);
				tvTitle = view.findViewById(R.id.tvTitle);
			}
		}

		class FooterViewHolder extends RecyclerView.ViewHolder {
			private final TextView tvTitle;

			public FooterViewHolder(View view) {
				super(view);
				tvTitle = view.findViewById(R.id.tvTitle);
				tvTitle.setVisibility(View.VISIBLE);
			}
		}

		public DailyAjustSection(PoolProgramActivity activity, String title, String footer, int sectionParameters) {
			super(R.layout.custom_header, R.layout.custom_footer, R.layout.pool_programming_listitem);

			this.activity = activity;
			this.title = title;
			this.index = sectionParameters;
			this.footer = footer;
		}

		@Override
		public int getContentItemsTotal() {
			// No device means no row, so onBindItemViewHolder never reads the cache with a null
			// device.
			if ((activity).device != null) {
				return 1;
			} else {
				return 0;
			}
		}

		@Override
		public RecyclerView.ViewHolder getHeaderViewHolder(View view) {
			return new DailyAjustSection.HeaderViewHolder(view);
		}

		@Override
		public void onBindHeaderViewHolder(RecyclerView.ViewHolder holder) {
			DailyAjustSection.HeaderViewHolder headerHolder = (DailyAjustSection.HeaderViewHolder) holder;
			headerHolder.tvTitle.setText(title);
			headerHolder.tvTitle.setAllCaps(true);
			if (title.isEmpty()) {
				headerHolder.tvTitle.setVisibility(View.GONE);
			} else {
				headerHolder.tvTitle.setVisibility(View.VISIBLE);
			}
		}

		@Override
		public RecyclerView.ViewHolder getItemViewHolder(View view, int viewType) {
			return new DailyAjustSection.DailyAjustViewHolder(view);
		}

		@Override
		public void onBindItemViewHolder(RecyclerView.ViewHolder holder, int position) {
			DailyAjustViewHolder itemHolder = (DailyAjustViewHolder) holder;
			// The edited copy comes from the DataManager cache rather than activity.device, so
			// this row shows the pending value. It dereferences device, which getContentItemsTotal
			// keeps non-null by reporting no rows otherwise.
			PoolProgramming.PoolProgram program = DataManager.getInstance().getDeviceCache(activity.device).poolProgramming.mPrograms[activity.programIndex];

			itemHolder.tvTitle.setText(activity.getString(R.string.dailyAjust));
			if (program.adaptOffset == 0) {
				itemHolder.tvStatus.setText(activity.getString(R.string.none));
			} else {
				// Integer division truncates toward zero, so an adaptOffset of 150 shows as "2"
				// plus the hour suffix, -90 as "-1", and 30 as "0".
				itemHolder.tvStatus.setText(String.valueOf(program.adaptOffset / 60) + activity.getString(R.string.compactHour));
			}

			// Set on every bind so a recycled container always points at this activity. The tap
			// delegates to onClickFilteringType.
			itemHolder.container.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					activity.onClickFilteringType();
				}
			});
		}

		@Override
		public RecyclerView.ViewHolder getFooterViewHolder(View view) {
			return new DailyAjustSection.FooterViewHolder(view);
		}

		@Override
		public void onBindFooterViewHolder(RecyclerView.ViewHolder holder) {
			DailyAjustSection.FooterViewHolder footerHolder = (DailyAjustSection.FooterViewHolder) holder;
			// An empty footer hides the view and clears its text, so a recycled footer does not
			// show a previous string.
			if (!footer.isEmpty()) {
				footerHolder.tvTitle.setText(footer);
				footerHolder.tvTitle.setVisibility(View.VISIBLE);
			} else {
				footerHolder.tvTitle.setText("");
				footerHolder.tvTitle.setVisibility(View.GONE);
			}
		}

		@Override
		public int getItemViewTypeForPosition(int position) {
			return 0;
		}
	}

	/**
	 * Single centred action row that sends a start-of-season boost. It is greyed and unclickable
	 * while filtration is off or a mode change is untransmitted.
	 */
	private static class HeatPumpStartSeasonBoost extends Section {

		PoolProgramActivity activity;
		String title;
		int index;

		static class HeatPumpStartSeasonBoostViewHolder extends RecyclerView.ViewHolder {
			private final ImageView imageView;
			private final TextView textView;
			private final ImageView ivAlert;

			public HeatPumpStartSeasonBoostViewHolder(View itemView) {
				super(itemView);

				imageView = itemView.findViewById(R.id.productImageView);
				textView = itemView.findViewById(R.id.titleTextView);
				ivAlert = itemView.findViewById(R.id.alertImageView);

				imageView.setVisibility(View.GONE);
				ivAlert.setVisibility(View.GONE);
				textView.setGravity(Gravity.CENTER);
			}
		}

		static class HeaderViewHolder extends RecyclerView.ViewHolder {
			private final TextView tvTitle;

			public HeaderViewHolder(View view) {
				super(view);
				tvTitle = view.findViewById(R.id.tvTitle);
			}
		}

		static class FooterViewHolder extends RecyclerView.ViewHolder {
			private final TextView tvTitle;

			public FooterViewHolder(View view) {
				super(view);
				tvTitle = view.findViewById(R.id.tvTitle);
				tvTitle.setVisibility(View.VISIBLE);
			}
		}

		public HeatPumpStartSeasonBoost(PoolProgramActivity activity, String title, int sectionParameters) {
			super(R.layout.custom_header, R.layout.custom_footer, R.layout.home_listitem);

			this.activity = activity;
			this.title = title;
			this.index = sectionParameters;
		}

		@Override
		public int getContentItemsTotal() {
			// The row exists only when the section parameter is 0, and the binder handles only
			// case 0.
			if (index == 0) {
				return 1;
			} else {
				return 0;
			}
		}

		@Override
		public RecyclerView.ViewHolder getItemViewHolder(View view,int viewType) {
			return new HeatPumpStartSeasonBoostViewHolder(view);
		}


		@Override
		public RecyclerView.ViewHolder getFooterViewHolder(View view) {
			return new HeatPumpStartSeasonBoost.FooterViewHolder(view);
		}

		@Override
		public void onBindFooterViewHolder(RecyclerView.ViewHolder holder) {
			FooterViewHolder footerHolder = (FooterViewHolder) holder;
			// The cached program holds the user's edits and activity.device holds the values last
			// known from the device. A differing mode means a change is waiting to be sent.
			PoolProgramming.PoolProgram program = DataManager.getInstance().getDeviceCache(activity.device).poolProgramming.mPrograms[activity.programIndex];
			PoolProgramming.PoolProgram dataModelPoolProgram = activity.device.poolProgramming.mPrograms[activity.programIndex];
			// Filtration state always comes from program 0, whatever programIndex is, so the boost
			// depends on the first program's mode.
			boolean pumpIsForced = activity.device.poolProgramming.mPrograms[0].mode == PoolProgramming.PoolProgram.PoolProgramMode.off;

			// Order sets precedence: a pending mode change wins over filtration being off, and the
			// plain description shows only when neither applies.
			if (dataModelPoolProgram.mode != program.mode) {
				footerHolder.tvTitle.setText(activity.getString(R.string.featureAvailableAfterTransmissionDescription));
				footerHolder.tvTitle.setVisibility(View.VISIBLE);
			} else if (pumpIsForced) {
				footerHolder.tvTitle.setText(activity.getString(R.string.featureUnavailableBecauseFiltrationIsOff));
				footerHolder.tvTitle.setVisibility(View.VISIBLE);
			} else {
				footerHolder.tvTitle.setText(activity.getString(R.string.featureBoostOnStartSeasonDescription));
				footerHolder.tvTitle.setVisibility(View.VISIBLE);
			}
		}

		@Override
		public void onBindItemViewHolder(RecyclerView.ViewHolder holder, int position) {
			HeatPumpStartSeasonBoostViewHolder itemHolder = (HeatPumpStartSeasonBoostViewHolder) holder;

			PoolProgramming.PoolProgram program = DataManager.getInstance().getDeviceCache(activity.device).poolProgramming.mPrograms[activity.programIndex];
			PoolProgramming.PoolProgram dataModelPoolProgram = activity.device.poolProgramming.mPrograms[activity.programIndex];
			boolean pumpIsForced = activity.device.poolProgramming.mPrograms[0].mode == PoolProgramming.PoolProgram.PoolProgramMode.off;
			boolean isModeReadyToBeSent = (dataModelPoolProgram.mode != program.mode);

			switch (index) {
				case 0:
					itemHolder.textView.setText(activity.getString(R.string.boostOnStartSeason));
					// Both branches set or clear the click listener and colour because holders are
					// recycled and would otherwise keep the previous bind's state.
					if (pumpIsForced) {
						itemHolder.itemView.setOnClickListener(null);
						itemHolder.textView.setTextColor(ContextCompat.getColor(activity, android.R.color.darker_gray));
					} else {
						// Gravity is already centred in the holder's constructor, and alignment is
						// set here only on the enabled path.
						itemHolder.textView.setTextAlignment(View.TEXT_ALIGNMENT_CENTER);
						itemHolder.textView.setTextColor(ContextCompat.getColor(activity, R.color.primary));

					itemHolder.itemView.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
								activity.onClickSendStartSeasonBoost();
							}
						});
					}
					break;
				default:
					break;
			}

			// A mode change not yet transmitted disables the boost
			if (isModeReadyToBeSent) {
				// This runs after the switch so it overrides the listener and colour set in case
				// 0, even when filtration is on.
				itemHolder.itemView.setOnClickListener(null);
				itemHolder.textView.setTextColor(ContextCompat.getColor(activity, android.R.color.darker_gray));
			}
		}

		@Override
		public RecyclerView.ViewHolder getHeaderViewHolder(View view) {
			return new HeatPumpStartSeasonBoost.HeaderViewHolder(view);
		}


		@Override
		public int getItemViewTypeForPosition(int position) {
			return 0;
		}
	}

	/**
	 * One radio row choosing heating or filtering priority for the cached program, with a footer
	 * naming the current choice.
	 */
	static class HeatingFilteringPrioritySection extends Section {

		PoolProgramActivity activity;
		String title;
		int index;

		class HeatingFilteringPriorityViewHolder extends RecyclerView.ViewHolder {
			private RadioGroup radioGroup;
			private RadioButton filteringPriorityButton;
			private RadioButton heatingPriorityButton;

			public HeatingFilteringPriorityViewHolder(View itemView) {
				super(itemView);

				radioGroup = itemView.findViewById(R.id.speedRadioGroup);
				filteringPriorityButton = itemView.findViewById(R.id.speed1RadioButton);
				heatingPriorityButton = itemView.findViewById(R.id.speed2RadioButton);
				RadioButton radioButtonToRemove = itemView.findViewById(R.id.speed3RadioButton);
				// The shared speed layout has three radio buttons, so the third is removed to
				// leave just the filtering and heating choices.
				radioGroup.removeView(radioButtonToRemove);
			}
		}

		class HeaderViewHolder extends RecyclerView.ViewHolder {
			private final TextView tvTitle;

			public HeaderViewHolder(View view) {
				super(view);
				tvTitle = view.findViewById(R.id.tvTitle);
			}
		}

		class FooterViewHolder extends RecyclerView.ViewHolder {
			private final TextView tvTitle;

			public FooterViewHolder(View view) {
				super(view);
				tvTitle = view.findViewById(R.id.tvTitle);
				tvTitle.setVisibility(View.VISIBLE);
			}
		}

		public HeatingFilteringPrioritySection(PoolProgramActivity activity, String title, int sectionParameters) {
			super(R.layout.custom_header, R.layout.custom_footer, R.layout.custom_radiogroup_listitem);

			this.activity = activity;
			this.title = title;
			this.index = sectionParameters;
		}

		@Override
		public int getContentItemsTotal() {
			return 1;
		}

		@Override
		public RecyclerView.ViewHolder getItemViewHolder(View view,int viewType) {
			return new HeatingFilteringPriorityViewHolder(view);
		}


		@Override
		public RecyclerView.ViewHolder getFooterViewHolder(View view) {
			return new HeatingFilteringPrioritySection.FooterViewHolder(view);
		}

		@Override
		public void onBindFooterViewHolder(RecyclerView.ViewHolder holder) {
			FooterViewHolder footerHolder = (FooterViewHolder) holder;
			PoolProgramming.PoolProgram program = DataManager.getInstance().getDeviceCache(activity.device).poolProgramming.mPrograms[activity.programIndex];

			String heatingPriorityString = activity.getString(R.string.heatingPriority);
			String filteringPriorityString = activity.getString(R.string.filteringPriority);
			// The footer labels the current priority: heating when the cached program is
			// filtering-dependent, filtering otherwise.
			if (program.isFilteringDependant()) {
				footerHolder.tvTitle.setText(heatingPriorityString);
			} else {
				footerHolder.tvTitle.setText(filteringPriorityString);
			}
		}

		@Override
		public void onBindItemViewHolder(RecyclerView.ViewHolder holder, int position) {
			HeatingFilteringPriorityViewHolder itemHolder = (HeatingFilteringPriorityViewHolder) holder;
			final PoolProgramming.PoolProgram programCache = DataManager.getInstance().getDeviceCache(activity.device).poolProgramming.mPrograms[activity.programIndex];

			// getContentItemsTotal is always 1, so position 0 is the only row bound.
			switch (position) {
				case 0:
					itemHolder.filteringPriorityButton.setText(activity.getString(R.string.filtering).toUpperCase());
					itemHolder.heatingPriorityButton.setText(activity.getString(R.string.heating).toUpperCase());

					// Detach the listener while restoring the checked state
					itemHolder.radioGroup.setOnCheckedChangeListener(null);
					// A button is checked only for a heat-pump program that is not off. A
					// filtering-dependent program shows heating priority checked.
					if (programCache.programType == PoolProgramming.PoolProgram.PoolProgramType.heatPump && programCache.mode != PoolProgramming.PoolProgram.PoolProgramMode.off) {
						if (!programCache.isFilteringDependant()) {
							itemHolder.filteringPriorityButton.setChecked(true);
						} else {
							itemHolder.heatingPriorityButton.setChecked(true);
						}
					}

					itemHolder.radioGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
						@Override
						public void onCheckedChanged(RadioGroup radioGroup, int i) {

							// speed1 is the filtering button and speed2 the heating one. The
							// choice is written straight into the cached program, and updateUI
							// then redraws, which refreshes the footer text.
							if (i == R.id.speed1RadioButton) {
								programCache.forcesFiltering = false;
							} else if (i == R.id.speed2RadioButton) {
								programCache.forcesFiltering = true;
							}
							activity.updateUI();
						}
					});
					break;
				default:
					break;
			}
		}

		@Override
		public RecyclerView.ViewHolder getHeaderViewHolder(View view) {
			return new HeatingFilteringPrioritySection.HeaderViewHolder(view);
		}

		@Override
		public void onBindHeaderViewHolder(RecyclerView.ViewHolder holder) {
			HeatingFilteringPrioritySection.HeaderViewHolder headerHolder = (HeatingFilteringPrioritySection.HeaderViewHolder) holder;
			headerHolder.tvTitle.setText(title);
			headerHolder.tvTitle.setAllCaps(true);
			if (title.isEmpty()) {
				headerHolder.tvTitle.setVisibility(View.GONE);
			} else {
				headerHolder.tvTitle.setVisibility(View.VISIBLE);
			}
		}


		@Override
		public int getItemViewTypeForPosition(int position) {
			return 0;
		}
	}
}
