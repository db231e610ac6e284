package fr.welmevio.connectedpool.data_model.products;
import fr.welmevio.connectedpool.com.http.HTTP_BaseLink;
import fr.welmevio.connectedpool.com.requesters.CommunicationProtocol;
import fr.welmevio.connectedpool.com.tcp.XML_BaseLink;
import fr.welmevio.connectedpool.data_model.App;
import fr.welmevio.connectedpool.data_model.models.AgriculturalData;
import fr.welmevio.connectedpool.data_model.models.InputsData;
import fr.welmevio.connectedpool.data_model.models.IpxData;
import fr.welmevio.connectedpool.data_model.models.IrrigationData;
import fr.welmevio.connectedpool.data_model.models.LightingData;
import fr.welmevio.connectedpool.data_model.models.ManufacturerData;
import fr.welmevio.connectedpool.data_model.models.MetaData;
import fr.welmevio.connectedpool.data_model.models.MistingData;

import java.util.ArrayList;

/**
 * Product state as decoded data sections, plus the link used to reach the device. Most classifiers
 * test manufacturerData.getType() against fixed sets. Others test whether a data section is
 * present. manufacturerData must be non-null before any type-based check is called.
 */
@SuppressWarnings("unused")
public class Product implements CommunicationProtocol {
	protected XML_BaseLink mXMLLink = null;
	protected HTTP_BaseLink mHTTPLink = null;
	
	public MetaData metadata;
	public ManufacturerData manufacturerData;
	public LightingData lightingData;
	public MistingData mistingData;
	public IrrigationData irrigationData;
	public InputsData inputsData;
	public AgriculturalData agriculturalData;
	public IpxData ipxData;
	/**
	 * Every type matched by isCookieProduct() counts as battery-powered, on top of the listed
	 * codes.
	 */
	public boolean isBattery() {
		return manufacturerData.getType() == 242 || manufacturerData.getType() == 250
				|| manufacturerData.getType() == 226 || manufacturerData.getType() == 82
				|| manufacturerData.getType() == 98 || manufacturerData.getType() == 230
				|| manufacturerData.getType() == 238 || manufacturerData.getType() == 117
				|| manufacturerData.getType() == 126 || manufacturerData.getType() == 116
				|| manufacturerData.getType() == 124 || manufacturerData.getType() == 8
				|| manufacturerData.getType() == 36 || manufacturerData.getType() == 15
				|| manufacturerData.getType() == 14 || manufacturerData.getType() == 178
				|| manufacturerData.getType() == 214 || manufacturerData.getType() == 222
				|| manufacturerData.getType() == 26 || manufacturerData.getType() == 148
				|| manufacturerData.getType() == 102 || manufacturerData.getType() == 110
				|| manufacturerData.getType() == 29 || manufacturerData.getType() == 30
				|| manufacturerData.getType() == 55 || manufacturerData.getType() == 58
				|| manufacturerData.getType() == 59 || manufacturerData.getType() == 76
				|| manufacturerData.getType() == 77 || manufacturerData.getType() == 99
				|| manufacturerData.getType() == 4095 || isCookieProduct();
	}

	public boolean isRelayProduct() {
		return manufacturerData.getType() == 1 || manufacturerData.getType() == 9
				|| manufacturerData.getType() == 5 || manufacturerData.getType() == 13
				|| manufacturerData.getType() == 8 || manufacturerData.getType() == 36
				|| manufacturerData.getType() == 15 || manufacturerData.getType() == 14
				|| manufacturerData.getType() == 6 || manufacturerData.getType() == 16
				|| manufacturerData.getType() == 17 || manufacturerData.getType() == 19
				|| manufacturerData.getType() == 20 || manufacturerData.getType() == 37
				|| manufacturerData.getType() == 39 || manufacturerData.getType() == 40
				|| manufacturerData.getType() == 41 || manufacturerData.getType() == 84
				|| manufacturerData.getType() == 35 || manufacturerData.getType() == 12;
	}

	/**
	 * The presence-based checks here and below depend only on whether the matching data section
	 * was filled in. The type code is not looked at.
	 */
	public boolean isWateringProduct() {
		return irrigationData != null;
	}

	public boolean isIpxProduct() {
		return manufacturerData.getType() == 253;
	}

