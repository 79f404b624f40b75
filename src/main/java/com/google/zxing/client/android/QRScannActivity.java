/*
 * Builds a camera barcode-scanning screen from a JSON options string passed in the launching
 * intent, and returns what it decodes to the caller through setResult. onCreate runs setResource
 * first, which parses the options, inflates the layout, wires the flash, cancel and optional top
 * back buttons, and creates the CodeScanner with its decode callback; setOrientation runs after it
 * because it reads the parsed jsonData. onResume starts the camera preview and onPause releases
 * it. Every exit path puts cb_func back into the result intent, and only a decode accepted by the
 * format filter returns RESULT_OK.
 */
package com.google.zxing.client.android;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Resources;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.Result;

import app.push3.PushUtils;
import app.config.AppConfigLoader;
import app.config.PacketBuffer;
import app.config.RequestParams;

import network.NetworkOptions;

import app.util2.AppUtils;
import app.util2.DeviceUtils;
import app.util2.LogHelper;
import app.util2.Logger;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import m.client.android.library.core.view.AbstractActivity;
import m.client.library.plugin.qr.view.zxing.CodeScanner;
import m.client.library.plugin.qr.view.zxing.CodeScannerView;
import m.client.library.plugin.qr.view.zxing.DecodeCallback;
import m.client.library.plugin.qr.view.zxing.ScanClickListener;

import org.json.JSONException;
import org.json.JSONObject;

public class QRScannActivity extends AbstractActivity implements Animation.AnimationListener {

    /**
     * Callback name copied from the intent's "cb_func" extra and echoed back in every result
     * intent, whether cancelled or decoded.
     */
    String cb_func;

    /** Turn of the camera picture on the display (degrees), set by CameraPreview. */
    public static int currentDisplayOrientation;
    public Button mFlash;

    CodeScannerView mScannerView;
    private CodeScanner mCodeScanner;

    String isFlashOn = "N";

    JSONObject jsonData;
    String mOrientation;
    /**
     * Formats parsed from the "filterType" option by getFiter; an entry is null for any name
     * getFiter does not recognise, including "NONE".
     */
    BarcodeFormat[] mBarCodeformat;

    // 상단, 하단 처리
    private FrameLayout menuActionLayout = null;
    private LinearLayout buttonLayout = null;
    /**
     * Flipped on each tap of menu_action; setButtonLayout plays the slide-down animation when it
     * is true and slide-up when it is false.
     */
    private boolean buttonLayoutView = true;
    public Button beforeButton = null;
    public Button actionButton = null;

    // Preview Frame Aspect ratio
    String strScaleW = "1.0";
    String strScaleH = "1.0";

    /**
     * Left empty: this screen handles no network traffic, saved-state restore, capture or
     * termination hooks of the base activity.
     */
    @Override
    public void requestData(String requestUrl, String method, PacketBuffer data, NetworkOptions options) {

    }

    @Override
    public void responseData(int responseCode, String request, String response, String tagString, NetworkOptions options) {

    }

    @Override
    public void onRestoreActivity(RequestParams savedData) {

    }

    @Override
    public void handlingError(String errorCode, String errorMsg, String requestUrl, String tagString, NetworkOptions options) {

    }

    @Override
    public void onFinishedCaptureView() {

    }

    @Override
    public void onApplicationWillTerminate() {

    }

    /**
     * Flash On/Off Button UI
     *
     */
    public class FlashSwitchClickListener extends ScanClickListener {

        CodeScanner scanner;

        /**
         * constructor
         * @param scanner CodeScanner
         */
        public FlashSwitchClickListener(CodeScanner scanner) {
            super(scanner);
        }

        /**
         * Delegates to ScanClickListener first, then flips the state kept as the string
         * "true"/"false" in mFlash's tag, relabels the button and stores the new state on the
         * clicked view; since this listener is only set on mFlash, v and mFlash are the same
         * button.
         */
        @Override
        public void onClick(View v) {
            super.onClick(v);

            // Boolean.parseBoolean of a null or unexpected tag gives false, so such a button is
            // treated as off and this click turns it on.
            boolean isFlashOn = !Boolean.parseBoolean((String) mFlash.getTag());

            setFlashText(isFlashOn);

            v.setTag(String.valueOf(isFlashOn));
        }
    }

