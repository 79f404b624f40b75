/*
 * Runs a full-screen CameraX preview of the back camera and feeds its analysis frames to an ML Kit
 * barcode scanner limited to the formats named in the launching Intent, then returns the agreed
 * value to the caller through setResult. Frames go from the single-thread analysis executor into
 * scanBarcode, whose success callback collects readable results until takeScanCnt of them exist.
 * handleScanResults then picks the most frequent raw value, and deliverResult stops the camera and
 * finishes with RESULT_OK. The close button, cancel button and back gesture finish with
 * RESULT_CANCELED instead. Camera, scanner and executor are torn down in onPause and rebuilt in
 * onResume, so those lifecycle callbacks own the shared camera state.
 */
package com.google.zxing.client.android;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Point;
import android.graphics.Rect;
import android.media.Image;
import android.os.Bundle;
import android.util.Log;
import android.view.Surface;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;

import androidx.activity.OnBackPressedCallback;
import androidx.annotation.NonNull;
import androidx.annotation.OptIn;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.camera.core.Camera;
import androidx.camera.core.CameraSelector;
import androidx.camera.core.ExperimentalGetImage;
import androidx.camera.core.ImageAnalysis;
import androidx.camera.core.ImageCapture;
import androidx.camera.core.ImageProxy;
import androidx.camera.core.Preview;
import androidx.camera.lifecycle.ProcessCameraProvider;
import androidx.camera.view.PreviewView;
import androidx.core.content.ContextCompat;
import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;
import androidx.fragment.app.FragmentManager;

