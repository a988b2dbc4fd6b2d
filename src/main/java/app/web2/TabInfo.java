/*
 * Plain serializable record of one tab's settings, as filled in by SettingsLoader.
 */
package app.web2;

import java.io.Serializable;

public class TabInfo implements Serializable {
    public String title;
    public String url;
    public String tabImage;   // タブの画像ファイル名
    public String storyboardId;
    public String openScheme;
    public float brightness;
}
