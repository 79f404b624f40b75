/*
 * Extends WebView with page metadata (name, directory path, animation and orientation codes), a
 * RequestParams store of request parameters, and a link to the WNInterfaceManager that configured
 * it. initParameters must run before the other parameter methods, because parameter starts null
 * and only initParameters creates it. loadUrl filters script calls while a text field is touched,
 * and it reapplies the background and layer type on every call. On SDK 35 and later, frame-rate
 * requests pass through a switch shared by all instances and then a 300 ms repeat filter.
 */
package m.client.android.library.core.customview;

import android.annotation.TargetApi;
import android.content.Context;
import android.graphics.Color;
import android.os.Build;
import android.os.SystemClock;
import android.util.AttributeSet;
import android.view.View;
import android.webkit.WebView;

import app.config.AppConfigLoader;
import app.config.RequestParams;

import m.client.android.library.core.managers.WNInterfaceManager;

import app.util2.AppUtils;
import app.util2.Logger;

public class MPWebView extends WebView {

    private String name         = "";
    private String filePath     = "";
    private int animationType   = 1;
    private int orientationType = 0;
    protected RequestParams parameter  = null;

    private WNInterfaceManager wnInterfaceManager = null;
    private boolean     hwAccelerateFlag = false;
    /**
     * Static, so calling setRequestedFrameRate(boolean) on any instance turns forwarding on or off
     * for every MPWebView; it starts off.
     */
    private static boolean frameRateEnabled = false;
    private Context context;
    /**
     * The last rate forwarded and the uptime in milliseconds when it was forwarded; frameRate
     * stays null until the first request is forwarded.
     */
    private Float frameRate = null;
    private long lastFrameRateTime = 0;
    
    public MPWebView(Context context) {
        super(context);
        this.context = context;
        
    }
    
    public MPWebView(final Context context, final AttributeSet attrs, final int defStyle) {
        super(context, attrs, defStyle);
    }

    public MPWebView(final Context context, final AttributeSet attrs) {
        super(context, attrs);
        this.context = context;
       
        
    }
    
    /**
     * @return the parameter
     */
    public RequestParams getParameter() {
        return parameter;
    }

    /**
     * @param animationType
     *            the animationType to set
     */
    public void setAnimationType(final int animationType) {
        this.animationType = animationType;
    }

    /**
     * @param orientationType
     *            the orientationType to set
     */
    public void setOrientationType(final int orientationType) {
        this.orientationType = orientationType;
    }
    
