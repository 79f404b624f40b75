/*
 * Runs ResourceCopyManager over the app's "res" assets and checks the outcome: exactly one success
 * callback, the asset copied byte for byte to the app's folder on external storage, a Manifest.xml
 * near it, progress ending at 100 and the document location saved as EXT.
 */
package app.webview;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.os.Environment;

import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowStatFs;

import app.util2.AppUtils;
import kr.co.pelterio.membership.ShadowAssetList;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowAssetList.class)
public class ResourceCopyManagerTest {

    @Test
    public void copiesTheResAssetsToExternalStorageAndSavesTheLocation() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        // These set the storage state the copy sees: mounted external storage and a data directory
        // with 1000 blocks, all free and available.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        ShadowStatFs.registerStats(Environment.getDataDirectory(), 1000, 1000, 1000);
        List<Object> outcome = new ArrayList<>();
        List<Integer> percents = new ArrayList<>();

        // The listener only records what it is told; the assertions follow the call directly, so
        // the copy and its callbacks must finish before it returns.
        new ResourceCopyManager(context, 100000, new ResourceCopyManager.CopyListener() {
            @Override
            public void onProgress(String desc, int totalBytes, int currentByte, int remainingByte, int percent) {
                percents.add(percent);
            }

            @Override
            public void onSuccess() {
                outcome.add("success");
            }

            @Override
            public void onFail(String desc, Exception e) {
                outcome.add(desc);
            }
        }).startCopyResourceFile();

        assertEquals(List.of("success"), outcome);
        File copied = new File(Environment.getExternalStorageDirectory(),
                "Android/data/" + context.getPackageName() + "/files/res/www/html/index.html");
        byte[] asset;
        try (InputStream in = context.getAssets().open("res/www/html/index.html")) {
            asset = in.readAllBytes();
        }
        assertArrayEquals(asset, Files.readAllBytes(copied.toPath()));
        // Two levels up from html is res/www, where Manifest.xml is expected.
        assertTrue(new File(copied.getParentFile().getParentFile(), "Manifest.xml").isFile());
        // Only the last progress report is checked, not every one.
        assertEquals(100, (int) percents.get(percents.size() - 1));
        assertEquals("EXT", AppUtils.getConfigInfomation("CF_DEFAULT_DOCUMENT_LOCATION", context));
    }
}
