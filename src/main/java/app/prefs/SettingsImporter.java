/*
 * Imports kiosk settings from an XML stream into the app's default SharedPreferences.
 * importSettings pulls events from an XmlPullParser and remembers the most recent section element
 * and the text of the element being read. On each end tag it passes the lowercased tag name, that
 * text and the key found in resourceKeys to the put method for the current section. Each put
 * method converts the text according to the tag's type prefix and writes it through one shared
 * editor, which is applied once at the end. The constructor must run first, because it builds the
 * key map, the section list and the allowed list values.
 */
package app.prefs;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.preference.PreferenceManager;

import com.galmelin.premiervideokiosk.R;
import com.galmelin.premiervideokiosk.preference.BatterySchedulePreference;
import com.galmelin.premiervideokiosk.preference.MotionSchedulePreference;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

import net.margaritov.preference.colorpicker.ColorPickerPreference;

import org.json.JSONArray;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserFactory;

@SuppressWarnings({"unchecked", "ConstantConditions"})
public class SettingsImporter {

    // Default shared preferences of the constructor's context; an import writes all its values
    // through a single editor of this object.
    private SharedPreferences prefs;
    // section name + lowercased tag name -> preference key
    private static Map<String, String> resourceKeys;
    // Lowercase names of the section elements; a start tag whose lowercased name is in this list
    // becomes currentSection. Because the field is static, every constructor call replaces it.
    private static List<String>sectionNames;
    // Name of the last section start tag seen, prefixed to each tag name for the key lookup and
    // used to pick the put method.
    private String currentSection;
    // Text of the element being closed: set to an empty string at each start tag and replaced by
    // each TEXT event, with whitespace-only text stored as empty.
    private String currentText;
    // Allowed restart-hour values from R.array.restarthours_machine_array.
    private List allowedRestartHours;
    // Allowed post-key values from R.array.management_machine_array.
    private List allowedPostKeys;


    // Reads everything the import needs from the context's resources up front, so importSettings
    // makes no resource lookups while it parses.
    public SettingsImporter(final Context context) {
        this.prefs = PreferenceManager.getDefaultSharedPreferences(context);
        // Replaces the static map on every construction, so a later instance's context decides the
        // keys that all instances use afterwards.
        resourceKeys = SettingsImporter.buildResourceKeyMap(context);
        sectionNames = SettingsImporter.getSectionNames();
        // The machine values of these two arrays are the only restart hours and post keys the
        // import accepts; any other text in those child elements is dropped.
        String[] restartHourValues = context.getResources().getStringArray(R.array.restarthours_machine_array);
        String[] postKeyValues = context.getResources().getStringArray(R.array.management_machine_array);
        allowedRestartHours = Arrays.asList(restartHourValues);
        allowedPostKeys = Arrays.asList(postKeyValues);
    }