	/**
	 * IPX products share type 253 and are told apart by ipxData.getmIpxType(). A null ipxData
	 * makes every subtype check return false, even for type 253.
	 */
	public boolean isPolytropicHeatPumpDevice() {
		return (manufacturerData.getType() == 253) && (ipxData != null && ipxData.getmIpxType() == 7);
	}

	public boolean isPoolTechIPXTreatmentDevice() {
		return (manufacturerData.getType() == 253) && (ipxData != null && ipxData.getmIpxType() == 1);
	}

	public boolean isSterilorEvoIPXTreatmentDevice() {
		return (manufacturerData.getType() == 253) && (ipxData != null && ipxData.getmIpxType() == 8);
	}

	/**
	 * Each of these static getters builds a new list on every call, so callers may modify the
	 * result without affecting later calls.
	 */
	public static ArrayList<Integer> getWateringTypes() {
		ArrayList<Integer> wateringProducts = new ArrayList<>();
		wateringProducts.add(230);
		wateringProducts.add(214);
		wateringProducts.add(116);
		wateringProducts.add(38);
		return wateringProducts;
	}

	public static ArrayList<Integer> getLightingTypes() {
		ArrayList<Integer> lightingProducts = new ArrayList<>();
		lightingProducts.add(71);
		lightingProducts.add(74);
		lightingProducts.add(103);
		lightingProducts.add(105);
		return lightingProducts;
	}

	/**
	 * This list is kept apart from isNXProduct() and does not match it. For example, 103, 105 and
	 * 116 appear here but are not tested there. A type added to one must be checked against the
	 * other.
	 */
	public static ArrayList<Integer> getNXTypes() {
		ArrayList<Integer> nxProducts = new ArrayList<>();
		nxProducts.add(116);
		nxProducts.add(107);
		nxProducts.add(115);
		nxProducts.add(4080);
		nxProducts.add(119);
		nxProducts.add(111);
		nxProducts.add(153);
		nxProducts.add(163);
		nxProducts.add(127);
		nxProducts.add(147);
		nxProducts.add(131);
		nxProducts.add(159);
		nxProducts.add(158);
		nxProducts.add(141);
		nxProducts.add(145);
		nxProducts.add(103);
		nxProducts.add(105);
		return nxProducts;
	}

	public static ArrayList<ProductCategory> getLightingCategories() {
		ArrayList<ProductCategory> lightingProductsCategories = new ArrayList<>();
		lightingProductsCategories.add(ProductCategory.lrol);
		lightingProductsCategories.add(ProductCategory.LRPower);
		return lightingProductsCategories;
	}

	public static ArrayList<ProductCategory> getWateringCategories() {
		ArrayList<ProductCategory> wateringProductsCategories = new ArrayList<>();
		wateringProductsCategories.add(ProductCategory.lrip);
		wateringProductsCategories.add(ProductCategory.lripfl);
		wateringProductsCategories.add(ProductCategory.lrms);
		wateringProductsCategories.add(ProductCategory.lris);
		return wateringProductsCategories;
	}

	public static ArrayList<ProductCategory> getPoolCategories() {
		final ArrayList<ProductCategory> poolProductsCategories = new ArrayList<>();

		// The category set depends on the ui_v3 feature flag. lrol is listed only without it, and
		// the ui_v3 list is a superset of the other list apart from lrol. Order is kept as
		// inserted.
		if (!App.getInstance().isFeatureAvailable(App.Feature.ui_v3)) {
			poolProductsCategories.add(ProductCategory.lrpb);
			poolProductsCategories.add(ProductCategory.lrmas);
			poolProductsCategories.add(ProductCategory.lrol);
		} else {
			poolProductsCategories.add(ProductCategory.lrmas);
			poolProductsCategories.add(ProductCategory.lrpg);
			poolProductsCategories.add(ProductCategory.lrpc);
			poolProductsCategories.add(ProductCategory.lrpr);
			poolProductsCategories.add(ProductCategory.poolTechnoTreatementDevice);
			poolProductsCategories.add(ProductCategory.lrpb);
			poolProductsCategories.add(ProductCategory.lrniv);
			poolProductsCategories.add(ProductCategory.emecBoard);
			poolProductsCategories.add(ProductCategory.lrcan);
			poolProductsCategories.add(ProductCategory.poolPower);
			poolProductsCategories.add(ProductCategory.distributionBoard);
			poolProductsCategories.add(ProductCategory.lrpoolextender);
			poolProductsCategories.add(ProductCategory.polytropicHeatPump);
		}
		return poolProductsCategories;
	}

