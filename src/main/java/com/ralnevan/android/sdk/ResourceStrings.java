package com.ralnevan.android.sdk;

import android.content.Context;
import android.content.res.Resources;

import java.lang.reflect.Field;

/**
 * Utility class to load string resources used by the library.
 *
 */
class ResourceStrings {

  /** Class object representing the package's R$string class. */
  private static Class resourceClass;

  /**
   * Gets the specified string resource from the current context's package.
   * @param context the context to use
   * @param key the key to find
   * @param defaultValue a value to return if the resource string cannot be found
   * @return the string
   * @see Resources#getString(int)
   */
  public static String getStringResource(Context context, String key, String defaultValue) {
    // reflection impl
    try {
      // resolves the <package name>.R.string class
      if (resourceClass == null) {
    	  // The class is cached after the first success, using the package of the first context
    	  // given. Later calls reuse it whatever their context. A failed lookup leaves it null, so
    	  // the next call tries again.
    	  resourceClass = Class.forName(context.getPackageName() + ".R$string");
      }
      
      // key must name a public static field of R.string; getInt(null) reads it because the field
      // is static.
      Field stringField = resourceClass.getField(key);  
      int stringId = stringField.getInt(null);
      String stringValue = context.getResources().getString(stringId);

      return stringValue;
    } catch (ClassNotFoundException e) {
    } catch (SecurityException e) {
	} catch (NoSuchFieldException e) {
	} catch (Resources.NotFoundException e) {
	} catch (IllegalArgumentException e) {
	} catch (IllegalAccessException e) {
	}

    // Reached after any of the caught failures, none of which is reported.
    return defaultValue;
  }
}
