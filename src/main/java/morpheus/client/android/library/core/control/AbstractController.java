/*
 * Turns a numeric request code into a screen launch, and also closes screens to go back. The
 * launch target can be an app activity found through ClassManager, a system picker, the camera, a
 * browser or audio viewer, or an intent supplied by the caller. moveToActivity builds the intent
 * for the code and maps flag to a launch flag or to reuse of a screen already on the
 * NavigationStack. It then fills the RequestParams with orientation, animation and action type,
 * starts the intent for result, and drops the caller from history when the caller was itself
 * opened with action type 3. The actionHistoryBack overloads mark the leaving screen with its back
 * animation, store the back parameter in AppConfigLoader, and finish a screen only when history
 * holds more than one. The intent, caller activity and code of the last move stay in fields, and
 * two history-back overloads post their work to that stored caller.
 */
package morpheus.client.android.library.core.control;

import android.app.Activity;
import android.content.Intent;
import android.hardware.Camera;
import android.net.Uri;
import android.os.Build;
import android.provider.MediaStore;
import android.text.TextUtils;

import app.config.AppConfigLoader;
import app.config.RequestParams;

import app.client.library.addon.media.ui_picker.MediaPicker;
import app.client.library.addon.media.ui_picker.MediaPickerConfig;
import app.util2.AppUtils;
import app.util2.DeviceUtils;
import app.util2.FileUtil;
import app.util2.LogHelper;
import app.util2.Logger;

import app.webview.NavigationStack;

import java.io.File;

import m.client.android.library.core.utils.ClassManager;
import m.client.android.library.core.view.AbstractActivity;
import m.client.android.library.core.view.MainActivity;
import m.client.android.library.core.view.ParameterizedActivity;

/**
 * Keeps the intent, caller and request code of the latest move, so one instance carries state from
 * moveToActivity into later history-back calls; subclasses supply the public actionMoveActivity
 * entry points.
 */
public abstract class AbstractController {

    /**
     * Rebuilt by most request codes on each move; code 61443 builds nothing and leaves the intent
     * from the previous move in place, and the default case replaces it with the caller's own
     * intent.
     */
    Intent intent = null;
    /**
     * Set on every move and read by the history-back overloads that post their work to this
     * activity's UI thread; the overload taking an activity and a string fills it from the top of
     * the navigation stack while it is still null.
     */
    private Activity currentActivity = null;
    /**
     * Overwritten with the request code on every move; the same number is the request code given
     * to startActivityForResult.
     */
    protected int nextActivityIdx = 61442;
    // true when the intent handed in by the caller is used as it is
    private boolean usesCustomIntent = false;

