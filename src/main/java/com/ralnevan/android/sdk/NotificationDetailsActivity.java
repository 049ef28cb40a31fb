/*
 * Shows one notification full screen from the extras of its starting intent. onCreate reads
 * look-and-feel values from the AppPreferences store and builds a landscape or portrait view tree
 * in code; populateLayout then fills that tree and wires the settings, thumb, info and share
 * controls. Both layout builders give matching views the same ids, so populateLayout finds them
 * the same way in either orientation. Both also set the webView and colorHex fields, which
 * DetailsWebViewClient reads when the details page finishes loading. Every control records its
 * click through PersistentLocationManager before acting, and launches that may find no handler go
 * through startActivityOrShowDialog, which falls back to the dialog built in onCreateDialog. The
 * static setters write the same preference keys that onCreate reads, so they affect the next
 * screen built.
 */
package com.ralnevan.android.sdk;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageItemInfo;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.view.Display;
import android.view.Gravity;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.lang.reflect.Method;

/**
 * This Activity shows detailed information for a notification.
 */
public final class NotificationDetailsActivity extends NotificationActivity {

    // Constants used for the shared preferences
    private static final String APP_PREFERENCES = "AppPreferences";
    /**
     * Keys into the AppPreferences file. onCreate reads each one with a default, and the static
     * setters at the end of the class write the same keys, so a key changed here changes both
     * sides together. VIEW is written by setCustomView.
     */
    private static final String BACKGROUND_DRAWABLE = "BACKGROUND_DRAWABLE";
    private static final String BUTTON_DRAWABLE = "BUTTON_DRAWABLE";
    private static final String MESSAGE_SUBJECT_COLOR = "MESSAGE_SUBJECT_COLOR";
    private static final String MESSAGE_BODY_DRAWABLE = "MESSAGE_BODY_DRAWABLE";
    private static final String MESSAGE_BODY_TEXT_COLOR = "MESSAGE_BODY_TEXT_COLOR";
    private static final String THUMBS_TEXT_COLOR = "THUMBS_TEXT_COLOR";
    private static final String SETTINGS_BUTTON_TEXT_COLOR = "SETTINGS_BUTTON_TEXT_COLOR";
    private static final String BUTTON_TEXT_COLOR = "BUTTON_TEXT_COLOR";
    private static final String VIEW = "VIEW";

    // Default icon resource for the details screen
    private static final int DEFAULT_DETAILS_ICON = android.R.drawable.sym_def_app_icon;

    // View ids of the generated layouts
    private static final int TEXTVIEW_SETTINGS_BUTTON_LABEL = 1921050;
    /**
     * Both layout builders stamp these ids onto the matching views, and populateLayout and the
     * thumb handlers look them up with findViewById. Each id must therefore stay distinct and keep
     * the same role in both orientations.
     */
    private static final int TEXTVIEW_NOTIFICATION_TITLE = 1921051;
    private static final int WEBVIEW_NOTIFICATION_DETAILS = 1921052;
    private static final int IMAGEVIEW_NOTIFICATION_ICON = 1921053;
    private static final int ID_THUMBS_CONTAINER = 1921054;
    private static final int IMAGEVIEW_THUMBS_UP_ICON = 1921055;
    private static final int TEXTVIEW_THUMBS_UP_LABEL = 1921056;
    private static final int IMAGEVIEW_THUMBS_DOWN_ICON = 1921057;
    private static final int TEXTVIEW_THUMBS_DOWN_LABEL = 1921058;
    private static final int BUTTON_INFO = 1921059;
    private static final int BUTTON_SHARE = 1921060;

    /**
     * Set once in onCreate from the intent. Every click handler reads both ids and passes them to
     * PersistentLocationManager.recordAction.
     */
    private String notificationId;          // The notification id
    private String notificationCpId;        // The notification cpid
    /**
     * Body text color as hex digits without the leading alpha byte. It is set by whichever layout
     * builder ran and read by DetailsWebViewClient.onPageFinished.
     */
    private String colorHex;
    /**
     * The WebView created by the most recent layout build. onPageFinished injects its color script
     * into this field rather than into the view it is handed.
     */
    private WebView webView;
    /**
     * Always this activity. It is kept as a field so the anonymous listeners and the dialog
     * builder can reach it.
     */
    private Context context;