    // Maps the section name joined to the lowercased tag name onto the stored preference key. For
    // example, a bool_enable tag looks up schedulebool_enable inside schedule but
    // backgroundbool_enable inside background, so equal tag names in different sections reach
    // different keys. Most keys are string resources. The battery and motion sub-keys are
    // constants on their preference classes instead.
    private static Map<String, String> buildResourceKeyMap(Context context) {
        Resources r = context.getResources();

        Map<String, String> ret = new HashMap<>();
        // cloud
        ret.put("cloudbool_enabledownload", r.getString(R.string.kEnableDownload));
        ret.put("cloudfloat_downloadhours", r.getString(R.string.kGDriveDownloadHours));
        ret.put("cloudstring_downloadlocalpath", r.getString(R.string.kGDrivePathPreference));
        // file and folder
        ret.put("fileandfolderbool_enablecache", r.getString(R.string.kEnableCache));
        ret.put("fileandfolderstring_sortby", r.getString(R.string.kSortBy));
        ret.put("fileandfolderint_folderdepth", r.getString(R.string.kSubfolderDepth));
        ret.put("fileandfolderbool_enableandroidformats", r.getString(R.string.kPlaySupportedFormatsOnly));
        ret.put("fileandfolderbool_enabledisplayerrors", r.getString(R.string.kShowPlaybackErrors));
        ret.put("fileandfolderstring_playlistfolder", r.getString(R.string.kPlaylistPathPicker));
        // timers
        ret.put("timersint_imagedisplayseconds", r.getString(R.string.kImageTime));
        ret.put("timersint_imagefademilliseconds", r.getString(R.string.kImageViewFadeMills));
        ret.put("timersint_webfademilliseconds", r.getString(R.string.kWebViewFadeMills));
        ret.put("timersint_videofademilliseconds", r.getString(R.string.kVideoViewFadeMills));
        ret.put("timersbool_enablefinishplayback", r.getString(R.string.kFinishPlayback));
        ret.put("timersfloat_schedulecheckseconds", r.getString(R.string.kScheduleCheckSeconds));
        // device launching
        ret.put("launchingbool_launchonstart", r.getString(R.string.kAutostart));
        ret.put("launchingbool_restartonerror", r.getString(R.string.kRestartOnPlaybackErrors));
        ret.put("launchingbool_enablerelaunch", r.getString(R.string.kEnableLaunchInterval));
        ret.put("launchingint_relaunchminutes", r.getString(R.string.kLaunchIntervalMins));
        ret.put("launchingint_restartdaily", r.getString(R.string.kAutorestartList));
        // This key receives the whole set built from int_restarthour children; the children
        // themselves have no entry and need none.
        ret.put("launchinglist_restarthours", r.getString(R.string.kAutorestarthours));
        // button bar
        ret.put("buttonsbool_displaybuttonbaronlaunch", r.getString(R.string.kShowButtonBarOnLaunch));
        ret.put("buttonsstring_displaybuttonbarpattern", r.getString(R.string.kShowButtonBarPattern));
        ret.put("buttonsbool_enablepatterntones", r.getString(R.string.kPlayPatternTones));
        ret.put("buttonsbool_closepowerbuttonmenu", r.getString(R.string.kClosePowerButtonMenu));
        ret.put("buttonsbool_disablevolumebuttons", r.getString(R.string.kDisableVolumeButtons));
        // interactive playback
        ret.put("interactiveplaybackint_playbackmode", r.getString(R.string.kPlaybackMode));
        ret.put("interactiveplaybackbool_enablecontroller", r.getString(R.string.kShowMediaController));
        ret.put("interactiveplaybackbool_enableswipe", r.getString(R.string.kEnableSwipe));
        // system ui
        ret.put("systemuibool_killsystemui", r.getString(R.string.kKillSystemUI));
        // sleeping
        ret.put("sleepingint_onwakefromsleep", r.getString(R.string.kOnWakeFromSleep));
        // schedule
        ret.put("schedulestring_schedulefolder", r.getString(R.string.kSchedulePathPicker));
        ret.put("schedulestring_calendarorschedule", r.getString(R.string.kScheduleCalendar));
        // group_ entries have keys here, but the put methods write nothing for group_ tags; only
        // their child tags carry values.
        ret.put("schedulegroup_battery",r.getString(R.string.kScheduleBatteryPreference));
        // These entries store under the constants of BatterySchedulePreference rather than under
        // string resources, so the stored key is whatever those constants hold.
        ret.put("schedulebool_enablemonitorcharge",BatterySchedulePreference.KEY_ENABLE_MONITOR_CHARGE);
        ret.put("schedulebool_enablemonitorlevel",BatterySchedulePreference.KEY_ENABLE_MONITOR_LEVEL);
        ret.put("scheduleint_minlevel",BatterySchedulePreference.KEY_MIN_LEVEL);
        ret.put("scheduleint_maxlevel",BatterySchedulePreference.KEY_MAX_LEVEL);
        ret.put("schedulegroup_motiondetection",r.getString(R.string.kScheduleMotionPreference));
        ret.put("schedulebool_enable",MotionSchedulePreference.KEY_ENABLE);
        ret.put("scheduleint_timeoutminutes",MotionSchedulePreference.KEY_TIMEOUT_MINUTES);
        ret.put("scheduleint_displaystate",r.getString(R.string.kScheduleDisplayState));
        ret.put("schedulebool_showdate",r.getString(R.string.kScheduleShowDate));
        ret.put("schedulestring_datecolor",r.getString(R.string.kScheduleDateColor));
        ret.put("schedulebool_hdmicec_onetouchplay",r.getString(R.string.kHDMICECOneTouchPlay));
        ret.put("schedulebool_hdmicec_sendstandby",r.getString(R.string.kHDMICECSendStandby));
        // location
        ret.put("locationgroup_devicelocation",r.getString(R.string.kLocationOfDevice));
        ret.put("locationbool_enablefixedlocation",r.getString(R.string.kLocationFixed));
        ret.put("locationstring_fixedlocation",r.getString(R.string.kLocationAddress));
        ret.put("locationstring_locationfolder",r.getString(R.string.kLocationPathPicker));
        ret.put("locationstring_geofencefile",r.getString(R.string.kLocationFences));
        ret.put("locationstring_locationcheck",r.getString(R.string.kLocationCheck));
        // overlay
        ret.put("overlaystring_overlayfolder", r.getString(R.string.kOverlayPathPreference));
        ret.put("overlaystring_overlayfile", r.getString(R.string.kOverlayFilePath));
        ret.put("overlayint_scaletype", r.getString(R.string.kOverlayScaleType));
        ret.put("overlaybool_enablehiding", r.getString(R.string.kHideOverlay));
        ret.put("overlaybool_enablehighlighthotspots", r.getString(R.string.kHighlightHotspots));
        ret.put("overlayint_webviewtimeoutseconds", r.getString(R.string.kWebviewTimeout));
        ret.put("overlaybool_enablewebviewnavigation", r.getString(R.string.kShowWebViewNavigation));
        // background
        ret.put("backgroundstring_backgroundfolder", r.getString(R.string.kBackgroundPathPreference));
        ret.put("backgroundstring_backgroundfile", r.getString(R.string.kBackgroundFilePath));
        ret.put("backgroundint_nextbackgroundminutes", r.getString(R.string.kNextBackgroundTime));
        ret.put("backgroundgroup_audio", r.getString(R.string.kBackgroundAudioURLPreference));
        ret.put("backgroundstring_url", r.getString(R.string.kBackgroundAudioURL));
        ret.put("backgroundbool_enable", r.getString(R.string.kEnableBackgroundAudio));
        // management
        ret.put("managementint_protocolversion", r.getString(R.string.kManagementPV));
        ret.put("managementstring_deviceid", r.getString(R.string.kManagementUID));
        ret.put("managementstring_devicezone", r.getString(R.string.kManagementZone));
        ret.put("managementgroup_postinterval", r.getString(R.string.kManagementPostInterval));
        ret.put("managementbool_enable", r.getString(R.string.kEnableManagement));
        ret.put("managementint_minutes", r.getString(R.string.kManagementReportInterval));
        ret.put("managementstring_posturl", r.getString(R.string.kManagementURL));
        ret.put("managementlist_postkeys", r.getString(R.string.kPostKeys));
        ret.put("managementbool_enablepushnotification", r.getString(R.string.kManagementPushNotifications));
        // widgets
        ret.put("widgetsbool_enablewidgets", r.getString(R.string.kEnableWidget));
        ret.put("widgetsbool_enablemonitorinternet", r.getString(R.string.kMonitorInternet));
        ret.put("widgetsbool_enableareaframe", r.getString(R.string.kEnableAreaAFrame));
        ret.put("widgetsstring_padareaa", r.getString(R.string.kPadAButton));
        ret.put("widgetsstring_padareab", r.getString(R.string.kPadBButton));
        ret.put("widgetsstring_padareac", r.getString(R.string.kPadCButton));
        ret.put("widgetsstring_padaread", r.getString(R.string.kPadDButton));
        ret.put("widgetsbool_enablewidgetrows", r.getString(R.string.kWidgetRows));
        ret.put("widgetsstring_horizontalweight", r.getString(R.string.kHWeightButton));
        ret.put("widgetsstring_verticalweight", r.getString(R.string.kVWeightButton));
        // Each area list key receives a JSON array string, not a string set like the other list_
        // keys.
        ret.put("widgetslist_areabwidgets", r.getString(R.string.kWidgetBXMLSettings));
        ret.put("widgetslist_areacwidgets", r.getString(R.string.kWidgetCXMLSettings));
        ret.put("widgetslist_areadwidgets", r.getString(R.string.kWidgetDXMLSettings));
        // security
        ret.put("securitystring_password", r.getString(R.string.kPassword));
        // view options
        ret.put("viewoptionsbool_enablebestresolution", r.getString(R.string.kRequestHighestResolution));
        ret.put("viewoptionsint_orientation", r.getString(R.string.kOrientation));
        ret.put("viewoptionsbool_enabletexturedvideoviews", r.getString(R.string.kUseTVV));
        ret.put("viewoptionsbool_enablepauseplayback", r.getString(R.string.kPausePlayback));
        ret.put("viewoptionsbool_enablepreloadwebviews", r.getString(R.string.kPreloadWebViews));
        ret.put("viewoptionsint_scaletype", r.getString(R.string.kScaleType));
        ret.put("viewoptionsbool_autorotate", r.getString(R.string.kAutoRotate));
        ret.put("viewoptionsbool_enableditherjpg", r.getString(R.string.kDitherJpg));
        ret.put("viewoptionsbool_enableexiforientation", r.getString(R.string.kUseExifOrientaton));
        ret.put("viewoptionsint_maximagepixels", r.getString(R.string.kMaxImagePixels));
        ret.put("viewoptionsbool_enablemedianame", r.getString(R.string.kShowMediaName));
        // legacy
        ret.put("legacyint_firstframecentiseconds", r.getString(R.string.kFirstFrameTime));
        ret.put("legacybool_enablestretchvideo", r.getString(R.string.kStretchVideo));
        // Returned unmodifiable, so lookups during an import cannot change the table.
        return Collections.unmodifiableMap(ret);
    }

