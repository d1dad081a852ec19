// Stand-in for the Umeng social SDK's settings.
package com.umeng.socialize;

public class Config {

    public static boolean IsToastTip = true;
}
