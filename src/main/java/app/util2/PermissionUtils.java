/*
 * Maps a plugin call signature to the Android runtime permissions it needs, and asks an
 * AbstractActivity for them. getNecessaryPermissions picks a set by matching keywords in the
 * upper-cased signature, then checks the current SDK level and stored flags, and may return null
 * when nothing is needed. A caller passes that set to one of the checkPermissions overloads, which
 * start the system request under the given request code. verifyPermissions reads the grant results
 * that come back for that request.
 */
package app.util2;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;
import android.text.TextUtils;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import java.util.ArrayList;
import java.util.Arrays;

import m.client.android.library.core.view.AbstractActivity;
import m.client.android.library.core.view.PermissionListener;

import org.json.JSONObject;

public class PermissionUtils {
    /**
     * Request code callers can pass as state; Android hands the same code back with the grant
     * results so they can be matched to this request.
     */
    public static final int REQUEST_PERMISSION_STATE = 999;

    //권한 체크
    public static boolean checkPermissions(AbstractActivity activity, String[] permissions, int state) {
        ArrayList<String> requiredPermArray = new ArrayList<>(Arrays.asList(permissions));
        if(requiredPermArray.size() > 0) {
            ActivityCompat.requestPermissions(activity, requiredPermArray.toArray(new String[requiredPermArray.size()]), state);
        }
        return true;
    }