    /**
     * Builds the details view from the notification extras of the starting intent.
     *
     * @param savedInstanceState Saved instance state.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {

        // Let our parent do its thing
        super.onCreate(savedInstanceState);
        
        // Initialize our context
        context = this;

        // Access the shared preferences.  Use default values if not set
        SharedPreferences prefs = context.getSharedPreferences(APP_PREFERENCES,Context.MODE_PRIVATE);
        // Each look falls back to a platform value when unset: a white background, the stock edit
        // box behind the body, primary light text for the subject, body and thumb labels, and blue
        // for the settings link.
        Resources res = context.getResources();
        int background_drawable = prefs.getInt(BACKGROUND_DRAWABLE, android.R.color.white);
        // Zero means no custom button background, because the layout builders only call
        // setBackgroundResource when this value is nonzero.
        int button_drawable = prefs.getInt(BUTTON_DRAWABLE, 0);
        int message_subject_color = prefs.getInt(MESSAGE_SUBJECT_COLOR,res.getColor(android.R.color.primary_text_light));
        int message_body_drawable = prefs.getInt(MESSAGE_BODY_DRAWABLE,android.R.drawable.editbox_background);
        int message_body_text_color = prefs.getInt(MESSAGE_BODY_TEXT_COLOR,res.getColor(android.R.color.primary_text_light));
        int thumbs_text_color = prefs.getInt(THUMBS_TEXT_COLOR,res.getColor(android.R.color.primary_text_light));
        int settings_button_text_color = prefs.getInt(SETTINGS_BUTTON_TEXT_COLOR,Color.BLUE);
        // Left null unless the key exists, because every int is a valid color and no default value
        // could mean unset. A null keeps the platform's own button text color.
        Integer button_text_color = null;
        if (prefs.contains(BUTTON_TEXT_COLOR)) button_text_color = prefs.getInt(BUTTON_TEXT_COLOR,0);

        // Get the extras
        Intent intent = getIntent();
        // Any extra may be absent, and getStringExtra then gives null. The action fields are
        // checked for null before they are used below.
        notificationId = intent.getStringExtra("NOTIFICATION_ID");
        notificationCpId = intent.getStringExtra("NOTIFICATION_CP_ID");
        String notificationTitle = intent.getStringExtra("NOTIFICATION_TITLE");
        String notificationDetails = intent.getStringExtra("NOTIFICATION_DETAILS");
        String notificationUrl = intent.getStringExtra("NOTIFICATION_URL");
        boolean notificationShowThumbs = intent.getBooleanExtra("NOTIFICATION_SHOW_THUMBS", false);
        String notificationActionLabel = intent.getStringExtra("NOTIFICATION_ACTION_LABEL");
        String notificationActionName = intent.getStringExtra("NOTIFICATION_ACTION_NAME");
        String notificationActionCategories = intent.getStringExtra("NOTIFICATION_ACTION_CATEGORIES");
        String notificationActionData = intent.getStringExtra("NOTIFICATION_ACTION_DATA");
        Double notificationLocationLongitude = intent.getDoubleExtra("NOTIFICATION_LOCATION_LONGITUDE", -1000.0);
        Double notificationLocationLatitude = intent.getDoubleExtra("NOTIFICATION_LOCATION_LATITUDE", -1000.0);
        
        // A named action takes the place of the url
        boolean actionExists = notificationActionName != null && notificationActionName.trim().length() > 0;
        // A nonblank action name wins over the url; a name of only spaces counts as absent because
        // of the trim. Blanking the url here means the settings screen receives an empty url,
        // while populateLayout already branches on actionExists for the info button.
        if (actionExists) notificationUrl = "";

        // Create the content view
        int icon = getNotificationIcon(context);
        View view_layout;
        Display display = getWindowManager().getDefaultDisplay();
        // A display wider than tall gets the side-by-side landscape tree, and a square or taller
        // display gets the portrait tree. Example: 800 by 480 is landscape, and 480 by 480 is
        // portrait.
        if (display.getWidth() > display.getHeight()) {
        	view_layout = createLandscapeLayout(context, background_drawable, button_drawable, message_subject_color, message_body_drawable, message_body_text_color, thumbs_text_color, settings_button_text_color, button_text_color);
        } else {
        	view_layout = createPortraitLayout(context, background_drawable, button_drawable, message_subject_color, message_body_drawable, message_body_text_color, thumbs_text_color, settings_button_text_color, button_text_color);
        }

        // Update the content view
        populateLayout(view_layout, notificationTitle, notificationDetails, notificationUrl, icon, notificationShowThumbs, actionExists, notificationActionLabel, notificationActionName, notificationActionCategories, notificationActionData, notificationLocationLatitude, notificationLocationLongitude);
        setContentView(view_layout);
    }

    // resolves the icon to use from the shared preferences, falling back to the application icon
    private int getNotificationIcon(Context context) {
        // Starts from the stock app icon, then prefers a stored NOTIFICATION_DETAILS_ICON resource
        // id, and when none is stored it tries the application's own icon.
        int icon = DEFAULT_DETAILS_ICON;
        SharedPreferences prefs = 
            context.getSharedPreferences(APP_PREFERENCES,
                    Context.MODE_PRIVATE);
        int notificationDetailsIcon = 
            prefs.getInt("NOTIFICATION_DETAILS_ICON",
                    DEFAULT_DETAILS_ICON);
        // Zero or negative stored ids are treated as unset. Example: a stored 0 becomes the
        // default, so the branch below goes on to try the application icon.
        if (notificationDetailsIcon <= 0) notificationDetailsIcon = 
            DEFAULT_DETAILS_ICON;
        // A stored value equal to the default also counts as unset, so the application icon is
        // looked up in that case too.
        if (notificationDetailsIcon != DEFAULT_DETAILS_ICON) {
            icon = notificationDetailsIcon;
        } else {            
            // Any failure, such as a non-numeric SDK string or a reflection error, is swallowed by
            // the catch below and leaves the default icon in place.
            try {
                // Build.VERSION.SDK holds the API level as a string. Above CUPCAKE,
                // getApplicationInfo is found and invoked by reflection on ContextWrapper, and its
                // icon field is read through PackageItemInfo.
                if (Integer.parseInt(Build.VERSION.SDK) > Build.VERSION_CODES.CUPCAKE) {
                    Method method = ContextWrapper.class.getDeclaredMethod("getApplicationInfo");
                    if (method != null) {
                        Object applicationInfo = method.invoke(context);
                        if (applicationInfo != null) {
                            icon = ((PackageItemInfo) applicationInfo).icon;
                        }
                    }
                }
            } catch (Exception e) {
                // Keep the default icon
            }
        }
        return icon;
    }
	
    /**
     * Builds a horizontal root with two columns. The left column has weight 1 and holds the bold
     * title and a scrolling body. The right column holds the settings link, the icon, and a row
     * with the thumbs container beside the two buttons. It returns the root and, as a side effect,
     * sets the webView and colorHex fields.
     */
    View createLandscapeLayout(Context context, 
			int background_drawable, 
			int button_drawable, 
			int message_subject_color, 
			int message_body_drawable, 
			int message_body_text_color, 
			int thumbs_text_color, 
			int settings_button_text_color, 
			Integer button_text_color) {
	    // Title and body on the left, icon, thumbs and buttons on the right
	    LinearLayout containerLayout_1 = new LinearLayout(context);
	    containerLayout_1.setBackgroundResource(background_drawable);
	    containerLayout_1.setOrientation(LinearLayout.HORIZONTAL);
	    containerLayout_1.setPadding(5, 5, 5, 5);
	    LinearLayout.LayoutParams containerLayout_1LP = new LinearLayout.LayoutParams(
	        LinearLayout.LayoutParams.FILL_PARENT, 
	        LinearLayout.LayoutParams.FILL_PARENT);
	    containerLayout_1.setLayoutParams(containerLayout_1LP);

	    // Weight 1 with wrap width lets this column absorb all the width the right column does not
	    // need.
	    LinearLayout containerLayout_2 = new LinearLayout(context);
	    containerLayout_2.setOrientation(LinearLayout.VERTICAL);
	    LinearLayout.LayoutParams containerLayout_2LP = new LinearLayout.LayoutParams(
	        LinearLayout.LayoutParams.WRAP_CONTENT, 
	        LinearLayout.LayoutParams.FILL_PARENT,
	        1.0f);
	    containerLayout_2.setLayoutParams(containerLayout_2LP);
	    containerLayout_1.addView(containerLayout_2);

	    TextView messageSubject = new TextView(context);
	    messageSubject.setId(TEXTVIEW_NOTIFICATION_TITLE);
	    messageSubject.setTypeface(Typeface.DEFAULT_BOLD);
	    messageSubject.setTextSize(24);
	    messageSubject.setTextColor(message_subject_color);
	    LinearLayout.LayoutParams messageSubjectLP = new LinearLayout.LayoutParams(
	        LinearLayout.LayoutParams.WRAP_CONTENT, 
	        LinearLayout.LayoutParams.WRAP_CONTENT);
	    messageSubjectLP.setMargins(0, 5, 0, 10);
	    messageSubjectLP.gravity = Gravity.CENTER_HORIZONTAL;
	    messageSubject.setLayoutParams(messageSubjectLP);
	    containerLayout_2.addView(messageSubject);

	    // The body drawable goes on the ScrollView, so populateLayout later makes the WebView
	    // inside transparent to let the drawable show through. Weight 1 lets the body fill the
	    // height below the title.
	    ScrollView scrollingMessageBody = new ScrollView(context);
	    scrollingMessageBody.setBackgroundResource(message_body_drawable);
	    scrollingMessageBody.setPadding(5, 5, 5, 5);
	    LinearLayout.LayoutParams scrollingMessageBodyLP = new LinearLayout.LayoutParams(
	        LinearLayout.LayoutParams.FILL_PARENT, 
	        LinearLayout.LayoutParams.FILL_PARENT,
	        1.0f);
	    scrollingMessageBody.setLayoutParams(scrollingMessageBodyLP);
	    containerLayout_2.addView(scrollingMessageBody);

	    webView = new WebView(context);
	    // JavaScript must stay enabled, because onPageFinished recolors the body text by loading a
	    // javascript: url.
	    webView.getSettings().setJavaScriptEnabled(true);
	    webView.setId(WEBVIEW_NOTIFICATION_DETAILS);
	    // Drops the first two hex digits, which for an opaque color are the alpha byte. Example:
	    // 0xFF336699 gives "ff336699" and then "336699", which onPageFinished prefixes with #.
	    colorHex = Integer.toHexString(message_body_text_color).substring(2);
	    webView.setWebViewClient(new DetailsWebViewClient());
	    webView.setLayoutParams(new LinearLayout.LayoutParams(
	        LinearLayout.LayoutParams.WRAP_CONTENT, 
	        LinearLayout.LayoutParams.WRAP_CONTENT));
	    scrollingMessageBody.addView(webView);

	    LinearLayout containerLayout_3 = new LinearLayout(context);
	    containerLayout_3.setOrientation(LinearLayout.VERTICAL);
	    LinearLayout.LayoutParams containerLayout_3LP = new LinearLayout.LayoutParams(
	        LinearLayout.LayoutParams.WRAP_CONTENT, 
	        LinearLayout.LayoutParams.FILL_PARENT);
	    containerLayout_3LP.setMargins(5, 0, 0, 0);
	    containerLayout_3.setLayoutParams(containerLayout_3LP);
	    containerLayout_1.addView(containerLayout_3);

	    TextView settingsLink =  new TextView(context);
	    settingsLink.setId(TEXTVIEW_SETTINGS_BUTTON_LABEL);
	    settingsLink.setTextSize(12);
	    settingsLink.setTextColor(settings_button_text_color);
	    LinearLayout.LayoutParams settingsLinkLP = new LinearLayout.LayoutParams(
	        LinearLayout.LayoutParams.WRAP_CONTENT, 
	        LinearLayout.LayoutParams.WRAP_CONTENT);
	    settingsLinkLP.setMargins(0, 0, 3, 10);
	    settingsLinkLP.gravity = Gravity.RIGHT;
	    settingsLink.setLayoutParams(settingsLinkLP);
	    containerLayout_3.addView(settingsLink);


	    ImageView notificationImage = new ImageView(context);
	    notificationImage.setId(IMAGEVIEW_NOTIFICATION_ICON);
	    LinearLayout.LayoutParams notificationImageLP = new LinearLayout.LayoutParams(
	        LinearLayout.LayoutParams.WRAP_CONTENT, 
	        LinearLayout.LayoutParams.WRAP_CONTENT);
	    // Weight 1 makes the icon take the height left over in the right column, which pushes the
	    // row of thumbs and buttons to the bottom.
	    notificationImageLP.weight = 1.0f;
	    notificationImageLP.gravity = Gravity.CENTER;
	    notificationImage.setLayoutParams(notificationImageLP);
	    containerLayout_3.addView(notificationImage);


	    LinearLayout containerLayout_4 = new LinearLayout(context);
	    containerLayout_4.setOrientation(LinearLayout.HORIZONTAL);
	    LinearLayout.LayoutParams containerLayout_4LP = new LinearLayout.LayoutParams(
	        LinearLayout.LayoutParams.WRAP_CONTENT, 
	        LinearLayout.LayoutParams.WRAP_CONTENT);
	    containerLayout_4LP.gravity = Gravity.RIGHT | Gravity.CENTER_VERTICAL;
	    containerLayout_4.setLayoutParams(containerLayout_4LP);
	    containerLayout_3.addView(containerLayout_4);

	    // This container holds both thumbs and their labels. It carries ID_THUMBS_CONTAINER so
	    // populateLayout can hide all of them at once when thumbs are off.
	    LinearLayout containerLayout_5 = new LinearLayout(context);
	    containerLayout_5.setId(ID_THUMBS_CONTAINER);
	    containerLayout_5.setOrientation(LinearLayout.VERTICAL);
	    LinearLayout.LayoutParams containerLayout_5LP = new LinearLayout.LayoutParams(
	        LinearLayout.LayoutParams.WRAP_CONTENT, 
	        LinearLayout.LayoutParams.WRAP_CONTENT);
	    containerLayout_5LP.setMargins(0, 0, 5, 0);
	    containerLayout_5LP.gravity = Gravity.CENTER_VERTICAL;
	    containerLayout_5.setLayoutParams(containerLayout_5LP);
	    containerLayout_4.addView(containerLayout_5);

	    // The first constructor argument matches the first argument the click handlers pass to
	    // setState: 1 for the up thumb and 0 for the down thumb. The second argument is the value
	    // the handlers flip between 0 and 1, and it starts at 0.
	    ThumbToggleView thumbUpImage = new ThumbToggleView(context, 1, 0);
	    thumbUpImage.setId(IMAGEVIEW_THUMBS_UP_ICON);
	    LinearLayout.LayoutParams thumbUpImageLP = new LinearLayout.LayoutParams(
	        LinearLayout.LayoutParams.WRAP_CONTENT, 
	        LinearLayout.LayoutParams.WRAP_CONTENT);
	    thumbUpImageLP.setMargins(0, 0, 0, 1);
	    thumbUpImageLP.gravity = Gravity.CENTER_HORIZONTAL;
	    thumbUpImage.setLayoutParams(thumbUpImageLP);
	    containerLayout_5.addView(thumbUpImage);

	    TextView likeLabel = new TextView(context);
	    likeLabel.setId(TEXTVIEW_THUMBS_UP_LABEL);
	    likeLabel.setTextColor(thumbs_text_color);
	    LinearLayout.LayoutParams likeLabelLP = new LinearLayout.LayoutParams(
	        LinearLayout.LayoutParams.WRAP_CONTENT, 
	        LinearLayout.LayoutParams.WRAP_CONTENT);
	    likeLabelLP.gravity = Gravity.CENTER_HORIZONTAL;
	    likeLabel.setLayoutParams(likeLabelLP);
	    containerLayout_5.addView(likeLabel);


	    ThumbToggleView thumbDownImage = new ThumbToggleView(context, 0, 0);
	    thumbDownImage.setId(IMAGEVIEW_THUMBS_DOWN_ICON);
	    LinearLayout.LayoutParams thumbDownImageLP = new LinearLayout.LayoutParams(
	        LinearLayout.LayoutParams.WRAP_CONTENT, 
	        LinearLayout.LayoutParams.WRAP_CONTENT);
	    // The extra top margin separates the down thumb from the up label stacked above it in this
	    // column.
	    thumbDownImageLP.setMargins(0, 10, 0, 1);
	    thumbDownImageLP.gravity = Gravity.CENTER_HORIZONTAL;
	    thumbDownImage.setLayoutParams(thumbDownImageLP);
	    containerLayout_5.addView(thumbDownImage);

	    TextView dislikeLabel = new TextView(context);
	    dislikeLabel.setId(TEXTVIEW_THUMBS_DOWN_LABEL);
	    dislikeLabel.setTextColor(thumbs_text_color);
	    dislikeLabel.setSingleLine(false);
	    LinearLayout.LayoutParams dislikeLabelLP = new LinearLayout.LayoutParams(
	        LinearLayout.LayoutParams.WRAP_CONTENT, 
	        LinearLayout.LayoutParams.WRAP_CONTENT);
	    dislikeLabelLP.gravity = Gravity.CENTER_HORIZONTAL;
	    dislikeLabel.setLayoutParams(dislikeLabelLP);
	    containerLayout_5.addView(dislikeLabel);


	    LinearLayout containerLayout_6 = new LinearLayout(context);
	    containerLayout_6.setOrientation(LinearLayout.VERTICAL);
	    LinearLayout.LayoutParams containerLayout_6LP = new LinearLayout.LayoutParams(
	        LinearLayout.LayoutParams.WRAP_CONTENT, 
	        LinearLayout.LayoutParams.WRAP_CONTENT);
	    containerLayout_6LP.gravity = Gravity.CENTER_VERTICAL;
	    containerLayout_6.setLayoutParams(containerLayout_6LP);
	    containerLayout_4.addView(containerLayout_6);
	    
	    Button infoButton = new Button(context);
	    infoButton.setId(BUTTON_INFO);
	    infoButton.setPadding(15, 0, 15, 0);
	    // A zero drawable keeps the platform button background, and a null text color keeps the
	    // platform text color. The share button below follows the same rule.
	    if (button_drawable != 0) infoButton.setBackgroundResource(button_drawable);
	    if (button_text_color != null) infoButton.setTextColor(button_text_color.intValue());
	    LinearLayout.LayoutParams infoButtonLP = new LinearLayout.LayoutParams(
	        LinearLayout.LayoutParams.FILL_PARENT, 
	        LinearLayout.LayoutParams.WRAP_CONTENT);
	    infoButtonLP.setMargins(0, 0, 0, 2);
	    infoButtonLP.gravity = Gravity.CENTER;
	    infoButton.setLayoutParams(infoButtonLP);
	    containerLayout_6.addView(infoButton);
	    
	    Button shareButton = new Button(context);
	    shareButton.setId(BUTTON_SHARE);
	    shareButton.setPadding(15, 0, 15, 0);
	    if (button_drawable != 0) shareButton.setBackgroundResource(button_drawable);
	    if (button_text_color != null) shareButton.setTextColor(button_text_color.intValue());
	    LinearLayout.LayoutParams shareButtonLP = new LinearLayout.LayoutParams(
	        LinearLayout.LayoutParams.FILL_PARENT, 
	        LinearLayout.LayoutParams.WRAP_CONTENT);
	    shareButtonLP.setMargins(0, 0, 0, 2);
	    shareButtonLP.gravity = Gravity.CENTER;
	    shareButton.setLayoutParams(shareButtonLP);
	    containerLayout_6.addView(shareButton);

	    return containerLayout_1;
	}
	