import com.google.android.gms.tasks.OnFailureListener;
import com.google.common.util.concurrent.ListenableFuture;
import com.google.mlkit.vision.barcode.BarcodeScanner;
import com.google.mlkit.vision.barcode.BarcodeScannerOptions;
import com.google.mlkit.vision.barcode.BarcodeScanning;
import com.google.mlkit.vision.barcode.common.Barcode;
import com.google.mlkit.vision.common.InputImage;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class BarcodeActivity extends AppCompatActivity {

    private static final String TAG = "CJD";

    /**
     * Single background thread on which CameraX calls the analyzer; cleanUpCamera shuts it down
     * and sets it to null, and onResume recreates it, so it is null between onPause and onResume.
     */
    private ExecutorService cameraExecutor;
    /**
     * Set once the ProcessCameraProvider future completes; until then bindCameraUseCases returns
     * without binding, which is what happens in the first onResume after onCreate.
     */
    private ProcessCameraProvider cameraProvider;

    private PreviewView mPreviewView;
    /**
     * Built from filterType; cleanUpCamera closes it and sets it to null, so scanBarcode copies it
     * to a local and checks for null before use.
     */
    private BarcodeScanner scanner;
    CameraSelector cameraSelector;

    private ImageView mCloseBtn;
    private Button mCancelBtn;
    private ImageView mCameraFlashBtn;
    Resources res;
    View qr_box;

    private Camera camera;
    /**
     * ML Kit format constants the scanner accepts, parsed from the filterType extra in init; it
     * holds at least one entry before initScanner reads index 0.
     */
    private int[] filterType = null;

    private MyImageAnalyzer myImageAnalyzer;
    /**
     * Readings with a non-empty raw value, collected across frames; only the main-thread success
     * callback adds to it or clears it.
     */
    private ArrayList<Barcode> tempScanValues = new ArrayList<>();
    /**
     * Number of valid readings needed before a result is chosen; since each frame adds at most one
     * reading, this takes at least fifteen frames that contain a barcode.
     */
    private int takeScanCnt = 15;
    /**
     * Passed in by the caller and echoed back unchanged in both the success and the cancel result.
     */
    private String cb_func = "";
    private ListenableFuture cameraProviderFuture;

    /**
     * True while an ML Kit task for a frame is pending; analyze returns before process finishes,
     * so this flag makes later frames be closed and dropped until the completion listener clears
     * it.
     */
    private boolean isProcessing = false;



    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        // Landscape gives the scan box a fixed size in raw pixels, not density-scaled, so on a
        // density 3 screen 700 by 500 px is about 233 by 167 dp.
        if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE) {
            ViewGroup.LayoutParams layoutParams =  qr_box.getLayoutParams();
            layoutParams.width = 700; // 픽셀 단위의 너비 설정
            layoutParams.height = 500; // 픽셀 단위의 높이 설정
            qr_box.setLayoutParams(layoutParams); // 동적으로 크기 적용
        } else {
            ViewGroup.LayoutParams layoutParams =  qr_box.getLayoutParams();
            layoutParams.width = 0; // 픽셀 단위의 너비 설정
            layoutParams.height = 0; // 픽셀 단위의 높이 설정
            qr_box.setLayoutParams(layoutParams); // 동적으로 크기 적용
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        res = getResources();
        // The layout and every view are looked up by resource name in the running package rather
        // than through R constants; getIdentifier yields 0 when a name is missing, and that 0 is
        // passed on unchanged.
        int resId =
                this.getResources()
                        .getIdentifier(
                                "activity_barcode", "layout", getPackageName());
        // Orientation follows the sensor, so the device can turn between portrait and landscape
        // during a scan.
        this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);
        setContentView(resId);

        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.hide();
        }

        cb_func = getIntent().getStringExtra("cb_func");
        qr_box = this.findViewById(res.getIdentifier("img_qr_box", "id",getPackageName()));

        // init must run before the inset listeners below because it assigns mCloseBtn and
        // mCameraFlashBtn.
        init();

        // 닫기 버튼 위치 조절
        ViewCompat.setOnApplyWindowInsetsListener(mCloseBtn, (view, windowInsets) -> {
            // Each margin is the status and navigation bar inset plus 8 dp, so the button clears
            // the system bars; a 24 px top inset at density 2.75 gives 24 + 22 = 46 px.
            Insets insets = windowInsets.getInsets(
                    WindowInsetsCompat.Type.statusBars() |
                            WindowInsetsCompat.Type.navigationBars()
            );

            int topInset = insets.top;
            int rightInset = insets.right;
            int leftInset = insets.left;

            ViewGroup.MarginLayoutParams params =
                    (ViewGroup.MarginLayoutParams) view.getLayoutParams();

            params.topMargin = topInset + dpToPx(8);
            params.rightMargin = rightInset + dpToPx(8);
            params.leftMargin = leftInset + dpToPx(8);

            view.setLayoutParams(params);

            // The insets are returned unconsumed, so other views, such as the flash button, still
            // receive them.
            return windowInsets;
        });


        // 카메라 플래시 버튼 위치 조절
        ViewCompat.setOnApplyWindowInsetsListener(mCameraFlashBtn, (view, windowInsets) -> {
            // Same placement rule as the close button, applied to the flash button.
            Insets insets = windowInsets.getInsets(
                    WindowInsetsCompat.Type.statusBars() |
                            WindowInsetsCompat.Type.navigationBars()
            );

            int topInset = insets.top;
            int rightInset = insets.right;
            int leftInset = insets.left;

            ViewGroup.MarginLayoutParams params =
                    (ViewGroup.MarginLayoutParams) view.getLayoutParams();

            params.topMargin = topInset + dpToPx(8);
            params.rightMargin = rightInset + dpToPx(8);
            params.leftMargin = leftInset + dpToPx(8);

            view.setLayoutParams(params);


            return windowInsets;
        });


        // 백 버튼 처리
        getOnBackPressedDispatcher().addCallback(this, new OnBackPressedCallback(true) {
            @Override
            public void handleOnBackPressed() {
                // The callback is registered enabled, so back goes through cancelBarcode and
                // returns RESULT_CANCELED instead of the default finish.
                cancelBarcode();
            }
        });
    }

    private void init() {
        mPreviewView = findViewById(res.getIdentifier("camerax_preview", "id", getPackageName()));
        mPreviewView.setWillNotDraw(false);

        // Created here for the first binding; onResume creates a new one only after cleanUpCamera
        // has nulled this one.
        cameraExecutor = Executors.newSingleThreadExecutor();

        // ✅ Intent로 전달받은 filterType 파싱
        String filterTypeStr = getIntent().getStringExtra("filterType");

        // Names must match exactly: "QRCODE, EAN13" yields the QR constant and 0, because " EAN13"
        // with its leading space matches nothing. A trailing comma adds no entry, since
        // String.split drops trailing empty strings.
        if (filterTypeStr != null && !filterTypeStr.isEmpty()) {

            if (filterTypeStr.contains(",")) {
                String[] filterTypeArray = filterTypeStr.split(",");
                filterType = new int[filterTypeArray.length];
                for (int i = 0; i < filterType.length; i++) {
                    filterType[i] = getSymboleType(filterTypeArray[i]);
                }
            } else {
                // 단일 형식
                filterType = new int[1];
                filterType[0] = getSymboleType(filterTypeStr);
            }

        } else {
            // 기본값: QR 코드만 (256)
            filterType = new int[]{256};
        }

        Log.i(TAG, "사용할 filterType: " + Arrays.toString(filterType));

        // The scanner must exist before frames arrive, so it is built before the camera provider
        // is requested.
        initScanner();

        // 카메라 시작
        ProcessCameraProvider.getInstance(this).addListener(() -> {
            try {
                cameraProvider = ProcessCameraProvider.getInstance(this).get();
                bindCameraUseCases();
            } catch (Exception e) {
                Log.e(TAG, "CameraProvider 얻기 실패", e);
            }
        }, ContextCompat.getMainExecutor(this));

        mCloseBtn = findViewById(res.getIdentifier("btn_close", "id", getPackageName()));
        mCloseBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                cancelBarcode();
            }
        });

        mCancelBtn = findViewById(res.getIdentifier("cancel_btn", "id", getPackageName()));
        mCancelBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                cancelBarcode();
            }
        });
        mCameraFlashBtn = findViewById(res.getIdentifier("btn_camera_flash", "id", getPackageName()));
        int flashOffIconId =
                res.getIdentifier(
                        "flash_off", "drawable" , getPackageName());

        int flashOnIconId =
                res.getIdentifier(
                        "flash_on", "drawable" , getPackageName());

        mCameraFlashBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Taps before the camera has been bound do nothing.
                if (camera == null) return;
                // The icon and the torch request are switched together from the camera's current
                // torch state, so each tap flips both.
                if (camera.getCameraInfo().getTorchState().getValue() == 1) {  // 플래시가 켜져 있으면
                    mCameraFlashBtn.setImageDrawable(ContextCompat.getDrawable(getBaseContext(), flashOffIconId));
                    camera.getCameraControl().enableTorch(false); // 플래시 끄기
                } else {
                    mCameraFlashBtn.setImageDrawable(ContextCompat.getDrawable(getBaseContext(), flashOnIconId));
                    camera.getCameraControl().enableTorch(true); // 플래시 켜기
                }
            }
        });
    }

    private void initScanner() {
        // setBarcodeFormats takes one format plus varargs, so the array is split into its head and
        // the rest; for a single entry copyOfRange returns an empty array.
        int firstFormat = filterType[0];
        int[] additionalFormats = Arrays.copyOfRange(filterType, 1, filterType.length);

        BarcodeScannerOptions options =
                new BarcodeScannerOptions.Builder()
                        .setBarcodeFormats(firstFormat, additionalFormats)
                        .build();

        scanner = BarcodeScanning.getClient(options);
    }

    private void bindCameraUseCases() {
        // onResume also calls this, and on the first start it runs before the provider is ready;
        // the provider listener in init then does the binding.
        if (cameraProvider == null) return;

        Preview preview = new Preview.Builder().build();

        CameraSelector cameraSelector = new CameraSelector.Builder()
                .requireLensFacing(CameraSelector.LENS_FACING_BACK)
                .build();

        ImageAnalysis imageAnalysis = new ImageAnalysis.Builder()
                .setTargetRotation(mPreviewView.getDisplay() != null ? mPreviewView.getDisplay().getRotation() : 0)
                .setBackpressureStrategy(ImageAnalysis.STRATEGY_KEEP_ONLY_LATEST)
                .build();

        // Each binding installs a fresh analyzer on the current executor, which onResume may have
        // replaced.
        imageAnalysis.setAnalyzer(cameraExecutor, new MyImageAnalyzer());
        preview.setSurfaceProvider(mPreviewView.getSurfaceProvider());

        // Unbinding first keeps a rebind from onResume from adding a second set of use cases to
        // the lifecycle.
        cameraProvider.unbindAll();
        // The Camera returned here is kept for torch control from the flash button.
        camera = cameraProvider.bindToLifecycle(BarcodeActivity.this,
                cameraSelector, preview, imageAnalysis);

        Log.i(TAG, "CameraX 바인딩 완료");
    }

    private void bindPreview(@NonNull ProcessCameraProvider cameraProvider) {
        Preview preview = new Preview.Builder().build();
        cameraSelector = new CameraSelector.Builder()
                .requireLensFacing(CameraSelector.LENS_FACING_BACK)
                .build();

        ImageCapture imageCapture = new ImageCapture.Builder().build();

        ImageAnalysis imageAnalysis = new ImageAnalysis.Builder()
                .setTargetRotation(Surface.ROTATION_270)
                .setBackpressureStrategy(ImageAnalysis.STRATEGY_KEEP_ONLY_LATEST).build();

        preview.setSurfaceProvider(mPreviewView.getSurfaceProvider());
        imageAnalysis.setAnalyzer(cameraExecutor, myImageAnalyzer);

        cameraProvider.unbindAll();
        camera = cameraProvider.bindToLifecycle(BarcodeActivity.this,
                cameraSelector, preview, imageCapture, imageAnalysis);
    }

    // 바코드 스캔 로직 (ImageProxy 해제 보장)
    @OptIn(markerClass = ExperimentalGetImage.class)
    private void scanBarcode(ImageProxy imageProxy) {
        // ✅ 처리 중이면 즉시 닫기
        if (isProcessing) {
            imageProxy.close();
            return;
        }
        // ✅ 처리 시작
        isProcessing = true;

        // Without an underlying image there is nothing to scan, so the frame is closed and the
        // flag reset here, since no completion listener will run.
        Image mediaImage = imageProxy.getImage();
        if (mediaImage == null) {
            imageProxy.close();
            isProcessing = false;
            return;
        }

        // The rotation reported for the frame is passed along so ML Kit reads the image upright.
        InputImage inputImage = InputImage.fromMediaImage(mediaImage,
                imageProxy.getImageInfo().getRotationDegrees());

        // Copied to a local because onPause can close the field and set it to null; if it is
        // already null, the frame is released here.
        BarcodeScanner currentScanner = scanner;
        if (currentScanner == null) {
            imageProxy.close();
            isProcessing = false;
            return;
        }
        // Listeners added without an executor run on the main thread; the completion listener
        // fires after success or failure, so it is where each scanned frame is released and the
        // flag cleared.
        currentScanner.process(inputImage)
                .addOnSuccessListener(barcodes -> {
                    if (barcodes != null && !barcodes.isEmpty()) {
                        // Only the first barcode of a frame counts, so a frame showing two codes
                        // adds one reading.
                        Barcode barcode = barcodes.get(0);
                        String rawValue = barcode.getRawValue();

                        // ★ 유효한 값만 임시 리스트에 추가 ★
                        if (rawValue != null && !rawValue.isEmpty()) {
                            tempScanValues.add(barcode);
                        }

                        // Once fifteen readings exist, the winner is chosen and the list emptied
                        // before delivery.
                        if (tempScanValues.size() >= takeScanCnt) {
                            // 최빈값 계산
                            Barcode finalBarcode = handleScanResults();

                            // 임시 리스트 초기화
                            tempScanValues.clear();

                            if (finalBarcode != null) {
                                deliverResult(finalBarcode);  // ★ 스캔 종료
                            }
                        } else {
                            updateScanProgress(tempScanValues.size(), takeScanCnt);
                        }
                    }
                })
                .addOnFailureListener(new OnFailureListener() {
                    @Override
                    public void onFailure(@NonNull Exception e) {
                    }
                })
                .addOnCompleteListener(task -> {
                    imageProxy.close();
                    isProcessing = false;
                });
    }

    /**
     * Picks the raw value seen most often and returns the first Barcode recorded for it: for 10
     * readings of "A" and 5 of "B", countMap holds A=10, B=5 and the first "A" Barcode is
     * returned. Because the comparison is strictly greater and HashMap order is unspecified, a tie
     * such as 7 against 7 may go to either value.
     */
    private Barcode handleScanResults() {
        Map<String, Integer> countMap = new HashMap<>();
        Map<String, Barcode> barcodeMap = new HashMap<>();  // ★ 바코드 객체 저장

        Barcode firstBarcode = null;

        // 1. 카운팅 + 바코드 객체 저장
        for (Barcode barcode : tempScanValues) {
            String value = barcode.getRawValue();
            if (value == null) continue;

            countMap.merge(value, 1, Integer::sum);
            barcodeMap.putIfAbsent(value, barcode);  // ★ 바코드 객체 저장

            // Overwritten on each pass, so after the loop this holds the last reading in the list.
            firstBarcode = barcode;
        }

        // 2. 최빈값 찾기
        String bestValue = null;
        int maxCount = 0;

        for (Map.Entry<String, Integer> entry : countMap.entrySet()) {
            if (entry.getValue() > maxCount) {
                maxCount = entry.getValue();
                bestValue = entry.getKey();
            }
        }

        // 3. 결과 반환 (우선순위대로)
        if (bestValue != null) {
            // 최빈값 바코드 객체 반환
            return barcodeMap.get(bestValue);
        }
        if (firstBarcode != null) {
            // 마지막으로 확인한 바코드 반환
            return firstBarcode;
        }

        // 아무것도 없음
        return null;
    }

    // ★ 스캔 완료 시 결과 전달 및 액티비티 종료 ★
    private void deliverResult(Barcode finalBarcode) {
        // The camera is cleaned up before the result is sent, so no further frames are scanned
        // while the activity finishes.
        String qrValue = finalBarcode.getRawValue();
        // 1. 카메라 정리 (스캔 중지)
        cleanUpCamera();
        // A format outside symboleIntToString's table becomes an empty string.
        String format = symboleIntToString(finalBarcode.getFormat());

        // 2. 결과 전달
        Log.e("scanBarcode_RESULT::", "getRawValue::" + qrValue + ", format:: " + format);
        Intent intent = new Intent();
        Log.e("cb_func::", cb_func);
        intent.putExtra("cb_func", cb_func);
        intent.putExtra("cb_data", qrValue);
        intent.putExtra("cb_format", format);
        // The caller receives RESULT_OK with cb_func, the raw value in cb_data and the format name
        // in cb_format.
        setResult(RESULT_OK, intent);

        // 3. Activity 종료
        finish();
    }

    // ★ 카메라 정리 메서드 ★
    private void cleanUpCamera() {
        // 1. 카메라 unbind (스캔 중지)
        if (cameraProvider != null) {
            // Each step checks for null or shutdown, and the scanner and executor fields are
            // nulled, so a repeated call from deliverResult, onPause or onDestroy only unbinds
            // again; onResume rebuilds what is removed here.
            cameraProvider.unbindAll();
        }
        // 2. 스캐너 리소스 해제
        if (scanner != null) {
            scanner.close();
            scanner = null;
        }
        // 3. 카메라 실행기 종료
        if (cameraExecutor != null && !cameraExecutor.isShutdown()) {
            // shutdown lets already queued analysis work finish but accepts no new tasks.
            cameraExecutor.shutdown();
            cameraExecutor = null;
        }
    }

    // 스캔 진행 상황 업데이트
    private void updateScanProgress(int current, int total) {
    }

    // 바코드 결과 처리 (단일 스캔용)
    private void readerBarcodeData(List<Barcode> barcodes) {
        for (Barcode barcode: barcodes) {
            Rect bounds = barcode.getBoundingBox();
            Point[] corners = barcode.getCornerPoints();

            String rawValue = barcode.getRawValue();

            int valueType = barcode.getValueType();
            cameraExecutor.shutdownNow();

            String qrCodeFormat = symboleIntToString(barcode.getFormat());

            Log.e("readBarcode_RESULT::", "getRawValue::" + rawValue + ", format:: " + qrCodeFormat);
            Intent intent = new Intent();
            intent.putExtra("cb_func" , cb_func);
            intent.putExtra("cb_data", rawValue);
            intent.putExtra("cb_format", qrCodeFormat);

            setResult(RESULT_OK, intent);
            finish();
        }
    }

    /**
     * Runs on the executor thread and hands every analysis frame to scanBarcode, which owns
     * closing it.
     */
    public class MyImageAnalyzer implements ImageAnalysis.Analyzer {
        private FragmentManager fragmentManager;

        @Override
        public void analyze(@NonNull ImageProxy imageProxy) {
            scanBarcode(imageProxy);  // 이미 imageProxy.close() 처리됨
        }
    }

    /**
     * Maps the names accepted in the filterType extra to ML Kit format constants by exact,
     * case-sensitive match; any other name, such as "qrcode" or one with spaces, gives 0.
     */
    private int getSymboleType(String symbole) {
        // most current barcode formats
        if ("EAN8".equals(symbole)) return Barcode.FORMAT_EAN_8;
        if ("UPCE".equals(symbole)) return Barcode.FORMAT_UPC_E;
        if ("UPCA".equals(symbole)) return Barcode.FORMAT_UPC_A;
        if ("EAN13".equals(symbole)) return Barcode.FORMAT_EAN_13;
        if ("CODABAR".equals(symbole)) return Barcode.FORMAT_CODABAR;
        if ("CODE39".equals(symbole)) return Barcode.FORMAT_CODE_39;
        if ("PDF417".equals(symbole)) return Barcode.FORMAT_PDF417;
        if ("QRCODE".equals(symbole)) return Barcode.FORMAT_QR_CODE;
        if ("CODE93".equals(symbole)) return Barcode.FORMAT_CODE_93;
        if ("CODE128".equals(symbole)) return Barcode.FORMAT_CODE_128;
        if ("DATAMATRIX".equals(symbole)) return Barcode.FORMAT_DATA_MATRIX;
        if ("ITF".equals(symbole)) return Barcode.FORMAT_ITF;
        // minor used barcode formats
        if ("AZTEC".equals(symbole)) return Barcode.FORMAT_AZTEC;
        return 0;
    }

    /**
     * Reverse of getSymboleType for reporting results: the same thirteen names come back, and any
     * other format value gives an empty string.
     */
    private String symboleIntToString(int symboleInt) {
        switch (symboleInt) {
            case Barcode.FORMAT_EAN_8:{return "EAN8";}
            case Barcode.FORMAT_UPC_E:{return "UPCE";}
            case Barcode.FORMAT_UPC_A:{return "UPCA";}
            case Barcode.FORMAT_EAN_13:{return "EAN13";}
            case Barcode.FORMAT_CODABAR:{return "CODABAR";}
            case Barcode.FORMAT_CODE_39:{return "CODE39";}
            case Barcode.FORMAT_PDF417:{return "PDF417";}
            case Barcode.FORMAT_QR_CODE:{return "QRCODE";}
            case Barcode.FORMAT_CODE_93:{return "CODE93";}
            case Barcode.FORMAT_CODE_128:{return "CODE128";}
            case Barcode.FORMAT_DATA_MATRIX:{return "DATAMATRIX";}
            case Barcode.FORMAT_ITF:{return "ITF";}
            // minor used barcode formats
            case Barcode.FORMAT_AZTEC:{return "AZTEC";}
            default:{return "";}
        }
    }

    // 닫기 버튼 클릭
    private void cancelBarcode() {

        Log.e("RESULT::" , "cancelBarcode");
        // The close button, the cancel button and the back gesture all end here with
        // RESULT_CANCELED, cb_func, and event set to top_back.
        Intent intent = new Intent();
        intent.putExtra("cb_func" , cb_func);
        intent.putExtra("event", "top_back");
        setResult(RESULT_CANCELED, intent);
        finish();
    }

    /**
     * Converts dp to pixels by the display density and rounds to the nearest pixel: 8 dp at
     * density 2.625 is 21 px.
     */
    private int dpToPx(int dp) {
        return Math.round(dp * getResources().getDisplayMetrics().density);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // After onPause this only unbinds again, since the scanner and executor are already null.
        cleanUpCamera();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // ✅ Activity가 백그라운드로 가면 카메라 리소스 일시 중지
        cleanUpCamera();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Restores what the onPause cleanup removed: a new executor and scanner if they were
        // nulled, then a rebind, which is skipped while the provider is not yet available.
        if (cameraExecutor == null) {
            cameraExecutor = Executors.newSingleThreadExecutor();
        }
        if (scanner == null) {
            initScanner();
        }
        bindCameraUseCases();
    }
}
