package valrarix.skymanager;

import java.util.Calendar;

/**
 * Picks the time-of-day phase (0 night, 1 sunrise, 2 day, 3 sunset) for a minute of the local day
 * from today's sunrise and sunset.
 * <p>
 * Around sunrise and sunset there are four transition windows of w minutes each, where the main
 * phase blends toward the next one (amount rising from 0 at a window's start toward 1 at its end):
 * [sunrise - w, sunrise) night to sunrise, [sunrise, sunrise + w) sunrise to day,
 * [sunset - w, sunset) day to sunset and [sunset, sunset + w) sunset to night. Elsewhere the phase
 * is day between sunrise and sunset and night otherwise, with no blend. w is 60 minutes, cut to half
 * the day or half the night when either is shorter, so windows never overlap.
 */
public class TimeOfDay
{
	private static final float DAY_MINUTES = 1440f;
	private static final float WINDOW_MINUTES = 60f;
	
	/** Minute of the local day the sun rises, in [0, 1440). 06:00 until a table is calculated. */
	private float sunrise = 360f;
	/** Minutes from sunrise to sunset: 0 for polar night, 1440 for polar day. */
	private float dayLength = 720f;
	
	private int mainIndex = 0;
	private int blendIndex = 0;
	private float blendAmount = 0f;
	
	
	/**
	 * Works out today's sunrise and sunset in local time (time zone and daylight saving from the
	 * default Calendar) with the NOAA sunrise equation. Latitude is north-positive and longitude
	 * east-positive, in degrees. When the sun stays down or up all day, the hour angle is clamped,
	 * giving a day length of 0 or 1440 minutes.
	 */
	public void calculateTimeTable(float latitude, float longitude)
	{
		Calendar now = Calendar.getInstance();
		// g is the fractional year in radians, 0 on 1 January.
		double g = 2.0 * Math.PI / 365.0 * (now.get(Calendar.DAY_OF_YEAR) - 1);
		// Equation of time in minutes and solar declination in radians.
		double eqTime = 229.18 * (0.000075 + 0.001868 * Math.cos(g) - 0.032077 * Math.sin(g)
				- 0.014615 * Math.cos(2 * g) - 0.040849 * Math.sin(2 * g));
		double decl = 0.006918 - 0.399912 * Math.cos(g) + 0.070257 * Math.sin(g)
				- 0.006758 * Math.cos(2 * g) + 0.000907 * Math.sin(2 * g)
				- 0.002697 * Math.cos(3 * g) + 0.00148 * Math.sin(3 * g);
		
		// Hour angle of the sun's upper limb at the horizon, with refraction (zenith 90.833).
		double lat = Math.toRadians(latitude);
		// Outside [-1, 1] the sun never crosses the horizon that day. Clamping gives ha 180 (up
		// all day) or 0 (down all day).
		double cosHa = Math.cos(Math.toRadians(90.833)) / (Math.cos(lat) * Math.cos(decl)) - Math.tan(lat) * Math.tan(decl);
		double ha = Math.toDegrees(Math.acos(Math.max(-1.0, Math.min(1.0, cosHa))));
		
		int zoneMinutes = (now.get(Calendar.ZONE_OFFSET) + now.get(Calendar.DST_OFFSET)) / 60000;
		// Solar noon is 720 - 4 * longitude - eqTime minutes, and sunrise is ha degrees earlier at
		// 4 minutes a degree. Longitude 0, ha 90, eqTime 0 and UTC give 360.
		double rise = 720.0 - 4.0 * (longitude + ha) - eqTime + zoneMinutes;
		
		// Java's % keeps the sign, so a negative value is wrapped by adding a day: -30 becomes
		// 1410.
		sunrise = (float) (((rise % DAY_MINUTES) + DAY_MINUTES) % DAY_MINUTES);
		// 2 * ha degrees at 4 minutes each.
		dayLength = (float) (8.0 * ha);
	}
	
	
	/**
	 * Sets the phase for a minute of the local day (0 to 1439). With blend false the amount is 0
	 * and the blend index is the main index.
	 */
	public void update(int minuteOfDay, boolean blend)
	{
		// A 100-minute day gives w 50. Polar day or night gives w 0, and every t then lands in a
		// branch with no window, so the division below never sees zero.
		float w = Math.min(WINDOW_MINUTES, Math.min(dayLength, DAY_MINUTES - dayLength) / 2f);
		// Minutes since sunrise, wrapped into [0, 1440).
		float t = ((minuteOfDay - sunrise) % DAY_MINUTES + DAY_MINUTES) % DAY_MINUTES;
		
		float windowStart;
		if (t < w)
		{
			mainIndex = 1;
			windowStart = 0f;
		}
		else if (t < dayLength - w)
		{
			mainIndex = 2;
			// -1 marks "no window", so there is no blend.
			windowStart = -1f;
		}
		else if (t < dayLength)
		{
			mainIndex = 2;
			windowStart = dayLength - w;
		}
		else if (t < dayLength + w)
		{
			mainIndex = 3;
			windowStart = dayLength;
		}
		else if (t < DAY_MINUTES - w)
		{
			mainIndex = 0;
			windowStart = -1f;
		}
		else
		{
			mainIndex = 0;
			windowStart = DAY_MINUTES - w;
		}
		
		if (blend && windowStart >= 0f)
		{
			// The next phase in the cycle; sunset (3) wraps to night (0).
			blendIndex = (mainIndex + 1) % 4;
			// With w 60, t 30 in a window that starts at 0 gives 0.5.
			blendAmount = (t - windowStart) / w;
		}
		else
		{
			blendIndex = mainIndex;
			blendAmount = 0f;
		}
	}
	
	public int getMainIndex()
	{
		return mainIndex;
	}
	
	public int getBlendIndex()
	{
		return blendIndex;
	}
	
	public float getBlendAmount()
	{
		return blendAmount;
	}
}