	public static ArrayList<ProductCategory> getRelayCategories() {
		ArrayList<ProductCategory> relayProductsCategories = new ArrayList<>();

		// Without ui_v3 only lrmb10 is offered. With it, lrmb10 stays first, followed by the other
		// relay categories.
		if (!App.getInstance().isFeatureAvailable(App.Feature.ui_v3)) {
			relayProductsCategories.add(ProductCategory.lrmb10);
		} else {
			relayProductsCategories.add(ProductCategory.lrmb10);
			relayProductsCategories.add(ProductCategory.lrmb30);
			relayProductsCategories.add(ProductCategory.bstCompact);
			relayProductsCategories.add(ProductCategory.bstAutonomous);
			relayProductsCategories.add(ProductCategory.bst);
			relayProductsCategories.add(ProductCategory.bst4g);
			relayProductsCategories.add(ProductCategory.bst4gReact);
			relayProductsCategories.add(ProductCategory.bstReact);
		}
		return relayProductsCategories;
	}

	public static ArrayList<ProductCategory> getNXCategories() {
		ArrayList<ProductCategory> nxProductsCategories = new ArrayList<>();
		nxProductsCategories.add(ProductCategory.lrms);
		nxProductsCategories.add(ProductCategory.nxpulse);
		nxProductsCategories.add(ProductCategory.nxair);
		nxProductsCategories.add(ProductCategory.nxdoor);
		nxProductsCategories.add(ProductCategory.nxelev);
		nxProductsCategories.add(ProductCategory.nxfan);
		nxProductsCategories.add(ProductCategory.nxin);
		nxProductsCategories.add(ProductCategory.nxleak);
		nxProductsCategories.add(ProductCategory.nxliftpump);
		nxProductsCategories.add(ProductCategory.nxmoist);
		nxProductsCategories.add(ProductCategory.nxmoistlorawan);
		nxProductsCategories.add(ProductCategory.nxout);
		nxProductsCategories.add(ProductCategory.nxpow);
		nxProductsCategories.add(ProductCategory.nxsky);
		nxProductsCategories.add(ProductCategory.nxvib);
		nxProductsCategories.add(ProductCategory.lrmsrs485din);
		return nxProductsCategories;
	}

	public boolean isLightingProduct() {
		return lightingData != null;
	}

	/**
	 * Type-based, unlike isLightingProduct(), which checks for lightingData. A product can match
	 * one without the other.
	 */
	public boolean isLightingV2Product() {
		return manufacturerData.getType() == 71 || manufacturerData.getType() == 79
				|| manufacturerData.getType() == 74 || manufacturerData.getType() == 75
				|| manufacturerData.getType() == 87 || manufacturerData.getType() == 89;
	}

	public boolean isMistingProduct() {
		return mistingData != null;
	}

	public boolean isSensorProduct() {
		return inputsData != null;
	}

	public boolean isAgriculturalProduct() {
		return agriculturalData != null;
	}

	/**
	 * Only types 226 and 34 allow the programming type to be edited.
	 */
	public boolean isProgrammationTypeEditable() {
		return  manufacturerData.getType() == 226 || manufacturerData.getType() == 34;
	}

	/**
	 * Includes every type matched by isNXProduct(), as well as the listed codes.
	 */
	public boolean isRadioProduct() {
		return manufacturerData.getType() == 242 || manufacturerData.getType() == 250
				|| manufacturerData.getType() == 230 || manufacturerData.getType() == 238
				|| manufacturerData.getType() == 117 || manufacturerData.getType() == 126
				|| manufacturerData.getType() == 116 || manufacturerData.getType() == 124
				|| manufacturerData.getType() == 214 || manufacturerData.getType() == 222
				|| manufacturerData.getType() == 38 || manufacturerData.getType() == 46
				|| manufacturerData.getType() == 148 || manufacturerData.getType() == 151
				|| manufacturerData.getType() == 21 || manufacturerData.getType() == 25
				|| manufacturerData.getType() == 29 || manufacturerData.getType() == 30
				|| manufacturerData.getType() == 110 || manufacturerData.getType() == 102
				|| manufacturerData.getType() == 79 || manufacturerData.getType() == 71
				|| manufacturerData.getType() == 33 || manufacturerData.getType() == 48
				|| manufacturerData.getType() == 73 || manufacturerData.getType() == 47
				|| manufacturerData.getType() == 42 || manufacturerData.getType() == 58
				|| manufacturerData.getType() == 59 || manufacturerData.getType() == 74
				|| manufacturerData.getType() == 75 || manufacturerData.getType() == 87
				|| manufacturerData.getType() == 89 || manufacturerData.getType() == 100
				|| manufacturerData.getType() == 104 || manufacturerData.getType() == 76
				|| manufacturerData.getType() == 77 || manufacturerData.getType() == 103
				|| manufacturerData.getType() == 105 || manufacturerData.getType() == 99
				|| manufacturerData.getType() == 4095 || manufacturerData.getType() == 101 || isNXProduct();
	}