    // Lists every section element the parser recognises. settings and license are included so that
    // they become currentSection, although importSettings writes nothing for them.
    private static List<String> getSectionNames() {
        List<String> names = new ArrayList<>();
        names.add("settings");
        names.add("cloud");
        names.add("fileandfolder");
        names.add("timers");
        names.add("launching");
        names.add("buttons");
        names.add("interactiveplayback");
        names.add("systemui");
        names.add("sleeping");
        names.add("schedule");
        names.add("location");
        names.add("overlay");
        names.add("background");
        names.add("management");
        names.add("widgets");
        names.add("security");
        names.add("license");
        names.add("viewoptions");
        names.add("legacy");
        return Collections.unmodifiableList(names);
    }



    // Parses the whole stream in one pass. A leaf value is stored only when its end tag arrives,
    // so an element cut off by the end of the stream or by a parse error is never written.
    public void importSettings(InputStream inputStream) {
        // A single editor collects every write; nothing reaches the preferences until apply runs
        // after the loop.
        SharedPreferences.Editor editor = this.prefs.edit();
        // Accumulators for list elements, passed by reference to the put methods so that child
        // tags can add to them and the closing list tag can store them.
        HashSet<String> restartHours = new HashSet<>();
        HashSet<String> postKeys = new HashSet<>();
        // Widget settings file names for the current area list. It is replaced with a fresh array
        // when a list_area*widgets start tag opens, so each area's list starts empty.
        JSONArray js = new JSONArray();
        try {
            XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
            // With namespace processing on, getName returns the local name, so a prefixed tag is
            // matched without its prefix.
            factory.setNamespaceAware(true);
            XmlPullParser xpp = factory.newPullParser();
            // A null encoding lets the parser work out the encoding from the stream itself.
            xpp.setInput(inputStream, null);
            int eventType = xpp.getEventType();
            // getEventType first reports START_DOCUMENT, which no case handles; the loop then
            // advances with next() until END_DOCUMENT.
            while (eventType != XmlPullParser.END_DOCUMENT) {
                String name = xpp.getName();
                // TEXT events carry no name, so name is null for them. Tag names are lowercased so
                // matching ignores case; for example Bool_EnableDownload becomes
                // bool_enabledownload.
                if(name != null) {
                    name = name.toLowerCase();
                }
                switch (eventType) {
                    case XmlPullParser.START_TAG:
                        // An element with no text at all keeps this "".
                        this.currentText = "";
                        if(name != null) {
                            if (SettingsImporter.sectionNames.contains(name)) {
                                currentSection = name;
                            }
                            // Clearing on the opening list tag drops hours left from an earlier
                            // list, so only this list's children can be stored.
                            if(name.equalsIgnoreCase("list_restarthours")) {
                                restartHours.clear();
                            }
                            if(name.equalsIgnoreCase("list_postkeys")) {
                                postKeys.clear();
                            }
                            if(name.equalsIgnoreCase("list_areabwidgets")) {
                                js = new JSONArray();
                            }
                            if(name.equalsIgnoreCase("list_areacwidgets")) {
                                js = new JSONArray();
                            }
                            if(name.equalsIgnoreCase("list_areadwidgets")) {
                                js = new JSONArray();
                            }
                        }
                        break;
                    case XmlPullParser.END_TAG:
                        if(name != null) {
                            // A leaf value is written when its end tag arrives, using the text
                            // read since the last start tag. key is null for tags not in the map,
                            // including section end tags, and no put method handles those.
                            String key = resourceKeys.get(currentSection + name);
                            // currentSection is not reset when a section closes, so a leaf tag is
                            // handled by the most recently opened section. For example, a leaf
                            // placed after </cloud> but before the next section tag is still
                            // looked up under cloud.
                            switch (currentSection) {
                                // End tags inside settings and license are ignored, so leaves
                                // placed directly in those sections are never stored.
                                case "settings":
                                    break;
                                case "cloud":
                                    this.putCloudPreference(editor, name, key, this.currentText);
                                    break;
                                case "fileandfolder":
                                    this.putFileAndFolderPreference(editor, name, key, this.currentText);
                                    break;
                                case "timers":
                                    this.putTimersPreference(editor, name, key, this.currentText);
                                    break;
                                case "launching":
                                    this.putLaunchingPreference(editor, name, key, this.currentText, restartHours);
                                    break;
                                case "buttons":
                                    this.putButtonsPreference(editor, name, key, this.currentText);
                                    break;
                                case "interactiveplayback":
                                    this.putInteractivePlaybackPreference(editor, name, key, this.currentText);
                                    break;
                                case "systemui":
                                    this.putSystemUiPreference(editor, name, key, this.currentText);
                                    break;
                                case "sleeping":
                                    this.putSleepingPreference(editor, name, key, this.currentText);
                                    break;
                                case "schedule":
                                    this.putSchedulePreference(editor, name, key, this.currentText);
                                    break;
                                case "location":
                                    this.putLocationPreference(editor, name, key, this.currentText);
                                    break;
                                case "overlay":
                                    this.putOverlayPreference(editor, name, key, this.currentText);
                                    break;
                                case "background":
                                    this.putBackgroundPreference(editor, name, key, this.currentText);
                                    break;
                                case "management":
                                    this.putManagementPreference(editor, name, key, this.currentText, postKeys);
                                    break;
                                case "widgets":
                                    this.putWidgetsPreference(editor, name, key, this.currentText, js);
                                    break;
                                case "security":
                                    this.putSecurityPreference(editor, name, key, this.currentText);
                                    break;
                                case "license":
                                    break;
                                case "viewoptions":
                                    this.putViewOptionsPreference(editor, name, key, this.currentText);
                                    break;
                                case "legacy":
                                    this.putLegacyPreference(editor, name, key, this.currentText);
                                    break;
                            }
                        }
                        break;
                    case XmlPullParser.TEXT:
                        // Whitespace between elements also overwrites the text. A leaf's value is
                        // read at its own end tag, before any whitespace that follows it, so this
                        // matters only for an element whose content is all whitespace. Such an
                        // element stores an empty value: false for a bool_ tag, 0 for an int_ tag,
                        // or an empty string.
                        if (xpp.isWhitespace()) {
                            this.currentText = "";
                        } else {
                            this.currentText = xpp.getText();
                        }
                        break;
                }
                eventType = xpp.next();
            }
        } catch (Exception ex) {
            // Any failure, such as malformed XML or an unreadable stream, stops the parse and is
            // only printed; the caller never sees it.
            ex.printStackTrace();
        }
        // Runs after the try block, so values written before a failure are still saved even when
        // the import stopped partway. apply updates the in-memory preferences at once and writes
        // to disk asynchronously.
        editor.apply();
    }

