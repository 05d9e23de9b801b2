/*
 * Holds one battery voltage reading with its timestamp, and converts the voltage to a 0 to 100
 * percentage through a piecewise-linear table.
 */
package bluetooth;

public class VoltageSample {
    private float voltage;

    VoltageSample(float voltage, long timestamp) {
        this.voltage = voltage;
        this.timestamp = timestamp;
    }

    private static Integer voltageToPercent(float voltage) {
        // Truncates volts to whole millivolts, so 2.9499 V becomes 2949; each band below compares
        // against millivolt thresholds.
        int v = (int) (voltage * 1000);

        if (v >= 3000) {
            return 100;
        } else if (v >= 2900) {
            // Each band interpolates linearly with integer division. For example, 2950 mV gives 42
            // + 58 * 50 / 100 = 71 percent.
            return 42 + (100 - 42) * (v - 2900) / (3000 - 2900);
        } else if (v >= 2740) {
            return 18 + (42 - 18) * (v - 2740) / (2900 - 2740);
        } else if (v >= 2440) {
            return 6 + (18 - 6) * (v - 2440) / (2740 - 2440);
        } else if (v >= 2100) {
            return 0 + (6 - 0) * (v - 2100) / (2440 - 2100);
        } else {
            return 0;
        }
    }

    public int getPercent() {
        return voltageToPercent(voltage);
    }

    private long timestamp;
}
