package fr.welmevio.connectedpool.data_model.products;

import android.graphics.drawable.Drawable;

import androidx.core.content.ContextCompat;

import fr.welmevio.connectedpool.R;
import fr.welmevio.connectedpool.com.requesters.CommunicationProtocol;
import fr.welmevio.connectedpool.data_model.App;

import java.util.ArrayList;

public class Product implements CommunicationProtocol
{
	public enum ProductCategory
	{
		;

		// Cases are the category's ordinal.
		public ArrayList<Integer> getTypes()
		{
			// A fresh list is built on each call, so callers may add to or remove from it without
			// touching other results.
			ArrayList<Integer> types = new ArrayList<>();

			// Keyed by position, so inserting, removing or reordering a constant silently moves
			// every later category onto another type list. Ordinals with no case, such as 30, 45
			// or 61, fall to the default and return an empty list.
			switch (ordinal())
			{
				case 0:
					types.add(1);
					types.add(9);
					break;
				case 1:
					types.add(5);
					types.add(13);
					break;
				case 2:
					types.add(16);
					types.add(17);
					break;
				// Because of the fall-through, this category returns four types: 8, 36, 15, 14,
				// while the next one returns only 15 and 14.
				case 3:
					types.add(8);
					types.add(36);
					// falls through: also gets the types of the next category
				case 4:
					types.add(15);
					types.add(14);
					break;
				case 5:
					types.add(18);
					break;
				case 6:
					types.add(19);
					types.add(20);
					break;
				case 7:
					types.add(26);
					break;
				case 8:
					types.add(34);
					break;
				case 9:
					types.add(38);
					types.add(46);
					break;
				case 10:
					types.add(66);
					break;
				case 11:
					types.add(71);
					types.add(79);
					break;
				case 12:
					types.add(82);
					break;
				case 13:
					types.add(98);
					break;
				case 14:
					types.add(102);
					types.add(110);
					break;
				case 15:
					types.add(116);
					types.add(124);
					break;
				case 16:
					types.add(117);
					types.add(126);
					break;
				case 17:
					types.add(162);
					break;
				case 18:
					types.add(178);
					break;
				case 19:
					types.add(214);
					types.add(222);
					break;
				case 20:
					types.add(226);
					break;
				case 22:
					types.add(230);
					types.add(238);
					break;
				case 23:
					types.add(242);
					types.add(250);
					break;
				case 24:
					types.add(67);
					break;
				case 25:
					types.add(254);
					break;
				case 21:
					types.add(3618);
					break;
				// Its first four types are also the whole list of ordinal 36, so a type lookup may
				// match more than one category.
				case 27:
					types.add(21);
					types.add(48);
					types.add(73);
					types.add(23);
					types.add(101);
					break;
				case 26:
					types.add(148);
					break;
				case 28:
					types.add(29);
					types.add(30);
					break;
				case 29:
					types.add(25);
					types.add(47);
					break;
				case 33:
					types.add(42);
					types.add(33);
					break;
				case 31:
					types.add(55);
					break;
				// Type 253 is shared by ordinals 32, 37, 43, 44 and 64.
				case 32:
				case 37:
				case 44:
				case 64:
					types.add(253);
					break;
				case 34:
					types.add(6);
					break;
				case 35:
					types.add(58);
					types.add(59);
					types.add(100);
					types.add(104);
					break;
				case 36:
					types.add(21);
					types.add(48);
					types.add(73);
					types.add(23);
					break;
				case 38:
					types.add(74);
					types.add(75);
					break;
				// Types 71 and 79 also belong to ordinal 11.
				case 39:
					types.add(87);
					types.add(89);
					types.add(71);
					types.add(79);
					break;
				case 40:
					types.add(76);
					types.add(77);
					break;
				// Types 76 and 77 are also ordinal 40's list, and 103 and 105 are also the list of
				// ordinals 60, 65, 66 and 67.
				case 41:
					types.add(76);
					types.add(77);
					types.add(103);
					types.add(105);
					break;
				case 42:
					types.add(99);
					types.add(4095);
					break;
				case 43:
					types.add(253);
					break;
				case 46:
					types.add(107);
					types.add(109);
					break;
				case 47:
					types.add(115);
					types.add(155);
					break;
				case 48:
					types.add(4080);
					types.add(4081);
					break;
				case 49:
					types.add(119);
					types.add(121);
					break;
				case 50:
					types.add(111);
					types.add(113);
					break;
				case 51:
					types.add(153);
					break;
				case 52:
					types.add(163);
					types.add(165);
					break;
				case 53:
					types.add(127);
					types.add(129);
					break;
				case 54:
					types.add(147);
					types.add(161);
					break;
				case 55:
					types.add(131);
					types.add(157);
					break;
				case 56:
					types.add(159);
					types.add(135);
					break;
				case 57:
					types.add(158);
					types.add(166);
					break;
				case 58:
					types.add(141);
					types.add(143);
					break;
				case 59:
					types.add(145);
					types.add(4082);
					break;
				case 60:
				case 66:
				case 67:
				case 65:
					types.add(103);
					types.add(105);
					break;
				default:
					break;
			}

			return types;
		}