	/**
	 * Builds a vertical root: the settings link at the top right, the title, then the scrolling
	 * body, then a bottom row. The bottom row's weighted left part holds the icon above the pair
	 * of thumbs, and its right part stacks the two buttons. Like the landscape builder, it reuses
	 * the same ids and sets the webView and colorHex fields.
	 */
	View createPortraitLayout(Context context, 
			int background_drawable, 
			int button_drawable, 
			int message_subject_color, 
			int message_body_drawable, 
			int message_body_text_color, 
			int thumbs_text_color, 
			int settings_button_text_color, 
			Integer button_text_color) {
	    // Settings link, title and body stacked, with icon, thumbs and buttons below
	    LinearLayout containerLayout_1 = new LinearLayout(context);
	    containerLayout_1.setBackgroundResource(background_drawable);
	    containerLayout_1.setOrientation(LinearLayout.VERTICAL);
	    LinearLayout.LayoutParams containerLayout_1LP = new LinearLayout.LayoutParams(
	        LinearLayout.LayoutParams.FILL_PARENT, 
	        LinearLayout.LayoutParams.FILL_PARENT);
	    containerLayout_1.setLayoutParams(containerLayout_1LP);


	    TextView settingsLink =  new TextView(context);
	    settingsLink.setId(TEXTVIEW_SETTINGS_BUTTON_LABEL);
	    settingsLink.setTextSize(12);
	    settingsLink.setTextColor(settings_button_text_color);
	    LinearLayout.LayoutParams settingsLinkLP = new LinearLayout.LayoutParams(
	        LinearLayout.LayoutParams.WRAP_CONTENT, 
	        LinearLayout.LayoutParams.WRAP_CONTENT);
	    settingsLinkLP.setMargins(0, 10, 10, 5);
	    settingsLinkLP.gravity = Gravity.RIGHT;
	    settingsLink.setLayoutParams(settingsLinkLP);
	    containerLayout_1.addView(settingsLink);

	    TextView messageSubject = new TextView(context);
	    messageSubject.setId(TEXTVIEW_NOTIFICATION_TITLE);
	    messageSubject.setTypeface(Typeface.DEFAULT_BOLD);
	    messageSubject.setTextSize(24);
	    messageSubject.setTextColor(message_subject_color);
	    LinearLayout.LayoutParams messageSubjectLP = new LinearLayout.LayoutParams(
	        LinearLayout.LayoutParams.WRAP_CONTENT, 
	        LinearLayout.LayoutParams.WRAP_CONTENT);
	    messageSubjectLP.setMargins(5, 0, 5, 15);
	    messageSubjectLP.gravity = Gravity.CENTER_HORIZONTAL;
	    messageSubject.setLayoutParams(messageSubjectLP);
	    containerLayout_1.addView(messageSubject);

	    ScrollView scrollingMessageBody = new ScrollView(context);
		scrollingMessageBody.setBackgroundResource(message_body_drawable);
	    scrollingMessageBody.setPadding(5, 5, 5, 5);
	    LinearLayout.LayoutParams scrollingMessageBodyLP = new LinearLayout.LayoutParams(
	        LinearLayout.LayoutParams.FILL_PARENT, 
	        LinearLayout.LayoutParams.WRAP_CONTENT);
	    scrollingMessageBodyLP.setMargins(5, 0, 5, 10);
	    scrollingMessageBodyLP.gravity = Gravity.CENTER_HORIZONTAL;
	    // Weight 1 with wrap height lets the body grow into whatever height the other rows leave.
	    // Long details then scroll instead of pushing the buttons off screen.
	    scrollingMessageBodyLP.weight = 1.0f;
	    scrollingMessageBody.setLayoutParams(scrollingMessageBodyLP);
	    containerLayout_1.addView(scrollingMessageBody);

	    webView = new WebView(context);
	    webView.getSettings().setJavaScriptEnabled(true);
	    webView.setId(WEBVIEW_NOTIFICATION_DETAILS);
	    // The same alpha-stripping step as in the landscape builder. Both builders must keep it,
	    // because onPageFinished reads this field whichever orientation was built.
	    colorHex = Integer.toHexString(message_body_text_color).substring(2);
	    webView.setWebViewClient(new DetailsWebViewClient());
	    LinearLayout.LayoutParams webViewLP = new LinearLayout.LayoutParams(
	    		LinearLayout.LayoutParams.WRAP_CONTENT, 
	    		LinearLayout.LayoutParams.WRAP_CONTENT);
	    webView.setLayoutParams(webViewLP);
	    scrollingMessageBody.addView(webView);
	    
	    LinearLayout containerLayout_2 = new LinearLayout(context);
	    containerLayout_2.setOrientation(LinearLayout.HORIZONTAL);
	    LinearLayout.LayoutParams containerLayout_2LP = new LinearLayout.LayoutParams(
	        LinearLayout.LayoutParams.FILL_PARENT, 
	        LinearLayout.LayoutParams.WRAP_CONTENT);
	    containerLayout_2LP.setMargins(5, 0, 5, 5);
	    containerLayout_2.setLayoutParams(containerLayout_2LP);
	    containerLayout_1.addView(containerLayout_2);

	    LinearLayout containerLayout_2a = new LinearLayout(context);
	    containerLayout_2a.setOrientation(LinearLayout.VERTICAL);
	    LinearLayout.LayoutParams containerLayout_2aLP = new LinearLayout.LayoutParams(
	        LinearLayout.LayoutParams.WRAP_CONTENT, 
	        LinearLayout.LayoutParams.WRAP_CONTENT);
	    containerLayout_2aLP.setMargins(0, 0, 5, 0);
	    containerLayout_2aLP.gravity = Gravity.CENTER_VERTICAL;
	    // Weight 1 gives this left part all the width the button column does not take.
	    containerLayout_2aLP.weight = 1.0f;
	    containerLayout_2a.setLayoutParams(containerLayout_2aLP);
	    containerLayout_2.addView(containerLayout_2a);
	    
	    ImageView notificationImage = new ImageView(context);
	    notificationImage.setId(IMAGEVIEW_NOTIFICATION_ICON);
	    LinearLayout.LayoutParams notificationImageLP = new LinearLayout.LayoutParams(
	        LinearLayout.LayoutParams.WRAP_CONTENT, 
	        LinearLayout.LayoutParams.WRAP_CONTENT);
	    notificationImageLP.weight = 1.0f;
	    notificationImageLP.gravity = Gravity.CENTER_HORIZONTAL;
	    notificationImage.setLayoutParams(notificationImageLP);
	    containerLayout_2a.addView(notificationImage);

	    // Holds both thumb columns side by side under ID_THUMBS_CONTAINER. Hiding it removes the
	    // thumbs and their labels together while the icon stays.
	    LinearLayout containerLayout_2b = new LinearLayout(context);
	    containerLayout_2b.setId(ID_THUMBS_CONTAINER);
	    containerLayout_2b.setOrientation(LinearLayout.HORIZONTAL);
	    LinearLayout.LayoutParams containerLayout_2bLP = new LinearLayout.LayoutParams(
	        LinearLayout.LayoutParams.FILL_PARENT, 
	        LinearLayout.LayoutParams.WRAP_CONTENT);
	    containerLayout_2bLP.setMargins(0, 15, 0, 0);
	    containerLayout_2b.setLayoutParams(containerLayout_2bLP);
	    containerLayout_2a.addView(containerLayout_2b);

	    LinearLayout containerLayout_2c = new LinearLayout(context);
	    containerLayout_2c.setOrientation(LinearLayout.VERTICAL);
	    LinearLayout.LayoutParams containerLayout_2cLP = new LinearLayout.LayoutParams(
	        LinearLayout.LayoutParams.WRAP_CONTENT, 
	        LinearLayout.LayoutParams.WRAP_CONTENT);
	    containerLayout_2cLP.setMargins(0, 0, 5, 0);
	    // Equal weights on the up and down columns split the thumbs row in half.
	    containerLayout_2cLP.weight = 1.0f;
	    containerLayout_2c.setLayoutParams(containerLayout_2cLP);
	    containerLayout_2b.addView(containerLayout_2c);

		ThumbToggleView thumbUpButton = new ThumbToggleView(context, 1, 0);
	    thumbUpButton.setId(IMAGEVIEW_THUMBS_UP_ICON);
	    LinearLayout.LayoutParams thumbUpButtonLP = new LinearLayout.LayoutParams(
	        LinearLayout.LayoutParams.WRAP_CONTENT, 
	        LinearLayout.LayoutParams.WRAP_CONTENT);
	    thumbUpButtonLP.setMargins(0, 0, 0, 1);
	    thumbUpButtonLP.gravity = Gravity.CENTER_HORIZONTAL;
	    thumbUpButton.setLayoutParams(thumbUpButtonLP);
	    containerLayout_2c.addView(thumbUpButton);

	    TextView likeLabel = new TextView(context);
	    likeLabel.setId(TEXTVIEW_THUMBS_UP_LABEL);
	    likeLabel.setTextColor(thumbs_text_color);
	    LinearLayout.LayoutParams likeLabelLP = new LinearLayout.LayoutParams(
	        LinearLayout.LayoutParams.WRAP_CONTENT, 
	        LinearLayout.LayoutParams.WRAP_CONTENT);
	    likeLabelLP.gravity = Gravity.CENTER_HORIZONTAL;
	    likeLabel.setLayoutParams(likeLabelLP);
	    containerLayout_2c.addView(likeLabel);

	    LinearLayout containerLayout_2d = new LinearLayout(context);
	    containerLayout_2d.setOrientation(LinearLayout.VERTICAL);
	    LinearLayout.LayoutParams containerLayout_2dLP = new LinearLayout.LayoutParams(
	        LinearLayout.LayoutParams.WRAP_CONTENT, 
	        LinearLayout.LayoutParams.WRAP_CONTENT);
	    containerLayout_2dLP.setMargins(5, 0, 0, 0);
	    containerLayout_2dLP.weight = 1.0f;
	    containerLayout_2d.setLayoutParams(containerLayout_2dLP);
	    containerLayout_2b.addView(containerLayout_2d);

		ThumbToggleView thumbDownButton = new ThumbToggleView(context, 0, 0);
	    thumbDownButton.setId(IMAGEVIEW_THUMBS_DOWN_ICON);
	    LinearLayout.LayoutParams thumbDownButtonLP = new LinearLayout.LayoutParams(
	        LinearLayout.LayoutParams.WRAP_CONTENT, 
	        LinearLayout.LayoutParams.WRAP_CONTENT);
	    thumbDownButtonLP.setMargins(0, 0, 0, 1);
	    thumbDownButtonLP.gravity = Gravity.CENTER_HORIZONTAL;
	    thumbDownButton.setLayoutParams(thumbDownButtonLP);
	    containerLayout_2d.addView(thumbDownButton);

	    TextView dislikeLabel = new TextView(context);
	    dislikeLabel.setId(TEXTVIEW_THUMBS_DOWN_LABEL);
	    dislikeLabel.setTextColor(thumbs_text_color);
	    LinearLayout.LayoutParams dislikeLabelLP = new LinearLayout.LayoutParams(
	        LinearLayout.LayoutParams.WRAP_CONTENT, 
	        LinearLayout.LayoutParams.WRAP_CONTENT);
	    dislikeLabelLP.gravity = Gravity.CENTER_HORIZONTAL;
	    dislikeLabel.setLayoutParams(dislikeLabelLP);
	    containerLayout_2d.addView(dislikeLabel);

	    // Right part of the bottom row. It wraps its content and both buttons fill it, so a
	    // vertical LinearLayout gives them one shared width, that of the wider button.
	    LinearLayout containerLayout_2e = new LinearLayout(context);
	    containerLayout_2e.setGravity(Gravity.CENTER);
	    containerLayout_2e.setOrientation(LinearLayout.VERTICAL);
	    LinearLayout.LayoutParams containerLayout_2eLP = new LinearLayout.LayoutParams(
	        LinearLayout.LayoutParams.WRAP_CONTENT, 
	        LinearLayout.LayoutParams.WRAP_CONTENT);
	    containerLayout_2eLP.setMargins(5, 0, 0, 0);
	    containerLayout_2eLP.gravity = Gravity.CENTER_VERTICAL;
	    containerLayout_2e.setLayoutParams(containerLayout_2eLP);
	    containerLayout_2.addView(containerLayout_2e);

	    Button infoButton = new Button(context);
	    infoButton.setId(BUTTON_INFO);
	    infoButton.setPadding(15, 0, 15, 0);
	    if (button_drawable != 0) infoButton.setBackgroundResource(button_drawable);
	    if (button_text_color != null) infoButton.setTextColor(button_text_color.intValue());
	    LinearLayout.LayoutParams infoButtonLP = new LinearLayout.LayoutParams(
	        LinearLayout.LayoutParams.FILL_PARENT, 
	        LinearLayout.LayoutParams.WRAP_CONTENT);
	    infoButtonLP.gravity = Gravity.CENTER;
	    infoButtonLP.setMargins(0, 0, 0, 2);
	    infoButton.setLayoutParams(infoButtonLP);
	    containerLayout_2e.addView(infoButton);
	    
	    Button shareButton = new Button(context);
	    shareButton.setId(BUTTON_SHARE);
	    shareButton.setPadding(15, 0, 15, 0);
	    if (button_drawable != 0) shareButton.setBackgroundResource(button_drawable);
	    if (button_text_color != null) shareButton.setTextColor(button_text_color.intValue());
	    LinearLayout.LayoutParams shareButtonLP = new LinearLayout.LayoutParams(
	        LinearLayout.LayoutParams.FILL_PARENT, 
	        LinearLayout.LayoutParams.WRAP_CONTENT);
	    shareButtonLP.gravity = Gravity.CENTER;
	    shareButtonLP.setMargins(0, 0, 0, 2);
	    shareButton.setLayoutParams(shareButtonLP);
	    containerLayout_2e.addView(shareButton);

	    return containerLayout_1;
	}

