package com.ralnevan.android.sdk;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;

import java.util.Random;

public class Notifier {
    
    /**
     * Defines various types of notification groupings.
     */
    public enum GroupingMode { 
        /** Do not group any notifications together (default). */ 
        NO_GROUPING, 
        /** Group notifications together if their component, action, categories and URL are the same. */ 
        GROUP_BY_INTENT, 
        /** Group all notifications together. */ 
        GROUP_ALL 
    }
    
    private Context context;

    /**
     * Shared by all instances; it supplies the ids for NO_GROUPING.
     */
    private static final Random random = new Random( System.currentTimeMillis() );

    private NotificationManager notificationManager;

    /**
     * Caches the system NotificationManager; the context is kept for preferences and
     * PendingIntents.
     */
    Notifier( Context context ) {
        this.context = context;
        notificationManager = (NotificationManager) context.getSystemService( Context.NOTIFICATION_SERVICE );
    }

    /**
     * Builds the click and clear broadcasts for one pushed message and posts it. notificationId
     * may be null, in which case the saved grouping mode picks the id.
     */
    void showNotification( String messageId, String title, String description, int drawable,
            String ticker, String url, String cpId, boolean showThumbs, String actionComponent,
            String actionLabel, String actionName, String actionCategories, String actionData, 
            Double latitude, Double longitude, Integer notificationId ) {

        // A null url is turned into "" so it is sent as an empty extra and so that null and empty
        // urls produce the same grouping key.
        if( url == null ) {
            url = "";
        }
        // Counts as a predefined action only when actionName is not blank.
        boolean hasPredefinedAction = actionName != null && actionName.trim().length() > 0;
        Intent intent = new Intent( "com.ralnevan.android.sdk.NOTIFICATION_CLICKED" );
        intent.putExtra( "NOTIFICATION_ID", messageId );
        intent.putExtra( "NOTIFICATION_CP_ID", cpId );
        intent.putExtra( "NOTIFICATION_ACTION_COMPONENT", actionComponent );
        // For the "notification" component only the click target is passed on: the predefined
        // action if there is one, otherwise the url. Any other component receives the full content
        // and location.
        if( "notification".equals( actionComponent ) ) {
            if( hasPredefinedAction ) {
                intent.putExtra( "NOTIFICATION_ACTION_NAME", actionName );
                intent.putExtra( "NOTIFICATION_ACTION_CATEGORIES", actionCategories );
                intent.putExtra( "NOTIFICATION_ACTION_DATA", actionData );
            } else {
                intent.putExtra( "NOTIFICATION_URL", url );
            }
        } else {
            intent.putExtra( "NOTIFICATION_TICKER", ticker );
            intent.putExtra( "NOTIFICATION_TITLE", title );
            intent.putExtra( "NOTIFICATION_DETAILS", description );
            intent.putExtra( "NOTIFICATION_URL", url );
            intent.putExtra( "NOTIFICATION_SHOW_THUMBS", showThumbs );
            intent.putExtra( "NOTIFICATION_ACTION_LABEL", actionLabel );
            intent.putExtra( "NOTIFICATION_ACTION_NAME", actionName );
            intent.putExtra( "NOTIFICATION_ACTION_CATEGORIES", actionCategories );
            intent.putExtra( "NOTIFICATION_ACTION_DATA", actionData );
            intent.putExtra( "NOTIFICATION_LOCATION_LATITUDE", latitude );
            intent.putExtra( "NOTIFICATION_LOCATION_LONGITUDE", longitude );
        }

        // The data URI carries the cpId and the current time so that each broadcast Intent differs
        // in its data. Android matches PendingIntents by action, data, categories and request code
        // but not by extras, so without this, getBroadcast with flags 0 could hand back an earlier
        // PendingIntent that still holds the old extras. Two notifications posted within the same
        // millisecond share the data, so the request code is random too.
        Uri data = Uri.parse( "notif://notification.push.example/" + cpId + "/" + System.currentTimeMillis() );
        intent.setData( data );
        intent.setPackage( context.getPackageName() );
        PendingIntent contentIntent = PendingIntent.getBroadcast( context, random.nextInt(), intent, 0 );

        // Notifications that share this key share an id under GROUP_BY_INTENT, so a newer one
        // replaces the older. Null parts concatenate as "null": for example, component
        // "notification", no action and url "" gives "notificationfalsenullnull".
        final String combinedString = actionComponent + Boolean.toString( hasPredefinedAction ) + 
            actionName + actionCategories + url;
        final int notificationHash = combinedString.hashCode();

        // The clear broadcast has a different action, so its PendingIntent never matches the click
        // PendingIntent, even with the same data.
        intent = new Intent( "com.ralnevan.android.sdk.NOTIFICATION_CLEARED" );
        intent.putExtra( "NOTIFICATION_ID", messageId );
        intent.putExtra( "NOTIFICATION_CP_ID", cpId );
        data = Uri.parse( "notif://notification.push.example/" + cpId + "/" + System.currentTimeMillis() );
        intent.setData( data );
        intent.setPackage( context.getPackageName() );
        PendingIntent deleteIntent = PendingIntent.getBroadcast( context, random.nextInt(), intent, 0 );

        postNotification( notificationManager, context, contentIntent, notificationId, ticker,
                title, description, drawable, deleteIntent, messageId, cpId, notificationHash );

    }
    