    /**
     * Branches are tried top to bottom and only the first match sets the result, so order matters.
     * A signature with both MEDIA and CAMERA gets the camera set, never the general media set, and
     * 3RD with FINGERPRINT.BASIC is caught before the broader FINGERPRINT branch. A signature that
     * matches no branch, or a branch whose SDK check fails, leaves the result null. signatures
     * must not be null, since it is upper-cased first.
     */
    public static String[] getNecessaryPermissions(Context context, String signatures, Object[] args) {
        String[] permissions = null;
        // Upper-casing makes every keyword match case-insensitive, e.g. "media.record" matches
        // both MEDIA and RECORD.
        String upperSigns = signatures.toUpperCase();

        if (upperSigns.contains("3RD") && (upperSigns.contains("SPEECH") || upperSigns.contains("STT"))) {
            permissions = new String[]{
                    Manifest.permission.RECORD_AUDIO
            };
        } else if (upperSigns.contains("MEDIA") && (upperSigns.contains("RECORD") || upperSigns.contains("AUDIO"))) {
            // From SDK 33 audio files are read with READ_MEDIA_AUDIO; older levels use the storage
            // read and write pair instead.
            if (Build.VERSION.SDK_INT >= 33) {
                permissions = new String[]{
                        Manifest.permission.RECORD_AUDIO,
                        Manifest.permission.READ_MEDIA_AUDIO
                };
            } else {
                permissions = new String[]{
                        Manifest.permission.RECORD_AUDIO,
                        Manifest.permission.READ_EXTERNAL_STORAGE,
                        Manifest.permission.WRITE_EXTERNAL_STORAGE
                };
            }
        } else if (upperSigns.contains("MEDIA") && (upperSigns.contains("CAMERA") || upperSigns.contains("PHOTO") || upperSigns.contains("MOVIE"))) {
            if (Build.VERSION.SDK_INT >= 33) {
                permissions = new String[]{
                        Manifest.permission.CAMERA
                };
            } else {
                permissions = new String[]{
                        Manifest.permission.CAMERA,
                        Manifest.permission.READ_EXTERNAL_STORAGE,
                        Manifest.permission.WRITE_EXTERNAL_STORAGE
                };
            }
        } else if (upperSigns.contains("MEDIA")) {
            // Three tiers by SDK: 34 and up asks only for the user-selected visual media
            // permission, exactly 33 asks for images and video, and anything lower falls back to
            // the storage pair.
            if (Build.VERSION.SDK_INT >= 34) {
                permissions = new String[]{
                        Manifest.permission.READ_MEDIA_VISUAL_USER_SELECTED
                };
            } else if (Build.VERSION.SDK_INT == 33) {	// Android 13
                permissions = new String[]{
                        Manifest.permission.READ_MEDIA_IMAGES,
                        Manifest.permission.READ_MEDIA_VIDEO
                };
            } else {
                permissions = new String[]{
                        Manifest.permission.READ_EXTERNAL_STORAGE,
                        Manifest.permission.WRITE_EXTERNAL_STORAGE
                };
            }

            // args[0] must hold a JSON object string, and a mediaType of ALL clears the set so
            // nothing is requested. optString yields an empty string for a missing key, so the
            // defaults stay. A null args or unparsable JSON throws, is logged here and also keeps
            // the defaults.
            try {
                JSONObject param = new JSONObject(args[0].toString());
                if (param.optString("mediaType").equals("ALL")) {
                    permissions = null;
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else if (upperSigns.contains("INSTALL")) {
            // From SDK 33 this branch leaves the result null, so install calls request nothing.
            if (Build.VERSION.SDK_INT < 33) {
                permissions = new String[]{
                        Manifest.permission.READ_EXTERNAL_STORAGE,
                        Manifest.permission.WRITE_EXTERNAL_STORAGE
                };
            }
        } else if (upperSigns.contains("WN2INFOPHONE") || upperSigns.contains("WN2INFODEVICE")) {
            permissions = new String[]{
                    Manifest.permission.READ_PHONE_STATE
            };
            // Without a context, as from the one-argument overload, the stored flags are skipped
            // and READ_PHONE_STATE stays.
            if(null != context) {
                String strIsDetailCtgrBrand = AppUtils.getVariableFromStorage("KEY_IGNORE_PERMISSION_DEVICE", context);
                // When the ignore flag is stored as "true", device-info calls need no permission,
                // while phone-info calls fall through and keep READ_PHONE_STATE.
                // Boolean.parseBoolean accepts only "true", in any case, so any other stored text
                // counts as off.
                if (!TextUtils.isEmpty(strIsDetailCtgrBrand) && Boolean.parseBoolean(strIsDetailCtgrBrand)) {
                    if (upperSigns.contains("WN2INFODEVICE"))
                        return null;
                }
                //키즈 앱에서는 권한을 검사하지 않도록...
                strIsDetailCtgrBrand = AppUtils.getVariableFromStorage("KEY_IS_FOR_KIDS", context);
                // The kids flag has the same effect on device-info calls as the ignore flag, but
                // it clears the set instead of returning early.
                if(!TextUtils.isEmpty(strIsDetailCtgrBrand) && Boolean.parseBoolean(strIsDetailCtgrBrand)) {
                    if (upperSigns.contains("WN2INFODEVICE")) {
                        permissions = null;
                    }
                }
            }
        } else if (upperSigns.contains("DB") || upperSigns.contains("ZIP") || upperSigns.contains("FILE")) {
            if(null != context) {
                // The ignore flag only affects ZIP signatures; DB and FILE signatures still reach
                // the SDK check below.
                String strIsDetailCtgrBrand = AppUtils.getVariableFromStorage("KEY_IGNORE_PERMISSION_ZIP", context);
                if (!TextUtils.isEmpty(strIsDetailCtgrBrand) && Boolean.parseBoolean(strIsDetailCtgrBrand)) {
                    if (upperSigns.contains("ZIP"))
                        return null;
                }
            }
            // From SDK 33 the storage pair is not requested, so the result stays null for these
            // signatures.
            if (Build.VERSION.SDK_INT < 33) {
                permissions = new String[]{
                        Manifest.permission.READ_EXTERNAL_STORAGE,
                        Manifest.permission.WRITE_EXTERNAL_STORAGE
                };
            }
        } else if (upperSigns.contains("QR") || upperSigns.contains("WNCONTROLFLASH")) {
            permissions = new String[]{
                    Manifest.permission.CAMERA
            };
        } else if (upperSigns.contains("LOCATION") || upperSigns.contains("STARTGEOFENCING")) {
            permissions = new String[]{
                    Manifest.permission.ACCESS_FINE_LOCATION,
                    Manifest.permission.ACCESS_COARSE_LOCATION
            };

            // With enableHighAccuracy set to "N" only coarse location is asked. getString throws
            // when the key is missing, and a null args throws too; both are caught here and leave
            // fine plus coarse in place.
            try {
                JSONObject param = new JSONObject(args[0].toString());
                if (param.getString("enableHighAccuracy").equals("N")) {
                    permissions = new String[]{
                            Manifest.permission.ACCESS_COARSE_LOCATION
                    };
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else if (upperSigns.contains("3RD") && upperSigns.contains("PKI.RAON")) {
            permissions = new String[]{
                    Manifest.permission.WRITE_EXTERNAL_STORAGE
            };
        } else if (upperSigns.contains("3RD") && (upperSigns.contains("XECUREPASS") || upperSigns.contains("HANCOM"))) {
            // Three SDK tiers: 30 and up uses READ_PHONE_NUMBERS in place of READ_PHONE_STATE, 28
            // and up adds USE_BIOMETRIC, and below 28 only USE_FINGERPRINT joins phone state and
            // storage.
            if (Build.VERSION.SDK_INT >= 30) {
                permissions = new String[]{
                        Manifest.permission.READ_PHONE_NUMBERS,
                        Manifest.permission.WRITE_EXTERNAL_STORAGE,
                        Manifest.permission.USE_FINGERPRINT,
                        Manifest.permission.USE_BIOMETRIC
                };
            } else if (Build.VERSION.SDK_INT >= 28) {
                permissions = new String[]{
                        Manifest.permission.READ_PHONE_STATE,
                        Manifest.permission.WRITE_EXTERNAL_STORAGE,
                        Manifest.permission.USE_FINGERPRINT,
                        Manifest.permission.USE_BIOMETRIC
                };
            } else {
                permissions = new String[]{
                        Manifest.permission.READ_PHONE_STATE,
                        Manifest.permission.WRITE_EXTERNAL_STORAGE,
                        Manifest.permission.USE_FINGERPRINT
                };
            }
        } else if (upperSigns.contains("3RD") && upperSigns.contains("FINGERPRINT.BASIC")) {
            LogHelper.ware(upperSigns);
            // USE_BIOMETRIC is added from SDK 28; below that only USE_FINGERPRINT is asked.
            if (Build.VERSION.SDK_INT >= 28) {
                permissions = new String[]{
                        Manifest.permission.USE_BIOMETRIC,
                        Manifest.permission.USE_FINGERPRINT
                };
            } else {
                permissions = new String[]{
                        Manifest.permission.USE_FINGERPRINT
                };
            }
        } else if (upperSigns.contains("3RD") && (upperSigns.contains("FINGERPRINT"))) {
            LogHelper.ware(upperSigns);
            // Same SDK tiers as the XECUREPASS branch, without the storage permission.
            if (Build.VERSION.SDK_INT >= 30) {
                permissions = new String[]{
                        Manifest.permission.READ_PHONE_NUMBERS,
                        Manifest.permission.USE_BIOMETRIC,
                        Manifest.permission.USE_FINGERPRINT
                };
            } else if (Build.VERSION.SDK_INT >= 28) {
                permissions = new String[]{
                        Manifest.permission.READ_PHONE_STATE,
                        Manifest.permission.USE_BIOMETRIC,
                        Manifest.permission.USE_FINGERPRINT
                };
            } else {
                permissions = new String[]{
                        Manifest.permission.READ_PHONE_STATE,
                        Manifest.permission.USE_FINGERPRINT
                };
            }
        }

        return permissions;
    }

    /**
     * Context and args are null here, so stored flags are skipped. The MEDIA and LOCATION branches
     * then keep their default sets after the caught exception.
     */
    public static String[] getNecessaryPermissions(String signatures) {
        return getNecessaryPermissions(null, signatures, null);
    }


    /**
     * Example: {0, 0} gives true, while {0, -1} gives false, because PERMISSION_GRANTED is 0 and
     * PERMISSION_DENIED is -1.
     */
    public static boolean verifyPermissions(int[] grantResults) {
        // At least one result must be checked.
        if(grantResults.length < 1)	{
            return false;
        }

        // Verify that each required permission has been granted, otherwise return false.
        for(int result : grantResults) {
            if(result != PackageManager.PERMISSION_GRANTED) {
                return false;
            }
        }
        return true;
    }

    /**
     * Filters the list down to permissions not yet granted and requests only those; asking for
     * camera and audio with camera already granted sends a request for audio alone. When
     * everything is already granted, no request is made and callback.permissionGranted() runs at
     * once on the calling thread. Otherwise the callback is not touched here and the result comes
     * back through the activity under the state code. Always returns true, and callback must not
     * be null when all are granted.
     */
    public static boolean checkPermissions(AbstractActivity activity, String[] permissions, int state, PermissionListener callback) {
        ArrayList<String> requiredPermArray = new ArrayList<>();

        for(String permName : permissions) {
            int permResult = ContextCompat.checkSelfPermission(activity, permName);
            if(permResult != PackageManager.PERMISSION_GRANTED) {
                requiredPermArray.add(permName);
            }
        }

        if(requiredPermArray.size() > 0) {
            ActivityCompat.requestPermissions(activity, requiredPermArray.toArray(new String[requiredPermArray.size()]), state);
        } else { //권한이 모두 승인되있는경우 바로 승인처리..
            callback.permissionGranted();
        }
        return true;
    }
}