	/**
	 * Finds each view by id in the given tree, sets its text from localized strings, and attaches
	 * listeners that capture the final parameters. It must run after one of the layout builders,
	 * and the thumb listeners also need the tree set as content before they are clicked.
	 */
	private void populateLayout(View view_layout, final String notificationTitle, final String notificationDetails, final String notificationUrl, int icon, boolean notificationShowThumbs, boolean actionExists, String notificationActionLabel, String notificationActionName, String notificationActionCategories, String notificationActionData, Double notificationLocationLatitude, Double notificationLocationLongitude) {

		// Get the strings
		String settingsButtonLabel = ResourceStrings.getStringResource(context, "settingsButtonLabel", "Settings");
		String iLikeButtonLabel = ResourceStrings.getStringResource(context, "iLikeButtonLabel", "I Like");
		String iDontLikeButtonLabel = ResourceStrings.getStringResource(context, "iDontLikeButtonLabel", "I Don't Like");
		String moreInfoButtonLabel = ResourceStrings.getStringResource(context, "moreInfoButtonLabel", "More Info");
		String shareButtonLabel = ResourceStrings.getStringResource(context, "shareButtonLabel", "Share");
		final String shareNotificationDialogTitle = ResourceStrings.getStringResource(context, "shareNotificationDialogTitle", "Share notification via");

		TextView settings = (TextView) view_layout.findViewById(TEXTVIEW_SETTINGS_BUTTON_LABEL);
		// The label is wrapped in u tags and rendered through Html so it looks like a link. The
		// click listener below does the navigation.
		settings.setText(Html.fromHtml("<u>" + settingsButtonLabel + "</u>"));
		settings.setMovementMethod(LinkMovementMethod.getInstance());
		settings.setOnClickListener(
		    new View.OnClickListener() {
			    public void onClick(View v) {

	                // Record the click
	                PersistentLocationManager.recordAction(context, notificationId, notificationCpId, "settings", System.currentTimeMillis());

	                // Targets SettingsActivity in this package explicitly and passes it the title,
	                // details and url after Notifier.stripHtml has removed their markup.
	                String packageName = context.getPackageName();
	                String className = SettingsActivity.class.getName();
                    Intent intent = new Intent();
                    intent.setClassName(packageName, className);
                    intent.putExtra("NOTIFICATION_TITLE", Notifier.stripHtml(notificationTitle));
                    intent.putExtra("NOTIFICATION_DETAILS", Notifier.stripHtml(notificationDetails));
                    intent.putExtra("NOTIFICATION_URL", Notifier.stripHtml(notificationUrl));
                    startActivity(intent);
			    }
		    }
		);

		TextView messageSubject = (TextView) view_layout.findViewById(TEXTVIEW_NOTIFICATION_TITLE);
		// The title may carry HTML markup, which is rendered as styled text.
		messageSubject.setText(Html.fromHtml(notificationTitle));

		WebView detailsView = (WebView) view_layout.findViewById(WEBVIEW_NOTIFICATION_DETAILS);
		// Transparent so the body drawable set on the surrounding ScrollView shows behind the
		// page.
		detailsView.setBackgroundColor(Color.TRANSPARENT);
		// Loads the details as HTML with a null base url. When the page finishes,
		// DetailsWebViewClient recolors its body text, and tapped links go through
		// shouldOverrideUrlLoading.
		detailsView.loadDataWithBaseURL(null, notificationDetails, "text/html", "UTF-8", null);

		ImageView notificationImage = (ImageView) view_layout.findViewById(IMAGEVIEW_NOTIFICATION_ICON);
		notificationImage.setImageResource(icon);

		// With thumbs off, only the container is hidden. The thumb views then get no listeners and
		// their labels stay empty.
		if (!notificationShowThumbs) {
			View parent = view_layout.findViewById(ID_THUMBS_CONTAINER);
			parent.setVisibility(View.GONE);
		} else {
			ThumbToggleView thumbUpButton = (ThumbToggleView) view_layout.findViewById(IMAGEVIEW_THUMBS_UP_ICON);
			thumbUpButton.setOnClickListener(
			    new View.OnClickListener() {
			        public void onClick(View v) {

                        // Record the click
                        PersistentLocationManager.recordAction(context, notificationId, notificationCpId, "thumb up", System.currentTimeMillis());

                        // Looked up from the activity at click time rather than captured. This
                        // works because the same tree was passed to setContentView.
                        ThumbToggleView thumbUpButton = 
			                (ThumbToggleView) findViewById(IMAGEVIEW_THUMBS_UP_ICON);
                        ThumbToggleView thumbDownButton = 
			                (ThumbToggleView) findViewById(IMAGEVIEW_THUMBS_DOWN_ICON);
                        // Toggle thumb up, reset thumb down
                        if (thumbUpButton.getState() == 1) {
			                // Example: if the up thumb is at 1, a click sets it back to 0, and if
			                // it is at 0, a click sets it to 1. Either way the down thumb is then
			                // reset, and the down handler does the same to the up thumb, so at
			                // most one thumb is selected.
			                thumbUpButton.setState(1, 0);
                        } else {
			                thumbUpButton.setState(1, 1);
                        }
			            thumbDownButton.setState(0, 0);
			        }
			    }
			);


			TextView thumbUpLabel = (TextView) view_layout.findViewById(TEXTVIEW_THUMBS_UP_LABEL);
			thumbUpLabel.setText(iLikeButtonLabel);


			ThumbToggleView thumbDownButton = (ThumbToggleView) view_layout.findViewById(IMAGEVIEW_THUMBS_DOWN_ICON);
			thumbDownButton.setOnClickListener(
			    new View.OnClickListener() {
			        public void onClick(View v) {

                        // Record the click
                        PersistentLocationManager.recordAction(context, notificationId, notificationCpId, "thumb down", System.currentTimeMillis());

                        ThumbToggleView thumbUpButton = 
			                (ThumbToggleView) findViewById(IMAGEVIEW_THUMBS_UP_ICON);
                        ThumbToggleView thumbDownButton = 
			                (ThumbToggleView) findViewById(IMAGEVIEW_THUMBS_DOWN_ICON);
                        // Reset thumb up, toggle thumb down
			            thumbUpButton.setState(1, 0);
                        // Mirrors the up handler: the up thumb is reset first, then the down thumb
                        // flips between 1 and 0. Pressing down twice therefore leaves neither
                        // thumb selected.
                        if (thumbDownButton.getState() == 1) {
			                thumbDownButton.setState(0, 0);
                        } else {
                            thumbDownButton.setState(0, 1);
                        }
			        }
			    }
			);


			TextView thumbDownLabel = (TextView) view_layout.findViewById(TEXTVIEW_THUMBS_DOWN_LABEL);
			thumbDownLabel.setText(iDontLikeButtonLabel);
		}

		// The info button is shown only when something can handle the action or the url. The check
		// below probes with one intent, and a separate intent is built afterwards for the click.
		Button infoButton = (Button) view_layout.findViewById(BUTTON_INFO);

		Intent intent = null;

		// Determine whether the action or url can be handled
		boolean handlerFound = false;
		boolean local = false;
		boolean add_path = false;
		if (actionExists) {
		    local = notificationActionName != null && notificationActionName.startsWith(context.getPackageName());
		    intent = new Intent(notificationActionName);
		    // Adds the categories given in the single categories string to the probe intent, as is
		    // done again for the click intent.
		    Notifier.addCategories(intent, notificationActionCategories);
		    if (local) {
		        if (notificationActionData != null && notificationActionData.trim().length() > 0) {
		            intent.setData(Uri.parse("notif://notification.push.example/" + Uri.encode(notificationActionData)));
		        }
		    } else {
		        if (notificationActionData != null && notificationActionData.trim().length() > 0) {
		            intent.setData(Uri.parse(notificationActionData));
		        }
		    }
		    PackageManager pm = context.getPackageManager();
		    // If nothing resolves, a local action without data gets a second try with the bare
		    // notif uri as its data. An intent filter that names a data scheme does not match an
		    // intent that carries no data. add_path records that this second try matched.
		    if (pm.resolveActivity(intent, 0) != null) { handlerFound = true; }
		    else if (local && (notificationActionData == null || notificationActionData.trim().length() == 0)) {
		        // Retry a local action with the bare notification uri
		        intent.setData(Uri.parse("notif://notification.push.example/"));
		        if (pm.resolveActivity(intent, 0) != null) { handlerFound = true; add_path = true; }
		    }
		} else {
		    // Otherwise check the notification url
		    intent = new Intent(Intent.ACTION_VIEW);
		    // Without an action, the url is probed as a browsable VIEW intent, so the button
		    // appears only if some activity resolves it.
		    intent.addCategory(Intent.CATEGORY_BROWSABLE);
		    if (notificationUrl != null) intent.setData(Uri.parse(notificationUrl));

		    // Check for presence of a browser
		    PackageManager pm = context.getPackageManager();
		    if (pm.resolveActivity(intent, 0) != null) handlerFound = true;
		}
		// With no handler, the button is removed from the layout entirely rather than disabled.
		if (!handlerFound) {
		    infoButton.setVisibility(View.GONE);
		} else {
		    // A blank or missing action label falls back to the localized More Info text.
		    if (notificationActionLabel == null || notificationActionLabel.trim().length() <= 0) notificationActionLabel = moreInfoButtonLabel;
		    infoButton.setText(notificationActionLabel);

		    // Build the intent for the info button
		    intent = new Intent();
		    // The click intent is rebuilt from scratch. A local action is targeted by the class
		    // name in this package that Notifier.resolveActivity returns, while a remote action
		    // keeps its action name for the system to resolve.
		    if (actionExists) {
		        if (local) {
		            String className = Notifier.resolveActivity(context, notificationActionName, notificationActionCategories, notificationActionData);
		            if (className != null) intent.setClassName(context.getPackageName(), className);
		        } else {
		            intent.setAction(notificationActionName);
		        }
		        Notifier.addCategories(intent, notificationActionCategories);
		        if (local) {
		            // When the second try with the bare uri was what matched, the data is rebuilt
		            // from the notif prefix plus any encoded data. That try only runs when the
		            // data is blank, so the result is the bare prefix.
		            if (!add_path) {
		                if (notificationActionData != null && notificationActionData.trim().length() > 0) {
		                    intent.setData(Uri.parse("notif://notification.push.example/" + Uri.encode(notificationActionData)));
		                }
		            } else {
		                String new_url = "notif://notification.push.example/";
		                if (notificationActionData != null && notificationActionData.trim().length() > 0) new_url += Uri.encode(notificationActionData);
		                intent.setData(Uri.parse(new_url));
		            }
		        } else {
		            // Remote data is passed as a raw uri, exactly as in the probe above.
		            if (notificationActionData != null && notificationActionData.trim().length() > 0) {
		                intent.setData(Uri.parse(notificationActionData));
		            }
		        }
		    } else {
		        // The same browsable VIEW intent as the probe, so the button launches only what
		        // the check found resolvable.
		        intent.setAction(Intent.ACTION_VIEW);
		        intent.addCategory(Intent.CATEGORY_BROWSABLE);
		        if (notificationUrl != null) intent.setData(Uri.parse(notificationUrl));
		    }

		    // Set the listener
		    final Intent infoIntent = intent;
		    infoButton.setOnClickListener(
		        new View.OnClickListener() {
		            // The probe ran when the screen was built. If no handler is found at click
		            // time, the warning dialog is shown instead of an exception being thrown.
		            public void onClick(View v) {

                        // Record the click
                        PersistentLocationManager.recordAction(context, notificationId, notificationCpId, "info", System.currentTimeMillis());
		                
		                // Start the activity
		                startActivityOrShowDialog(infoIntent);
		            }
		        }
		    );
		}
		
		Button shareButton = (Button) view_layout.findViewById(BUTTON_SHARE);
		shareButton.setText(shareButtonLabel);
		shareButton.setOnClickListener(
		    new View.OnClickListener() {
		        public void onClick(View v) {

                    // Record the click
                    PersistentLocationManager.recordAction(context, notificationId, notificationCpId, "share", System.currentTimeMillis());

		            // Generate an intent
	                Intent shareIntent = new Intent(Intent.ACTION_SEND);
	                // Shares plain text only: the stripped title as the subject and the stripped
	                // details as the body. They are offered through a chooser titled with the
	                // localized share text.
	                shareIntent.setType("text/plain");
	                shareIntent.putExtra(Intent.EXTRA_SUBJECT, Notifier.stripHtml(notificationTitle));
	                shareIntent.putExtra(Intent.EXTRA_TEXT, Notifier.stripHtml(notificationDetails));
	                startActivity(Intent.createChooser(shareIntent, shareNotificationDialogTitle));
		        }
		    }
		);
	}