    /**
     * Splits on ';' and skips blank entries. Non-blank entries are added untrimmed: for example,
     * "a;;b " adds "a" and "b ". A null intent or string does nothing.
     */
    static void addCategories( Intent intent, String delimited ) {
        if( intent != null && delimited != null ) {
            final String[] categories = delimited.split( ";" );
            if( categories != null ) {
                for( String category : categories ) {
                    if( category.trim().length() > 0 ) {
                        intent.addCategory( category );
                    }
                }
            }
        }
    }
    
    static String resolveActivity( Context context, String action, String categories, String data ) {
        String className = null;
        final PackageManager packageManager = context.getPackageManager();
        final Intent intent = new Intent( action );
        addCategories( intent, categories );
        if( data != null && data.trim().length() > 0 ) {
            // The data is percent-encoded into a single path segment so characters like '/' or '?'
            // cannot change the URI structure.
            final Uri uri = Uri.parse( "notif://notification.push.example/" + Uri.encode( data ) );
            intent.setData( uri );
        }
        // Returns the name of the first matching activity, or null. The fallback below runs only
        // when no data was given; it retries with the bare scheme and host URI for activities
        // whose filter requires that data.
        final ResolveInfo info = packageManager.resolveActivity( intent, 0 );
        if( info != null && info.activityInfo != null ) {
            className = info.activityInfo.name;
        } else {
            // try getting at least an implicit action
            if( data == null || data.trim().length() == 0 ) {
                final Uri uri = Uri.parse( "notif://notification.push.example/" );
                intent.setData( uri );
                final ResolveInfo other = packageManager.resolveActivity( intent, 0 );
                if( other != null && other.activityInfo != null ) {
                    className = other.activityInfo.name;
                }
            }
        }
        return className;
    }
    
    /**
     * Removes everything from '<' to the next '>'; entities are left as they are. A null argument
     * throws NullPointerException, so ticker, title and description must be non-null.
     */
    static String stripHtml( String html ) {
        return html.replaceAll( "\\<[^>]*>", "" );
    }