    // Each put method switches on the bare tag name, not on the prefixed key, and ignores any name
    // it does not list, including section end tags. The key argument is the lookup already made by
    // importSettings.
    private void putCloudPreference(SharedPreferences.Editor editor, final String prefKey, final String key, final String text) {
        switch (prefKey) {
            case "bool_enabledownload":
                editor.putBoolean(key, this.parseBoolean(text));
                break;
            case "float_downloadhours":
                // Float values are stored as strings. For example, text 2 is stored as the string
                // 2.0, and text that cannot be parsed is stored as 0.0.
                editor.putString(key, String.valueOf(this.parseFloatOrZero(text)));
                break;
            case "string_downloadlocalpath":
                editor.putString(key, text);
                break;
        }
    }

    private void putFileAndFolderPreference(SharedPreferences.Editor editor, final String prefKey, final String key, final String text) {
        switch (prefKey) {
            case "bool_enablecache":
            case "bool_enableandroidformats":
            case "bool_enabledisplayerrors":
                editor.putBoolean(key, this.parseBoolean(text));
                break;
            case "int_folderdepth":
                // Int values are stored as decimal strings. Text 3 stores 3, while 3.5 or an empty
                // element stores 0.
                editor.putString(key, String.valueOf(this.parseIntOrZero(text)));
                break;
            case "string_sortby":
            case "string_playlistfolder":
                editor.putString(key, text);
                break;
        }
    }