	/**
	 * Same set as isRadioProduct() except that 242 and 250 are left out.
	 */
	public boolean isLoRaChild() {
		return manufacturerData.getType() == 230 || manufacturerData.getType() == 238
				|| manufacturerData.getType() == 117 || manufacturerData.getType() == 126
				|| manufacturerData.getType() == 116 || manufacturerData.getType() == 124
				|| manufacturerData.getType() == 214 || manufacturerData.getType() == 222
				|| manufacturerData.getType() == 38 || manufacturerData.getType() == 46
				|| manufacturerData.getType() == 148 || manufacturerData.getType() == 151
				|| manufacturerData.getType() == 21 || manufacturerData.getType() == 25
				|| manufacturerData.getType() == 29 || manufacturerData.getType() == 30
				|| manufacturerData.getType() == 102 || manufacturerData.getType() == 110
				|| manufacturerData.getType() == 79 || manufacturerData.getType() == 71
				|| manufacturerData.getType() == 33 || manufacturerData.getType() == 48
				|| manufacturerData.getType() == 73 || manufacturerData.getType() == 47
				|| manufacturerData.getType() == 42 || manufacturerData.getType() == 58
				|| manufacturerData.getType() == 59 || manufacturerData.getType() == 74
				|| manufacturerData.getType() == 75 || manufacturerData.getType() == 87
				|| manufacturerData.getType() == 89 || manufacturerData.getType() == 100
				|| manufacturerData.getType() == 104 || manufacturerData.getType() == 76
				|| manufacturerData.getType() == 77 || manufacturerData.getType() == 103
				|| manufacturerData.getType() == 105 || manufacturerData.getType() == 99
				|| manufacturerData.getType() == 4095 || manufacturerData.getType() == 101 || isNXProduct();
	}

	public boolean isLoRaWANProduct() {
		return manufacturerData.getType() == 26 || manufacturerData.getType() == 55
				|| manufacturerData.getType() == 153;
	}

	public boolean isHybridProduct() {
		return isHybridProduct(manufacturerData.getType());
	}

	public boolean isUSProduct() {
		return isUSProductType(manufacturerData.getType());
	}

	/**
	 * Static so that it can classify a raw type code without a Product instance. The instance
	 * overload passes manufacturerData.getType().
	 */
	public static boolean isHybridProduct(int type) {
		return type == 5 || type == 13 || type == 8 || type == 36 || type == 15 || type == 14 || type == 37 || type == 39
				|| type == 40 || type == 41 || type == 84 || type == 35 || type == 12 || type == 230 || type == 238
				|| type == 117 || type == 126 || type == 116 || type == 124 || type == 162 || type == 214 || type == 222
				|| type == 38 || type == 46 || type == 16 || type == 17 || type == 19 || type == 20 || type == 26
				|| type == 6 || type == 148 || type == 151 || type == 21 || type == 25 || type == 29 || type == 30
				|| type == 102 || type == 110 || type == 79 || type == 71 || type == 48 || type == 73 || type == 33
				|| type == 47 || type == 55 || type == 42 || type == 58 || type == 59 || type == 74 || type == 75
				|| type == 87 || type == 89 || type == 100 || type == 104 || type == 76 || type == 77 || type == 99
				|| type == 4095 || type == 101
				|| isNXProduct(type);
	}

  public boolean usesVariableSpeedPump() {
    return manufacturerData.getType() == 48
            || manufacturerData.getType() == 42
            || manufacturerData.getType() == 73;
  }