    private void postNotification( NotificationManager notificationManager, Context context,
            PendingIntent contentIntent, Integer requestedId, String ticker, String title,
            String description, int drawable, PendingIntent deleteIntent, String messageId,
            String cpId, int notificationHash ) {

        final SharedPreferences preferences = context.getSharedPreferences(
                "AppPreferences", Context.MODE_PRIVATE );

        final String strMode = preferences.getString(
                "NOTIFICATION_GROUPING_MODE", GroupingMode.NO_GROUPING.toString() );
        // valueOf throws IllegalArgumentException if the stored string is not an exact constant
        // name; setGroupingMode stores the constant name, so values written there parse back.
        final GroupingMode mode = GroupingMode.valueOf( strMode );

        final long[] vibration = Notifier.getVibrationPattern( context );
        final Uri sound = Notifier.getSound( context );
        final Integer ledArgb = Notifier.getLedColor( context );
        final Integer ledOff = Notifier.getLedOffDuration( context );
        final Integer ledOn = Notifier.getLedOnDuration( context );

        Notification notification = new Notification();
        // An empty saved pattern means the device default vibration is used.
        if( vibration.length < 1 ) {
            notification.defaults |= Notification.DEFAULT_VIBRATE;
        } else {
            notification.vibrate = vibration;
        }
        if( sound == null ) {
            notification.defaults |= Notification.DEFAULT_SOUND;
        } else {
            notification.sound = sound;
        }
        // A custom color needs FLAG_SHOW_LIGHTS to take effect. The on/off timing is applied only
        // when both durations are saved; otherwise the light stays on (1 ms on, 0 off).
        if( ledArgb == null ) {
            notification.defaults |= Notification.DEFAULT_LIGHTS;
        } else {
            notification.ledARGB = ledArgb;
            if( ledOff != null && ledOn != null ) {
                notification.ledOffMS = ledOff;
                notification.ledOnMS = ledOn;
            } else {
                notification.ledOnMS = 1;
            }
            notification.flags |= Notification.FLAG_SHOW_LIGHTS;
        }
        // A requested id always wins over the grouping mode. Otherwise NO_GROUPING uses a random
        // id so each notification gets its own slot, GROUP_BY_INTENT reuses the key hash, and
        // GROUP_ALL uses the fixed id -2, so each new notification replaces the previous one.
        int notificationId = -1;
        if( requestedId != null ) {
            notificationId = requestedId;
        } else {
            switch( mode ) {
            case NO_GROUPING: {
                notificationId = random.nextInt();
            }
            break;
            case GROUP_BY_INTENT: {
                notificationId = notificationHash;
            }
            break;
            case GROUP_ALL: {
                notificationId = -2;
            }
            break;
            }
        }
        notification.icon = drawable;
        notification.tickerText = Notifier.stripHtml( ticker );
        notification.when = System.currentTimeMillis();
        notification.extras.putCharSequence( Notification.EXTRA_TITLE, Notifier.stripHtml( title ) );
        notification.extras.putCharSequence( Notification.EXTRA_TEXT, Notifier.stripHtml( description ) );
        notification.contentIntent = contentIntent;
        notification.deleteIntent = deleteIntent;
        // The notification is dismissed when the user taps it.
        notification.flags |= Notification.FLAG_AUTO_CANCEL;

        // Posting with an id already on screen replaces that notification.
        notificationManager.notify( notificationId, notification );
        // Records a "display" event for this message after it has been posted.
        PersistentLocationManager.recordAction( context, messageId, cpId,
                "display", System.currentTimeMillis() );

    }
    
    /**
     * Gets the current vibration pattern used for notifications. An empty
     * pattern means the device default vibration is used.
     * 
     * @return A (possibly empty) long array containing the vibration pattern
     *         (even indices are off times, odd are on, in milliseconds).
     * 
     * @see #setVibrationPattern(Context, long[])
     * @see #removeVibrationPattern(Context)
     */
    public static long[] getVibrationPattern( Context context ) {
        final SharedPreferences preferences = context.getSharedPreferences(
                "AppPreferences", Context.MODE_PRIVATE );
        // With no saved count the length is 0, which yields an empty array.
        final int length = preferences.getInt( "NOTIFICATION_VIBRATION_COUNT", 0 );
        final long[] vibrationPattern = new long[length];
        for( int i = 0; i < length; i ++ ) {
            vibrationPattern[i] = preferences.getLong( "NOTIFICATION_VIBRATION_PATTERN" + i, 0 );
        }
        return vibrationPattern;
    }

    /**
     * Sets the current vibration pattern used for notifications. An empty
     * pattern is ignored.
     * 
     * @param pattern A long array containing the vibration pattern (even
     *        indices are off times, odd are on, in milliseconds).
     * 
     * @see #getVibrationPattern(Context)
     * @see #removeVibrationPattern(Context)
     */
    public static void setVibrationPattern( Context context, long[] pattern ) {
        // An empty pattern leaves any saved pattern unchanged. A shorter pattern can leave
        // higher-index keys behind, but they are never read because the count limits the loop.
        if( pattern.length > 0 ) {
            final SharedPreferences preferences = context.getSharedPreferences(
                    "AppPreferences", Context.MODE_PRIVATE );
            final SharedPreferences.Editor editor = preferences.edit();
            editor.putInt( "NOTIFICATION_VIBRATION_COUNT", pattern.length );
            for( int i = 0; i < pattern.length; i ++ ) {
                editor.putLong( "NOTIFICATION_VIBRATION_PATTERN" + i, pattern[i] );
            }
            editor.commit();
        }
    }

    /**
     * Removes the saved vibration pattern, effectively reverting to the device
     * default.
     * 
     * @see #setVibrationPattern(Context, long[])
     */
    public static void removeVibrationPattern( Context context ) {
        final SharedPreferences preferences = context.getSharedPreferences(
                "AppPreferences", Context.MODE_PRIVATE );
        final SharedPreferences.Editor editor = preferences.edit();
        // Once the count is removed, getVibrationPattern returns an empty array.
        editor.remove( "NOTIFICATION_VIBRATION_COUNT" );
        editor.remove( "NOTIFICATION_VIBRATION_PATTERN" );
        editor.commit();
    }