    private void putTimersPreference(SharedPreferences.Editor editor, final String prefKey, final String key, final String text) {
        switch (prefKey) {
            case "int_imagedisplayseconds":
            case "int_imagefademilliseconds":
            case "int_webfademilliseconds":
            case "int_videofademilliseconds":
                // All four timer values take the same path; for example, text 1500 for
                // videofademilliseconds stores the string 1500.
                editor.putString(key, String.valueOf(this.parseIntOrZero(text)));
                break;
            case "bool_enablefinishplayback":
                editor.putBoolean(key, this.parseBoolean(text));
                break;
            case "float_schedulecheckseconds":
                editor.putString(key, String.valueOf(this.parseFloatOrZero(text)));
                break;
        }
    }

    // Also receives the restart-hour set owned by importSettings, so the int_restarthour children
    // and the closing list tag work on the same collection.
    private void putLaunchingPreference(SharedPreferences.Editor editor, final String prefKey, final String key, final String text, HashSet<String> restartHours) {
        switch (prefKey) {
            case "bool_launchonstart":
            case "bool_restartonerror":
            case "bool_enablerelaunch":
                editor.putBoolean(key, this.parseBoolean(text));
                break;
            case "int_relaunchminutes":
            case "int_restartdaily": {
                editor.putString(key, String.valueOf(this.parseIntOrZero(text)));
                break;
            }
            // int_restarthour writes nothing itself. Its text is kept only when it exactly equals
            // one of the allowed machine values, compared as a string with no trimming or number
            // parsing.
            case "int_restarthour":
                if(this.allowedRestartHours.contains(text)) {
                    restartHours.add(text);
                }
                break;
            // An empty set, for example when every child was rejected, leaves the stored restart
            // hours unchanged rather than clearing them.
            case "list_restarthours":
                if(! restartHours.isEmpty()) {
                    editor.putStringSet(key, restartHours);
                }
                restartHours.clear();
                break;
        }
    }

