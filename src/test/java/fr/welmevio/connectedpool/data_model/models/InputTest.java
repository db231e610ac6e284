/*
 * Checks how Input turns raw readings into shown values and back: JSON decoding with thresholds,
 * piecewise "javascript:" expressions and their inverses, the Integer.MAX_VALUE marker for missing
 * values, the factor read from an expression, and a Parcel round trip with nested sensors and
 * per-output settings.
 */
package fr.welmevio.connectedpool.data_model.models;

import static org.junit.Assert.assertEquals;

import android.app.Application;
import android.os.Parcel;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** Input: what the platform and the devices send, turned into the values the screens show. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class InputTest {

    /**
     * The forward expression divides the raw value by 1000 and applies the branch for the range it
     * falls in; MOISTURE_INVERSE holds the matching inverse for each range of the converted value.
     */
    private static final String MOISTURE = "javascript:var v=x/1000;if(v<=1.1){10*v-1}else if(v>1.1&&v<=1.3){25*v-17.5}else if(v>1.3&&v<=1.82){48.08*v-47.5}else if(v>1.82&&v<=2.2){26.32*v-7.89}else if(v>2.2){62.5*v-87.5}";
    private static final String MOISTURE_INVERSE = "javascript:if(x<=10){((x+1)*1000)/10}else if(x>10&&x<=15){((x+17.5)*1000)/25}else if(x>15&&x<=40.0056){((x+47.5)*1000)/48.08}else if(x>40.0056&&x<=50.014){((x+7.89)*1000)/26.32}else if(x>50.014){((x+87.5)*1000)/62.5}";

    @Test
    public void moduleInputGivesTheValueAndUnitShown() throws Exception {
        Input input = new Input();
        // Type 1 and unit 1 must decode to a PT100 thermometer in °C. Raw 2534 through x/100 gives
        // 25.34, and x*100 takes it back to 2534. The null lowThreshold reads as
        // Integer.MAX_VALUE, the marker for an unset value.
        input.jsonIJCDecode(new JSONObject("{\"index\":1,\"id\":\"i1\",\"type\":1,\"unit\":1,\"interval\":15,"
                + "\"expression\":\"x/100\",\"expressionInverse\":\"x*100\",\"lowThreshold\":null,\"highThreshold\":30,"
                + "\"currentRawValue\":2534}"));

        assertEquals(Input.SensorType.thermometer_PT100, input.getType());
        assertEquals("°C", input.getUnitType().toString());
        assertEquals(25.34, input.getCalculatedCurrentValue(), 1e-9);
        assertEquals(Integer.MAX_VALUE, input.getLowThreshold(), 0);
        assertEquals(30.0, input.getHighThreshold(), 0);
        assertEquals(2534, input.calculateRawValue(25.34));
    }

    @Test
    public void lastMeasureGivenAsABareValueTakesTheMeasureDate() throws Exception {
        Input input = new Input();
        // The measure arrives as a bare number rather than an object, so its timestamp is taken
        // from the separate lastMeasureDate field.
        input.jsonIJCDecode(new JSONObject("{\"id\":\"i-ph\",\"lastComputedMeasure\":7.2,\"lastMeasureDate\":\"2026-12-01T08:00:00.000Z\"}"));

        assertEquals(7.2, input.getLastComputedMeasure().getValue(), 1e-6);
        assertEquals("2026-12-01T08:00:00.000Z", input.getLastComputedMeasure().getTimestamp());
    }

    @Test
    public void piecewiseExpressionAndItsInverseUndoEachOther() {
        Input input = new Input();
        input.setFunction(MOISTURE);
        input.setReverseFunction(MOISTURE_INVERSE);

        // Raw 1200 gives v = 1.2, in the 1.1 to 1.3 branch: 25 × 1.2 − 17.5 = 12.5. Raw 2000 gives
        // v = 2.0, in the 1.82 to 2.2 branch: 26.32 × 2 − 7.89 = 44.75. Going back, 12.5 falls in
        // the 10 to 15 branch: (12.5 + 17.5) × 1000 / 25 = 1200.
        assertEquals(12.5, input.getCalculatedValue(1200), 1e-9);
        assertEquals(44.75, input.getCalculatedValue(2000), 1e-9);
        assertEquals(1200, input.calculateRawValue(12.5));
    }

    @Test
    public void noMeasureStaysNoMeasure() {
        Input input = new Input();
        input.setFunction("x/100");
        input.setReverseFunction("x*100");

        // With no raw value set, the marker itself comes out instead of being divided by 100, and
        // converting the marker back leaves it unchanged.
        assertEquals(Integer.MAX_VALUE, input.getCalculatedCurrentValue(), 0);
        assertEquals(Integer.MAX_VALUE, input.calculateRawValue(Integer.MAX_VALUE));
    }

    @Test
    public void factorIsTheDivisorOfTheExpression() {
        Input input = new Input();
        input.setFunction("x/10.0");
        assertEquals(10.0, input.parseFactorFromFunction(), 0);
        // A multiplier is read as its reciprocal, so x*4 gives 0.25.
        input.setFunction("x*4");
        assertEquals(0.25, input.parseFactorFromFunction(), 0);
    }

    @Test
    public void inputCrossesAParcelWithItsSensorsAndSettings() {
        Input input = new Input();
        input.setType(Input.SensorType.flowmeter);
        input.setCurrentRawValue(42);
        input.getInputOutputsSettings(2).outputNominalRawValue = 300;
        Input sensor = new Input();
        sensor.setType(Input.SensorType.soilSensor);
        sensor.setChannel(3);
        input.getSensors().add(sensor);

        Parcel parcel = Parcel.obtain();
        input.writeToParcel(parcel, 0);
        // Writing leaves the parcel's position at its end, so it is rewound before CREATOR reads
        // from the start.
        parcel.setDataPosition(0);
        Input copy = Input.CREATOR.createFromParcel(parcel);
        parcel.recycle();

        assertEquals(Input.SensorType.flowmeter, copy.getType());
        assertEquals(42, copy.getCurrentRawValue());
        assertEquals(300, copy.getNominalRawValueForOutput(2));
        assertEquals(Input.SensorType.soilSensor, copy.getSensors().get(0).getType());
        assertEquals(3, copy.getSensors().get(0).getChannel());
    }
}
