// Stand-in for the host platform's API (kd.bos.*): open style of a shown form; plain behaviour for the runner and tests.
package kd.bos.form;

public class OpenStyle {
    private ShowType showType = ShowType.MainNewTabPage;

    public ShowType getShowType() {
        return showType;
    }

    public void setShowType(ShowType showType) {
        this.showType = showType;
    }
}