    private void putButtonsPreference(SharedPreferences.Editor editor, final String prefKey, final String key, final String text) {
        switch (prefKey) {
            case "bool_displaybuttonbaronlaunch":
            case "bool_enablepatterntones":
            case "bool_closepowerbuttonmenu":
            case "bool_disablevolumebuttons":
                // Reads the currentText field instead of the text parameter; both hold the same
                // value here, because importSettings passes currentText as text.
                editor.putBoolean(key, this.parseBoolean(this.currentText));
                break;
            case "string_displaybuttonbarpattern":
                editor.putString(key, text);
                break;
        }
    }

    private void putInteractivePlaybackPreference(SharedPreferences.Editor editor, final String prefKey, final String key, final String text) {
        switch (prefKey) {
            case "int_playbackmode":
                editor.putString(key, String.valueOf(this.parseIntOrZero(text)));
                break;
            case "bool_enablecontroller":
            case "bool_enableswipe":
                editor.putBoolean(key, this.parseBoolean(this.currentText));
                break;
        }
    }

    private void putSystemUiPreference(SharedPreferences.Editor editor, final String prefKey, final String key, final String text) {
        switch (prefKey) {
            case "bool_killsystemui":
                editor.putBoolean(key, this.parseBoolean(text));
                break;
        }
    }

