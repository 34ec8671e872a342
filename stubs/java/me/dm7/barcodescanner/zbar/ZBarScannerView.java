// Stand-in for the camera scanner's view (a device): an empty view that holds the handler its
// activity registers; there is no camera behind it. The served me.dm7.barcodescanner:zbar can't
// run here: its view loads Android-only native libraries (libiconv, libzbarjni) as it loads.
package me.dm7.barcodescanner.zbar;

import android.content.Context;
import android.widget.FrameLayout;

public class ZBarScannerView extends FrameLayout {

    public interface ResultHandler {
        void handleResult(Result rawResult);
    }

    private ResultHandler resultHandler;

    public ZBarScannerView(Context context) {
        super(context);
    }

    public void setResultHandler(ResultHandler resultHandler) {
        this.resultHandler = resultHandler;
    }

    public void startCamera() {
    }

    public void stopCamera() {
    }
}
