package com.ralsaria.pflotsh.library_a;

/** An air-quality station's values: PM10, PM2.5, ozone and NO2 (µg/m³), as text. */
public class AirPollutionMeasurement extends Measurement {
}