    /**
     * Gets the current sound used for notifications. The default is null,
     * in which case the device default sound is used.
     * 
     * @return A (possibly null) URI representing a sound to play on
     *         notifications.
     * 
     * @see #setSound(Context, Uri)
     * @see #removeSound(Context)
     */
    public static Uri getSound( Context context ) {
        Uri uri = null;
        final SharedPreferences preferences = context.getSharedPreferences(
                "AppPreferences", Context.MODE_PRIVATE );
        final String value = preferences.getString( "NOTIFICATION_SOUND", null );
        if( value != null ) {
            uri = Uri.parse( value );
        }
        return uri;
    }

    /**
     * Sets the current sound used for notifications. A null URI is ignored.
     * 
     * @param uri A URI representing a sound to play on notifications.
     * 
     * @see #getSound(Context)
     * @see #removeSound(Context)
     */
    public static void setSound( Context context, Uri uri ) {
        // A null URI leaves the saved sound unchanged; use removeSound to clear it.
        if( uri != null ) {
            final SharedPreferences preferences = context.getSharedPreferences(
                    "AppPreferences", Context.MODE_PRIVATE );
            final SharedPreferences.Editor editor = preferences.edit();
            editor.putString( "NOTIFICATION_SOUND", uri.toString() );
            editor.commit();
        }
    }

    /**
     * Removes the saved sound, effectively reverting to the device default.
     * 
     * @see #getSound(Context)
     * @see #setSound(Context, Uri)
     */
    public static void removeSound( Context context ) {
        final SharedPreferences preferences = context.getSharedPreferences(
                "AppPreferences", Context.MODE_PRIVATE );
        final SharedPreferences.Editor editor = preferences.edit();
        editor.remove( "NOTIFICATION_SOUND" );
        editor.commit();
    }

    /**
     * Gets the current LED color (ARGB) used for notifications. If none is
     * saved, the device default lights are used.
     * 
     * @return An integer representing the current light color, or null if
     *         none has been set.
     * 
     * @see #setLedColor(Context, int)
     * @see #removeLedColor(Context)
     * @see #setLedPattern(Context, int, int)
     * @see #removeLedPattern(Context)
     */
    public static Integer getLedColor( Context context ) {
        Integer rgb = null;
        final SharedPreferences preferences = context.getSharedPreferences(
                "AppPreferences", Context.MODE_PRIVATE );
        // contains() tells an unset color apart from a saved 0, which is a valid ARGB value.
        if( preferences.contains( "NOTIFICATION_LED_COLOR" ) ) {
            rgb = preferences.getInt( "NOTIFICATION_LED_COLOR", 0 );
        }
        return rgb;
    }

    /**
     * Sets the current LED color (ARGB) used for notifications.
     * 
     * @param rgb An integer representing the light color.
     * 
     * @see #getLedColor(Context)
     * @see #removeLedColor(Context)
     * @see #setLedPattern(Context, int, int)
     * @see #removeLedPattern(Context)
     */
    public static void setLedColor( Context context, int rgb ) {
        final SharedPreferences preferences = context.getSharedPreferences(
                "AppPreferences", Context.MODE_PRIVATE );
        final SharedPreferences.Editor editor = preferences.edit();
        editor.putInt( "NOTIFICATION_LED_COLOR", rgb );
        editor.commit();
    }

    /**
     * Removes the saved LED color, effectively reverting to the device default.
     * 
     * @see #getLedColor(Context)
     * @see #setLedColor(Context, int)
     * @see #setLedPattern(Context, int, int)
     * @see #removeLedPattern(Context)
     */
    public static void removeLedColor( Context context ) {
        final SharedPreferences preferences = context.getSharedPreferences(
                "AppPreferences", Context.MODE_PRIVATE );
        final SharedPreferences.Editor editor = preferences.edit();
        editor.remove( "NOTIFICATION_LED_COLOR" );
        editor.commit();
    }

    /**
     * Gets the LED off duration used for notifications, in milliseconds. Only
     * used in conjunction with a color and an on duration. If this value is
     * null then no custom pattern has been set.
     * 
     * @return An integer representing the time in milliseconds the light is
     *         turned off during flashing mode.
     * 
     * @see #getLedOnDuration(Context)
     * @see #setLedPattern(Context, int, int)
     * @see #removeLedPattern(Context)
     */
    public static Integer getLedOffDuration( Context context ) {
        Integer millis = null;
        final SharedPreferences preferences = context.getSharedPreferences(
                "AppPreferences", Context.MODE_PRIVATE );
        // Returns null when unset, which stops postNotification from applying LED timing.
        if( preferences.contains( "NOTIFICATION_LED_OFF_DURATION" ) ) {
            millis = preferences.getInt( "NOTIFICATION_LED_OFF_DURATION", 0 );
        }
        return millis;
    }