    /**
     * Chooses what to launch from the request code i, applies launch flags from flag, adds
     * orientation and animation parameters, then starts the intent for result with i as the
     * request code. Codes 61452 and 61456, and flag 5 when the target is already on the stack,
     * return early, so they skip the flag handling, the loading progress and the history update at
     * the end.
     */
    protected void moveToActivity(Intent intent, int i, int flag, final Activity activity, final String animType, RequestParams param) {


        LogHelper.print("nextActivityIdx : " + i);
        this.nextActivityIdx = i;
        this.currentActivity = activity;
        // Reset on each call so a custom intent from an earlier move doesn't make flags 4 and 5
        // read the screen name from an intent component.
        usesCustomIntent = false;
        switch (i) {
            case 61442: {

                // Legacy config always opens MainActivity; otherwise the activity class comes from
                // the "mcore_activity" key inside the PARAMETERS string, with BaseActivity when
                // that key is empty or absent.
                if (AppConfigLoader.getInstance().m_bIsOldVersion) {

                    this.intent = new Intent(activity, ClassManager.getClass(currentActivity.getApplicationContext(), "MainActivity"));

                } else {

                    String context = (String) param.getParam("PARAMETERS");

                    RequestParams activityParams = new RequestParams(context);
                    String activityName = (String) activityParams.getParam("mcore_activity");
                    if (TextUtils.isEmpty(activityName)) {
                        this.intent = new Intent(activity, ClassManager.getClass(currentActivity.getApplicationContext(), "BaseActivity"));
                    } else {
                        this.intent = new Intent(activity, ClassManager.getClass(currentActivity.getApplicationContext(), activityName));
                    }
                }
            }
            // 61442 has no break and falls into this case, which only breaks; 61443 itself builds
            // nothing and keeps whatever intent is already held.
            case 61443:
                break;
            case 61444:  //photo album access  ( 사진첩 항목중 하나 선택하도록 )
                this.intent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
                break;
            case 61445: {
                this.intent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
                this.intent.setType("video/*");
                break;
            }
            case 61446: {

                // The in-app media picker does this screen's job (pick one or more photos or videos).
                this.intent = new Intent(activity, ClassManager.getClass(currentActivity.getApplicationContext(), "MediaPickerActivity"));

                // Picker options come from the calling screen's own parameters, not from param, so
                // the caller must be an AbstractActivity here.
                RequestParams param1 = ((AbstractActivity) activity).getParameters();
                String mediaType = (String) param1.getParam("mediaType");
                String detailMode = (String) param1.getParam("detailMode");
                String zoomMode = (String) param1.getParam("zoomMode");
                String columns = (String) param1.getParam("columns");
                String maxCount = (String) param1.getParam("maxCount");
                String path = (String) param1.getParam("path");
                if (param1.containsKey("object")) {
                    String object  = (String) param1.getParam("object");
                    this.intent.putExtra("object",object);
                }
                this.intent.putExtra("mediaType", mediaType);
                this.intent.putExtra("detailMode", detailMode);
                this.intent.putExtra("zoomMode", zoomMode);
                this.intent.putExtra("columns", columns);
                this.intent.putExtra("maxCount", maxCount);
                this.intent.putExtra("path", path);
                // A missing, non-numeric or non-positive maxCount means no limit: "5" gives 5,
                // while "", "abc" or "0" give Integer.MAX_VALUE.
                int max = TextUtils.isEmpty(maxCount) || !TextUtils.isDigitsOnly(maxCount) || Integer.parseInt(maxCount) <= 0 ? Integer.MAX_VALUE : Integer.parseInt(maxCount);
                // The picker's configuration is set before launch: a mediaType ending in "video"
                // shows videos and anything else shows images, and one starting with "single" caps
                // the selection at 1 instead of max, so "singlevideo" allows one video.
                MediaPicker.from(activity).setPagingType(MediaPickerConfig.PagingType.NONE).setSelectedMediaInfoList("")
                        .setShowMediaType(mediaType != null && mediaType.endsWith("video") ? MediaPickerConfig.MediaType.VIDEO : MediaPickerConfig.MediaType.IMAGE)
                        .setSelectableCount(mediaType != null && mediaType.startsWith("single") ? 1 : max);
                break;
            }

            case 61447: {
                this.intent = new Intent(activity, ClassManager.getClass(currentActivity.getApplicationContext(), "MediaPickerPagingActivity"));
                break;
            }

            case 61448: {
                this.intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                AbstractActivity act = (AbstractActivity) activity;
                String direction = (String) act.getParameters().getParam("TakePhoto_Direction");
                // "FRONT" asks for the front camera through both the sensor-type extra and the
                // CAMERA_FACING extra; any other value asks for the back camera.
                if (direction.equals("FRONT")) {
                    this.intent.putExtra("camerasensortype", 2); // Constants - 카메라 센서
                    // (전면)
                    this.intent.putExtra("android.intent.extras.CAMERA_FACING", Camera.CameraInfo.CAMERA_FACING_FRONT);
                } else {
                    this.intent.putExtra("camerasensortype", 1); // Constants - 카메라 센서
                    // (후면)
                    this.intent.putExtra("android.intent.extras.CAMERA_FACING", Camera.CameraInfo.CAMERA_FACING_BACK);
                }

                String uriPath = (String) act.getParameters().getParam("TakePhoto_URI");


                // With an empty path no output extra is set, so the camera app picks where the
                // picture goes; otherwise the parent folder is created first and write permission
                // on the Uri is granted so the camera app can write the file.
                if (uriPath.length() != 0) {
                    File f = new File(uriPath);
                    f.getParentFile().mkdirs();
                    Uri uri = FileUtil.getUri(activity, uriPath);
                    this.intent.putExtra(MediaStore.EXTRA_OUTPUT, uri);
                    this.intent.putExtra("return-data", true);
                    this.intent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
                }

                break;
            }

            case 61449: {

                this.intent = new Intent(MediaStore.ACTION_VIDEO_CAPTURE);
                AbstractActivity act = (AbstractActivity) activity;
                String direction = (String) act.getParameters().getParam("TakeMovie_Direction");
                if (direction.equals("FRONT")) {
                    this.intent.putExtra("camerasensortype", 2); // Constants - 카메라 센서 (전면)
                    this.intent.putExtra("android.intent.extras.CAMERA_FACING", Camera.CameraInfo.CAMERA_FACING_FRONT);
                } else {
                    this.intent.putExtra("camerasensortype", 1); // Constants - 카메라 센서 (후면)
                    this.intent.putExtra("android.intent.extras.CAMERA_FACING", Camera.CameraInfo.CAMERA_FACING_BACK);
                }

                String uriPath = (String) act.getParameters().getParam("TakeMovie_URI");
                // The output Uri is attached only when the path is exactly "COMMON"; any other
                // value leaves the output location to the recording app.
                if ("COMMON".equals(uriPath)) {
                    File f = new File(uriPath);
                    f.mkdirs();
                    Uri uri = FileUtil.getUri(activity, uriPath);
                    this.intent.putExtra(MediaStore.EXTRA_OUTPUT, uri);
                    this.intent.putExtra("return-data", true);
                }

                break;
            }

            case 61450: {

                this.intent = new Intent(activity, ClassManager.getClass(currentActivity.getApplicationContext(), "AudioRecoderActivity"));

                break;
            }

            case 61451: {

                this.intent = new Intent(activity,
                        ClassManager.getClass(currentActivity.getApplicationContext(), "MediaPlayActivity"));

                break;
            }

            case 61452: {
                String url = (String) param.getParam("url");
                this.intent = new Intent(Intent.ACTION_VIEW);

                // Only URLs starting with "http", which includes "https", are opened, right away
                // and without flags or parameters; anything else is logged and dropped.
                if (url.startsWith("http")) {
                    this.intent.setData(Uri.parse(url));
                    activity.startActivity(this.intent);
                    return;
                } else {
                    Logger.e("AbstractController", "URI Schema not found");
                    return;
                }
            }

            case 61454:  //sounds access
                this.intent = new Intent(Intent.ACTION_PICK, MediaStore.Audio.Media.EXTERNAL_CONTENT_URI);
                break;
            case 61455: {
                this.intent = new Intent(activity,
                        ClassManager.getClass(currentActivity.getApplicationContext(), "TransparentActivity"));
                break;
            }

            case 61456: {

                Class<?> cls = null;

                try {
                    // TARGET_URL is first tried as a fully qualified class name; if loading fails
                    // for any reason, ClassManager resolves it as a name known to the app.
                    cls = Class.forName((String) param.getParam("TARGET_URL"));

                } catch (Exception e) {
                    cls = ClassManager.getClass(activity.getApplicationContext(), (String) param.getParam("TARGET_URL"));
                }
                // Launched at once with no animation and no loading progress, returning before the
                // flag switch, so flag reaches the new screen only as ACTION_TYPE.
                this.intent = new Intent(activity, cls);
                this.intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
                if (param != null) {
                    param.putParam("ANI_TYPE", animType);
                    param.putParam("ACTION_TYPE", String.valueOf(flag));
                    this.intent.putExtra("PARAMS", param);
                }
                activity.startActivityForResult(this.intent, i);

                AppUtils.activityAnimation("NONE", activity);
                return;
            }

            case 61464: { // play audio from a url
                this.intent = new Intent(Intent.ACTION_VIEW);
                this.intent.setDataAndType(Uri.parse((String) param.getParam("url")), "audio/*");
                // Clearing param keeps PARAMS, orientation and animation values off the intent
                // handed to the audio viewer.
                param = null;
                break;
            }

            case 61466: { // pick an image or a video
                // On API 33 and later the system photo picker action is used; earlier versions use
                // ACTION_PICK on the image store with a combined image and video type.
                if (Build.VERSION.SDK_INT < 33) {
                    this.intent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
                    this.intent.setType("image/* video/*");
                } else {
                    this.intent = new Intent("android.provider.action.PICK_IMAGES");
                }
                break;
            }

            case 61469: { // pick several images
                if (Build.VERSION.SDK_INT >= 33) {
                    this.intent = new Intent("android.provider.action.PICK_IMAGES");
                    // On API 33 and later the picker caps the selection at 10 items; older
                    // versions only get the multiple-selection extra.
                    this.intent.putExtra("android.provider.extra.PICK_IMAGES_MAX", 10);
                } else {
                    this.intent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
                    this.intent.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, true);
                    this.intent.setType("vnd.android.cursor.dir/image");
                }
                this.intent.setType("image/*");
                break;
            }

            default: {
                // Any other code launches the caller's intent as given; marking usesCustomIntent
                // makes flags 4 and 5 identify the target by the intent's component class instead
                // of TARGET_URL.
                AppConfigLoader.getInstance().willMoveOtherActivity = true;
                this.intent = intent;
                usesCustomIntent = true;
                break;
            }


        }