		/**
		 * Only two categories have IPX types. Every other category gets an empty list, not null.
		 */
		public ArrayList<Integer> getIPXTypes()
		{
			ArrayList<Integer> types = new ArrayList<>();
			switch (ProductCategory.this)
			{
				case sweelerRobot:
					types.add(2);
					break;
				case a2eVoltageRegulator:
					types.add(3);
					break;
			}
			return types;
		}

		// Cases are the category's ordinal.
		public Drawable getPicture(boolean small)
		{
			// Returns null for any ordinal without a case, such as 26 to 37, 43, 44 or anything
			// above 60. Callers must check before drawing.
			switch (ordinal())
			{
				case 0:
					return ContextCompat.getDrawable(App.getInstance(), (small ? R.drawable.wf_mb_small : R.drawable.wf_mb_photo));
				case 1:
				case 2:
				case 6:
					return ContextCompat.getDrawable(App.getInstance(), (small ? R.drawable.lr_mb_small : R.drawable.lr_mb_photo));
				case 3:
				case 4:
					return ContextCompat.getDrawable(App.getInstance(), (small ? R.drawable.lr_bst_25_small : R.drawable.lr_bst_25_photo));
				case 5:
					return ContextCompat.getDrawable(App.getInstance(), (small ? R.drawable.wf_is_small : R.drawable.wf_is_photo));
				case 7:
					return ContextCompat.getDrawable(App.getInstance(), (small ? R.drawable.lr_ip_wan_small : R.drawable.lr_ip_wan_photo));
				case 8:
					return ContextCompat.getDrawable(App.getInstance(), (small ? R.drawable.bl_is_small : R.drawable.bl_is_photo));
				case 9:
					return ContextCompat.getDrawable(App.getInstance(), (small ? R.drawable.lr_is_small : R.drawable.lr_is_photo));
				case 10:
					return ContextCompat.getDrawable(App.getInstance(), (small ? R.drawable.bl_ol_small : R.drawable.bl_ol_photo));
				case 11:
				case 38:
					return ContextCompat.getDrawable(App.getInstance(), (small ? R.drawable.lr_ol_small : R.drawable.lr_ol_photo));
				case 12:
					return ContextCompat.getDrawable(App.getInstance(), (small ? R.drawable.bl_nr_small : R.drawable.bl_nr_photo));
				case 13:
					return ContextCompat.getDrawable(App.getInstance(), (small ? R.drawable.bl_ag_small : R.drawable.bl_ag_photo));
				case 14:
					return ContextCompat.getDrawable(App.getInstance(), (small ? R.drawable.lr_ag_small : R.drawable.lr_ag_photo));
				case 15:
				case 40:
					return ContextCompat.getDrawable(App.getInstance(), (small ? R.drawable.lr_ms_small : R.drawable.lr_ms_photo));
				case 16:
					return ContextCompat.getDrawable(App.getInstance(), (small ? R.drawable.lr_fl_small : R.drawable.lr_fl_photo));
				case 17:
					return ContextCompat.getDrawable(App.getInstance(), (small ? R.drawable.smart_is_small : R.drawable.smart_is_photo));
				case 18:
					return ContextCompat.getDrawable(App.getInstance(), (small ? R.drawable.joro_small : R.drawable.joro_photo));
				case 19:
					return ContextCompat.getDrawable(App.getInstance(), (small ? R.drawable.lr_ip_fl_small : R.drawable.lr_ip_fl_photo));
				case 20:
					return ContextCompat.getDrawable(App.getInstance(), (small ? R.drawable.bl_ip_small : R.drawable.bl_ip_photo));
				case 22:
					return ContextCompat.getDrawable(App.getInstance(), (small ? R.drawable.lr_ip_small : R.drawable.lr_ip_photo));
				case 23:
					return ContextCompat.getDrawable(App.getInstance(), (small ? R.drawable.wf_ip_small : R.drawable.wf_ip_photo));
				case 24:
					return ContextCompat.getDrawable(App.getInstance(), (small ? R.drawable.wf_ol_small : R.drawable.wf_ol_photo));
				case 25:
					return ContextCompat.getDrawable(App.getInstance(), (small ? R.drawable.taggy_small :R.drawable.taggy_photo));
				case 21:
					return ContextCompat.getDrawable(App.getInstance(), (small ? R.drawable.bl_ip_2_small : R.drawable.bl_ip_2_photo));
				// These categories have one picture, so the small flag is ignored from here down.
				case 39:
					return ContextCompat.getDrawable(App.getInstance(), R.drawable.picto_lrpcvs);
				case 41:
					return ContextCompat.getDrawable(App.getInstance(), R.drawable.float_picto);
				case 42:
					return ContextCompat.getDrawable(App.getInstance(), R.drawable.all_or_nothing);
				case 45:
					return ContextCompat.getDrawable(App.getInstance(), R.drawable.picto_lrpc);
				case 46:
				case 47:
				case 48:
				case 49:
				case 50:
				case 51:
				case 53:
				case 54:
				case 55:
				case 56:
				case 57:
				case 58:
				case 59:
				case 60:
					return ContextCompat.getDrawable(App.getInstance(), R.drawable.netx_black);
				case 52:
					return ContextCompat.getDrawable(App.getInstance(), R.drawable.netx_black);
			}
			return null;
		}
	}

