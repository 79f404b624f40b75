/*
 * Calls plugin classes by reflection, using package names from AppConfigLoader's configured list,
 * and passes activity results back to them. One process-wide instance keeps three pieces of state:
 * a PluginInterface set through setClass, a flag deciding whether that interface survives a
 * delivered result, and a target package set through setTargetPlugin. pluginCreate calls
 * onPluginCreate on each configured package. pluginActivityResult hands a result first to the
 * interface and then, if the target is a configured package, to its onPluginActivityResult by
 * reflection, after which the target is cleared.
 */
package app.webview;

import android.app.Activity;
import android.content.Intent;
import android.os.BaseBundle;
import android.webkit.WebView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import app.config.AppConfigLoader;
import morpheus.client.android.library.core.control.PluginInterface;
import m.client.android.library.core.utils.ClassManager;
import m.client.android.library.core.view.AbstractActivity;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 플러그인 호출 관리
 */
public class PluginManager {

    /**
     * When false, pluginInterface is cleared after it receives its first activity result.
     */
    private boolean retainPlugin = false;
    private PluginInterface pluginInterface;
    /**
     * An empty string means no target; it is reset to "" after each reflective delivery.
     */
    private String targetPlugin = "";

    /**
     * 플러그인 동작 invoke
     * @param callerObject
     * @param method
     * @param param
     * @throws Exception
     */
    private void invokePlugin(String method, String param, String targetPlugin, AbstractActivity callerObject, WebView webView) throws Exception {

        //validation
        if (method == null) { throw new Exception("parameter [method] is empty"); }
        if (param == null) { throw new Exception("parameter [param] is empty"); }

        //parameters
        JSONArray params = new JSONArray(param);
        // Element types choose the reflective signature: Boolean gives boolean, Integer gives int,
        // anything else becomes a String. E.g. [true, 3, 2.5, "a"] gives (boolean, int, String
        // "2.5", String "a"), and JSON null becomes "null".
        Class[] classes = new Class[params.length()];
        Object[] objects = new Object[params.length()];
        for(int i = 0; i < params.length(); i++){
            Object o = params.get(i);
            if(o instanceof Boolean){
                classes[i] = boolean.class;
                objects[i] = o;
            } else if(o instanceof Integer){
                classes[i] = Integer.TYPE;
                objects[i] = o;
            } else {
                classes[i] = String.class;
                objects[i] = String.valueOf(o);
            }
        }

        //메인화면 함수추가
        Class[] mhClasses = { AbstractActivity.class, WebView.class };
        // The activity and WebView travel as a second pair of type and value arrays, separate from
        // the page's own arguments.
        Object[] mhObjects = { callerObject, webView };

        //정의된 메소드 호출(targetPlugin : package name)
        try {
            // Failures inside invoke are printed and swallowed, so only the validation and JSON
            // parsing above can throw to the caller.
            ClassManager.getInstance().invoke(targetPlugin, method, classes, objects, mhClasses, mhObjects);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * 플러그인 패키지인지 확인
     * @param pack
     * @return
     */
    private boolean isPluginPackage(String pack){
        // Matches exactly and case-sensitively against the configured package names; with no
        // configured list the answer is false.
        List<String> pPackages = new ArrayList<String>();
        if(AppConfigLoader.getInstance().g_strPluginWNIClassPackageName != null) pPackages.addAll(Arrays.asList(AppConfigLoader.getInstance().g_strPluginWNIClassPackageName));
        String[] plugins = pPackages.toArray(new String[0]);
        if(plugins != null){
            for(String tmp : plugins){
                if(tmp.equals(pack)){
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Singleton
     */
    private static PluginManager instance;

    /**
     * Created lazily on first use; the class lock keeps two threads from both building one at the
     * same moment.
     */
    public static PluginManager getInstance(){
        if(instance == null){
            synchronized (PluginManager.class) {
                if(instance == null){
                    instance = new PluginManager();
                }
            }
        }
        return instance;
    }


    /**
     * 플러그인 엑티비티 결과 전달
     */
    public void pluginActivityResult(int requestCode, int resultCode, Intent data, AbstractActivity callerObject, WebView webView){
        // The interface is served first and then cleared unless retained, so a one-off interface
        // receives exactly one result.
        if(pluginInterface != null) {
            pluginInterface.onPluginActivityResult(requestCode, resultCode, data);
            if( !retainPlugin ){
                setClass(null);
            }
        }

        // Runs independently of the interface path, so both can receive the same result.
        if(targetPlugin != null && targetPlugin.length() > 0 && isPluginPackage(targetPlugin)){
            try {
                // Arguments become [requestCode, resultCode, intent-as-JSON-string]; e.g. codes
                // 100 and -1 with extra k="v" invoke with (int 100, int -1, String holding
                // "k":"v").
                JSONArray array = new JSONArray();
                array.put(requestCode);
                array.put(resultCode);
                JSONObject obj = new JSONObject();
                if(data != null) obj.put("intentAction", data.getAction());
                if(data != null) obj.put("intentData", data.getDataString());
                BaseBundle bundle = null;
                if(data != null) bundle = data.getExtras();
                if(bundle != null){
                    for(String key : bundle.keySet()){
                        Object value = bundle.get(key);
                        // Byte-array extras are turned into text with the platform default
                        // charset; other values are put as they are.
                        if(value instanceof byte[]){
                            obj.put(key, new String((byte[])value));
                        } else {
                            obj.put(key, value);
                        }
                    }
                }
                array.put(obj.toString());
                invokePlugin("onPluginActivityResult", array.toString(), targetPlugin, callerObject, webView);
            } catch (Exception e) {
                e.printStackTrace();
            }
            // Cleared even when the call failed, so later results reach no plugin until
            // setTargetPlugin is called again.
            targetPlugin = "";
        }
    }


    /**
     * wni 플러그인 오브젝트 처리
     * @param activity
     */
    public void pluginCreate(Activity activity){
        List<String> pPackages = new ArrayList<String>();
        if(AppConfigLoader.getInstance().g_strPluginWNIClassPackageName != null) pPackages.addAll(Arrays.asList(AppConfigLoader.getInstance().g_strPluginWNIClassPackageName));
        String[] plugins = pPackages.toArray(new String[0]);
        Class[] classes = { Activity.class };
        Object[] objects = { activity };
        Class[] mhClasses = { AbstractActivity.class, WebView.class };
        // No caller activity or WebView exists at creation time, so this pair is passed as nulls.
        Object[] mhObjects = { null, null };

        for(String pack : plugins){
            try {
                // Errors are dropped for each package, so one failing plugin does not stop the
                // rest from receiving onPluginCreate.
                ClassManager.getInstance().invoke(pack, "onPluginCreate", classes, objects, mhClasses, mhObjects);
            } catch(Exception e){}
        }
    }

    /**
     * 플러그인 accesser 설정
     * @param plugin
     */
    public void setClass(PluginInterface plugin){
        // Shorthand for a non-retained interface that is cleared after one result; passing null
        // clears it at once.
        setClass(plugin, false);
    }

    public void setTargetPlugin(String plugin){
        targetPlugin = plugin;
    }

    public void setClass(PluginInterface plugin, boolean retainFlag){
        pluginInterface = plugin;
        retainPlugin = retainFlag;
    }
}