    /**
     * Creates the dialog. This is a dialog for showing a warning that no app
     * could handle the requested intent.
     *
     * @param id Dialog identifier.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        // Id 1857 is the same id that startActivityOrShowDialog passes to showDialog. Any other id
        // is left to the superclass.
        Dialog dialog = null;
        if (id == 1857) {
            AlertDialog.Builder builder = new AlertDialog.Builder(context);
            builder.setTitle("Request error");
            builder.setMessage("No app found to handle this request.");
            builder.setPositiveButton("OK", null);
            // Not cancelable, so the back key does not dismiss the dialog. Only the OK button
            // does; it has no listener and just closes the dialog.
            builder.setCancelable(false);
            dialog = builder.create();
        } else {
            dialog = super.onCreateDialog(id);
        }
        return dialog;
    }

    /**
     * Starts the activity, or shows the dialog that no app can handle the request.
     */
    private void startActivityOrShowDialog(Intent intent) {
        // Only ActivityNotFoundException is turned into the warning dialog; any other exception
        // from startActivity still propagates.
        try {
            startActivity(intent);
        } catch (ActivityNotFoundException e) {
            showDialog(1857);
        }
    }

    private class DetailsWebViewClient extends WebViewClient {
    	
    	@Override
    	public boolean shouldOverrideUrlLoading(WebView view, String url){
    		// Returning true stops the WebView from loading the url itself. A tel: link opens the
    		// dialer with the number filled in rather than placing a call.
    		if (url.startsWith("tel:")) {
    			Intent intent = new Intent(Intent.ACTION_DIAL, Uri.parse(url));
    			startActivityOrShowDialog(intent);
    			return true;
    		} else if (url.startsWith("http://")) {
    			Intent intent = new Intent(Intent.ACTION_VIEW);
    			intent.setData(Uri.parse(url));
    			startActivityOrShowDialog(intent);
    			return true;
    		}
    		return false;
    	}    		
    	