    /**
     * Labels the button with the action it will take next: when the flash is on it shows the "off"
     * text. A non-empty JSON "flashOff"/"flashOn" value wins over the resource string, which wins
     * over the built-in "OFF"/"ON". jsonData must already be assigned, as setResource does before
     * calling this.
     */
    private void setFlashText(boolean isFlashOn) {
        // Flash Text 설정
        String btnFlash;

        if (isFlashOn) {
            // On 상태
            btnFlash = AppUtils.getResourceString(this, "mp_plugin_qrcode_button_off");
            if (TextUtils.isEmpty(btnFlash)) btnFlash = "OFF";
            mFlash.setText(btnFlash);

            // jsonData 값으로 Flash Off 버튼 재설정
            if (!TextUtils.isEmpty(jsonData.optString("flashOff"))) mFlash.setText(jsonData.optString("flashOff"));
        } else {
            // Off 상태
            btnFlash = AppUtils.getResourceString(this, "mp_plugin_qrcode_button_on");
            if (TextUtils.isEmpty(btnFlash)) btnFlash = "ON";
            mFlash.setText(btnFlash);

            // jsonData 값으로 Flash On 버튼 재설정
            if (!TextUtils.isEmpty(jsonData.optString("flashOn"))) mFlash.setText(jsonData.optString("flashOn"));
        }
    }

    /**
     * Routes the back key through cancelButton so the caller receives RESULT_CANCELED with cb_func
     * instead of a bare finish.
     */
    @Override
    public void onBackPressed() {
        cancelButton();
    }

    void cancelButton() {
        // The null check matters because mCodeScanner is only created near the end of setResource,
        // after steps that can throw.
        if (mCodeScanner != null) {
            mCodeScanner.releaseResources();
        }
        Intent intent = new Intent();
        intent.putExtra("cb_func", cb_func);
        setResult(RESULT_CANCELED, intent);
        finish();

    }

    /**
     * Case-sensitive name-to-format lookup; "PDF417" and "PDF_417" both map to PDF_417, and any
     * other name (for example "qrcode" or "NONE") yields null. A null argument would make the
     * string switch throw, so callers pass split pieces or the "NONE" default.
     */
    BarcodeFormat getFiter(String filter) {
        BarcodeFormat barcodeFormat = null;

        switch (filter) {
            case "QRCODE":
                barcodeFormat = BarcodeFormat.QR_CODE;
                break;
            case "RSS_14":
                barcodeFormat = BarcodeFormat.RSS_14;
                break;
            case "RSS_EXPANDED":
                barcodeFormat = BarcodeFormat.RSS_EXPANDED;
                break;
            case "ITF":
                barcodeFormat = BarcodeFormat.ITF;
                break;
            case "MAXICODE":
                barcodeFormat = BarcodeFormat.MAXICODE;
                break;
            case "PDF417":
            case "PDF_417":
                barcodeFormat = BarcodeFormat.PDF_417;
                break;
            case "CODABAR":
                barcodeFormat = BarcodeFormat.CODABAR;
                break;
            case "EAN8":
                barcodeFormat = BarcodeFormat.EAN_8;
                break;
            case "EAN13":
                barcodeFormat = BarcodeFormat.EAN_13;
                break;
            case "CODE128":
                barcodeFormat = BarcodeFormat.CODE_128;
                break;
            case "CODE39":
                barcodeFormat = BarcodeFormat.CODE_39;
                break;
            case "CODE93":
                barcodeFormat = BarcodeFormat.CODE_93;
                break;
            case "UPCA":
                barcodeFormat = BarcodeFormat.UPC_A;
                break;
            case "UPCE":
                barcodeFormat = BarcodeFormat.UPC_E;
                break;
            case "AZTEC":
                barcodeFormat = BarcodeFormat.AZTEC;
                break;
            case "DATA_MATRIX":
                barcodeFormat = BarcodeFormat.DATA_MATRIX;
                break;
            case "UPC_EAN_EXTENSION":
                barcodeFormat = BarcodeFormat.UPC_EAN_EXTENSION;
                break;
        }
        return barcodeFormat;
    }