    private void putSleepingPreference(SharedPreferences.Editor editor, final String prefKey, final String key, final String text) {
        switch (prefKey) {
            case "int_onwakefromsleep":
                editor.putString(key, String.valueOf(this.parseIntOrZero(text)));
                break;
        }
    }

    // The battery and motion sub-settings arrive as ordinary leaf tags of the schedule section, so
    // they share this switch with the other schedule values.
    private void putSchedulePreference(SharedPreferences.Editor editor, final String prefKey, final String key, final String text) {
        switch (prefKey) {
            case "string_schedulefolder":
            case "string_calendarorschedule":
                editor.putString(key, text);
                break;
            case "int_minlevel":
            case "int_maxlevel":
            case "int_timeoutminutes":
            case "int_displaystate":
                editor.putString(key, String.valueOf(this.parseIntOrZero(text)));
                break;
            case "string_datecolor":
                // Stored as an int rather than a string, using the color picker library's
                // conversion of the text.
                editor.putInt(key, ColorPickerPreference.convertToColorInt(text));
                break;
            case "bool_enablemonitorcharge":
            case "bool_enablemonitorlevel":
            case "bool_enable":
            case "bool_showdate":
            case "bool_hdmicec_onetouchplay":
            case "bool_hdmicec_sendstandby":
                editor.putBoolean(key,this.parseBoolean(text));
                break;
            // Group tags close after their children and write nothing of their own.
            case "group_battery":
            case "group_motiondetection":
                break;
        }
    }

    private void putLocationPreference(SharedPreferences.Editor editor, final String prefKey, final String key, final String text) {
        switch(prefKey) {
            case "bool_enablefixedlocation":
                editor.putBoolean(key,this.parseBoolean(text));
                break;
            case "string_fixedlocation":
            case "string_locationfolder":
            case "string_geofencefile":
            case "string_locationcheck":
                editor.putString(key,text);
                break;
            case "group_devicelocation":
                break;
        }
    }

    private void putOverlayPreference(SharedPreferences.Editor editor, final String prefKey, final String key, final String text) {
        switch (prefKey) {
            case "string_overlayfolder":
            case "string_overlayfile":
                editor.putString(key, text);
                break;
            // overlay's int_scaletype resolves to overlayint_scaletype, which is a different key
            // from the viewoptions tag with the same name, so the two scale types are stored
            // separately.
            case "int_scaletype":
            case "int_webviewtimeoutseconds":
                editor.putString(key, String.valueOf(this.parseIntOrZero(text)));
                break;
            case "bool_enablehiding":
            case "bool_enablehighlighthotspots":
            case "bool_enablewebviewnavigation":
                editor.putBoolean(key, this.parseBoolean(text));
                break;
        }
    }

    private void putBackgroundPreference(SharedPreferences.Editor editor, final String prefKey, final String key, final String text) {
        switch (prefKey) {
            case "string_backgroundfolder":
            case "string_backgroundfile":
            case "string_url":
                editor.putString(key, text);
                break;
            case "group_audio":
                break;
            case "int_nextbackgroundminutes":
                editor.putString(key, String.valueOf(this.parseIntOrZero(text)));
                break;
            // Inside background, bool_enable maps to the background audio enable key; the same tag
            // name in schedule or management maps to a different key.
            case "bool_enable":
                editor.putBoolean(key, this.parseBoolean(text));
                break;
        }
    }

    private void putLegacyPreference(SharedPreferences.Editor editor, final String prefKey, final String key, final String text) {
        switch (prefKey) {
            case "int_firstframecentiseconds":
                editor.putString(key, String.valueOf(this.parseIntOrZero(text)));
                break;
            case "bool_enablestretchvideo":
                editor.putBoolean(key, this.parseBoolean(text));
                break;
        }
    }

