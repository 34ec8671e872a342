// Stand-in for the camera scanner's result (a device that no registry serves): the code read
// off a member card; whatever plays the camera's part sets it.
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
