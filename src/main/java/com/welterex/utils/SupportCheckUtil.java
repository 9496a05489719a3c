/*
 * Decides whether MFNR and HDR are available by reading Build.DISPLAY, pulling a version and an
 * area tag out of it, and comparing that version with a per-area minimum. Each public check first
 * rebuilds the shared internal version lists, then calls getCurrentVersion and getCurrentAreaType
 * with the same rear flag and picks a threshold in a switch. A false flag yields a two-part
 * version and one of the two NON_REAR area types; a true flag yields a three-part version and EU,
 * CN or ROW. A missing version gives false, and so does a version equal to the threshold.
 */
package com.welterex.utils;

import android.os.Build;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class SupportCheckUtil {
    /**
     * Minimum versions for compareVersion, which needs the current version to be strictly newer;
     * the two-part values serve the non-rear path, whose version has only two parts.
     */
    private static final String MFNR_SUPPORT_FRONT_CAMERA_VERSION_NON_GMS_NON_REAR = "1.0";
    private static final String MFNR_SUPPORT_FRONT_CAMERA_VERSION_CN = "1.1.12";
    private static final String MFNR_SUPPORT_FRONT_CAMERA_VERSION_EU = "1.1.4";
    private static final String MFNR_SUPPORT_FRONT_CAMERA_VERSION_GMS_NON_REAR = "1.0";
    private static final String MFNR_SUPPORT_FRONT_CAMERA_VERSION_ROW = "1.2.7";

    /**
     * Rear thresholds have no NON_REAR entries because the rear checks always pass true and so
     * never reach those area types.
     */
    private static final String MFNR_SUPPORT_REAR_CAMERA_VERSION_CN = "1.1.12";
    private static final String MFNR_SUPPORT_REAR_CAMERA_VERSION_EU = "1.1.4";
    private static final String MFNR_SUPPORT_REAR_CAMERA_VERSION_ROW   = "1.2.7";

    private static final String HDR_SUPPORT_FRONT_CAMERA_VERSION_NON_GMS_NON_REAR = "1.0";
    private static final String HDR_SUPPORT_FRONT_CAMERA_VERSION_CN = "1.1.12";
    private static final String HDR_SUPPORT_FRONT_CAMERA_VERSION_EU = "1.1.4";
    private static final String HDR_SUPPORT_FRONT_CAMERA_VERSION_GMS_NON_REAR = "1.0";
    private static final String HDR_SUPPORT_FRONT_CAMERA_VERSION_ROW = "1.2.7";

    private static final String HDR_SUPPORT_REAR_CAMERA_VERSION_CN = "1.1.12";
    private static final String HDR_SUPPORT_REAR_CAMERA_VERSION_EU = "1.1.4";
    private static final String HDR_SUPPORT_REAR_CAMERA_VERSION_ROW   = "1.2.7";

    /**
     * Versions that count as supported on the ROW/default path whatever the threshold says; shared
     * static state that setDefaultInternalList rewrites on every public check.
     */
    private static List<String> MFNR_SUPPORT_FRONT_CAMERA_VERSION_INTERNAL_LIST = new ArrayList<String>();
    private static List<String> MFNR_SUPPORT_REAR_CAMERA_VERSION_INTERNAL_LIST = new ArrayList<String>();
    private static List<String> HDR_SUPPORT_FRONT_CAMERA_VERSION_INTERNAL_LIST = new ArrayList<String>();
    private static List<String> HDR_SUPPORT_REAR_CAMERA_VERSION_INTERNAL_LIST = new ArrayList<String>();
    private static final String GMS = "GMS";


    /**
     * Area types returned by getCurrentAreaType: the two NON_REAR values come from the non-rear
     * path, EU, CN and ROW from the last underscore-separated part.
     */
    private enum FIRMWAREAREATYPE {
        ROW,CN,EU,INTERNAL,GMS_NON_REAR,NON_GMS_NON_REAR;
    }

    private static void setDefaultInternalList() {
        // Clearing before adding keeps each list at the same fixed contents however many checks
        // run; without it every call would append another copy.
        MFNR_SUPPORT_FRONT_CAMERA_VERSION_INTERNAL_LIST.clear();
        MFNR_SUPPORT_REAR_CAMERA_VERSION_INTERNAL_LIST.clear();
        HDR_SUPPORT_FRONT_CAMERA_VERSION_INTERNAL_LIST.clear();
        HDR_SUPPORT_REAR_CAMERA_VERSION_INTERNAL_LIST.clear();

        MFNR_SUPPORT_FRONT_CAMERA_VERSION_INTERNAL_LIST.add("1.2.20");
        MFNR_SUPPORT_FRONT_CAMERA_VERSION_INTERNAL_LIST.add("1.2.23");
        MFNR_SUPPORT_FRONT_CAMERA_VERSION_INTERNAL_LIST.add("1.2.26");
        MFNR_SUPPORT_FRONT_CAMERA_VERSION_INTERNAL_LIST.add("1.2.34");
        MFNR_SUPPORT_FRONT_CAMERA_VERSION_INTERNAL_LIST.add("1.2.38");

        MFNR_SUPPORT_REAR_CAMERA_VERSION_INTERNAL_LIST.add("1.2.20");
        MFNR_SUPPORT_REAR_CAMERA_VERSION_INTERNAL_LIST.add("1.2.23");
        MFNR_SUPPORT_REAR_CAMERA_VERSION_INTERNAL_LIST.add("1.2.26");
        MFNR_SUPPORT_REAR_CAMERA_VERSION_INTERNAL_LIST.add("1.2.34");
        MFNR_SUPPORT_REAR_CAMERA_VERSION_INTERNAL_LIST.add("1.2.38");

        HDR_SUPPORT_FRONT_CAMERA_VERSION_INTERNAL_LIST.add("1.2.20");
        HDR_SUPPORT_FRONT_CAMERA_VERSION_INTERNAL_LIST.add("1.2.23");
        HDR_SUPPORT_FRONT_CAMERA_VERSION_INTERNAL_LIST.add("1.2.26");
        HDR_SUPPORT_FRONT_CAMERA_VERSION_INTERNAL_LIST.add("1.2.34");
        HDR_SUPPORT_FRONT_CAMERA_VERSION_INTERNAL_LIST.add("1.2.38");

        HDR_SUPPORT_REAR_CAMERA_VERSION_INTERNAL_LIST.add("1.2.23");
        HDR_SUPPORT_REAR_CAMERA_VERSION_INTERNAL_LIST.add("1.2.26");
        HDR_SUPPORT_REAR_CAMERA_VERSION_INTERNAL_LIST.add("1.2.34");
        HDR_SUPPORT_REAR_CAMERA_VERSION_INTERNAL_LIST.add("1.2.38");
    }

    /**
     * Passing false reads the two-part version and selects the 1.0 threshold for GMS or non-GMS;
     * passing true reads the three-part version and uses the EU, CN or ROW front thresholds. For
     * example, version "1.2" on the false path compares 1 with 1, then 2 with 0, and returns true.
     */
    public static boolean isMFNRSupportForFrontCameraAvailable(Boolean isRearCamera) {
        setDefaultInternalList();
        String currentVersion = getCurrentVersion(isRearCamera);
        if (!currentVersion.isEmpty()) {
            switch (getCurrentAreaType(isRearCamera)) {
                case EU: {
                    return compareVersion(currentVersion, MFNR_SUPPORT_FRONT_CAMERA_VERSION_EU);
                }
                case CN: {
                    return compareVersion(currentVersion, MFNR_SUPPORT_FRONT_CAMERA_VERSION_CN);
                }
                case GMS_NON_REAR: {
                    return compareVersion(currentVersion, MFNR_SUPPORT_FRONT_CAMERA_VERSION_GMS_NON_REAR);
                }
                case NON_GMS_NON_REAR: {
                    return compareVersion(currentVersion, MFNR_SUPPORT_FRONT_CAMERA_VERSION_NON_GMS_NON_REAR);
                }
                case ROW:
                default: {
                    // A listed version returns true before the threshold is tried.
                    if (isInternalVersion(MFNR_SUPPORT_FRONT_CAMERA_VERSION_INTERNAL_LIST, currentVersion)) {
                        return true;
                    } else {
                        return compareVersion(currentVersion, MFNR_SUPPORT_FRONT_CAMERA_VERSION_ROW);
                    }
                }
            }
        }
        return false;
    }

    /**
     * Same flow as the front check but fixed to the rear path, so only EU, CN or ROW can occur and
     * the version is always three-part.
     */
    public static boolean isMFNRSupportForRearCameraAvailable() {
        setDefaultInternalList();
        String currentVersion = getCurrentVersion(true);
        if (!currentVersion.isEmpty()) {
            switch (getCurrentAreaType(true)) {
                case EU: {
                    return compareVersion(currentVersion, MFNR_SUPPORT_REAR_CAMERA_VERSION_EU);
                }
                case CN: {
                    return compareVersion(currentVersion, MFNR_SUPPORT_REAR_CAMERA_VERSION_CN);
                }
                case ROW:
                default: {
                    if (isInternalVersion(MFNR_SUPPORT_REAR_CAMERA_VERSION_INTERNAL_LIST, currentVersion)) {
                        return true;
                    } else {
                        return compareVersion(currentVersion, MFNR_SUPPORT_REAR_CAMERA_VERSION_ROW);
                    }
                }
            }
        }
        return false;
    }

    /**
     * Same steps as isMFNRSupportForFrontCameraAvailable with the HDR thresholds and internal
     * list, whose current values match the MFNR ones.
     */
    public static boolean isHDRSupportForFrontCameraAvailable(Boolean isRearCamera) {
        setDefaultInternalList();
        String currentVersion = getCurrentVersion(isRearCamera);
        if (!currentVersion.isEmpty()) {
            switch (getCurrentAreaType(isRearCamera)) {
                case EU: {
                    return compareVersion(currentVersion, HDR_SUPPORT_FRONT_CAMERA_VERSION_EU);
                }
                case CN: {
                    return compareVersion(currentVersion, HDR_SUPPORT_FRONT_CAMERA_VERSION_CN);
                }
                case GMS_NON_REAR: {
                    return compareVersion(currentVersion, HDR_SUPPORT_FRONT_CAMERA_VERSION_GMS_NON_REAR);
                }
                case NON_GMS_NON_REAR: {
                    return compareVersion(currentVersion, HDR_SUPPORT_FRONT_CAMERA_VERSION_NON_GMS_NON_REAR);
                }
                case ROW:
                default: {
                    if (isInternalVersion(HDR_SUPPORT_FRONT_CAMERA_VERSION_INTERNAL_LIST, currentVersion)) {
                        return true;
                    } else {
                        return compareVersion(currentVersion, HDR_SUPPORT_FRONT_CAMERA_VERSION_ROW);
                    }
                }
            }
        }
        return false;
    }

    /**
     * Same as the rear MFNR check except that its internal list starts at 1.2.23.
     */
    public static boolean isHDRSupportForRearCameraAvailable() {
        setDefaultInternalList();
        String currentVersion = getCurrentVersion(true);
        if (!currentVersion.isEmpty()) {
            switch (getCurrentAreaType(true)) {
                case EU: {
                    return compareVersion(currentVersion, HDR_SUPPORT_REAR_CAMERA_VERSION_EU);
                }
                case CN: {
                    return compareVersion(currentVersion, HDR_SUPPORT_REAR_CAMERA_VERSION_CN);
                }
                case ROW:
                default: {
                    if (isInternalVersion(HDR_SUPPORT_REAR_CAMERA_VERSION_INTERNAL_LIST, currentVersion)) {
                        return true;
                    } else {
                        return compareVersion(currentVersion, HDR_SUPPORT_REAR_CAMERA_VERSION_ROW);
                    }
                }
            }
        }
        return false;
    }

    private static boolean isInternalVersion(List<String> internalotaVersionList, String currentVersion) {
        for (String str : internalotaVersionList) {
            // Trims and ignores case only on the list entry; the current version must otherwise
            // match exactly.
            if (str.trim().equalsIgnoreCase(currentVersion))
                return true;
        }
        return false;
    }

    private static FIRMWAREAREATYPE getCurrentAreaType(Boolean isRear) {
        // Splitting "X_GMS_1.2.23_EU" gives ["X", "GMS", "1.2.23", "EU"]. The non-rear path reads
        // index 1, so it needs at least one underscore in the string, or that read throws
        // ArrayIndexOutOfBoundsException.
        String[] firmwareVersion = Build.DISPLAY.split("_");
        String currentAreaType;
        if(!isRear){
            // On the non-rear path only the second part decides, GMS in any case versus anything
            // else.
            if(firmwareVersion[1].equalsIgnoreCase(GMS)){
                return FIRMWAREAREATYPE.GMS_NON_REAR;
            }else{
               return FIRMWAREAREATYPE.NON_GMS_NON_REAR;
            }
        }
        // Rear: the last part is the area tag, "EU" in the example above; anything other than EU
        // or CN, including a string with no underscore, falls to ROW.
        currentAreaType = firmwareVersion[firmwareVersion.length-1];

        if (currentAreaType.trim().equalsIgnoreCase("EU")) {
            return FIRMWAREAREATYPE.EU;
        } else if (currentAreaType.trim().equalsIgnoreCase("CN")) {
            return FIRMWAREAREATYPE.CN;
        } else {
            return FIRMWAREAREATYPE.ROW;
        }

    }

    private static String getCurrentVersion(Boolean isRear) {
        String currentVersion = Build.DISPLAY;
        // The negation unboxes isRear, so a null flag throws NullPointerException.
        if(!isRear){
            return getNonRearVersion();
        }
        String regex = "(\\d+)\\.(\\d+)\\.(\\d+)";
        Pattern pattern = Pattern.compile(regex);

        // Find the version numbers using the pattern
        Matcher matcher = pattern.matcher(currentVersion);
        if (matcher.find()) {
            return matcher.group(0);
        }
        // Empty means no version was found; every caller then returns false.
        return "";
    }

    private static String getNonRearVersion(){
        String currentVersion = Build.DISPLAY;
        // Same search with two numeric parts, so "1.2.23" in the display yields "1.2", matching
        // the two-part non-rear thresholds.
        String regex = "(\\d+)\\.(\\d+)";

        // Compile the regular expression pattern
        Pattern pattern = Pattern.compile(regex);

        // Find the version numbers using the pattern
        Matcher matcher = pattern.matcher(currentVersion);
        if (matcher.find()) {
            return matcher.group(0);
        }
        return "";
    }
    /**
     * Returns true only when version1 is strictly greater than version2, comparing dot-separated
     * parts as integers from left to right.
     */
    private static Boolean compareVersion(String version1, String version2) {
        // Equal strings return false at once, so a device exactly at the threshold counts as
        // unsupported.
        if (version1.trim().equalsIgnoreCase(version2)) {
            return false;
        }
        String[] parts1 = version1.split("\\.");
        String[] parts2 = version2.split("\\.");

        // The shorter version is padded with zeros: "1.2" against "1.2.0" compares 1 with 1, 2
        // with 2, then 0 with 0, and returns false.
        int maxLength = Math.max(parts1.length, parts2.length);

        for (int i = 0; i < maxLength; i++) {
            // Parts compare as numbers, not text: "1.10" beats "1.2" because 10 > 2 at the second
            // part. A non-numeric part makes parseInt throw NumberFormatException, but the regex
            // callers pass only digits.
            Integer part1 = i < parts1.length ? Integer.parseInt(parts1[i]) : 0;
            Integer part2 = i < parts2.length ? Integer.parseInt(parts2[i]) : 0;
            if (part1 > part2) {
                return true;
            } else if (part1 < part2) {
                return false;
            }
        }
        // Every part was equal after padding, so version1 is not newer.
        return false;
    }
}