  /**
   * Returns a fixed default sequence per pump kind: one for type 73, one for the other
   * variable-speed types, and one for everything else.
   */
  public int pumpDefaultSpeedSequence() {
    // Type 73 must be tested before usesVariableSpeedPump(), which also matches 73. Swapping the
    // branches would give type 73 the variable-speed default.
    if (manufacturerData.getType() == 73) {
      return 63280;
    } else if (usesVariableSpeedPump()) {
      return 29456;
    } else {
      return 4368;
    }
  }

	/**
	 * At most one link is kept. Setting the XML link drops any HTTP link, and SetHTTPLink does the
	 * reverse.
	 */
	public void SetXMLLink(XML_BaseLink xMLLink) {
		mXMLLink = xMLLink;
		mHTTPLink = null;
	}


	public void SetHTTPLink(HTTP_BaseLink hTTPLink) {
		mXMLLink = null;
		mHTTPLink = hTTPLink;
	}

	/**
	 * The checks run left to right and stop at the first true one. metadata is read only when
	 * every earlier check is false, so it must be non-null for products that match none of them.
	 */
	public boolean canBeAddedToPool() {
		return (isPoolProgrammingProduct()
				|| isPoolSensorProduct()
				|| isPressureAnalyzer()
				|| isRelayProduct()
				|| isSweelerRobotController()
				|| isPoolTechIPXTreatmentDevice()
				|| isSterilorEvoIPXTreatmentDevice()
				|| isA2EVoltageRegulatorController()
				|| isTwoWirePowerMonitoringController()
				|| isPolytropicController()
				|| isWaterLevelRegulator()
				|| isCanLevelIndicator()
				|| metadata.isEmecBoard()
				|| metadata.isPoolPower()
				|| metadata.isVistapool()
				|| manufacturerData.getType() == 71
				|| manufacturerData.getType() == 79
				|| isLRPoolExtender()
		);
	}

	/**
	 * True for every product that cannot join a pool. Relay and lighting products stay eligible
	 * even when they can also join a pool, so they may appear in both.
	 */
	public boolean canBeAddedToGarden() {
		return (!canBeAddedToPool() || isRelayProduct() || isLightingProduct());
	}

	public boolean isPoolProgrammingProduct() {
		return manufacturerData.getType() == 151
				|| manufacturerData.getType() == 21
				|| manufacturerData.getType() == 48
				|| manufacturerData.getType() == 73
				|| manufacturerData.getType() == 33
				|| manufacturerData.getType() == 42
				|| manufacturerData.getType() == 23
				|| manufacturerData.getType() == 101;
	}

	// Depends on the product type and, for some types, on the firmware version
	public boolean needsAllFiltrationFrames() {
		// Types 48 and 73 always need every filtration frame. Types 21, 23 and 33 need them only
		// from a minimum firmware version. Every other type gets false.
		if (manufacturerData.getType() == 48 || manufacturerData.getType() == 73) {
			return true;
		}

		// Needs firmware above 6.2.30. For example, 6.2.31 and 6.3.0 give true, while 6.2.30,
		// 6.1.99 and 5.9.99 give false. A false result here falls through to the type 33 block,
		// which does not match, so the method returns false.
		if (manufacturerData.getType() == 21 || manufacturerData.getType() == 23) {
			if (manufacturerData.getMajorVSoft() > 6) {
				return true;
			} else if (manufacturerData.getMajorVSoft() == 6) {
				if (manufacturerData.getMinorVSoft() > 2) {
					return true;
				} else if (manufacturerData.getMinorVSoft() == 2) {
					return manufacturerData.getBuildVSoft() > 30;
				}
			}
		}

		// Same shape as the previous block, but the build threshold is lower. For example, 6.2.4
		// gives true and 6.2.3 gives false.
		if (manufacturerData.getType() == 33) {
			if (manufacturerData.getMajorVSoft() > 6) {
				return true;
			} else if (manufacturerData.getMajorVSoft() == 6) {
				if (manufacturerData.getMinorVSoft() > 2) {
					return true;
				} else if (manufacturerData.getMinorVSoft() == 2) {
					return manufacturerData.getBuildVSoft() > 3;
				}
			}
		}

		return false;
	}

	public boolean isPoolSensorProduct() {
		return manufacturerData.getType() == 148
				|| manufacturerData.getType() == 25
				|| manufacturerData.getType() == 33
				|| manufacturerData.getType() == 47
				|| manufacturerData.getType() == 55
				|| manufacturerData.getType() == 42;
	}