    /**
     * setResource must run before setOrientation, which reads jsonData.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setResource();

        AppConfigLoader.getInstance().setActivityInset(this);

        setOrientation();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    protected void onPause() {
        // Pairs with onResume: the camera is released whenever the activity leaves the foreground,
        // including after finish().
        mCodeScanner.releaseResources();
        super.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
        mCodeScanner.startPreview();
    }

    /**
     * A null or empty "jsonData" extra becomes an empty JSONObject, so every option falls back to
     * its default; a non-empty one goes through PushUtils.convertStandardJSONString before
     * parsing.
     */
    void setResource() {
        JSONObject jo = null;
        String jsonString = getIntent().getStringExtra("jsonData");
        try {
            if (jsonString != null) {
                if (jsonString.length() > 0) {
                    jo = new JSONObject(PushUtils.convertStandardJSONString(jsonString));
                } else {
                    jo = new JSONObject();
                }
            } else {
                jo = new JSONObject();
            }
            // Assigned before setFlashText runs a few lines below, which reads it.
            jsonData = jo;
            setContentView(DeviceUtils.getDynamicID(this, "layout", "mcore_qr3_layout"));
            mScannerView = (CodeScannerView) findViewById(DeviceUtils.getDynamicID(this, "id", "scanner_view"));

            Button cancelButton = (Button) findViewById(DeviceUtils.getDynamicID(this, "id", "before"));
            cancelButton.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    cancelButton();
                }
            });

            // Flash Button UI Setting
            mFlash = (Button) findViewById(DeviceUtils.getDynamicID(this, "id", "flash"));
            // The tag holds the single flash state as "true"/"false", read by setFlashText and
            // FlashSwitchClickListener.
            mFlash.setTag(isFlashOn.equals("N") ? "false" : "true");

            // Flash Text 설정
            setFlashText(Boolean.parseBoolean((String) mFlash.getTag()));

            cb_func = getIntent().getStringExtra("cb_func");

            Resources mResources = getResources();
            String pkgName = getPackageName();

            // 상단 버튼 레이아웃
            menuActionLayout = (FrameLayout) findViewById(mResources.getIdentifier("menu_action", "id", pkgName));
            if (menuActionLayout != null) {
                try {
                    // getString throws when "isFadeToggle" is absent, which the catch treats as
                    // toggle disabled; only the exact values "ON" or "Y" enable it.
                    String isToggle = jsonData.getString("isFadeToggle");

                    if (isToggle != null && (isToggle.equals("ON") || isToggle.equals("Y"))) {
                        menuActionLayout.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                // Animates with the current value before inverting it, so the
                                // first tap plays bottom_slide_down and the next plays
                                // bottom_slide_up.
                                setButtonLayout(buttonLayoutView);
                                buttonLayoutView = !buttonLayoutView;
                            }
                        });
                    }
                } catch (JSONException e) {
                    // isFadeToggle 값이 없으면 토글 미사용
                }
            }
            // Bottom Button Layout
            buttonLayout = (LinearLayout) findViewById(mResources.getIdentifier("button_layout", "id", pkgName));
            buttonLayout.setVisibility(View.VISIBLE);

            // 이전 버튼
            beforeButton = (Button) findViewById(mResources.getIdentifier("before", "id", pkgName));
            try {
                // Throws if "cancel" is missing; both that case and an empty value fall back to
                // the resource string, then to "cancel".
                String strCancel = jsonData.getString("cancel");
                if (strCancel == null || strCancel.length() <= 0) {
                    strCancel = AppUtils.getResourceString(this, "mp_plugin_qrcode_button_cancel");
                    if (TextUtils.isEmpty(strCancel)) strCancel = "cancel";
                }
                beforeButton.setText(strCancel);

            } catch (JSONException e) {
                String strCancel = AppUtils.getResourceString(this, "mp_plugin_qrcode_button_cancel");
                if (TextUtils.isEmpty(strCancel)) strCancel = "cancel";
                beforeButton.setText(strCancel);
            }
            // Unlike cancelButton this does not release the scanner itself; onPause still releases
            // the camera as the activity finishes.
            beforeButton.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    Intent intent = new Intent();
                    intent.putExtra("cb_func", cb_func);

                    setResult(RESULT_CANCELED, intent);
                    finish();
                }
            });

            // 상단 버튼
            int topLayoutId = mResources.getIdentifier("top_button_layout", "id", pkgName);
            // getIdentifier returns 0 when the resource does not exist, so layouts without
            // top_button_layout skip the top bar entirely.
            if (topLayoutId > 0) {
                LinearLayout topButtonLayout = (LinearLayout) findViewById(topLayoutId);
                if (topButtonLayout != null)
                    topButtonLayout.setVisibility(View.VISIBLE);

                // 상단 뒤로 버튼
                Button topBackButton = (Button) findViewById(mResources.getIdentifier("top_before", "id", pkgName));
                if (topBackButton != null)
                    topBackButton.setOnClickListener(new View.OnClickListener() {

                        @Override
                        public void onClick(View v) {
                            Intent intent = new Intent();
                            intent.putExtra("cb_func", cb_func);
                            // The extra "event" = "top_back" lets the caller tell this exit apart
                            // from the bottom cancel button.
                            intent.putExtra("event", "top_back");

                            setResult(RESULT_CANCELED, intent);
                            finish();
                        }
                    });
            }
            isFlashOn = jsonData.optString("isFlashOn", "N");

            // 필터 지원.
            String filterType = DeviceUtils.getJsonObjectToString(jo, "filterType", "NONE");

            try {
                JSONObject scaleJson = null;

                LogHelper.i(jo.toString(2));
                // Throws when "captureScale" is missing; the catch below then skips both the
                // aspect ratio and the guide-line setting, since both sit in this try. A
                // non-numeric width or height lands there too via NumberFormatException.
                scaleJson = jo.getJSONObject("captureScale");

                String defaultScaleData = "1.0";
                strScaleW = DeviceUtils.getJsonObjectToString(scaleJson, "width", defaultScaleData);
                strScaleH = DeviceUtils.getJsonObjectToString(scaleJson, "height", defaultScaleData);

                mScannerView.setFrameAspectRatioHeight(Float.parseFloat(strScaleH));
                mScannerView.setFrameAspectRatioWidth(Float.parseFloat(strScaleW));


                // Any value other than "N", compared case-insensitively, turns the guide line on,
                // for example "Y".
                boolean isUseGuideLine = !DeviceUtils.getJsonObjectToString(jo, "useGuideLine", "N").equalsIgnoreCase("N");
                mScannerView.setFrameGuideLine(isUseGuideLine);


            } catch (Exception e1) {
                e1.printStackTrace();
            }
            // Example: "QRCODE, EAN13" splits to "QRCODE" and " EAN13", trimmed and mapped to
            // QR_CODE and EAN_13. Without a comma the whole string maps to one entry, so "NONE"
            // gives a single null.
            if (filterType.contains(",")) {
                String[] splits = filterType.split(",");
                mBarCodeformat = new BarcodeFormat[splits.length];

                for (int i = 0; i < mBarCodeformat.length; i++) {
                    mBarCodeformat[i] = getFiter(splits[i].trim());
                }
            } else {
                mBarCodeformat = new BarcodeFormat[1];
                mBarCodeformat[0] = getFiter(filterType);
            }

            mCodeScanner = new CodeScanner(this, mScannerView);
            mFlash.setOnClickListener(new FlashSwitchClickListener(mCodeScanner));
            List<BarcodeFormat> barCodeformat = new ArrayList<BarcodeFormat>();
            if (mBarCodeformat != null) {
                // Formats are handed to the scanner only when a filter was named; with "NONE" the
                // scanner keeps its own default set. Unrecognised names go into the list as null
                // entries.
                if (!filterType.equals("NONE")) {
                    barCodeformat.addAll(Arrays.asList(mBarCodeformat));
                    mCodeScanner.setFormats(barCodeformat);
                }
            }

            mCodeScanner.setDecodeCallback(new DecodeCallback() {

                @Override
                public void onDecoded(final Result result) {
                    // Switches to the UI thread before logging and finishing the activity from the
                    // decode result.
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            LogHelper.i(result.getText());
                            LogHelper.i(result.getBarcodeFormat().name());

                            boolean decodeAccept = false;
                            // Second gate on the decoded format: with no filter every result is
                            // accepted, otherwise only a format present in barCodeformat reaches
                            // handleDecode and any other decode is ignored.
                            if (filterType.equals("NONE") || mBarCodeformat == null) {
                                decodeAccept = true;
                            } else if (barCodeformat.contains(result.getBarcodeFormat())) {
                                decodeAccept = true;
                            }
                            if (decodeAccept) {
                                handleDecode(result.getBarcodeFormat().name(), result.getText());
                            }
                        }
                    });
                }
            });

            mScannerView.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    // Tapping the scanner view restarts the preview.
                    mCodeScanner.startPreview();
                }
            });

        } catch (JSONException e) {
            // A parse failure of the intent JSON leaves jsonData null; removing the extra and
            // calling setResource again makes the second pass build an empty JSONObject, so this
            // recursion goes only one level deep.
            Logger.printTrace(e);
            isFlashOn = "N";
            mBarCodeformat = null;
            if (jsonData == null) {
                getIntent().removeExtra("jsonData");
                setResource();
            }
        }
    }

    /**
     * Returns RESULT_OK with the decoded text in "cb_data" and the format's enum name, for example
     * "QR_CODE", in "cb_format"; the camera is released by onPause as the activity finishes.
     */
    public void handleDecode(String codeType, String showText) {
        Intent intent = new Intent();
        intent.putExtra("cb_func", cb_func);
        intent.putExtra("cb_data", showText);
        intent.putExtra("cb_format", codeType);

        setResult(RESULT_OK, intent);

        finish();

    }

    @Override
    public void onAnimationEnd(Animation animation) {

    }

    @Override
    public void onAnimationRepeat(Animation animation) {

    }

    @Override
    public void onAnimationStart(Animation animation) {

    }

    /**
     * Case-insensitive: "land" locks landscape, "port" locks portrait, and "all", any other value
     * or a missing key leave SCREEN_ORIENTATION_SENSOR. For example "LAND" gives landscape.
     */
    private void setOrientation() {
        String orientation = null;
        try {
            if (jsonData.has("orientation")) {
                orientation = jsonData.getString("orientation");
                mOrientation = orientation;
            }

        } catch (JSONException e) {
            Logger.printTrace(e);
        }

        int orientationNum = ActivityInfo.SCREEN_ORIENTATION_SENSOR;
        if (orientation != null) {
            final String lowerCaseOrientation = orientation.toLowerCase();
            if (lowerCaseOrientation.equals("land")) {
                orientationNum = ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE;
            } else if (lowerCaseOrientation.equals("port")) {
                orientationNum = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;
            } else if (lowerCaseOrientation.equals("all")) {
                orientationNum = ActivityInfo.SCREEN_ORIENTATION_SENSOR;
            }
        }

        setRequestedOrientation(orientationNum);
    }

    /**
     * true loads bottom_slide_down and false loads bottom_slide_up from the app package; the
     * activity's own animation listener methods are empty, so the animation does not change the
     * layout's visibility afterwards.
     */
    public void setButtonLayout(boolean viewYN) {
        Resources resourcesRes = getResources();
        String packageName = getPackageName();
        int topAnimID = viewYN ? resourcesRes.getIdentifier("bottom_slide_down", "anim", packageName) : resourcesRes.getIdentifier("bottom_slide_up", "anim", packageName);
        Animation animation = AnimationUtils.loadAnimation(getApplicationContext(), topAnimID);
        animation.setAnimationListener(this);
        buttonLayout.startAnimation(animation);
    }

}