        int intentFlags;
        // Flags 1 and 2 map straight to launch flags, 4 reorders an existing screen to the front,
        // 5 clears back to an existing screen, and every other value, 3 included, adds no flag.
        switch (flag) {

            case 1:
                intentFlags = Intent.FLAG_ACTIVITY_SINGLE_TOP;
                break;
            case 2:
                intentFlags = Intent.FLAG_ACTIVITY_NEW_TASK;
                break;

            case 4:

                // The PARAMETERS string becomes the back parameter before the screen is brought
                // forward.
                AppConfigLoader.getInstance().setBackParameter((String) param.getParam("PARAMETERS"));

                // The screen name is the file name taken from TARGET_URL, unless a custom intent
                // was given.
                String screenName = usesCustomIntent ? this.intent.getComponent().getClassName()
                        : DeviceUtils.getFileNameFromUrl(((String) param.getParam("TARGET_URL")).trim());

                AbstractActivity acActivity = (AbstractActivity) NavigationStack.getInstance().getPageInfo(
                        screenName, null);
                // Only a page already in the stack is cleaned up here; a page not found is simply
                // launched with REORDER_TO_FRONT.
                if (acActivity != null) {

                    NavigationStack.getInstance().removeActivityHistory(acActivity);//해당 액티비티 찾아서 그중에서 직전 액티비티와 같은것들이랑 없앰

                    acActivity.addClassId(); // 재사용 되기 때문에 재사용 됬다는것으로 인식하기 위해 필요

                }

                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        AppUtils.activityAnimation(animType, activity);
                    }
                });
                intentFlags = Intent.FLAG_ACTIVITY_REORDER_TO_FRONT;

                break;

            case 5:

                // The target is compared as a path built from TARGET_URL, or as the component
                // class name for a custom intent.
                String targetUrl = "";
                if (usesCustomIntent) {
                    targetUrl = this.intent.getComponent().getClassName();
                } else {
                    targetUrl = ((String) param.getParam("TARGET_URL")).trim();
                    targetUrl = DeviceUtils.makePath(targetUrl);
                }

                boolean isAction = false;
                // Any failure reading the top activity, such as a top that isn't an
                // AbstractActivity, just leaves isAction false.
                try {
                    AbstractActivity abstractActivity = (AbstractActivity) NavigationStack.getInstance().getTopActivity();

                    if (abstractActivity.screenName.equals(targetUrl)) {
                        isAction = true;
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }

                // If the top is already the target, or the stack can drop the screens above it,
                // nothing is started: the back parameter and animation go to the screen now on top
                // and the method returns.
                if (isAction || NavigationStack.getInstance().removeClearTopActivity(targetUrl)) {

                    //백파라미터가 바로 넘어가는 부분
                    AppConfigLoader.getInstance().setBackParameter((String) param.getParam("PARAMETERS"));
                    AbstractActivity topActivity = (AbstractActivity) NavigationStack.getInstance().getTopActivity();
                    topActivity.getParameters().putParam("BK_ANI_TYPE", animType);

                    // "DEFAULT" animates as SLIDE_LEFT when staying on the same screen or landing
                    // on a MainActivity with that screen name, and as SLIDE_RIGHT when going back
                    // to another screen; other animation types pass through unchanged.
                    if (isAction || (topActivity instanceof MainActivity && topActivity.screenName.equals(targetUrl))){
                        final String finalAnimType = animType;
                        activity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                AppUtils.activityAnimation(finalAnimType != null && finalAnimType.equals("DEFAULT") ? "SLIDE_LEFT" : finalAnimType, activity);
                            }
                        });
                        return;
                    }else{
                        final String finalAnimType1 = animType;
                        activity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                AppUtils.activityAnimation(finalAnimType1 != null && finalAnimType1.equals("DEFAULT") ? "SLIDE_RIGHT" : finalAnimType1, activity);
                            }
                        });
                        return;
                    }

                } else {
                    // Target not in history: a new screen is started without flags, and its
                    // parameters carry SHOULD_REMOVE_ACTS set to "Y".
                    param.putParam("SHOULD_REMOVE_ACTS", "Y");
                    intentFlags = 0;
                }
                break;

            default:
                intentFlags = 0;
                break;
        }

        this.intent.addFlags(intentFlags);

        if (param != null) {
            String orientType = (String) param.getParam("ORIENT_TYPE");
            String isStartPage = (String) param.getParam("IS_START_PAGE");
            // A start page keeps its own ORIENT_TYPE. Otherwise a missing or empty value, or
            // "DEFAULT" while the app-wide orientation is not "DEFAULT", is replaced by the
            // app-wide value: app-wide "PORTRAIT" with "DEFAULT" requested gives "PORTRAIT",
            // "LANDSCAPE" requested stays, and app-wide "DEFAULT" keeps "DEFAULT".
            if (isStartPage != null && Boolean.parseBoolean(isStartPage)) {
                //pass
            } else if ((orientType == null)
                    || orientType.equals("")
                    || ((!AppConfigLoader.getInstance().g_Orientation.equalsIgnoreCase("DEFAULT") && (orientType
                    .equalsIgnoreCase("DEFAULT"))))) {
                param.putParam("ORIENT_TYPE", AppConfigLoader.getInstance().g_Orientation);
            }
            //    And add animation type in parameter for new activities
            param.putParam("ANI_TYPE", animType);
            // ACTION_TYPE records flag as a string; the check after launching reads this same key
            // from the caller's own parameters.
            param.putParam("ACTION_TYPE", String.valueOf(flag));

            this.intent.putExtra("PARAMS", param);
        }

        // Records the caller's current Configuration orientation value for the new screen.
        this.intent.putExtra("PRE_ACT_ORI", activity.getResources().getConfiguration().orientation);
        // The loading progress is shown just before the launch; the paths that return early never
        // show it.
        AppUtils.showLoadingProgress(activity);

        activity.startActivityForResult(this.intent, i);

        if (activity instanceof AbstractActivity) {
            String prevActionType = (String) ((AbstractActivity) activity).getParameters().getParam("ACTION_TYPE");

            // ACTION_TYPE 3 means the caller itself was opened with flag 3; once it has launched
            // the next screen it is removed from navigation history.
            if ((prevActionType != null) && (Integer.parseInt(prevActionType) == 3)){
                NavigationStack.getInstance().removeActivity(activity);//히스토리 없는 액션이면, 히스토리 업데이트 안함
                LogHelper.i("NO HISTORY ACTION");
            }
        }

    }

    /**
     * Closes the given activity with RESULT_OK, stores param's string form as the back parameter,
     * and uses the given resource animations. The result and back parameter are set even on the
     * last page in history, where nothing is finished.
     */
    public void actionHistoryBack(final Activity activity, final RequestParams param, String animType, int startAnim, int endAnim) {
        ParameterizedActivity act = (ParameterizedActivity) activity;
        act.getParameters().putParam("BK_ANI_TYPE", animType);
        activity.setResult(Activity.RESULT_OK, null);

        AppConfigLoader.getInstance().setBackParameter(param.getParamString());
        int count = NavigationStack.getInstance().getActivityHistoryCount();

        if(count > 1){
            activity.finish();
            activity.overridePendingTransition(startAnim, endAnim);
        }else{
            LogHelper.e("last page");
        }
    }

    /**
     * Like the overload above but takes the back parameter as a string, finishes on the UI thread
     * of currentActivity, and maps "DEFAULT" to SLIDE_RIGHT only when the app's default animation
     * setting is 1.
     */
    public void actionHistoryBack(final Activity activity, final String paramString, final String animType) {
        ParameterizedActivity act = (ParameterizedActivity) activity;
        act.getParameters().putParam("BK_ANI_TYPE", animType);
        activity.setResult(Activity.RESULT_OK, new Intent());
        AppConfigLoader.getInstance().setBackParameter(paramString);
        int count = NavigationStack.getInstance().getActivityHistoryCount();

        if(count <= 1){
            LogHelper.e("last page");
            return;
        }


        // currentActivity is null until a move has run; the top of the navigation stack stands in
        // for it then.
        if (currentActivity == null) {
            LogHelper.i("caller activity historyback [0x01]");
            currentActivity = NavigationStack.getInstance().getTopActivity();
        }

        if (currentActivity != null) {

            LogHelper.i("caller activity historyback");

            currentActivity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (activity != null) {

                        LogHelper.i("activity finish");
                        activity.finish();
                        String pAnimType = "";
                        if (animType.equals("DEFAULT") && AppConfigLoader.getInstance().m_iDefaultAnimation == 1) {
                            pAnimType = "SLIDE_RIGHT";
                        } else {
                            pAnimType = animType;
                        }
                        AppUtils.activityAnimation(pAnimType, activity);
                    }
                }
            });
        }
    }

    /**
     * Closes the top activity of the navigation stack rather than a given one, posting the finish
     * to currentActivity's UI thread, which is set by moveToActivity or by the overload above.
     */
    public void actionHistoryBack(final RequestParams param, final String animType) {
        final Activity activity = NavigationStack.getInstance().getTopActivity();
        ParameterizedActivity act = (ParameterizedActivity) activity;
        act.getParameters().putParam("BK_ANI_TYPE", animType);
        activity.setResult(Activity.RESULT_OK, null);

        AppConfigLoader.getInstance().setBackParameter(param.getParamString());
        int count = NavigationStack.getInstance().getActivityHistoryCount();

        if(count <= 1){
            LogHelper.e("last page");
            return;
        }
            currentActivity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    activity.finish();
                    AppUtils.activityAnimation(animType, activity);
                }
            });
    }

    /**
     * Same as the overload above but with a string back parameter; here "DEFAULT" always animates
     * as SLIDE_RIGHT.
     */
    public void actionHistoryBack(final String paramString, final String animType) {
        final Activity activity = NavigationStack.getInstance().getTopActivity();
        ParameterizedActivity act = (ParameterizedActivity) activity;
        act.getParameters().putParam("BK_ANI_TYPE", animType);
        activity.setResult(Activity.RESULT_OK, new Intent());
        AppConfigLoader.getInstance().setBackParameter(paramString);
        int count = NavigationStack.getInstance().getActivityHistoryCount();

        if(count <= 1){
            LogHelper.e("last page");
            return;
        }
            currentActivity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    activity.finish();
                    if (animType.equals("DEFAULT")) {
                        AppUtils.activityAnimation("SLIDE_RIGHT", activity);
                    } else {
                        AppUtils.activityAnimation(animType, activity);
                    }

                }
            });
    }

    public abstract void actionMoveActivity(int nextActivity, int flag, Activity activity, String className, RequestParams param);

    public abstract void actionMoveActivity(int nextActivity, int flag, Activity activity, String className, RequestParams param, String objectName);

}
