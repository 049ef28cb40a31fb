/*
 * Static helpers that read CDMA identifiers from a CellLocation, plus a check that the device runs
 * API level Eclair or later. The static initializer resolves the CDMA cell-location class when
 * this class loads. If that class is missing, the initializer throws a RuntimeException. Each
 * getter returns null unless the location is a CdmaCellLocation.
 */
package com.ralnevan.android.sdk;

import android.os.Build;
import android.telephony.CellLocation;
import android.telephony.cdma.CdmaCellLocation;

/**
 * Utility class for retrieving cell location info from a <code>CellLocation</code> object.
 *
 *
 * @see android.telephony.TelephonyManager#getCellLocation()
 */
class CellLocationUtils {

  // Static block to check if a class is available and load it
    static {
    	try {
			Class.forName("android.telephony.cdma.CdmaCellLocation");
		} catch (ClassNotFoundException e) {
			throw new RuntimeException(e);
		}
    }

  public static boolean isSdkVersionSupported() {
    int apiVersion = Integer.parseInt(Build.VERSION.SDK);

    // For example, API level 4 falls below Eclair and yields false.
    if (apiVersion < Build.VERSION_CODES.ECLAIR) {
      return false;
    }

    return true;
  }
  
  public static Integer getCdmaSystemId(CellLocation location) {
    Integer value = null;

    // A null location fails instanceof, so it also yields null.
    if (location instanceof CdmaCellLocation) {      
        value = ((CdmaCellLocation) location).getSystemId();
    }

    return value; 
  }
  
  public static Integer getCdmaNetworkId(CellLocation location) {
    Integer value = null;

    if (location instanceof CdmaCellLocation) {      
        value = ((CdmaCellLocation) location).getNetworkId();
    }

    return value;
  }
  
  public static Integer getCdmaBaseStationId(CellLocation location) {
    Integer value = null;

    if (location instanceof CdmaCellLocation) {      
        value = ((CdmaCellLocation) location).getBaseStationId();
    }

    return value; 
  }
}