    /**
     * Gets the LED on duration used for notifications, in milliseconds. Only
     * used in conjunction with a color and an off duration. If this value is
     * null then no custom pattern has been set.
     * 
     * @return An integer representing the time in milliseconds the light is
     *         turned on during flashing mode.
     * 
     * @see #getLedOffDuration(Context)
     * @see #setLedPattern(Context, int, int)
     * @see #removeLedPattern(Context)
     */
    public static Integer getLedOnDuration( Context context ) {
        Integer millis = null;
        final SharedPreferences preferences = context.getSharedPreferences(
                "AppPreferences", Context.MODE_PRIVATE );
        if( preferences.contains( "NOTIFICATION_LED_ON_DURATION" ) ) {
            millis = preferences.getInt( "NOTIFICATION_LED_ON_DURATION", 0 );
        }
        return millis;
    }

    /**
     * Sets the LED pattern used for notifications. Only used in conjunction
     * with a color (see setLedColor). Negative values are ignored.
     * 
     * @param off An integer representing the time in milliseconds the light is
     *        turned off during flashing mode.
     * @param on An integer representing the time in milliseconds the light is
     *        turned on during flashing mode.
     * 
     * @see #getLedOffDuration(Context)
     * @see #getLedOnDuration(Context)
     * @see #removeLedPattern(Context)
     */
    public static void setLedPattern( Context context, int off, int on ) {
        // The pattern is saved only when both values are non-negative. Both keys are written
        // together, so they are either both set or both absent.
        if( off >= 0 && on >= 0 ) {
            final SharedPreferences preferences = context.getSharedPreferences(
                    "AppPreferences", Context.MODE_PRIVATE );
            final SharedPreferences.Editor editor = preferences.edit();
            editor.putInt( "NOTIFICATION_LED_OFF_DURATION", off );
            editor.putInt( "NOTIFICATION_LED_ON_DURATION", on );
            editor.commit();
        }
    }

    /**
     * Removes the saved LED duration values, effectively reverting to the device
     * default.
     * 
     * @see #getLedOffDuration(Context)
     * @see #getLedOnDuration(Context)
     * @see #setLedPattern(Context, int, int)
     */
    public static void removeLedPattern( Context context ) {
        final SharedPreferences preferences = context.getSharedPreferences(
                "AppPreferences", Context.MODE_PRIVATE );
        final SharedPreferences.Editor editor = preferences.edit();
        editor.remove( "NOTIFICATION_LED_OFF_DURATION" );
        editor.remove( "NOTIFICATION_LED_ON_DURATION" );
        editor.commit();
    }

    /**
     * Gets the saved grouping mode. When none is saved, notifications are
     * shown with NO_GROUPING.
     * 
     * @return The grouping mode, or null if none has been saved.
     * 
     * @see #setGroupingMode(Context, GroupingMode)
     */
    public static GroupingMode getGroupingMode( Context context ) {
        GroupingMode mode = null;
        final SharedPreferences preferences = context.getSharedPreferences(
                "AppPreferences", Context.MODE_PRIVATE );
        // Returns null when nothing is saved, while postNotification treats that case as
        // NO_GROUPING.
        if( preferences.contains( "NOTIFICATION_GROUPING_MODE" ) ) {
            final String value = preferences.getString(
                    "NOTIFICATION_GROUPING_MODE", GroupingMode.NO_GROUPING.toString() );
            mode = GroupingMode.valueOf( value );
        }
        return mode;
    }

    /**
     * Sets the grouping mode used for notifications.
     * 
     * @param mode The grouping mode to use.
     * 
     * @see #getGroupingMode(Context)
     */
    public static void setGroupingMode( Context context, GroupingMode mode ) {
        final SharedPreferences preferences = context.getSharedPreferences(
                "AppPreferences", Context.MODE_PRIVATE );
        final SharedPreferences.Editor editor = preferences.edit();
        // The constant name is stored, which is what valueOf expects. A null mode throws
        // NullPointerException.
        editor.putString( "NOTIFICATION_GROUPING_MODE", mode.toString() );
        editor.commit();
    }

}