    /**
     * Set Frame Rate 
     * @param frameRate
     */
    @Override
    public void setRequestedFrameRate(float frameRate) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.VANILLA_ICE_CREAM) {
            // From SDK 35 on, requests are only passed on when enabled
            if (!frameRateEnabled) {
               return;
            }
            // Example: 60 is forwarded at 1000 ms. 60 again at 1200 ms is dropped (200 < 300) and
            // leaves the timestamp at 1000, so 60 at 1400 ms passes. A different rate passes at
            // any time.
            long now = SystemClock.uptimeMillis();
            // skip the same rate requested again within 300 ms
            if (this.frameRate != null && 
                Float.compare(this.frameRate, frameRate) == 0 && 
                now - lastFrameRateTime < 300) {
                return;
            }
            this.frameRate = frameRate;
            lastFrameRateTime = now;
            
        }
        // Below SDK 35 every request reaches WebView without the switch or the repeat filter.
        super.setRequestedFrameRate(frameRate);
    }

    public String getParameter(final String key) {
        // A missing key comes back as an empty string, never null.
        final String tmp = (String) this.parameter.getParam(key);
        return tmp != null ? tmp : "";
    }

    /**
     * @param animationType
     *            the animationType to set
     */
    public void setAnimationType(final String animationType) {
        this.animationType = AppUtils.getAnimationType(animationType);
    }

    /**
     * @param orientationType
     *            the orientationType to set
     */
    public void setOrientationType(final String orientationType) {
        this.setOrientationType(AppUtils.getOrientation(orientationType));
    }
    
    /**
     * An overload, not an override: it only sets the shared switch that the float version reads.
     */
    public void setRequestedFrameRate(boolean isRequested) {
        frameRateEnabled = isRequested;
    }

    

    /**
     * @return the animationType
     */
    public int getAnimationType() {
        return this.animationType;
    }

    /**
     * @return the filePath
     */
    public String getFilePath() {
        return this.filePath;
    }

    /**
     * @return the name
     */
    public String getName() {
        return this.name;
    }

    /**
     * @return the orientationType
     */
    public int getOrientationType() {
        return this.orientationType;
    }

    /**
     * @return the wnInterfaceManager
     */
    public WNInterfaceManager getWNInterfaceManager() {
        return this.wnInterfaceManager;
    }

    public void initParameters(final String parameterData) {
        // The first call builds the store from the data; later calls hand the data to putParams on
        // the existing store instead of replacing it.
        if (this.parameter == null) {
            this.parameter = new RequestParams(parameterData);
        } else {
            this.parameter.putParams(parameterData);
        }
    }

    public String listAllParameters() {
        final String tmp = this.parameter.listAllParameters();
        return tmp != null ? tmp : "";
    }

    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    @Override
    public void loadUrl(final String url) {
        
        HitTestResult hit = null;
        
        // If getHitTestResult throws a NullPointerException, hit stays null and the load goes
        // ahead.
        try{
            hit = this.getHitTestResult();
        }catch(NullPointerException t){}
        
        try {
            // The URL is skipped only when all three hold: the keep-keyboard option is on, it is a
            // javascript: URL, and the touched element is an edit field. Any other combination
            // loads normally.
            if(!AppConfigLoader.getInstance().getIsKeepKeyboardEditText() || !url.startsWith("javascript:") || hit == null || hit.getType() != HitTestResult.EDIT_TEXT_TYPE){
                super.loadUrl(url);
            }        
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Runs after every call, including calls whose URL was skipped.
        this.setBackgroundColor(Color.TRANSPARENT);

        // The per-view flag takes precedence over the app setting. A setting other than "hardware"
        // or "software" leaves the current layer type as it is.
        if (this.hwAccelerateFlag) {
            this.setLayerType(View.LAYER_TYPE_HARDWARE, null);
            if (this.isHardwareAccelerated()) {
                Logger.debug("MPWebView", "on Hardware Accelerate");
            }
        } else if (AppConfigLoader.getInstance().getHardWareAccelerated().equals("hardware")) {
            this.setLayerType(View.LAYER_TYPE_HARDWARE, null);
        } else if (AppConfigLoader.getInstance().getHardWareAccelerated().equals("software")) {
            this.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
        }

    }

    public void putParameter(final String key, final String value) {
        this.parameter.putParam(key, value);
    }

    public void putParameters(final String parameterData) {
        this.parameter.putParams(parameterData);
    }

    public void removeAllParameter() {
        this.parameter.removeAll();
    }

    public void removeParameter(final String key) {
        this.parameter.remove(key);
    }

    /**
     * @param filePath
     *            the filePath to set
     */
    public void setFilePath(final String filePath) {
        final String[] array = filePath.split("/");
        // Keeps everything up to and including the last slash, so "www/app/index.html" gives
        // "www/app/". A path with no slash gives "", because lastIndexOf returns -1 and the end
        // index becomes 0.
        String urlPath = filePath.substring(0, filePath.lastIndexOf('/') + 1);
        this.filePath = urlPath;
    }

    public void setHwAccelerateFlag(final boolean hwAccelerateFlag) {
        this.hwAccelerateFlag = hwAccelerateFlag;
    }

    /**
     * @param name
     *            the name to set
     */
    public void setName(final String name) {
        this.name = name;
    }

    public void setParameter(final String key, final String value) {
        this.parameter.putParam(key, value);
    }

    /**
     * @param wnInterfaceManager
     *            the wnInterfaceManager to set
     */
    public void setWNInterfaceManager(final WNInterfaceManager wnInterfaceManager) {
        this.wnInterfaceManager = wnInterfaceManager;
    }
}