	public boolean isLRPoolExtender() {
		return manufacturerData.getType() == 87
				|| manufacturerData.getType() == 89;
	}

	/**
	 * Decided by the output count, not by the type code. Any product reporting at least one output
	 * counts.
	 */
	public boolean isPoolControllerProduct() {
		return manufacturerData.getNbOut() != 0;
	}

	public boolean isPressureAnalyzer() {
		return manufacturerData.getType() == 29 || manufacturerData.getType() == 30;
	}

	public boolean isWaterLevelRegulator() {
		return manufacturerData.getType() == 58
				|| manufacturerData.getType() == 59
				|| manufacturerData.getType() == 100
				|| manufacturerData.getType() == 104;
	}

	public boolean isCanLevelIndicator() {
		return manufacturerData.getType() == 99
				|| manufacturerData.getType() == 4095;
	}

	public boolean isSweelerRobotController() {
		return (manufacturerData.getType() == 253) && (ipxData != null && ipxData.getmIpxType() == 2);
	}

	public boolean isA2EVoltageRegulatorController() {
		return (manufacturerData.getType() == 253) && (ipxData != null && ipxData.getmIpxType() == 3);
	}

	public boolean isTwoWirePowerMonitoringController() {
		return (manufacturerData.getType() == 253) && (ipxData != null && ipxData.getmIpxType() == 6);
	}

	/**
	 * Decided from metadata only, so it needs a non-null metadata but not manufacturerData.
	 */
	public boolean isPowerMonitoringController() {
		return metadata.isPoolPower() || metadata.isLRPower();
	}

	/**
	 * Same test as isPolytropicHeatPumpDevice(), which is IPX subtype 7.
	 */
	public boolean isPolytropicController() {
		return (manufacturerData.getType() == 253) && (ipxData != null && ipxData.getmIpxType() == 7);
	}

	/**
	 * Every type here also counts as radio, LoRa child and hybrid, because those checks call this
	 * one.
	 */
	public boolean isNXProduct() {
		return manufacturerData.getType() == 131 || manufacturerData.getType() == 157
				|| manufacturerData.getType() == 127 || manufacturerData.getType() == 129
				|| manufacturerData.getType() == 141 || manufacturerData.getType() == 143
				|| manufacturerData.getType() == 159 || manufacturerData.getType() == 135
				|| manufacturerData.getType() == 163 || manufacturerData.getType() == 165
				|| manufacturerData.getType() == 107 || manufacturerData.getType() == 109
				|| manufacturerData.getType() == 145
				|| manufacturerData.getType() == 4082
				|| manufacturerData.getType() == 111
				|| manufacturerData.getType() == 113
				|| manufacturerData.getType() == 153
				|| manufacturerData.getType() == 115
				|| manufacturerData.getType() == 155
				|| manufacturerData.getType() == 4080
				|| manufacturerData.getType() == 4081
				|| manufacturerData.getType() == 119
				|| manufacturerData.getType() == 121
				|| manufacturerData.getType() == 147
				|| manufacturerData.getType() == 161
				|| manufacturerData.getType() == 158
				|| manufacturerData.getType() == 166;
	}

	/**
	 * Tests exactly the same type set as isNXProduct(), so a change to one list needs the same
	 * change in the other.
	 */
	public boolean isCookieProduct() {
		return manufacturerData.getType() == 131 || manufacturerData.getType() == 157
				|| manufacturerData.getType() == 127 || manufacturerData.getType() == 129
				|| manufacturerData.getType() == 141 || manufacturerData.getType() == 143
				|| manufacturerData.getType() == 159 || manufacturerData.getType() == 135
				|| manufacturerData.getType() == 163 || manufacturerData.getType() == 165
				|| manufacturerData.getType() == 107 || manufacturerData.getType() == 109
				|| manufacturerData.getType() == 145
				|| manufacturerData.getType() == 4082
				|| manufacturerData.getType() == 111
				|| manufacturerData.getType() == 113
				|| manufacturerData.getType() == 153
				|| manufacturerData.getType() == 115
				|| manufacturerData.getType() == 155
				|| manufacturerData.getType() == 4080
				|| manufacturerData.getType() == 4081
				|| manufacturerData.getType() == 119
				|| manufacturerData.getType() == 121
				|| manufacturerData.getType() == 147
				|| manufacturerData.getType() == 161
				|| manufacturerData.getType() == 158
				|| manufacturerData.getType() == 166;
	}
}