    private void putViewOptionsPreference(SharedPreferences.Editor editor, final String prefKey, final String key, final String text) {
        switch (prefKey) {
            case "bool_enabletexturedvideoviews":
            case "bool_enablebestresolution":
            case "bool_autorotate":
            case "bool_enablepauseplayback":
            case "bool_enableditherjpg":
            case "bool_enableexiforientation":
            case "bool_enablemedianame":
            case "bool_enablepreloadwebviews":
                editor.putBoolean(key, this.parseBoolean(text));
                break;
            case "int_scaletype":
            case "int_maximagepixels":
            case "int_orientation":
                editor.putString(key, String.valueOf(this.parseIntOrZero(text)));
                break;
        }
    }

    // The text is stored exactly as read, so an element with empty or whitespace-only content
    // stores an empty string.
    private void putSecurityPreference(SharedPreferences.Editor editor, final String prefKey, final String key, final String text) {
        switch (prefKey) {
            case "string_password":
                editor.putString(key, text);
                break;
        }
    }

    // js is the array importSettings created at the most recent area list start tag, so
    // string_settingsfile children append to the array of the area currently open.
    private void putWidgetsPreference(SharedPreferences.Editor editor, final String prefKey, final String key, final String text, JSONArray js) {
        switch (prefKey) {
            case "bool_enablewidgets":
            case "bool_enablemonitorinternet":
            case "bool_enableareaframe":
            case "bool_enablewidgetrows":
                editor.putBoolean(key,this.parseBoolean(text));
                break;
            case "string_padareaa":
            case "string_padareab":
            case "string_padareac":
            case "string_padaread":
            case "string_horizontalweight":
            case "string_verticalweight":
                editor.putString(key,text);
                break;
            // string_settingsfile has no map entry. Each occurrence appends its text, so two
            // children with texts a and b build the array ["a","b"].
            case "string_settingsfile":
                js.put(text);
                break;
            // The closing area tag stores the array as JSON text under that area's key. Unlike the
            // set-based lists, an array with no entries is still written, as [].
            case "list_areacwidgets":
            case "list_areabwidgets":
            case "list_areadwidgets":
                editor.putString(key,js.toString());
                break;
        }
    }

    // Post keys follow the same pattern as restart hours. string_postkey children are checked
    // against the allowed array and collected, and list_postkeys stores them only if at least one
    // was kept.
    private void putManagementPreference(SharedPreferences.Editor editor, final String prefKey, final String key, final String text, HashSet<String> postKeys) {
        switch (prefKey) {
            case "int_protocolversion":
            case "int_minutes":
                editor.putString(key, String.valueOf(this.parseIntOrZero(text)));
                break;
            case "group_postinterval":
                break;
            case "list_postkeys":
                if(! postKeys.isEmpty()) {
                    editor.putStringSet(key, postKeys);
                }
                postKeys.clear();
                break;
            case "string_posturl":
            case "string_deviceid":
            case "string_devicezone":
                editor.putString(key, text);
                break;
            case "string_postkey":
                if(this.allowedPostKeys.contains(text)) {
                    postKeys.add(text);
                }
                break;
            case "bool_enable":
            case "bool_enablepushnotification":
                editor.putBoolean(key,this.parseBoolean(text));
                break;
        }
    }

    // Only the text true, in any letter case, gives true; any other text, including 1, yes or an
    // empty string, gives false.
    private boolean parseBoolean(final String value) {
        return value.equalsIgnoreCase("true");
    }

    // Falls back to 0 for any text Integer.parseInt rejects, such as empty text, 5.0, text with
    // surrounding spaces, or a value beyond int range such as 3000000000.
    private int parseIntOrZero(final String value) {
        int parsed = 0;
        try {
            parsed = Integer.parseInt(value);
        } catch (Exception ex) {
            // do nothing
        }
        return parsed;
    }

    // Float.parseFloat trims surrounding whitespace and accepts forms such as 1e2, which gives
    // 100.0. Anything it rejects, such as empty text, gives 0.0.
    private float parseFloatOrZero(final String value) {
        float parsed = 0.0f;
        try {
            parsed = Float.parseFloat(value);
        } catch (Exception ex) {
            // do nothing
        }
        return parsed;
    }
}
