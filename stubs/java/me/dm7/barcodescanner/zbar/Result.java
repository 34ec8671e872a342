// Stand-in for the camera scanner's result, beside the stand-in ZBarScannerView (which says why
// the served library is not used): the code read off a member card; whatever plays the camera's
// part sets it.
package me.dm7.barcodescanner.zbar;

public class Result {

    private String contents;

    public String getContents() {
        return contents;
    }

    public void setContents(String contents) {
        this.contents = contents;
    }
}