	public enum LoraStatus
	{
		never, good, average, bad;

		/**
		 * All four statuses are handled, so the result depends only on the resource lookup.
		 */
		public Drawable getImage()
		{
			Drawable image = null;
			switch (LoraStatus.this)
			{
				case never:
					image = ContextCompat.getDrawable(App.getInstance(), R.drawable.lora_status_none);
					break;
				case good:
					image = ContextCompat.getDrawable(App.getInstance(), R.drawable.lora_status_good);
					break;
				case average:
					image = ContextCompat.getDrawable(App.getInstance(), R.drawable.lora_status_average);
					break;
				case bad:
					image = ContextCompat.getDrawable(App.getInstance(), R.drawable.lora_status_bad);
					break;
			}
			return image;
		}
	}

	public enum BatteryImageProvider
	{
		emptyBattery(0),
		battery1(1),
		battery2(2),
		battery3(3),
		battery4(4),
		battery5(5);

		/**
		 * For every constant this equals its ordinal, from 0 for empty to 5 for full.
		 */
		int intValue;

		BatteryImageProvider(int intValue)
		{
			this.intValue = intValue;
		}

		public int getValue()
		{
			return this.intValue;
		}

		/**
		 * Linear search over the six constants, giving the first with a matching level. A level
		 * outside 0 to 5, such as 6 or -1, returns null. Calling getDrawable on that result throws
		 * NullPointerException, so callers must handle null first.
		 */
		public static BatteryImageProvider fromBatteryLevel(int batteryLevel)
		{

			for (BatteryImageProvider batteryType : BatteryImageProvider.values())
			{
				if (batteryType.intValue == batteryLevel)
				{
					return batteryType;
				}
			}


			return null;
		}

		public int getDrawable()
		{
			switch (BatteryImageProvider.this)
			{
				case emptyBattery:
					return R.drawable.battery0;
				case battery1:
					return R.drawable.battery1;
				case battery2:
					return R.drawable.battery2;
				case battery3:
					return R.drawable.battery3;
				case battery4:
					return R.drawable.battery4;
				case battery5:
					return R.drawable.battery5;
				// No current constant reaches this branch. The crossed-out icon is used only if a
				// constant is added without its own case.
				default:
					return R.drawable.battery0_crossed;
			}
		}
	}
}