	    /**
	     * Loads a javascript: url that sets the first body element's text color to # plus
	     * colorHex. This needs JavaScript enabled, which both layout builders do, and it targets
	     * the webView field rather than the view argument.
	     */
	    public void onPageFinished(WebView view, String url){
            // Apply the configured body text color
            webView.loadUrl("javascript:(function() { " + 
                                                      "document.getElementsByTagName('body')[0].style.color = '#" + 
                                                      colorHex + "'; " + 
                            "})()");
        }
    }

    /**
     * Sets the background drawable.
     *
     * @param context Current context
     * @param drawable Background drawable
     */
    public static void setBackgroundDrawable(Context context, int drawable) {
        // Writes to the same private AppPreferences file that onCreate reads, so the drawable
        // appears the next time a details screen is created. The value is a resource id, applied
        // with setBackgroundResource.
        SharedPreferences prefs = context.getSharedPreferences( APP_PREFERENCES, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putInt(BACKGROUND_DRAWABLE, drawable);
        // commit writes synchronously and returns only when the write is done, so the value is in
        // place before a details screen starts.
        editor.commit();
    }

    /**
     * Sets the button drawable.
     * 
     * @param context Current context
     * @param drawable Button drawable
     */
    public static void setButtonDrawable(Context context, int drawable) {
        SharedPreferences prefs = context.getSharedPreferences( APP_PREFERENCES, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        // Stored as a resource id. Zero leaves the buttons on the platform background, because the
        // layout builders skip it.
        editor.putInt(BUTTON_DRAWABLE, drawable);
        editor.commit();
    }

    /**
     * Sets the message subject color.
     * 
     * @param context Current context
     * @param color Message subject color
     */
    public static void setMessageSubjectColor(Context context, int color) {
        SharedPreferences prefs = context.getSharedPreferences( APP_PREFERENCES, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        // A packed ARGB int, used directly as the title TextView's text color.
        editor.putInt(MESSAGE_SUBJECT_COLOR, color);
        editor.commit();
    }

    /**
     * Sets the message body drawable
     * 
     * @param context Current context
     * @param drawable Message body drawable
     */
    public static void setMessageBodyDrawable(Context context, int drawable) {
        SharedPreferences prefs = context.getSharedPreferences( APP_PREFERENCES, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        // A resource id set on the ScrollView behind the WebView; it shows because the WebView is
        // made transparent.
        editor.putInt(MESSAGE_BODY_DRAWABLE, drawable);
        editor.commit();
    }

    /**
     * Sets the message body text color
     *
     * @param context Current context
     * @param color Message body text color
     */
    public static void setMessageBodyTextColor(Context context, int color) {
        SharedPreferences prefs = context.getSharedPreferences( APP_PREFERENCES, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        // Only the hex digits after the first two reach the page, because the builders drop them
        // before the color is injected. For an opaque color, those two digits are the alpha byte.
        editor.putInt(MESSAGE_BODY_TEXT_COLOR, color);
        editor.commit();
    }

    /**
     * Sets the thumbs text color
     *
     * @param context Current context
     * @param color Thumbs text color
     */
    public static void setThumbsTextColor(Context context, int color) {
        SharedPreferences prefs = context.getSharedPreferences( APP_PREFERENCES, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        // Applies to both thumb labels in either layout.
        editor.putInt(THUMBS_TEXT_COLOR, color);
        editor.commit();
    }

    /**
     * Sets the text color for the "Settings" button
     *
     * @param context Current context
     * @param color Settings button text color
     */
    public static void setSettingsButtonTextColor(Context context, int color) {
        SharedPreferences prefs = context.getSharedPreferences( APP_PREFERENCES, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        // Applies to the underlined settings link at the top of either layout.
        editor.putInt(SETTINGS_BUTTON_TEXT_COLOR, color);
        editor.commit();
    }

    /**
     * Sets the text color for general purpose buttons
     *
     * @param context Current context
     * @param color Button text color
     */
    public static void setButtonTextColor(Context context, int color) {
        SharedPreferences prefs = context.getSharedPreferences( APP_PREFERENCES, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        // Once this key exists, onCreate passes a non-null color to the builders, so both the info
        // and share buttons use it. Until then they keep the platform color.
        editor.putInt(BUTTON_TEXT_COLOR, color);
        editor.commit();
    }

    /**
     * Sets the id of the custom display component
     *
     * @param context Current context
     * @param id ID of the custom display component
     */
    public static void setCustomView(Context context, int id) {
        SharedPreferences prefs = context.getSharedPreferences( APP_PREFERENCES, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        // Stores the id under the VIEW key in the same preferences file as the other setters.
        editor.putInt(VIEW, id);
        editor.commit();
    }
}
